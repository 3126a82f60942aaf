// Stand-in for the platform: builds the parameter of a list form.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    /**
     * Here multiSelect is ignored, while the platform's version applies it to the list.
     */
    public static ListShowParameter createShowListForm(String entity, boolean multiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entity);
        return parameter;
    }

    public static ListShowParameter createShowListForm(String entity, boolean multiSelect, int f7Style, boolean showApproved) {
        return createShowListForm(entity, multiSelect);
    }
}
