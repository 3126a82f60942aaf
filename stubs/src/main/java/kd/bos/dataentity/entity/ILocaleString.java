// Stand-in for the platform: a text kept per language, keyed by language name.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    default String getItem(String lang) {
        return get(lang);
    }

    default void setItem(String lang, String value) {
        put(lang, value);
    }
}
