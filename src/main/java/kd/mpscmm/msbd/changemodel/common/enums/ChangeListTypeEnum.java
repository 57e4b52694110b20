/*
 * Maps the whitelist and blacklist types to their stored codes, "A" and "B". getName resolves the
 * display name for the current language through MultiLangEnumBridge, and getValue gives the code
 * to compare with a list's type field.
 */
package kd.mpscmm.msbd.changemodel.common.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * @Description 黑白名单类型（msbd_changewhitelist / msbd_changeblacklist 的 type）
 * <pre>
 * A:白名单；
 * B:黑名单；
 * </pre>
 */
public enum ChangeListTypeEnum {

    WHITELIST(new MultiLangEnumBridge("白名单", "ChangeListTypeEnum_0", "mpscmm-msbd-changemodel"), "A"),

    BLACKLIST(new MultiLangEnumBridge("黑名单", "ChangeListTypeEnum_1", "mpscmm-msbd-changemodel"), "B");

    private MultiLangEnumBridge bridge = null;
    private String value;

    ChangeListTypeEnum(MultiLangEnumBridge bridge, String value) {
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
