/*
 * Lists the sixteen control dimensions an allow-control bill can use, and stores the constant name
 * itself as the field value. Each constant pairs two of salesperson, business group, department,
 * customer, customer group, material and material group with a multilingual display name. The
 * instance getName returns that name. The static getName maps a stored value back to the name.
 */
package kd.mpscmm.msbd.basedata.common.enums;

import kd.mpscmm.msbd.common.enums.MultiLangEnumBridge;

/**
 * 控制维度枚举类：允许控制单据的 controldimension 字段，存的值即常量名
 */
public enum ControlDimensionEnum {

    OPER_CUST(new MultiLangEnumBridge("业务员-客户", "ControlDimensionEnum_0", "mpscmm-msbd-basedata")),
    OPER_CUSTGRP(new MultiLangEnumBridge("业务员-客户分类", "ControlDimensionEnum_1", "mpscmm-msbd-basedata")),
    OPERGRP_CUST(new MultiLangEnumBridge("业务组-客户", "ControlDimensionEnum_2", "mpscmm-msbd-basedata")),
    OPERGRP_CUSTGRP(new MultiLangEnumBridge("业务组-客户分类", "ControlDimensionEnum_3", "mpscmm-msbd-basedata")),
    DEPT_CUST(new MultiLangEnumBridge("部门-客户", "ControlDimensionEnum_4", "mpscmm-msbd-basedata")),
    DEPT_CUSTGRP(new MultiLangEnumBridge("部门-客户分类", "ControlDimensionEnum_5", "mpscmm-msbd-basedata")),
    CUST_MATER(new MultiLangEnumBridge("客户-物料", "ControlDimensionEnum_6", "mpscmm-msbd-basedata")),
    CUST_MATERGRP(new MultiLangEnumBridge("客户-物料分类", "ControlDimensionEnum_7", "mpscmm-msbd-basedata")),
    CUSTGRP_MATER(new MultiLangEnumBridge("客户分类-物料", "ControlDimensionEnum_8", "mpscmm-msbd-basedata")),
    CUSTGRP_MATERGRP(new MultiLangEnumBridge("客户分类-物料分类", "ControlDimensionEnum_9", "mpscmm-msbd-basedata")),
    OPER_MATER(new MultiLangEnumBridge("业务员-物料", "ControlDimensionEnum_10", "mpscmm-msbd-basedata")),
    OPER_MATERGRP(new MultiLangEnumBridge("业务员-物料分类", "ControlDimensionEnum_11", "mpscmm-msbd-basedata")),
    OPERGRP_MATER(new MultiLangEnumBridge("业务组-物料", "ControlDimensionEnum_12", "mpscmm-msbd-basedata")),
    OPERGRP_MATERGRP(new MultiLangEnumBridge("业务组-物料分类", "ControlDimensionEnum_13", "mpscmm-msbd-basedata")),
    DEPT_MATER(new MultiLangEnumBridge("部门-物料", "ControlDimensionEnum_14", "mpscmm-msbd-basedata")),
    DEPT_MATERGRP(new MultiLangEnumBridge("部门-物料分类", "ControlDimensionEnum_15", "mpscmm-msbd-basedata"));

    /**
     * The bridge holds the default text, resource key and project. Every getName call goes through
     * it, so the enum itself stores no resolved name.
     */
    private MultiLangEnumBridge bridge;

    ControlDimensionEnum(MultiLangEnumBridge bridge) {
        this.bridge = bridge;
    }

    public String getName() {
        return this.bridge.loadKDString();
    }

    /**
     * 按存储值（常量名）取名称；没有对应的维度时返回 null
     */
    public static String getName(String value) {
        // A linear, case-sensitive scan over the constant names. "DEPT_CUST" returns that
        // dimension's name, while "dept_cust" or null returns null.
        for (ControlDimensionEnum dimension : ControlDimensionEnum.values()) {
            if (dimension.name().equals(value)) {
                return dimension.getName();
            }
        }
        return null;
    }
}
