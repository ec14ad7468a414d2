package kd.tmc.gm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 债务登记（gm_debt_register）的加载
 */
public class BaseDebtRegisterHelper {
    private static final String DEBT_REGISTER = "gm_debt_register";

    /** The record with this id; it must exist. */
    public static DynamicObject loadSingleDebtRegisterById(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, DEBT_REGISTER);
    }

    /** The record with this unique code; it must exist. */
    public static DynamicObject loadSingleDebtRegisterByUniqueCode(String uniqueCode) {
        DynamicObject debtRegister = loadDebtRegisterByUniqueCode(uniqueCode);
        if (debtRegister == null) {
            throw new KDBizException(ResManager.loadKDString("唯一码为“%s”的债务登记不存在。",
                    "BaseDebtRegisterHelper_0", "tmc-gm-common", uniqueCode));
        }
        return debtRegister;
    }

    /** The record with this unique code, or null when none. */
    public static DynamicObject loadDebtRegisterByUniqueCode(String uniqueCode) {
        DynamicObject[] debtRegisters = load(new QFilter("uniquecode", "=", uniqueCode));
        return debtRegisters.length == 0 ? null : debtRegisters[0];
    }

    /** Every record of the registration group. */
    public static DynamicObject[] loadDebtRegisterByGroupId(String groupId) {
        return load(new QFilter("groupid", "=", groupId));
    }

    private static DynamicObject[] load(QFilter filter) {
        return BusinessDataServiceHelper.load(DEBT_REGISTER, "id", filter.toArray());
    }
}
