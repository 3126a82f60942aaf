// Stand-in for the platform: the session language, named by the data file's context (zh_CN by default).
package kd.bos.lang;

import kd.bos.servicehelper.DataStore;

public enum Lang {
    zh_CN, zh_TW, en_US;

    public static Lang get() {
        String lang = DataStore.context.getString("lang");
        return lang == null ? zh_CN : valueOf(lang);
    }
}
