// Stand-in for the platform: a control of a form and the plug-ins that listen to its clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.plugin.AbstractFormPlugin;

public class Control {
    private final String key;
    public final List<AbstractFormPlugin> clickListeners = new ArrayList<>();
    public final List<AbstractFormPlugin> itemClickListeners = new ArrayList<>();

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
