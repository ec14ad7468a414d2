// Replacement of the shared treasury library: how much of a guarantee contract a guaranteed party may still use.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;

public class GuaranteeUseHelper {
    /**
     * The party's guaranteed amount on the contract (entry_guaranteedorg) less what submitted or audited debt
     * registrations of that contract and party hold: occupied less released.
     */
    public static BigDecimal getGContractAvailableDutyAmt(Long contractId, Long partyId) {
        BigDecimal available = BigDecimal.ZERO;
        DynamicObject contract = BusinessDataServiceHelper.loadSingle(contractId, "gm_guaranteecontract");
        for (DynamicObject row : contract.getDynamicObjectCollection("entry_guaranteedorg")) {
            if (row.getLong("b_guaranteedorg") == partyId) {
                available = available.add(row.getBigDecimal("b_guaranteedamount"));
            }
        }
        QFilter filter = new QFilter("gmbillno", "=", contractId).and("guaranteedorg", "=", partyId)
                .and("billstatus", "in", Arrays.asList(BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue()));
        for (DynamicObject debt : QueryServiceHelper.query("gm_debt_register", "changetype,occupyamount,releaseamount",
                filter.toArray())) {
            if ("occupy".equals(debt.getString("changetype"))) {
                available = available.subtract(debt.getBigDecimal("occupyamount"));
            } else if ("release".equals(debt.getString("changetype"))) {
                available = available.add(debt.getBigDecimal("releaseamount"));
            }
        }
        return available;
    }
}
