// Stand-in for the host platform's operation service: save inserts or updates, submit saves and moves A to B,
// unsubmit B to A, audit B to C, unaudit C to A, delete removes. A wrong status fails with a message.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;

public class OperationServiceHelper {
    /** operation, status before, status after */
    private static final String[][] MOVES = {
        {"submit", "A", "B"}, {"unsubmit", "B", "A"}, {"audit", "B", "C"}, {"unaudit", "C", "A"}
    };

    public static OperationResult executeOperate(String operation, String entity, Object[] pks, OperateOption option) {
        DynamicObject[] objects = new DynamicObject[pks.length];
        for (int i = 0; i < pks.length; i++) {
            objects[i] = Store.load(entity, pks[i]);
            if (objects[i] == null) {
                return new OperationResult(false, entity + " " + pks[i] + " does not exist.");
            }
        }
        return executeOperate(operation, entity, objects, option);
    }

    public static OperationResult executeOperate(String operation, String entity, DynamicObject[] objects,
            OperateOption option) {
        for (DynamicObject object : objects) {
            if ("delete".equals(operation)) {
                Store.delete(entity, object.getPkValue());
                continue;
            }
            for (String[] move : MOVES) {
                if (move[0].equals(operation)) {
                    if (!move[1].equals(object.getString("billstatus"))) {
                        return new OperationResult(false, String.format("单据状态为“%s”，不能执行“%s”。",
                                object.getString("billstatus"), operation));
                    }
                    object.set("billstatus", move[2]);
                }
            }
            Store.save(object);
        }
        return new OperationResult(true, null);
    }
}
