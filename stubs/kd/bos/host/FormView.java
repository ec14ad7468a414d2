// Part of the host platform stand-in: an open form. It builds a control per field, creates the plug-ins its metadata
// names and raises their events as a person's actions do (post, click, pick lists, toolbar items, confirms,
// operations, entry rows), and keeps what the person sees: notifications, enabled and visible state, the open list.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {
    private final FormShowParameter parameter;
    private final Metadata metadata;
    private final DataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final List<String> tips = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private String confirm;
    private ConfirmCallBackListener confirmListener;
    private ListShowParameter list;
    private String listField;
    private int listRow;

    private FormView(FormShowParameter parameter, DynamicObject data) {
        this.parameter = parameter;
        this.metadata = Metadata.of(parameter.getFormId());
        this.model = new DataModel(data, args -> each(plugin -> plugin.propertyChanged(args)));
        for (DynamicProperty property : data.getDataEntityType().getProperties().values()) {
            for (DynamicProperty field : property.isEntry() ? property.getItemType().getProperties().values()
                    : Collections.singletonList(property)) {
                String kind = field.getKind();
                String key = field.getName();
                controls.put(key, "basedata".equals(kind) ? new BasedataEdit(key, this)
                        : "date".equals(kind) ? new DateEdit(key, this) : new FieldEdit(key, this));
            }
        }
        metadata.items.values().forEach(toolbar -> controls.putIfAbsent(toolbar, new Toolbar(toolbar, this)));
        for (String name : metadata.plugins) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + name, e);
            }
        }
        each(plugin -> plugin.registerListener(new EventObject(this)));
    }

    /** Opens the form on new data: defaults, afterCreateNewData in init mode, afterBindData. */
    public static FormView create(FormShowParameter parameter) {
        FormView view = new FormView(parameter, Metadata.type(parameter.getFormId()).createInstance(true));
        view.model.beginInit();
        view.each(plugin -> plugin.afterCreateNewData(new EventObject(view)));
        view.model.endInit();
        view.each(plugin -> plugin.afterBindData(new EventObject(view)));
        return view;
    }

    /** Opens the stored record with this pk. */
    public static FormView load(FormShowParameter parameter, Object pk) {
        DynamicObject data = Store.load(parameter.getFormId(), pk);
        if (data == null) {
            throw new IllegalArgumentException(parameter.getFormId() + " " + pk + " does not exist");
        }
        FormView view = new FormView(parameter, data);
        view.each(plugin -> plugin.afterBindData(new EventObject(view)));
        return view;
    }

    /** Opens a new record copied from the stored one: pk 0, status A, not-copied fields at their defaults. */
    public static FormView copy(FormShowParameter parameter, Object pk) {
        DynamicObject stored = Store.load(parameter.getFormId(), pk);
        DynamicObjectType type = Metadata.type(parameter.getFormId());
        DynamicObject data = type.createInstance(true);
        for (DynamicProperty property : type.getProperties().values()) {
            String key = property.getName();
            if (property.isNoCopy() || "id".equals(key) || "billstatus".equals(key)) {
                continue;
            }
            if (property.isEntry()) {
                DynamicObjectCollection rows = data.getDynamicObjectCollection(key);
                rows.clear();
                for (DynamicObject row : stored.getDynamicObjectCollection(key)) {
                    DynamicObject copied = row.copy();
                    copied.set("id", 0L);
                    rows.add(copied);
                }
            } else {
                data.set(key, stored.get(key));
            }
        }
        FormView view = new FormView(parameter, data);
        view.each(plugin -> plugin.afterCopyData(new EventObject(view)));
        view.each(plugin -> plugin.afterBindData(new EventObject(view)));
        return view;
    }

    private void each(Consumer<AbstractFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }

    /** Runs a person's action; a business exception shows as an error and the action fails. */
    private <T> T act(Supplier<T> action, T failed) {
        try {
            return action.get();
        } catch (KDBizException e) {
            errors.add(e.getMessage());
            return failed;
        }
    }

    /** Makes the row current for an entry field and tells the row acted on (-1 for a header field). */
    private int focus(String key, int row) {
        String entry = model.entryOf(key);
        if (entry != null && row >= 0) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        return model.rowOf(key, row);
    }

    // ---- what a person does ----

    public boolean post(String key, String text) {
        return post(key, -1, text);
    }

    /** Types text into a field: refused when locked, cancelled by beforeFieldPostBack, else parsed and set. */
    public boolean post(String key, int row, String text) {
        return act(() -> {
            int at = focus(key, row);
            String raw = text == null || text.isEmpty() ? null : text;
            DynamicProperty field = (DynamicProperty) model.getProperty(key);
            if (!isEnabled(key, at) || raw != null && field.getComboValues() != null && !field.getComboValues().contains(raw)) {
                return false;
            }
            BeforeFieldPostBackEvent event = new BeforeFieldPostBackEvent(controls.get(key), raw, at);
            each(plugin -> plugin.beforeFieldPostBack(event));
            if (event.isCancel()) {
                return false;
            }
            model.setValue(key, "basedata".equals(field.getKind()) && raw != null ? find(field.getRefEntity(), raw) : raw, at);
            return true;
        }, false);
    }

    /** The record a typed basedata text names: by id, number, bill number or name. */
    private static DynamicObject find(String entity, String text) {
        for (String key : new String[] {"id", "number", "billno", "name"}) {
            if (Metadata.type(entity).getProperties().containsKey(key)) {
                List<DynamicObject> found = Store.query(entity, new QFilter(key, "=", text));
                if (!found.isEmpty()) {
                    return found.get(0);
                }
            }
        }
        throw new KDBizException("“" + text + "” not found.");
    }

    public boolean click(String key) {
        return click(key, -1);
    }

    public boolean click(String key, int row) {
        return act(() -> {
            Control control = controls.get(key);
            if (!isEnabled(key, focus(key, row))) {
                return false;
            }
            control.getClickListeners().forEach(listener -> listener.click(new EventObject(control)));
            return true;
        }, false);
    }

    public boolean openF7(String key) {
        return openF7(key, -1);
    }

    /** Opens the pick list of a basedata field, unless it is locked or a before-F7 listener cancels. */
    public boolean openF7(String key, int row) {
        return act(() -> {
            int at = focus(key, row);
            DynamicProperty field = (DynamicProperty) model.getProperty(key);
            if (!isEnabled(key, at)) {
                return false;
            }
            BasedataEdit edit = (BasedataEdit) controls.get(key);
            ListShowParameter shown = new ListShowParameter(field.getRefEntity());
            BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, field, shown, at);
            edit.getBeforeF7SelectListeners().forEach(listener -> listener.beforeF7Select(event));
            if (event.isCancel()) {
                return false;
            }
            open(shown, key, at);
            return true;
        }, false);
    }

    private void open(ListShowParameter shown, String field, int row) {
        list = shown;
        listField = field;
        listRow = row;
    }

    /**
     * Picks rows of the open list and closes it: a pick list's field takes the first, then the list's close callback
     * gets all of them.
     */
    public boolean pick(Object... pks) {
        return act(() -> {
            ListShowParameter shown = list;
            if (shown == null || pks.length == 0 || pks.length > 1 && !shown.isMultiSelect()) {
                throw new IllegalStateException("no list open for this pick");
            }
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            DynamicObject first = null;
            for (Object pk : pks) {
                DynamicObject record = getListRows().stream().filter(r -> String.valueOf(r.getPkValue()).equals(String.valueOf(pk)))
                        .findFirst().orElseThrow(() -> new IllegalArgumentException(pk + " is not in the list"));
                first = first == null ? record : first;
                rows.add(new ListSelectedRow(record.getPkValue(), name(record)));
            }
            list = null;
            if (listField != null) {
                model.setValue(listField, first, listRow);
            }
            CloseCallBack callBack = shown.getCloseCallBack();
            if (callBack != null) {
                callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), rows));
            }
            return true;
        }, false);
    }

    private static String name(DynamicObject record) {
        for (String key : new String[] {"name", "billno", "number"}) {
            if (record.getDataEntityType().getProperties().containsKey(key)) {
                return record.getString(key);
            }
        }
        return String.valueOf(record.getPkValue());
    }

    /** Clicks a toolbar item: refused when hidden; beforeItemClick, itemClick, then its operation if it has one. */
    public boolean clickItem(String itemKey) {
        return act(() -> {
            String toolbarKey = metadata.items.get(itemKey);
            if (toolbarKey == null || !isVisible(itemKey) || !isVisible(toolbarKey)) {
                return false;
            }
            Toolbar toolbar = (Toolbar) controls.get(toolbarKey);
            BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey);
            toolbar.getItemClickListeners().forEach(listener -> listener.beforeItemClick(before));
            if (before.isCancel()) {
                return false;
            }
            toolbar.getItemClickListeners().forEach(listener -> listener.itemClick(new ItemClickEvent(toolbar, itemKey)));
            String operation = metadata.itemOperations.get(itemKey);
            OperationResult result = operation == null ? null : runOperation(operation);
            return operation == null || result != null && result.isSuccess();
        }, false);
    }

    /** Answers the open confirm. */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirmListener;
        confirm = null;
        confirmListener = null;
        act(() -> {
            listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
            return true;
        }, false);
    }

    /** Runs an operation of the form; null when beforeDoOperation cancels it. */
    public OperationResult runOperation(String key) {
        return act(() -> {
            String[] definition = metadata.operations.getOrDefault(key, new String[] {key});
            AbstractOperate operate = new AbstractOperate(key) {
            };
            BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
            each(plugin -> plugin.beforeDoOperation(before));
            if (before.isCancel()) {
                return null;
            }
            OperationResult result = new OperationResult(true, null);
            if ("newentry".equals(definition[0])) {
                addRow(definition[1]);
            } else {
                result = OperationServiceHelper.executeOperate(definition[0], model.getDataEntityType().getName(),
                        new DynamicObject[] {model.getDataEntity()}, OperateOption.create());
            }
            if (!result.isSuccess()) {
                errors.add(result.getMessage());
            }
            AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, key, result);
            each(plugin -> plugin.afterDoOperation(after));
            return result;
        }, null);
    }

    /** Adds a row at the end of the entry; it becomes the current row. */
    public int addRow(String entry) {
        return insertRow(entry, model.getEntryRowCount(entry));
    }

    /** Inserts a row before the given one; it becomes the current row, and the rows after it keep their locks. */
    public int insertRow(String entry, int row) {
        moveRowStates(entry, row, 1);
        model.insertEntryRow(entry, row);
        AfterAddRowEventArgs event = new AfterAddRowEventArgs(model.getDataEntityType().property(entry), row);
        each(plugin -> plugin.afterAddRow(event));
        return row;
    }

    public void deleteRow(String entry, int row) {
        model.deleteEntryRow(entry, row);
        moveRowStates(entry, row, -1);
    }

    /** Moves the locks of the entry's rows from the given one on by the given count; those moved before it go. */
    private void moveRowStates(String entry, int from, int by) {
        Map<String, Boolean> moved = new HashMap<>();
        enabled.entrySet().removeIf(state -> {
            int mark = state.getKey().lastIndexOf('#');
            if (mark < 0 || !entry.equals(model.entryOf(state.getKey().substring(0, mark)))) {
                return false;
            }
            int row = Integer.parseInt(state.getKey().substring(mark + 1));
            if (row >= from && row + by >= from) {
                moved.put(state.getKey().substring(0, mark + 1) + (row + by), state.getValue());
            }
            return row >= from;
        });
        enabled.putAll(moved);
    }

    // ---- what a person sees ----

    public List<String> getTips() {
        return tips;
    }

    public List<String> getErrors() {
        return errors;
    }

    /** The open confirm's message and detail, or null. */
    public String getConfirm() {
        return confirm;
    }

    public ListShowParameter getOpenList() {
        return list;
    }

    /** The records the open list shows: the list entity's records that pass its filters. */
    public List<DynamicObject> getListRows() {
        if (list == null) {
            return Collections.emptyList();
        }
        List<QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
        filters.add(list.getListFilterParameter().getFilter());
        return Store.query(list.getFormId(), filters.toArray(new QFilter[0]));
    }

    /** A field is locked by its own state in the row or the form, or by a disabled panel that holds it. */
    public boolean isEnabled(String key, int row) {
        if (controls.get(key) instanceof FieldEdit
                && metadata.panels.stream().anyMatch(panel -> Boolean.FALSE.equals(enabled.get(panel)))) {
            return false;
        }
        Boolean state = enabled.get(key + "#" + row);
        state = state == null ? enabled.get(key) : state;
        return state == null || state;
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    // ---- IFormView ----

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    /**
     * The duration is ignored in this stub, so the tip is only added to the list; the platform
     * shows the tip for that many milliseconds.
     */
    @Override
    public void showTipNotification(String message, int milliseconds) {
        tips.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        errors.add(message);
    }

    /**
     * Options and types are ignored in this stub, and the confirm only closes through answer();
     * the platform builds the message box's buttons from the options.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener) {
        confirm = detail == null ? message : message + "\n" + detail;
        confirmListener = listener;
    }

    /**
     * Does nothing in this stub, which has no page to refresh; on the platform it pushes the
     * field's model value to the page.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(model.getDataEntityType().getProperties().containsKey(key) ? key : key + "#" + row, enable);
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    /**
     * Only a list parameter can be shown in this stub, since any other FormShowParameter fails the
     * cast; the platform opens any form it is given.
     */
    @Override
    public void showForm(FormShowParameter shown) {
        open((ListShowParameter) shown, null, -1);
    }
}
