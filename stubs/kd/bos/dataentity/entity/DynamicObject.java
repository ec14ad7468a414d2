// Stand-in for the host platform's data object: the values of one record or row of an entity type.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object get(String key) {
        type.property(key);
        return values.get(key);
    }

    public void set(String key, Object value) {
        values.put(key, type.property(key).convert(value));
    }

    /**
     * In this stub the pk is always the value stored under "id"; the platform's DynamicObject
     * reads the primary key property that the entity type declares.
     */
    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : String.valueOf(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
    }

    public long getLong(String key) {
        String text = getString(key);
        return text == null || text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public BigDecimal getBigDecimal(String key) {
        String text = getString(key);
        return text == null || text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(get(key));
    }

    public Date getDate(String key) {
        return (Date) get(key);
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) get(key);
    }

    /** A copy of this object's own values and entry rows; referenced records are shared. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (DynamicProperty property : type.getProperties().values()) {
            Object value = values.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(property.getItemType());
                ((DynamicObjectCollection) value).forEach(row -> rows.add(row.copy()));
                value = rows;
            }
            copy.values.put(property.getName(), value);
        }
        return copy;
    }
}
