// Stand-in for the platform: a print template: id and name.
package kd.bos.template.orgctrl.model;

public class TemplateInfo {
    private final String id;
    private final String name;

    public TemplateInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
