// Replacement of the shared treasury library: writes to a form's model without a change event or without marking
// the data changed, and the enabled and visible state of fields.
package kd.tmc.fbp.common.helper;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class TmcViewInputHelper {
    /** Writes in init mode, so no propertyChanged is raised and the data-changed flag stays. */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value) {
        model.beginInit();
        try {
            model.setValue(key, value);
        } finally {
            model.endInit();
        }
        view.updateView(key);
    }

    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value, int row) {
        model.beginInit();
        try {
            model.setValue(key, value, row);
        } finally {
            model.endInit();
        }
        view.updateView(key, row);
    }

    /** The entry row's field under its parent row; the field is written on the row. */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value, int row,
            int parentRow) {
        setValWithoutPropChgEvt(view, model, key, value, row);
    }

    /** A normal write (its events fire), with the data-changed flag left as it was. */
    public static void setValWithoutDataChanged(IDataModel model, String key, Object value) {
        boolean changed = model.getDataChanged();
        model.setValue(key, value);
        model.setDataChanged(changed);
    }

    public static void clearValWithoutPropChgEvt(IFormView view, IDataModel model, String[] keys) {
        for (String key : keys) {
            setValWithoutPropChgEvt(view, model, key, null);
        }
    }

    public static void registerDisableStatus(IFormView view, String[] keys) {
        view.setEnable(false, keys);
    }

    public static void registerVisibleStatus(IFormView view, String[] keys, boolean visible) {
        view.setVisible(visible, keys);
    }
}
