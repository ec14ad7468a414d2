// Replacement of the shared treasury library: loading one record through the host's data service.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TmcDataServiceHelper {
    /** The record with this id (it must exist); the host loads every field, props included. */
    public static DynamicObject loadSingle(Object id, String entity, String props) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }
}
