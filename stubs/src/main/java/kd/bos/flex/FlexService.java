// Stand-in for the host platform: keeps a flexible-field value record in the store; returns its pk.
package kd.bos.flex;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.FlexEntityType;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FlexService {
    public static Object save(FlexEntityType type, DynamicObject flexValue) {
        SaveServiceHelper.save(new DynamicObject[]{flexValue});
        return flexValue.getPkValue();
    }
}
