// Stand-in for the platform: the rows of an entity or of an entry, with the entry's defaults for new rows.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final String entity;
    private final Map<String, Object> defaults;

    public DynamicObjectCollection(String entity, Map<String, Object> defaults) {
        this.entity = entity;
        this.defaults = defaults;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(entity, new LinkedHashMap<>(defaults));
        add(row);
        return row;
    }

    public boolean hasProperty(String name) {
        return defaults.containsKey(name);
    }
}
