package kd.tmc.gm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;

/**
 * 担保的公共方法
 */
public class GuaranteeHelper {
    /** The id of the org's base currency, null when it has none. */
    public static Long getCurrencyByOrg(Long orgId) {
        DynamicObject currency = TmcBusinessBaseHelper.getBaseCurrency(orgId);
        return currency == null ? null : (Long) currency.getPkValue();
    }
}
