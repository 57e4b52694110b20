/*
 * Lists the moments at which a change bill is validated. Each value is the key of the operation on
 * which the check runs, so a caller can match an operation key against getValue. The first three
 * constants cover the normal change flow: submit, audit and business validation. The last three
 * cover the revise flow. getName returns the localized label.
 */
package kd.mpscmm.msbd.changemodel.common.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * @Description 校验时机（plat_changemodel.validoptype），值为变更单上执行校验的操作标识
 */
public enum CheckTimeEnum {

    SUBMIT(new MultiLangEnumBridge("提交时", "CheckTimeEnum_0", "mpscmm-msbd-changemodel"), "submit"),

    AUDIT(new MultiLangEnumBridge("审核时", "CheckTimeEnum_1", "mpscmm-msbd-changemodel"), "audit"),

    BIZVALID(new MultiLangEnumBridge("生效时", "CheckTimeEnum_2", "mpscmm-msbd-changemodel"), "bizvalid"),

    REVISESAVE(new MultiLangEnumBridge("更正保存时", "CheckTimeEnum_3", "mpscmm-msbd-changemodel"), "revisesave"),

    REVISESUBMIT(new MultiLangEnumBridge("更正提交时", "CheckTimeEnum_4", "mpscmm-msbd-changemodel"), "revisesubmit"),

    REVISEVALID(new MultiLangEnumBridge("更正生效时", "CheckTimeEnum_5", "mpscmm-msbd-changemodel"), "revisevalid");

    private MultiLangEnumBridge bridge = null;
    private String value;

    CheckTimeEnum(MultiLangEnumBridge bridge, String value) {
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
