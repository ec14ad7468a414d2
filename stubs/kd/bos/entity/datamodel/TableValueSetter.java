// Stand-in for the host platform's batch of new entry rows: field keys and the value of each field per row.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public void addField(String key) {
        fields.add(key);
    }

    /** Sets a field of a row; a row index one past the last adds that row. */
    public void set(String key, Object value, int row) {
        while (rows.size() <= row) {
            rows.add(new HashMap<>());
        }
        rows.get(row).put(key, value);
    }

    public int getCount() {
        return rows.size();
    }

    public List<String> getFields() {
        return fields;
    }

    public Object get(String key, int row) {
        return rows.get(row).get(key);
    }
}
