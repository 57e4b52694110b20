/*
 * Maps the validity status of a change to codes A (not in effect) and B (in effect), using the
 * platform kd.bos.bundle.MultiLangEnumBridge rather than the module's own one.
 */
package kd.mpscmm.msbd.changemodel.common.enums;

import kd.bos.bundle.MultiLangEnumBridge;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description <pre>
 * A:未生效
 * B:已生效
 * </pre>
 */
@SdkDeprecated
public enum BizValidStatusEnum {
    /**
     * 未生效
     */
    UNVALID(new MultiLangEnumBridge("未生效", "BizValidStatusEnum_0", "mpscmm-msbd-changemodel"), "A"),
    /**
     * 已生效
     */
    VALID(new MultiLangEnumBridge("已生效", "BizValidStatusEnum_1", "mpscmm-msbd-changemodel"), "B");

    private String value;

    private MultiLangEnumBridge bridge = null;

    BizValidStatusEnum(MultiLangEnumBridge bridge, String value) {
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
     * Returns the name for an exact code match, or null when none matches; value must not be null,
     * because equals is called on it.
     */
    public static String getName(String value) {
        String name = null;
        for (BizValidStatusEnum statusEnum : BizValidStatusEnum.values()) {
            if (value.equals(statusEnum.getValue())) {
                name = statusEnum.getName();
                break;
            }
        }
        return name;
    }
}
