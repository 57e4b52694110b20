/*
 * Holds the stored code of the planning group type, for comparison with a group's
 * operatorgrouptype value.
 */
package kd.mpscmm.msbd.common.enums;

/**
 * 业务组类型枚举类：bd_operatorgroup 的 operatorgrouptype 字段
 */
public enum OperatorGrpTypeEnum {

    /**
     * 计划组
     */
    PLANGRP("JHZ");

    private String value;

    OperatorGrpTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
