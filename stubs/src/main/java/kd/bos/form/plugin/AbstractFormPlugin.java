// Stand-in for the platform: the base of a form plug-in, bound to its view.
package kd.bos.form.plugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.DataModel;
import kd.bos.form.FormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;

public abstract class AbstractFormPlugin {
    private FormView view;

    public void initialize(FormView view) {
        this.view = view;
    }

    public FormView getView() {
        return view;
    }

    public DataModel getModel() {
        return view.getModel();
    }

    /**
     * In this stub the page cache is a plain map taken from the view, whereas the platform's
     * plug-in base returns an IPageCache.
     */
    public Map<String, String> getPageCache() {
        return view.getPageCache();
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) view.getControl(key);
    }

    public void addClickListeners(String... keys) {
        for (String key : keys) {
            getControl(key).clickListeners.add(this);
        }
    }

    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            getControl(key).itemClickListeners.add(this);
        }
    }

    public void registerListener(EventObject e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void itemClick(ItemClickEvent e) {
    }

    public void click(EventObject e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void closedCallBack(ClosedCallBackEvent e) {
    }
}
