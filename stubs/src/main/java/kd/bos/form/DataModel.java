// Stand-in for the platform: the form's data: header fields and entries, with the form file's defaults; a change fires propertyChanged.
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DataStore;

public class DataModel {
    final DynamicObject header;
    final Map<String, DynamicObjectCollection> entries = new LinkedHashMap<>();
    private final AbstractFormPlugin plugin;

    DataModel(String formId, JSONObject form, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        header = new DynamicObject(formId, DataStore.values(form.getJSONObject("fields")));
        form.getJSONObject("entries").forEach((key, defaults) ->
                entries.put(key, new DynamicObjectCollection(key, DataStore.values((JSONObject) defaults))));
    }

    public Object getValue(String name) {
        return header.get(name);
    }

    public Object getValue(String name, int row) {
        return entry(name).get(row).get(name);
    }

    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    public void setValue(String name, Object value, int row) {
        DynamicObject target = row < 0 ? header : entry(name).get(row);
        Object oldValue = target.get(name);
        if (!Objects.equals(oldValue, value)) {
            target.set(name, value);
            plugin.propertyChanged(new PropertyChangedArgs(new IDataEntityProperty(name), new ChangeData(row, oldValue, value)));
        }
    }

    public DynamicObjectCollection getEntryEntity(String key) {
        return entries.get(key);
    }

    public void updateEntryCache(DynamicObjectCollection entry) {
        // getEntryEntity hands out the model's own collection, so its rows are kept already.
    }

    private DynamicObjectCollection entry(String field) {
        return entries.values().stream().filter(entry -> entry.hasProperty(field)).findFirst().orElseThrow();
    }
}
