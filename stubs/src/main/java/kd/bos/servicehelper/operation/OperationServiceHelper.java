// Stand-in for the host platform: runs an operation through the pipeline of standin.Operations.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Operations;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        return Operations.run(operationKey, entityNumber, dataEntities, option);
    }

    /** The bills are loaded by pk first; pks with no bill are left out. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks,
            OperateOption option) {
        DynamicObject[] objs = pks == null || pks.length == 0 ? new DynamicObject[0]
                : BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(entityNumber));
        return Operations.run(operationKey, entityNumber, objs, option);
    }
}
