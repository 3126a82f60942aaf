// Stand-in for the platform: an opened form: its page cache, controls and what it shows the user.
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FormView {
    private final JSONObject controlTypes;
    private final FormShowParameter parameter;
    final AbstractFormPlugin plugin;
    private final DataModel model;
    private final String pageId = UUID.randomUUID().toString();
    private final Map<String, String> pageCache = new HashMap<>();
    final Map<String, Control> controls = new HashMap<>();
    final Map<String, FormShowParameter> dialogs = new HashMap<>();

    FormView(JSONObject form, FormShowParameter parameter, AbstractFormPlugin plugin) {
        this.controlTypes = form.getJSONObject("controls");
        this.parameter = parameter;
        this.plugin = plugin;
        plugin.initialize(this);
        model = new DataModel(parameter.formId, form, plugin);
    }

    public DataModel getModel() {
        return model;
    }

    public Map<String, String> getPageCache() {
        return pageCache;
    }

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    public String getPageId() {
        return pageId;
    }

    public Control getControl(String key) {
        return controls.computeIfAbsent(key, k -> switch (String.valueOf(controlTypes.get(k))) {
            case "ComboEdit" -> new ComboEdit(k);
            case "AttachmentPanel" -> new AttachmentPanel(k);
            case "EntryGrid" -> new EntryGrid(k);
            default -> new Control(k);
        });
    }

    public void showForm(FormShowParameter form) {
        System.out.println("form " + form.formId + " caption=" + form.caption + " " + form.customParams);
        if (form instanceof ListShowParameter list) {
            QueryServiceHelper.query(list.getBillFormId(), "id,name", list.getListFilterParameter().getQFilters().toArray(new QFilter[0]))
                    .forEach(row -> System.out.println("  " + list.getBillFormId() + " " + row));
        }
        if (form.closeCallBack != null) {
            dialogs.put(form.closeCallBack.actionId, form);
        }
    }

    public void showTipNotification(String message) {
        System.out.println("tip: " + message);
    }

    public void showSuccessNotification(String message) {
        System.out.println("success: " + message);
    }

    public void openUrl(String url) {
        System.out.println("url: " + url);
    }

    public void updateView() {
        plugin.beforeBindData(new EventObject(this));
    }

    /**
     * An empty body here, while the platform refreshes that control on the client.
     */
    public void updateView(String key) {
    }
}
