/*
 * Lists the assignment forms. Each code is taken from the matching AssignMethodItemsEnum constant.
 */
package kd.mpscmm.msbd.mservice.scmcbillapi.enums;

import kd.mpscmm.msbd.enums.AssignMethodItemsEnum;

/**
 * 赋值形式：编码与配置保存时的赋值方式（AssignMethodItemsEnum）相同。
 */
public enum AssignTypeEnum {
    COVER(AssignMethodItemsEnum.COVER),
    MASTER_QTY(AssignMethodItemsEnum.MASTER_QTY),
    SUM(AssignMethodItemsEnum.SUM),
    SUB(AssignMethodItemsEnum.SUB),
    PRESENT(AssignMethodItemsEnum.PRESENT);

    private final String type;

    /**
     * The code is read once, when the enum is initialized, so getType always equals the
     * counterpart's getValue().
     */
    AssignTypeEnum(AssignMethodItemsEnum item) {
        this.type = item.getValue();
    }

    public String getType() {
        return type;
    }
}
