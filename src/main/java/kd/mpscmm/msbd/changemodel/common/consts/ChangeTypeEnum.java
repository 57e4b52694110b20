/*
 * Maps the change modes add, update and cancel to the stored codes A, B and C, each with a
 * translated display name.
 */
package kd.mpscmm.msbd.changemodel.common.consts;

import kd.bos.bundle.MultiLangEnumBridge;
import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description 变更方式
 * @Name ChangeTypeEnum
 */
@SdkDeprecated
public enum ChangeTypeEnum {

    /**
     * The default text comes from ResManager.loadKDString once, when the enum class is
     * initialised; getName then loads the text through the bridge on each call.
     */
    ADDNEW(new MultiLangEnumBridge(ResManager.loadKDString("新增", "ChangeTypeEnum_0", "mpscmm-msbd-changemodel"),
            "ChangeTypeEnum_0", "mpscmm-msbd-changemodel"), "A"),

    UPDATE(new MultiLangEnumBridge(ResManager.loadKDString("修改", "ChangeTypeEnum_1", "mpscmm-msbd-changemodel"),
            "ChangeTypeEnum_1", "mpscmm-msbd-changemodel"), "B"),

    CANCEL(new MultiLangEnumBridge(ResManager.loadKDString("取消", "ChangeTypeEnum_2", "mpscmm-msbd-changemodel"),
            "ChangeTypeEnum_2", "mpscmm-msbd-changemodel"), "C");

    private MultiLangEnumBridge bridge = null;
    private String value;

    ChangeTypeEnum(MultiLangEnumBridge bridge, String value) {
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
     * Returns the name of the constant whose code equals value, so B gives the UPDATE name; an
     * unknown code or null gives null, because equals is called on the constant's code.
     */
    public static String getName(String value) {
        String name = null;
        for (ChangeTypeEnum typeEnum : ChangeTypeEnum.values()) {
            if (typeEnum.getValue().equals(value)) {
                name = typeEnum.getName();
                break;
            }
        }
        return name;
    }
}
