// Stand-in for the platform: a combo field; its items are shown when set.
package kd.bos.form.field;

import java.util.List;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {
    public ComboEdit(String key) {
        super(key);
    }

    public void setComboItems(List<ComboItem> items) {
        System.out.println("combo " + getKey() + ": " + items);
    }
}
