package kd.mpscmm.msbd.mservice.api.unifylog;

/**
 * 统一日志服务
 */
public interface IUnifyLogService {

    /**
     * 统一日志中是否有数据
     */
    boolean haveUnifyLogData();
}
