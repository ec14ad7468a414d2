// Stand-in for the host platform's data model of an open form. An entry field without a row means the entry's current row; a header field
// ignores row arguments. Outside init mode a write marks the data changed and raises propertyChanged.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    Object getValue(String key, int row, int parentRow);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    int getEntryCurrentRowIndex(String entry);

    void setEntryCurrentRowIndex(String entry, int row);

    DynamicObjectCollection getEntryEntity(String entry);

    int getEntryRowCount(String entry);

    DynamicObject getEntryRowEntity(String entry, int row);

    void deleteEntryData(String entry);

    int createNewEntryRow(String entry);

    void deleteEntryRow(String entry, int row);

    void batchCreateNewEntryRow(String entry, TableValueSetter values);

    DynamicObjectType getDataEntityType();

    DynamicObject getDataEntity();

    IDataEntityProperty getProperty(String key);

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    /** Init mode: writes raise no event and leave the data-changed flag; calls nest. */
    void beginInit();

    void endInit();
}
