/*
 * Lists the upper-case amount header fields (amount, tax, and total with tax), each with a display
 * name, a field key and four flags: display, enable, write back and log. getEnumByValueDefaultNull
 * finds a constant by its field key. Every constant is built with display, write back and log on
 * and enable off. The setters change the enum constants themselves, which are single shared
 * instances, so a change is seen by every caller for the rest of the run.
 */
package kd.mpscmm.msbd.changemodel.common.enums;

import kd.mpscmm.msbd.common.enums.MultiLangEnumBridge;

public enum ChangeModelMappingFieldUpgradeEnum {
    UPPER_AMOUNT(new MultiLangEnumBridge("单据头.大写金额", "UPPER_AMOUNT_0", "mpscmm-msbd-changemodel"), "uppertotalamount",true,false,true,true),
    UPPER_TAX(new MultiLangEnumBridge("单据头.大写税额","UPPER_TAX_AMOUNT_1","mpscmm-msbd-changemodel"),"uppertotaltaxamount",true,false,true,true),
    UPPER_TOTAL_AMOUNTANDTAX(new MultiLangEnumBridge("单据头.大写价税合计","UPPER_TOTAL_AMOUNT_2","mpscmm-msbd-changemodel"),"uppertotalallamount",true,false,true,true);

    private MultiLangEnumBridge bridge;
    private String value;
    private boolean canDisplay;
    private boolean canEnable;
    private boolean canWriteBack;
    private boolean canLog;

    /**
     * The flag order is canDisplay, canEnable, canWriteBack, canLog, so UPPER_AMOUNT's
     * true,false,true,true means display on, enable off, write back on and log on.
     */
    ChangeModelMappingFieldUpgradeEnum(MultiLangEnumBridge multiLangEnumBridge, String value, boolean canDisplay, boolean canEnable, boolean canWriteBack, boolean canLog){
        this.bridge = multiLangEnumBridge;
        this.value = value;
        this.canDisplay = canDisplay;
        this.canEnable = canEnable;
        this.canWriteBack = canWriteBack;
        this.canLog = canLog;
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    public boolean isCanDisplay() {
        return canDisplay;
    }
    public void setCanDisplay(boolean canDisplay) {
        this.canDisplay = canDisplay;
    }
    public void setBridge(MultiLangEnumBridge bridge) {
        this.bridge = bridge;
    }
    /**
     * Changing the value also changes which key getEnumByValueDefaultNull matches for this
     * constant.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public boolean isCanEnable() {
        return canEnable;
    }

    public void setCanEnable(boolean canEnable) {
        this.canEnable = canEnable;
    }

    public boolean isCanWriteBack() {
        return canWriteBack;
    }

    public void setCanWriteBack(boolean canWriteBack) {
        this.canWriteBack = canWriteBack;
    }

    public boolean isCanLog() {
        return canLog;
    }

    public void setCanLog(boolean canLog) {
        this.canLog = canLog;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    public String getValue() {
        return this.value;
    }


    /**
     * @Description 根据value 获取枚举,为null该枚举不存在
     * @param value
     * @return ChangeModelMappingFieldUpgradeEnum
     */
    public static ChangeModelMappingFieldUpgradeEnum getEnumByValueDefaultNull(String value){
        // Exact match on the field key, so uppertotaltaxamount gives UPPER_TAX; null or an unknown
        // key gives null.
        ChangeModelMappingFieldUpgradeEnum name = null;
        for (ChangeModelMappingFieldUpgradeEnum typeEnum : ChangeModelMappingFieldUpgradeEnum.values()) {
            if (typeEnum.getValue().equals(value)) {
                name = typeEnum;
                break;
            }
        }
        return name;
    }

}
