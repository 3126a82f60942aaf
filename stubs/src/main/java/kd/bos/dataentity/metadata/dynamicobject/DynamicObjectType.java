// Stand-in for the platform: the type of a row: its entity name and its fields.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {
    private final String name;
    private final Set<String> fields;

    public DynamicObjectType(String name, Set<String> fields) {
        this.name = name;
        this.fields = fields;
    }

    public String getName() {
        return name;
    }

    public List<IDataEntityProperty> getProperties() {
        return fields.stream().map(IDataEntityProperty::new).collect(Collectors.toList());
    }
}
