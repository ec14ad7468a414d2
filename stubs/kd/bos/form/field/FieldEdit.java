// Stand-in for the host platform's field control.
package kd.bos.form.field;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public FieldEdit(String key, IFormView view) {
        super(key, view);
    }

    /** Enables or locks this field in one entry row. */
    public void setEnable(String style, boolean enable, int row) {
        getView().setEnable(enable, row, getKey());
    }
}
