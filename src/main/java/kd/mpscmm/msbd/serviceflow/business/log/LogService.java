package kd.mpscmm.msbd.serviceflow.business.log;

import kd.mpscmm.msbd.serviceflow.common.logwrite.TrackLogInfo;

/**
 * 日志服务
 */
public interface LogService {

    /**
     * 保存追溯日志
     */
    void saveTrackLog(TrackLogInfo trackLogInfo);
}
