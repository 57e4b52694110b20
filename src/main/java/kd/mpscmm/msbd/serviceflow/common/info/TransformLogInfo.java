/*
 * Holds one service instance's log cleanup result as a mutable bean filled through setters. The
 * clean count starts at 0 rather than null, and the detail list is created up front.
 */
package kd.mpscmm.msbd.serviceflow.common.info;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个服务实例的日志清理结果：实例标识、日志数量、清理数量与清理明细
 */
public class TransformLogInfo {

    /** 实例标识（日志的 classname） */
    private String msKey;
    /** 实例的日志数量 */
    private Long msRecordNum;
    /** 清理数量 */
    private Integer cleanNum = 0;
    /** 清理明细 */
    private List<String> cleanDetailList = new ArrayList<>(4);

    public String getMsKey() {
        return msKey;
    }

    public void setMsKey(String msKey) {
        this.msKey = msKey;
    }

    public Long getMsRecordNum() {
        return msRecordNum;
    }

    public void setMsRecordNum(Long msRecordNum) {
        this.msRecordNum = msRecordNum;
    }

    public Integer getCleanNum() {
        return cleanNum;
    }

    public void setCleanNum(Integer cleanNum) {
        this.cleanNum = cleanNum;
    }

    /**
     * Returns the field itself, not a copy, so details a caller adds go straight into this object;
     * there is no setter for the list.
     */
    public List<String> getCleanDetailList() {
        return cleanDetailList;
    }
}
