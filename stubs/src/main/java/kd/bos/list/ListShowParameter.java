// Stand-in for the platform: what a list form opens with: its entity and filters.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setHasRight(boolean hasRight) {
        setCustomParam("hasRight", hasRight);
    }

    public void setShowTitle(boolean showTitle) {
        setCustomParam("showTitle", showTitle);
    }
}
