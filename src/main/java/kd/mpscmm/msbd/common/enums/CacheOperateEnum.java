package kd.mpscmm.msbd.common.enums;

/**
 * 页面缓存队列操作枚举类
 */
public enum CacheOperateEnum {

    /**
     * 入队
     */
    SPUSH,
    /**
     * 全部出队
     */
    SPOP_ALL
}
