// Stand-in for the platform: resource strings; the text given is the text shown.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project) {
        return text;
    }
}
