// Stand-in for the platform: one row of an entity; a reference {"entity", "id"} is read as the row it points to.
package kd.bos.dataentity.entity;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObject {
    private final String entity;
    private final Map<String, Object> values;

    public DynamicObject(String entity, Map<String, Object> values) {
        this.entity = entity;
        this.values = values;
    }

    public Object get(String name) {
        Object value = values.get(name);
        if (value instanceof JSONObject) {
            JSONObject ref = (JSONObject) value;
            return BusinessDataServiceHelper.loadSingle(ref.get("id"), ref.getString("entity"));
        }
        return value;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : ((Number) value).longValue();
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        return value == null ? new DynamicObjectCollection(name, Map.of()) : (DynamicObjectCollection) value;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public DynamicObjectType getDataEntityType() {
        return new DynamicObjectType(entity, values.keySet());
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
