/*
 * Holds the string keys of the change data restore form: its form id, the change record and bill
 * info controls, their tab panels and a change log template key.
 */
package kd.mpscmm.msbd.changemodel.common.consts;

import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description 变更数据恢复配置表单
 * @Name ChangeResumeFormConst
 */
@SdkDeprecated
public class ChangeResumeFormConst {
    //变更记录
    public static final String CHANGERECORD = "changerecord";
    //单据信息
    public static final String BILLINFO = "billinfo";
    public static final String MSBD_CHANGERESUMEFORM = "msbd_changeresumeform";
    //历史单据变更日志模板
    public static final String XBILLLOGTPL = "xbilllogtpl";
    public static final String CHANGE_TABAP = "change_tabap";
    public static final String BILLINFO_TABAP = "billinfo_tabap";

    /**
     * Not final, unlike the other keys, so any code may reassign it at run time.
     */
    public static String ENABLE_CHANGERESUME = "enable_changeresume";
}
