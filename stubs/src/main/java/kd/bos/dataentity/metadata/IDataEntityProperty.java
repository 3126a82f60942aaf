// Stand-in for the platform: a field of an entity, known by its name.
package kd.bos.dataentity.metadata;

public class IDataEntityProperty {
    private final String name;

    public IDataEntityProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
