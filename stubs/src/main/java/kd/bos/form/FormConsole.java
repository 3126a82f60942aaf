// Stand-in for the platform: the web client; opens a form from its form file and turns console commands into the user's actions.
package kd.bos.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.DataStore;

public class FormConsole {
    public final FormView view;

    public FormConsole(String formId, Map<String, Object> customParams) throws Exception {
        JSONObject form = JSON.parseObject(new String(FormConsole.class.getResourceAsStream("/" + formId + ".json").readAllBytes(), StandardCharsets.UTF_8));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        customParams.forEach(parameter::setCustomParam);
        AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(form.getString("plugin")).getDeclaredConstructor().newInstance();
        view = new FormView(form, parameter, plugin);
        plugin.registerListener(new EventObject(view));
        plugin.beforeBindData(new EventObject(view));
    }

    /** show · set FIELD VALUE [ROW] · cell ROW · click KEY · item KEY · upload PATH · close ACTION VALUE */
    public void exec(String line) {
        String[] words = line.trim().split(" ", 3);
        DataModel model = view.getModel();
        switch (words[0]) {
            case "show" -> {
                System.out.println(model.header);
                model.entries.forEach((key, rows) -> {
                    for (int i = 0; i < rows.size(); i++) {
                        System.out.println(key + "[" + i + "] " + rows.get(i));
                    }
                });
                controls(AttachmentPanel.class).forEach(panel -> System.out.println(panel.getKey() + " " + panel.getAttachmentData()));
            }
            case "set" -> {
                String text = words.length > 2 ? words[2] : "";
                int row = -1;
                if (model.entries.values().stream().anyMatch(entry -> entry.hasProperty(words[1]))) {
                    row = Integer.parseInt(text.substring(text.lastIndexOf(' ') + 1));
                    text = text.substring(0, text.lastIndexOf(' '));
                }
                Object old = row < 0 ? model.getValue(words[1]) : model.getValue(words[1], row);
                model.setValue(words[1], old instanceof Boolean ? Boolean.valueOf(text) : old instanceof Long ? (Object) Long.valueOf(text) : text, row);
            }
            case "cell" -> {
                EntryGrid grid = controls(EntryGrid.class).findFirst().orElseThrow();
                for (CellClickListener listener : grid.cellClickListeners) {
                    listener.cellClick(new CellClickEvent(grid, Integer.parseInt(words[1])));
                }
            }
            case "click" -> {
                Control control = view.getControl(words[1]);
                control.clickListeners.forEach(plugin -> plugin.click(new EventObject(control)));
            }
            case "item" -> view.controls.values().forEach(bar ->
                    bar.itemClickListeners.forEach(plugin -> plugin.itemClick(new ItemClickEvent(bar, words[1]))));
            case "upload" -> {
                Map<String, Object> file = new HashMap<>();
                file.put("attPkId", words[1]);
                file.put("name", new File(words[1]).getName());
                file.put("url", words[1]);
                controls(AttachmentPanel.class).findFirst().orElseThrow().upload(List.of(file));
            }
            case "close" -> {
                FormShowParameter dialog = view.dialogs.remove(words[1]);
                if (dialog == null) {
                    System.out.println("no dialog open under " + words[1]);
                    return;
                }
                Object value = dialog instanceof ListShowParameter ? selected(Long.valueOf(words[2]))
                        : words[2].startsWith("json:") ? JSON.parseObject(words[2].substring(5)) : words[2];
                dialog.closeCallBack.plugin.closedCallBack(new ClosedCallBackEvent(view, words[1], value));
            }
            default -> System.out.println("unknown command: " + words[0]);
        }
    }

    private <T extends Control> Stream<T> controls(Class<T> type) {
        return view.controls.values().stream().filter(type::isInstance).map(type::cast);
    }

    private static ListSelectedRowCollection selected(Object primaryKey) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(primaryKey));
        return rows;
    }

    /** Arguments: FORM DATAFILE [KEY=VALUE]...; whole numbers become Long. */
    public static void main(String[] args) throws Exception {
        DataStore.load(args[1]);
        Map<String, Object> customParams = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            customParams.put(pair[0], pair[1].matches("-?\\d+") ? (Object) Long.valueOf(pair[1]) : pair[1]);
        }
        FormConsole console = new FormConsole(args[0], customParams);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            try {
                if (!line.isBlank()) {
                    console.exec(line);
                }
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
    }
}
