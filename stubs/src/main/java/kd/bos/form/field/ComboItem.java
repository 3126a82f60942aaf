// Stand-in for the platform: one item of a combo: caption and value.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;

public class ComboItem {
    private final LocaleString caption;
    private final String value;

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    @Override
    public String toString() {
        return caption.get(Lang.get().name()) + "=" + value;
    }
}
