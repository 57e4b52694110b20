/*
 * Maps the change status of a bill to codes A, B, B1, B2 and C, each with a display name; getName
 * turns a stored code back into that name.
 */
package kd.mpscmm.msbd.changemodel.common.enums;

import kd.mpscmm.msbd.common.enums.MultiLangEnumBridge;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description <pre>
 * A:正常；
 * B:变更中；
 * B1:更正中；
 * B2:更正提交；
 * C:已变更；
 * </pre>
 */
@SdkDeprecated
public enum BizChangeStatusEnum {
    /**
     * 正常
     */
    UNCHANGE(new MultiLangEnumBridge("正常", "BizChangeStatusEnum_0", "mpscmm-msbd-changemodel"), "A"),
    /**
     * 变更中
     */
    CHANGING(new MultiLangEnumBridge("变更中", "BizChangeStatusEnum_1", "mpscmm-msbd-changemodel"), "B"),
    /**
     * 更正中
     */
    REVISING(new MultiLangEnumBridge("更正中", "BizChangeStatusEnum_2", "mpscmm-msbd-changemodel"), "B1"),

    /**
     * 更正提交
     */
    SUBMIT(new MultiLangEnumBridge("更正提交", "BizChangeStatusEnum_3", "mpscmm-msbd-changemodel"), "B2"),
    /**
     * 已变更
     */
    CHANGED(new MultiLangEnumBridge("已变更", "BizChangeStatusEnum_4", "mpscmm-msbd-changemodel"), "C");

    private String value;

    /**
     * The bridge type is the module's MultiLangEnumBridge, not the kd.bos.bundle one that
     * BizValidStatusEnum uses.
     */
    private MultiLangEnumBridge bridge = null;

    BizChangeStatusEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Codes are matched whole, so B returns only the CHANGING name, never REVISING (B1) or SUBMIT
     * (B2); an unknown code gives null, and a null value throws NullPointerException because
     * equals is called on it.
     */
    public static String getName(String value) {
        String name = null;
        for (BizChangeStatusEnum statusEnum : BizChangeStatusEnum.values()) {
            if (value.equals(statusEnum.getValue())) {
                name = statusEnum.getName();
                break;
            }
        }
        return name;
    }

}
