/*
 * Maps the two expense-bill sources to the stored codes "A" and "B", and to display names loaded
 * through the resource manager in the current language.
 */
package kd.mpscmm.msbd.expense.common.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.mpscmm.msbd.common.enums.MultiLangEnumBridge;

public enum ExpenseSourceEnum {

    MANUL(new MultiLangEnumBridge(ResManager.loadKDString("手工", "ExpenseSourceEnum_0", "mpscmm-msbd-expense", new Object[0]), "ExpenseSourceEnum_0", "mpscmm-msbd-expense"), "A"),
    SUM(new MultiLangEnumBridge(ResManager.loadKDString("汇总", "ExpenseSourceEnum_1", "mpscmm-msbd-expense", new Object[0]), "ExpenseSourceEnum_1", "mpscmm-msbd-expense"), "B");

    private MultiLangEnumBridge bridge = null;
    private String value;

    private ExpenseSourceEnum(MultiLangEnumBridge bridge, String value){
        this.bridge = bridge;
        this.value = value;
    }

    public String getName(){
        return bridge.loadKDString();
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Scans the constants for a matching code and returns its display name, or null when none
     * matches; value must not be null, since equals is called on it.
     */
    public static String getName(String value) {
        String name = null;
        for(ExpenseSourceEnum valuep :values()) {
            if(value.equals(valuep.getValue())) {
                name = valuep.getName();
                break;
            }
        }
        return name;
    }
}
