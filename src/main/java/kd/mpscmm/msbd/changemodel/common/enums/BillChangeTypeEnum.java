/*
 * Lists the change types a change scheme can carry, each pairing a localized display name with the
 * single-letter code stored in the scheme. getName resolves the name for the current language
 * through the bridge on every call. getValue returns the code.
 */
package kd.mpscmm.msbd.changemodel.common.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * @Description 变更方案的变更类型（plat_changemodel.changetype）
 * <pre>
 * A:更正；
 * B:变更；
 * C:批量变更；
 * </pre>
 */
public enum BillChangeTypeEnum {

    REVISE(new MultiLangEnumBridge("更正", "BillChangeTypeEnum_0", "mpscmm-msbd-changemodel"), "A"),

    CHANGE(new MultiLangEnumBridge("变更", "BillChangeTypeEnum_1", "mpscmm-msbd-changemodel"), "B"),

    BATCHANGE(new MultiLangEnumBridge("批量变更", "BillChangeTypeEnum_2", "mpscmm-msbd-changemodel"), "C");

    private MultiLangEnumBridge bridge = null;
    private String value;

    BillChangeTypeEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getValue() {
        return this.value;
    }
}
