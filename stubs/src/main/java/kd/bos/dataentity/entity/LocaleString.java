// Stand-in for the platform: a text kept per language.
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.lang.Lang;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    public LocaleString() {
    }

    public LocaleString(String text) {
        put(Lang.get().name(), text);
    }
}
