// Part of the host platform stand-in: reads the metadata of a form or entity from metadata/<id>.txt on the classpath.
// One line each: "plugin <class>", "field <key> <kind>[:<entity>] <display name> [default=<v>] [nocopy] [values=a,b]",
// "entry <key> <display name> [rows=<n>]" with its fields indented below it, "item <key> <toolbar> [op=<operation>]",
// "op <key> <kind> [<entry>]" and "panel <key>" (a panel that holds all of the form's fields). Every entity and entry
// row also has the long field "id".
package kd.bos.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class Metadata {
    private static final Map<String, Metadata> CACHE = new HashMap<>();

    final DynamicObjectType type;
    final List<String> plugins = new ArrayList<>();
    /** toolbar item key to its toolbar key */
    final Map<String, String> items = new LinkedHashMap<>();
    /** toolbar item key to the operation it runs */
    final Map<String, String> itemOperations = new HashMap<>();
    /** operation key to its kind and, for new-row operations, its entry */
    final Map<String, String[]> operations = new HashMap<>();
    /** panels that hold all of the form's fields: disabling one locks them */
    final List<String> panels = new ArrayList<>();

    private Metadata(String id) {
        type = newType(id);
        InputStream in = Metadata.class.getClassLoader().getResourceAsStream("metadata/" + id + ".txt");
        if (in == null) {
            throw new IllegalArgumentException("no metadata for " + id);
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            DynamicObjectType entry = null;
            for (String line; (line = reader.readLine()) != null; ) {
                String[] words = line.trim().split("\\s+");
                if (words[0].isEmpty() || words[0].startsWith("#")) {
                    continue;
                }
                boolean indented = Character.isWhitespace(line.charAt(0));
                switch (words[0]) {
                    case "plugin":
                        plugins.add(words[1]);
                        break;
                    case "field":
                        (indented ? entry : type).addProperty(field(words));
                        break;
                    case "entry":
                        entry = newType(words[1]);
                        DynamicProperty property = new DynamicProperty(words[1], "entry", null, words[2]);
                        property.setEntry(entry, Integer.parseInt(option(words, "rows=", "0")));
                        type.addProperty(property);
                        break;
                    case "item":
                        items.put(words[1], words[2]);
                        String operation = option(words, "op=", null);
                        if (operation != null) {
                            itemOperations.put(words[1], operation);
                        }
                        break;
                    case "op":
                        operations.put(words[1], Arrays.copyOfRange(words, 2, words.length));
                        break;
                    case "panel":
                        panels.add(words[1]);
                        break;
                    default:
                        throw new IllegalArgumentException("metadata " + id + ": " + line);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized Metadata of(String id) {
        return CACHE.computeIfAbsent(id, Metadata::new);
    }

    public static DynamicObjectType type(String id) {
        return of(id).type;
    }

    private static DynamicObjectType newType(String name) {
        DynamicObjectType type = new DynamicObjectType(name);
        type.addProperty(new DynamicProperty("id", "long", null, "ID"));
        return type;
    }

    private static DynamicProperty field(String[] words) {
        String[] kind = words[2].split(":");
        DynamicProperty property = new DynamicProperty(words[1], kind[0], kind.length > 1 ? kind[1] : null, words[3]);
        String values = option(words, "values=", null);
        property.setOptions(option(words, "default=", null), Arrays.asList(words).contains("nocopy"),
                values == null ? null : Arrays.asList(values.split(",")));
        return property;
    }

    private static String option(String[] words, String prefix, String otherwise) {
        for (int i = 2; i < words.length; i++) {
            if (words[i].startsWith(prefix)) {
                return words[i].substring(prefix.length());
            }
        }
        return otherwise;
    }
}
