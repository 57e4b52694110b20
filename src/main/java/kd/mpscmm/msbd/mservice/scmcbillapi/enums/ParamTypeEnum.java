/*
 * Lists the parameter data types, each constant holding the label that getType returns; setType
 * changes the label on the shared constant for every user of the enum.
 */
package kd.mpscmm.msbd.mservice.scmcbillapi.enums;

public enum ParamTypeEnum {
    STRING("String"),
    MLSTRING("ml_string"),
    LONG("Long"),
    INTEGER("Integer"),
    BOOLEAN("Boolean"),
    DECIMAL("Decimal"),
    DATE("Date"),
    DATETIME("DateTime"),
    STRING_ARR("Array<String>"),
    LONG_ARR("Array<Long>"),
    INT_ARR("Array<Integer"),
    ENTRIES("Entries"),
    FLEX("Flex");

    String type;

    ParamTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
