// Stand-in for the host platform's entity type: a name and its properties in declared order.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectType {
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, DynamicProperty> getProperties() {
        return properties;
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    public DynamicProperty property(String key) {
        DynamicProperty property = properties.get(key);
        if (property == null) {
            throw new IllegalArgumentException(name + " has no property " + key);
        }
        return property;
    }

    /** A new object of this type, every property at its starting value; its pk is 0. */
    public DynamicObject createInstance() {
        return createInstance(false);
    }

    /** A new object of this type; with declared, as a form's new data starts (see DynamicProperty.newValue). */
    public DynamicObject createInstance(boolean declared) {
        DynamicObject object = new DynamicObject(this);
        for (DynamicProperty property : properties.values()) {
            object.set(property.getName(), property.newValue(declared));
        }
        return object;
    }
}
