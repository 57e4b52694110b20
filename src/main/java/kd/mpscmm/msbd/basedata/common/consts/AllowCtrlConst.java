/*
 * Collects the string keys used by the allow-control base data: the entity identifiers of the five
 * control-combination list entities and the field names they share. It extends BaseDataConst, so
 * the parent's inherited constants can be reached through this class as well.
 */
package kd.mpscmm.msbd.basedata.common.consts;

import kd.mpscmm.msbd.common.consts.BaseDataConst;

public class AllowCtrlConst extends BaseDataConst {
    /**
     * 组织+销售员+客户+控制类型 -- 允许超量入库单序时簿
     */
    public static final String SALOPER_CUS_DT = "msbd_salopercusctrl";
    /**
     * 组织+客户+物料+控制类型 -- 允许超量入库单序时簿
     */
    public static final String CUS_MATER_DT = "msbd_cusmaterctrl";
    /**
     * 组织+销售员+物料+控制类型 -- 允许超量入库单序时簿
     */
    public static final String SALOPER_MATER_DT = "msbd_salopermaterctrl";
    /**
     * 组织+采购员+物料+控制类型 -- 允许超量入库单序时簿
     */
    public static final String PUROPER_MATER_DT = "msbd_puropermaterctrl";
    /**
     * 组织+计划员+物料+控制类型 -- 允许超量入库单序时簿
     */
    public static final String PLAN_MATER_DT = "msbd_planopermaterctrl";


    public static final String ORG = "org";
    public static final String CONTROLDIMENSION = "controldimension";
    public static final String CONTROLTYPE = "controltype";
    public static final String AUDITOR = "auditor";
    public static final String AUDITTIME = "audittime";
    public static final String DISABLETIME = "disabletime";
    /**
     * Holds one entity key, the customer-plus-material entity, so any membership test against this
     * array matches only CUS_MATER_DT.
     */
    public static final String[] DIMEN_UNION_ENTITY = {
            CUS_MATER_DT
    };

}
