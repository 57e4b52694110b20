/*
 * Fluent builder for a PartitionTaskInfo: every setter writes into one task instance held in a
 * field and returns the builder so calls chain, and build hands back that same instance after
 * checking that a scheme id is set. Because the instance is shared, setter calls made after build
 * still change the object build returned, and when both scheme setters are used the last call
 * wins.
 */
package kd.mpscmm.msbd.partitiontask;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.partitiontask.bean.PartitionTaskInfo;
import kd.mpscmm.msbd.partitiontask.exception.PartitionTaskErrorCode;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class PartitionTaskBuilder {
    private PartitionTaskInfo task = new PartitionTaskInfo();

    /**
     * 设置分批任务方案编号
     * @param schemeNumber
     * @return
     */
    public PartitionTaskBuilder setSchemeNumber(String schemeNumber){
        // Only the id column of the msbd_tasklogscheme record matching the number is loaded; an
        // unknown number raises KDBizException carrying the number.
        DynamicObject schemeInfo = BusinessDataServiceHelper.loadSingleFromCache("msbd_tasklogscheme", "id", new QFilter("number", QCP.equals, schemeNumber).toArray());
        if(schemeInfo == null){
            throw new KDBizException(PartitionTaskErrorCode.getTaskNumberError(), new Object[]{schemeNumber});
        }
        task.setSchemeId(schemeInfo.getLong("id"));
        return this;
    }

    /**
     * 设置分批任务方案id
     * @param schemeId 分批任务方案id
     * @return
     */
    public PartitionTaskBuilder setSchemeId(Long schemeId){
        task.setSchemeId(schemeId);
        return this;
    }

    /**
     * 设置appId
     * @param appId
     * @return
     */
    public PartitionTaskBuilder setAppId(String appId){
        task.setAppId(appId);
        return this;
    }

    /**
     * 设置自定义参数
     * @param param
     * @return
     */
    public PartitionTaskBuilder setParam(Map<String, Object> param){
        task.setCustomerParam(param);
        return this;
    }

    /**
     * 设置互斥键，长度不能超过255
     * @param mutexKey
     * @return
     */
    public PartitionTaskBuilder setMutexKey(String mutexKey){
        // The limit is inclusive: a 255-character key is stored and a 256-character key is
        // rejected. A null key fails here with a NullPointerException.
        if(mutexKey.length()>255){
            throw new KDBizException(PartitionTaskErrorCode.getMutexKeyOverSizeError(),new Object[0]);
        }
        task.setMutexKey(mutexKey);
        return this;
    }

    public PartitionTaskInfo build(){
        // A scheme id is the only required value; the mutex key, app id and parameters may all be
        // left at their defaults.
        if(task.getSchemeId() == null){
            throw new IllegalArgumentException("schemeId can not be null!");
        }
        return task;
    }
}
