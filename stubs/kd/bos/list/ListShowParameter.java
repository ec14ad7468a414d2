// Stand-in for the host platform's list parameter: the records of the entity named by the form id that pass its filters.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private String caption;
    private int f7Style;
    private boolean multiSelect;

    public ListShowParameter(String formId) {
        setFormId(formId);
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public int getF7Style() {
        return f7Style;
    }

    public void setF7Style(int f7Style) {
        this.f7Style = f7Style;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }
}
