/*
 * Maps the void status of a bill to codes A (not voided) and B (voided), each with a display name
 * loaded through the module's own MultiLangEnumBridge.
 */
package kd.mpscmm.msbd.changemodel.common.enums;

import kd.mpscmm.msbd.common.enums.MultiLangEnumBridge;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description <pre>
 * A:未作废
 * B:已作废
 * </pre>
 */
@SdkDeprecated
public enum BizCancelStatusEnum {

    /**
     * 未作废
     */
    UNCANCEL(new MultiLangEnumBridge("未作废", "BizCancelStatusEnum_0", "mpscmm-msbd-changemodel"), "A"),
    /**
     * 已作废
     */
    CANCEL(new MultiLangEnumBridge("已作废", "BizCancelStatusEnum_1", "mpscmm-msbd-changemodel"), "B");

    private String value;

    private MultiLangEnumBridge bridge = null;

    BizCancelStatusEnum(MultiLangEnumBridge bridge, String value) {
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
     * Linear search over the constants, so A gives the UNCANCEL name and an unknown code gives
     * null; value must not be null, because equals is called on it.
     */
    public static String getName(String value) {
        String name = null;
        for (BizCancelStatusEnum statusEnum : BizCancelStatusEnum.values()) {
            if (value.equals(statusEnum.getValue())) {
                name = statusEnum.getName();
                break;
            }
        }
        return name;
    }
}
