// Replacement of the shared treasury library: runs an operation through the host and turns a failure into a
// business exception.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class TmcOperateServiceHelper {
    public static void execOperate(String operation, String entity, DynamicObject[] objects, OperateOption option) {
        if (objects.length > 0) {
            check(OperationServiceHelper.executeOperate(operation, entity, objects, option));
        }
    }

    public static void execOperate(String operation, String entity, Object[] ids, OperateOption option) {
        if (ids.length > 0) {
            check(OperationServiceHelper.executeOperate(operation, entity, ids, option));
        }
    }

    private static void check(OperationResult result) {
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
    }
}
