// Stand-in for the host platform's entity property: a field (text, combo, long, integer, decimal, boolean, date,
// basedata of an entity), an entry (rows of its own type) or, in query results, a column of any value.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.host.Store;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private final String refEntity;
    private final LocaleString displayName;
    private String defaultText;
    private boolean noCopy;
    private List<String> comboValues;
    private DynamicObjectType itemType;
    private int startRows;

    public DynamicProperty(String name, String kind, String refEntity, String displayName) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.displayName = displayName == null ? null : new LocaleString(displayName);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public boolean isEntry() {
        return "entry".equals(kind);
    }

    public boolean isNoCopy() {
        return noCopy;
    }

    public List<String> getComboValues() {
        return comboValues;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setOptions(String defaultText, boolean noCopy, List<String> comboValues) {
        this.defaultText = defaultText;
        this.noCopy = noCopy;
        this.comboValues = comboValues;
    }

    public void setEntry(DynamicObjectType itemType, int startRows) {
        this.itemType = itemType;
        this.startRows = startRows;
    }

    /**
     * The value a new object starts with: false, 0 or null by kind, no entry rows; a form's new data also takes the
     * declared default (the current org for "currentorg") and the entry's starting rows.
     */
    public Object newValue(boolean declared) {
        if (isEntry()) {
            DynamicObjectCollection rows = new DynamicObjectCollection(itemType);
            for (int i = 0; declared && i < startRows; i++) {
                rows.addNew();
            }
            return rows;
        }
        if (declared && "currentorg".equals(defaultText)) {
            return convert(RequestContext.get().getOrgId());
        }
        if (declared && defaultText != null) {
            return convert(defaultText);
        }
        switch (kind) {
            case "boolean":
                return false;
            case "long":
            case "integer":
            case "decimal":
                return convert(0);
            default:
                return null;
        }
    }

    /**
     * Turns a value or its text into this property's type; a basedata id loads the referenced record, and no value
     * is the kind's starting value (false, 0 or null).
     */
    public Object convert(Object value) {
        if ("any".equals(kind) || isEntry()) {
            return value;
        }
        boolean text = "text".equals(kind) || "combo".equals(kind);
        if (value == null || !text && value instanceof String && ((String) value).trim().isEmpty()) {
            return newValue(false);
        }
        switch (kind) {
            case "text":
            case "combo":
                return value.toString();
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
            case "integer":
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
            case "boolean":
                return value instanceof Boolean ? value : Boolean.valueOf(value.toString().trim());
            case "date":
                return value instanceof Date ? value : parseDate(value.toString().trim());
            case "basedata":
                if (value instanceof DynamicObject) {
                    return value;
                }
                long id = value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
                return id == 0L ? null : Store.load(refEntity, id);
            default:
                throw new IllegalStateException("unknown kind " + kind + " of " + name);
        }
    }

    private static Date parseDate(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }
}
