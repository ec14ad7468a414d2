// Replacement of the shared treasury library: a bill's change history (tmc_changehistory), whose billinfo keeps the
// bill's values as text in the "field=value ..." form of the host's data file.
package kd.tmc.fbp.common.helper;

import java.util.Comparator;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillChangeHistoryHelper {
    /** The newest change-history record of the bill (ties: the highest id), or null. */
    public static DynamicObject getLastChangeHistory(Long billId, String entity) {
        QFilter filter = new QFilter("billid", "=", billId).and("entity", "=", entity);
        return Stream.of(BusinessDataServiceHelper.load("tmc_changehistory", "changetime,billinfo", filter.toArray()))
                .max(Comparator.comparing((DynamicObject history) -> history.getDate("changetime"))
                        .thenComparing(history -> history.getLong("id")))
                .orElse(null);
    }

    /** A new object of the bill's entity holding the values the history kept. */
    public static DynamicObject deserializeBillInfo(DynamicObject history) {
        DynamicObjectType type = Metadata.type(history.getString("entity"));
        DynamicObject bill = type.createInstance();
        Store.values(type, history.getString("billinfo")).forEach(bill::set);
        return bill;
    }
}
