// Stand-in for the host platform's form helper: the parameter of a list of an entity's records.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style, boolean showUsed) {
        ListShowParameter parameter = new ListShowParameter(formId);
        parameter.setMultiSelect(isMultiSelect);
        parameter.setF7Style(f7Style);
        return parameter;
    }
}
