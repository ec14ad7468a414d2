// Stand-in for the host platform's business data service: new objects and whole records loaded from the store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return Metadata.type(entity).createInstance();
    }

    /** The record with this pk, all its fields; it must exist. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject object = Store.load(entity, pk);
        if (object == null) {
            throw new KDBizException(entity + " " + pk + " does not exist.");
        }
        return object;
    }

    /** The records that pass the filters, all their fields. */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return Store.query(entity, filters).toArray(new DynamicObject[0]);
    }
}
