// Stand-in for the host platform's date field control.
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class DateEdit extends FieldEdit {
    public DateEdit(String key, IFormView view) {
        super(key, view);
    }

    public String getFormatString() {
        return "yyyy-MM-dd";
    }
}
