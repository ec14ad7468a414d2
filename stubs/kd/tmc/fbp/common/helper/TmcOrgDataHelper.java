// Replacement of the shared treasury library: the orgs a user may work for, and org records.
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcOrgDataHelper {
    /** The org ids of the user's permission records (perm_userorg); empty when none. */
    public static List<Long> getNewAuthorizedBankOrgId(long userId, String appId, String entity, String permItem) {
        return QueryServiceHelper.query("perm_userorg", "org", new QFilter("user", "=", userId).toArray())
                .stream().map(row -> row.getLong("org")).distinct().collect(Collectors.toList());
    }

    /** Limits another entity's main org ("org") to the current user's authorized orgs. */
    public static QFilter getOtherBillAuthMainOrgFilter(String appId, String entity, String otherEntity) {
        return new QFilter("org", "in",
                getNewAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, entity, null));
    }

    public static DynamicObject getCurrentOrg() {
        return getOrgById(RequestContext.get().getOrgId());
    }

    public static DynamicObject getOrgById(Long orgId) {
        return BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
    }
}
