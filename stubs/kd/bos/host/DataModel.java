// Part of the host platform stand-in: the data model of an open form, over one data object of the form's entity.
package kd.bos.host;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class DataModel implements IDataModel {
    private final DynamicObject data;
    private final Consumer<PropertyChangedArgs> changeListener;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean dataChanged;
    private int initDepth;

    public DataModel(DynamicObject data, Consumer<PropertyChangedArgs> changeListener) {
        this.data = data;
        this.changeListener = changeListener;
    }

    /** The entry that holds the field, or null for a header field. */
    public String entryOf(String key) {
        if (data.getDataEntityType().getProperties().containsKey(key)) {
            return null;
        }
        for (DynamicProperty property : data.getDataEntityType().getProperties().values()) {
            if (property.isEntry() && property.getItemType().getProperties().containsKey(key)) {
                return property.getName();
            }
        }
        throw new IllegalArgumentException(data.getDataEntityType().getName() + " has no field " + key);
    }

    /** The row an action on the field acts on: -1 for a header field, else the given row or the current one. */
    public int rowOf(String key, int row) {
        String entry = entryOf(key);
        return entry == null ? -1 : row < 0 ? getEntryCurrentRowIndex(entry) : row;
    }

    private DynamicObject holder(String key, int row) {
        String entry = entryOf(key);
        return entry == null ? data : getEntryEntity(entry).get(rowOf(key, row));
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        return holder(key, row).get(key);
    }

    /**
     * The parent row is ignored in this stub, so a value is always read from the entry row given;
     * the platform's model uses parentRow to find a sub-entry row under that parent row.
     */
    @Override
    public Object getValue(String key, int row, int parentRow) {
        return getValue(key, row);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject holder = holder(key, row);
        Object oldValue = holder.get(key);
        holder.set(key, value);
        if (initDepth == 0) {
            dataChanged = true;
            changeListener.accept(new PropertyChangedArgs(getProperty(key),
                    new ChangeData(rowOf(key, row), oldValue, holder.get(key))));
        }
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        int rows = getEntryRowCount(entry);
        int current = currentRows.getOrDefault(entry, 0);
        return rows == 0 ? -1 : Math.min(current, rows - 1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        return getEntryEntity(entry).get(row);
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        dataChanged |= initDepth == 0;
    }

    /**
     * In this stub no afterAddRow reaches the plug-ins from here, and only FormView.insertRow
     * raises it; the platform's model raises afterAddRow for a row that code creates as well.
     */
    @Override
    public int createNewEntryRow(String entry) {
        return insertEntryRow(entry, getEntryRowCount(entry));
    }

    /** Inserts a new row before the given one; it becomes the current row. */
    public int insertEntryRow(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        rows.add(row, rows.getDynamicObjectType().createInstance(true));
        dataChanged |= initDepth == 0;
        setEntryCurrentRowIndex(entry, row);
        return row;
    }

    /**
     * No delete-row event reaches the plug-ins in this stub, unlike the platform's model, which
     * raises one around a row it deletes.
     */
    @Override
    public void deleteEntryRow(String entry, int row) {
        getEntryEntity(entry).remove(row);
        dataChanged |= initDepth == 0;
    }

    @Override
    public void batchCreateNewEntryRow(String entry, TableValueSetter values) {
        for (int i = 0; i < values.getCount(); i++) {
            DynamicObject row = getEntryEntity(entry).addNew();
            for (String field : values.getFields()) {
                row.set(field, values.get(field, i));
            }
        }
        dataChanged |= initDepth == 0;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return data.getDataEntityType();
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        String entry = entryOf(key);
        return (entry == null ? getDataEntityType() : getDataEntityType().property(entry).getItemType()).property(key);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth--;
    }
}
