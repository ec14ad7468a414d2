// Part of the host platform stand-in: the in-memory data of one run. Records are kept as plain values with basedata
// as ids and handed out as copies of their entity type, referenced records loaded fresh. A data file has a line a
// record, "<entity> <id> field=value ...", and indented lines under it for entry rows, "<entry> field=value ...";
// basedata by id, dates yyyy-MM-dd, a value with spaces in double quotes.
package kd.bos.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

/**
 * Unlike the platform's database, records live only in static maps, keyed by entity name and then
 * by id, and last until clear() or the JVM exits. Filters are tested in Java against each stored
 * record rather than run as a database query.
 */
public final class Store {
    private static final Pattern VALUE = Pattern.compile("(\\w+)=(\"([^\"]*)\"|(\\S*))");
    private static final Map<String, Map<Long, Map<String, Object>>> TABLES = new HashMap<>();

    private Store() {
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    /** Adds the records of a data file on the classpath. */
    public static void loadResource(String path) {
        try (InputStream in = Store.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("no data file " + path);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            loadText(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds the records written in the data file format. */
    public static synchronized void loadText(String text) {
        Map<String, Object> record = null;
        DynamicObjectType type = null;
        for (String line : text.split("\n")) {
            String[] words = line.trim().split("\\s+", 3);
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            if (Character.isWhitespace(line.charAt(0))) {
                DynamicProperty entry = type.property(words[0]);
                Map<String, Object> row = values(entry.getItemType(), line.trim().substring(words[0].length()));
                row.putIfAbsent("id", DB.genLongId(entry.getName()));
                rows(record, entry.getName()).add(row);
            } else {
                type = Metadata.type(words[0]);
                record = values(type, words.length > 2 ? words[2] : "");
                record.put("id", Long.valueOf(words[1]));
                table(words[0]).put(Long.valueOf(words[1]), record);
            }
        }
    }

    /** Parses "field=value ..." into stored values of the type; the pattern of change-history text too. */
    public static Map<String, Object> values(DynamicObjectType type, String text) {
        Map<String, Object> values = new LinkedHashMap<>();
        Matcher matcher = VALUE.matcher(text);
        while (matcher.find()) {
            String raw = matcher.group(3) != null ? matcher.group(3) : matcher.group(4);
            DynamicProperty property = type.property(matcher.group(1));
            values.put(property.getName(), "basedata".equals(property.getKind())
                    ? (raw.isEmpty() ? null : Long.valueOf(raw)) : property.convert(raw));
        }
        return values;
    }

    public static synchronized DynamicObject load(String entity, Object pk) {
        Map<String, Object> stored = table(entity).get(pk == null ? null : Long.valueOf(pk.toString()));
        return stored == null ? null : object(Metadata.type(entity), stored);
    }

    public static synchronized List<DynamicObject> query(String entity, QFilter... filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> stored : new ArrayList<>(table(entity).values())) {
            DynamicObject object = object(Metadata.type(entity), stored);
            boolean pass = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                pass &= filter == null || filter.test(object);
            }
            if (pass) {
                result.add(object);
            }
        }
        return result;
    }

    /** Inserts or updates the object; a new object and its new rows get ids first. */
    public static synchronized void save(DynamicObject object) {
        if (object.getLong("id") == 0L) {
            object.set("id", DB.genLongId(object.getDataEntityType().getName()));
        }
        table(object.getDataEntityType().getName()).put(object.getLong("id"), stored(object));
    }

    public static synchronized void delete(String entity, Object pk) {
        table(entity).remove(Long.valueOf(pk.toString()));
    }

    private static Map<Long, Map<String, Object>> table(String entity) {
        return TABLES.computeIfAbsent(entity, e -> new LinkedHashMap<>());
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(Map<String, Object> record, String entry) {
        return (List<Map<String, Object>>) record.computeIfAbsent(entry, e -> new ArrayList<>());
    }

    private static Map<String, Object> stored(DynamicObject object) {
        Map<String, Object> stored = new LinkedHashMap<>();
        for (DynamicProperty property : object.getDataEntityType().getProperties().values()) {
            Object value = object.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (row.getLong("id") == 0L) {
                        row.set("id", DB.genLongId(property.getName()));
                    }
                }
                value = ((DynamicObjectCollection) value).stream().map(Store::stored).collect(Collectors.toList());
            }
            stored.put(property.getName(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return stored;
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject object(DynamicObjectType type, Map<String, Object> stored) {
        DynamicObject object = type.createInstance();
        for (Map.Entry<String, Object> value : stored.entrySet()) {
            if (value.getValue() instanceof List) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(value.getKey());
                rows.clear();
                DynamicObjectType itemType = rows.getDynamicObjectType();
                ((List<Map<String, Object>>) value.getValue()).forEach(row -> rows.add(object(itemType, row)));
            } else {
                object.set(value.getKey(), value.getValue());
            }
        }
        return object;
    }
}
