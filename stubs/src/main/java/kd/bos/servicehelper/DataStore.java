// Stand-in for the platform: the in-memory store of entity rows, loaded from a JSON data file {"entity": [rows]}.
package kd.bos.servicehelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

public class DataStore {
    private static final Map<String, DynamicObjectCollection> tables = new HashMap<>();
    public static JSONObject context = new JSONObject();

    public static void load(String path) throws IOException {
        JSONObject data = JSON.parseObject(Files.readString(Path.of(path)));
        Object ctx = data.remove("context");
        context = ctx == null ? new JSONObject() : (JSONObject) ctx;
        tables.clear();
        data.forEach((entity, rows) -> tables.put(entity, (DynamicObjectCollection) value(entity, rows)));
    }

    /** Whole numbers become Long, lists of objects entries, references stay, other objects become locale strings. */
    public static Map<String, Object> values(JSONObject row) {
        Map<String, Object> values = new LinkedHashMap<>();
        row.forEach((key, value) -> values.put(key, value(key, value)));
        return values;
    }

    private static Object value(String name, Object value) {
        if (value instanceof Integer number) {
            return number.longValue();
        }
        if (value instanceof JSONArray list) {
            DynamicObjectCollection rows = new DynamicObjectCollection(name, Map.of());
            list.forEach(row -> rows.add(new DynamicObject(name, values((JSONObject) row))));
            return rows;
        }
        if (value instanceof JSONObject object && !(object.size() == 2 && object.containsKey("entity") && object.containsKey("id"))) {
            LocaleString text = new LocaleString();
            object.forEach((lang, item) -> text.put(lang, String.valueOf(item)));
            return text;
        }
        return value;
    }

    static DynamicObjectCollection rows(String entity) {
        return tables.getOrDefault(entity, new DynamicObjectCollection(entity, Map.of()));
    }
}
