/*
 * Lists the assignment methods, each as a localised label paired with a one-letter stored code
 * from A to E, and maps a stored code back to its label.
 */
package kd.mpscmm.msbd.enums;

import kd.mpscmm.msbd.mservice.invbillscene.enums.MultiLangEnumBridge;

public enum AssignMethodItemsEnum {
    COVER(new MultiLangEnumBridge("覆盖", "AssignMethodItemsEnum_0", "mpscmm-msbd-scmcapi"), "A"),
    MASTER_QTY(new MultiLangEnumBridge("数量主字段", "AssignMethodItemsEnum_1", "mpscmm-msbd-scmcapi"), "B"),
    SUM(new MultiLangEnumBridge("累加", "AssignMethodItemsEnum_2", "mpscmm-msbd-scmcapi"), "C"),
    SUB(new MultiLangEnumBridge("累减", "AssignMethodItemsEnum_3", "mpscmm-msbd-scmcapi"), "D"),
    PRESENT(new MultiLangEnumBridge("按比例拆分", "AssignMethodItemsEnum_4", "mpscmm-msbd-scmcapi"), "E");
    private MultiLangEnumBridge bridge;
    private String value;

    AssignMethodItemsEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    public String getBridge() {
        // Resolves the text through the bridge on every call rather than keeping it.
        return bridge.loadKDString();
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Scans all five members in turn. For example, "C" returns the SUM label, while an unknown
     * code or null returns an empty string.
     */
    public static String getBridgeByValue(String value) {
        AssignMethodItemsEnum[] items = values();

        for(AssignMethodItemsEnum typeItem : items) {
            if (typeItem.getValue().equals(value)) {
                return typeItem.getBridge();
            }
        }

        return "";
    }
}
