/*
 * Exposes the log-info inner class of TrackLogService as a top-level type that can be built from a
 * class and an app id.
 */
package kd.mpscmm.msbd.serviceflow.common.logwrite;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.business.service.TrackLogService;

/**
 * 追溯日志信息：即追溯日志服务（TrackLogService）的日志类，创建时记下分析对象的调用位置、用户、跟踪标识和时间
 */
public class TrackLogInfo extends TrackLogService.TrackLogInfo {

    public TrackLogInfo(Class<?> classValue, String appId) {
        // An inner-class super constructor needs an enclosing instance, so each log creates a new
        // TrackLogService for the same class and app id.
        new TrackLogService(classValue, appId).super();
    }

    /**
     * 序列化为追溯日志（msbd_tracklog）
     */
    public DynamicObject serialTrackLogInfo() {
        return this.seriaTrackLogInfo();
    }
}
