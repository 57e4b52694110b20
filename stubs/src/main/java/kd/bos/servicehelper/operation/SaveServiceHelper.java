// Stand-in for the host platform: saves objects into standin.Store (ids given to new headers and entry rows).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        return Store.save(dataEntities);
    }

    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        DynamicObject[] objs = new DynamicObject[dataEntities.length];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = (DynamicObject) dataEntities[i];
        }
        return Store.save(objs);
    }

    /** Saves through the "save" operation of the entity (its registered plug-ins and validators). */
    public static kd.bos.entity.operate.result.OperationResult saveOperate(String entityId,
            DynamicObject[] dataEntities, kd.bos.dataentity.OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entityId, dataEntities, option);
    }

    public static void update(DynamicObject[] dataEntities) {
        Store.save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        Store.save(new DynamicObject[] {dataEntity});
    }
}
