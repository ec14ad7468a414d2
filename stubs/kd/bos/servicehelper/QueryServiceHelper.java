// Stand-in for the host platform's query service: rows whose properties are the selected names as written. A dotted
// name reads into an entry or a basedata record; selecting entry fields gives one row per entry row; a basedata field
// or an entry selects its id.
package kd.bos.servicehelper;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Unlike the platform's query service, which reads from its database, the rows here are built in
 * memory from the records held in Store.
 */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObjectType rowType = new DynamicObjectType(entity);
        String[] names = fields.split(",");
        String entry = null;
        for (int i = 0; i < names.length; i++) {
            names[i] = names[i].trim();
            rowType.addProperty(new DynamicProperty(names[i], "any", null, names[i]));
            DynamicProperty head = Metadata.type(entity).property(names[i].split("\\.")[0]);
            entry = entry == null && head.isEntry() ? head.getName() : entry;
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (DynamicObject record : Store.query(entity, filters)) {
            List<DynamicObject> rows = entry == null ? Collections.singletonList(null) : record.getDynamicObjectCollection(entry);
            for (DynamicObject row : rows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : rows) {
                DynamicObject out = new DynamicObject(rowType);
                for (String name : names) {
                    out.set(name, select(record, row, entry, name));
                }
                result.add(out);
            }
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static Object select(DynamicObject record, DynamicObject row, String entry, String name) {
        if (entry != null && (name.equals(entry) || name.startsWith(entry + "."))) {
            if (row == null) {
                return null;
            }
            return name.equals(entry) ? row.getPkValue() : QFilter.values(row, name.substring(entry.length() + 1)).get(0);
        }
        return QFilter.values(record, name).get(0);
    }
}
