/*
 * Holds the stored code of the enabled state, "1", which MetadataUtils uses to filter enabled
 * change schemes.
 */
package kd.mpscmm.msbd.common.enums;

/**
 * 启用状态枚举类：基础资料的 enable 字段
 */
public enum EnableStatusEnum {

    ENABLE("1");

    private String value;

    EnableStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
