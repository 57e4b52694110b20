/*
 * Holds the field keys of the dynamic change target bill template plat_xbilltpl: header fields,
 * validity and cancel status fields, audit fields, source bill info, change record entry keys and
 * two operation keys.
 */
package kd.mpscmm.msbd.changemodel.common.consts;

import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description 动态表变更目标单据字段名称定义
 * @Name XBillTplConst
 */
@SdkDeprecated
public class XBillTplConst {

    /**
     *  动态表
     */
    public static final String PLAT_XBILLTPL = "plat_xbilltpl";

    // 头
    public static final String BILLTYPE = "billtype";
    public static final String CHANGEBILLNO = "changebillno";
    public static final String CHANGEBIZDATE = "changebizdate";

    // 业务状态
    public static final String CHANGEBILLSTATUS = "billstatus";
    public static final String CHANGEREASON = "changereason";

    /**
     * The Java names say ACTIVE, but the key texts are valider, validdate and validstatus; a
     * lookup must use the text, not the name.
     */
    public static final String CHANGEACTIVER = "valider";
    public static final String CHANGEACTIVEDATE = "validdate";
    public static final String CHANGEACTIVESTATUS = "validstatus";

    public static final String CHANGECANCELER = "changecanceler";
    public static final String CHANGECANCELDATE = "changecanceldate";
    public static final String CHANGECANCELSTATUS = "changecancelstatus";

    public static final String CREATOR = "creator";
    public static final String CREATETIME = "createtime";

    public static final String MODIFIER = "modifier";
    public static final String MODIFYTIME = "modifytime";

    public static final String LASTUPDATEUSER = "lastupdateuser";
    public static final String LASTUPDATETIME = "lastupdatetime";

    // 源单据基本信息
    public static final String SOURCEBILLID = "sourcebillid";
    public static final String SOURCEBILLENTITY = "sourcebillentity";
    /**
     * SOURCEBILLNO maps to billno, while the other source fields keep the sourcebill prefix in
     * their text.
     */
    public static final String SOURCEBILLNO = "billno";
    public static final String SOURCEBILLSTATUS = "sourcebillstatus";

    // 变更记录
    public static final String ENTRYSOURCEID = "srcid";
    /**
     * Same text, changetype, as ChangeModelConst.CHANGETYPE.
     */
    public static final String ENTRYCHANGETYPE = "changetype";


    // 业务生效
    public static final String OP_BIZVALID = "bizvalid";
    // 产生日志
    public static final String OP_BIZCHANGELOG = "bizchangelog";

}
