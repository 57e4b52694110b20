/*
 * Mutable settings for one log clearing run, read by AbstractUnifyLogClearPloy and its subclasses;
 * logEntity names the entity every base helper resolves metadata for or deletes from, and
 * cleanFilterStr holds the filter JSON that getCleanFilter parses.
 */
package kd.mpscmm.msbd.serviceflow.business.service;

import java.util.Collection;
import java.util.List;

import kd.mpscmm.msbd.serviceflow.common.info.TransformMsInfo;

/**
 * 一次日志清理的上下文：日志实体、应用、清理等级、应用级数量与时间上限、日期字段、实例设置、清理条件
 */
public class UnifyLogClearPloyContext {

    /** 日志实体 */
    private String logEntity;
    /** 应用标识 */
    private String appNumber;
    /** 清理条件的日志等级 */
    private List<String> logCleanLevel;
    /** 应用级最大数量 */
    private Long appMaxRecordNum;
    /** 数据的日期字段 */
    private String datePartField;
    /** 实例设置 */
    private Collection<TransformMsInfo> transformInfoList;
    /** 应用级最大保留天数 */
    private String maxTime;
    /** 清理条件（过滤条件 JSON） */
    private String cleanFilterStr;

    public String getLogEntity() {
        return logEntity;
    }

    /**
     * Must be set before any base helper runs, since each resolves entity metadata or deletes by
     * this name.
     */
    public void setLogEntity(String logEntity) {
        this.logEntity = logEntity;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public List<String> getLogCleanLevel() {
        return logCleanLevel;
    }

    public void setLogCleanLevel(List<String> logCleanLevel) {
        this.logCleanLevel = logCleanLevel;
    }

    /**
     * Boxed Long, so null when never set.
     */
    public Long getAppMaxRecordNum() {
        return appMaxRecordNum;
    }

    public void setAppMaxRecordNum(Long appMaxRecordNum) {
        this.appMaxRecordNum = appMaxRecordNum;
    }

    public String getDatePartField() {
        return datePartField;
    }

    public void setDatePartField(String datePartField) {
        this.datePartField = datePartField;
    }

    public Collection<TransformMsInfo> getTransformInfoList() {
        return transformInfoList;
    }

    public void setTransformInfoList(Collection<TransformMsInfo> transformInfoList) {
        this.transformInfoList = transformInfoList;
    }

    /**
     * Held as a string, not a number.
     */
    public String getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(String maxTime) {
        this.maxTime = maxTime;
    }

    public String getCleanFilterStr() {
        return cleanFilterStr;
    }

    /**
     * A blank or null value makes getCleanFilter return null, meaning no extra condition.
     */
    public void setCleanFilterStr(String cleanFilterStr) {
        this.cleanFilterStr = cleanFilterStr;
    }
}
