/*
 * Lists when changes are applied, as set by a change scheme's updatetype: automatically after
 * audit, manually, on save, or when a revision takes effect. getValue gives the lowercase code
 * stored in the scheme, and getName gives the localized label.
 */
package kd.mpscmm.msbd.changemodel.common.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * @Description 更新时机（plat_changemodel.updatetype）
 */
public enum ValidTimeEnum {

    AUTO(new MultiLangEnumBridge("审核后自动", "ValidTimeEnum_0", "mpscmm-msbd-changemodel"), "auto"),

    MANUAL(new MultiLangEnumBridge("手动", "ValidTimeEnum_1", "mpscmm-msbd-changemodel"), "manual"),

    SAVE(new MultiLangEnumBridge("保存时", "ValidTimeEnum_2", "mpscmm-msbd-changemodel"), "save"),

    REVISE(new MultiLangEnumBridge("更正生效时", "ValidTimeEnum_3", "mpscmm-msbd-changemodel"), "revise");

    private MultiLangEnumBridge bridge = null;
    private String value;

    ValidTimeEnum(MultiLangEnumBridge bridge, String value) {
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
