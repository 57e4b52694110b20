/*
 * Carries one service instance's cleanup limits through plain setters and getters, with no checks
 * on the values.
 */
package kd.mpscmm.msbd.serviceflow.common.info;

/**
 * 日志管理中一个服务实例的清理设置：实例标识、最大数量、最大保留天数
 */
public class TransformMsInfo {

    /** 实例标识（日志的 classname） */
    private String msKey;
    /** 实例最大数量 */
    private Long msMaxRecordNum;
    /** 实例最大保留天数 */
    private String msMaxTime;

    public String getMsKey() {
        return msKey;
    }

    public void setMsKey(String msKey) {
        this.msKey = msKey;
    }

    public Long getMsMaxRecordNum() {
        return msMaxRecordNum;
    }

    public void setMsMaxRecordNum(Long msMaxRecordNum) {
        this.msMaxRecordNum = msMaxRecordNum;
    }

    /**
     * The retention-days limit is handed back as the stored String, unparsed, and is null until
     * setMsMaxTime is called.
     */
    public String getMsMaxTime() {
        return msMaxTime;
    }

    public void setMsMaxTime(String msMaxTime) {
        this.msMaxTime = msMaxTime;
    }
}
