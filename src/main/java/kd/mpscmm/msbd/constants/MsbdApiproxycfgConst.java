/*
 * Names the API proxy configuration entity and the keys of its header fields, bill-creation and
 * BOTP fields, operation entry fields, business scene codes and bill status codes. The values are
 * plain strings matched against entity fields and stored combo values. Nothing here is computed
 * except AllProperty, which joins header keys into one list.
 */
package kd.mpscmm.msbd.constants;

/**
 * @description: API配置模型表，字段名+常量
 *
 */
public class MsbdApiproxycfgConst {
    /**
     * Same entity name as ApiConstants.MSBD_APIPROXYCFG, so either constant addresses the same
     * configuration tree.
     */
    public final static String DT = "msbd_tree_apiproxycfg";

    // 基础信息字段
    public final static String ID = "id";
    public final static String NUMBER = "number";
    public final static String NAME = "name";
    public final static String STATUS = "status";
    public final static String CREATOR = "creator";
    public final static String MODIFIER = "modifier";
    public final static String ENABLE = "enable";
    public final static String CREATETIME = "createtime";
    public final static String MODIFYTIME = "modifytime";
    public final static String MASTERID = "masterid";

    // API分类APIGROUP，单据外API接口管理
    public final static String BIZSCENES = "bizscenes";
    /**
     * AllProperty includes neither ID nor GROUP, so a selection built from AllProperty alone lacks
     * both fields.
     */
    public final static String GROUP = "group";

    // 开始字段
    public final static String BILLSTATUS = "billstatus";
    /**
     * The subtask retry loads this field through the reference as apiproxy.scenesplugin.
     */
    public final static String SCENESPLUGIN = "scenesplugin";
    public final static String ASYNC = "async";
    public final static String CALLBACK = "callback";
    /**
     * Same key as ApiConstants.JOBLIMIT.
     */
    public final static String JOBLIMIT = "joblimit";
    /**
     * Joins fifteen keys with a comma and a space, giving "number, name, status, creator, ..."
     * through "callback, joblimit". This is the same comma-separated form used for select-field
     * strings passed to BusinessDataServiceHelper.load.
     */
    public final static String AllProperty = NUMBER + ", " + NAME + ", " +STATUS + ", "
            + CREATOR + ", " + MODIFIER + ", " + ENABLE + ", " + CREATETIME + ", " + MODIFYTIME + ", "
            + MASTERID + ", " + BIZSCENES + ", " + BILLSTATUS + ", " + SCENESPLUGIN + ", " + ASYNC + ", "
            + CALLBACK + ", " + JOBLIMIT;

    /** 创建单据 */
    // 是否预置 BD基础资料专用
    public final static String ISPRESET = "ispreset";
    // BD基础资料规则 BD基础资料专用
    public final static String BOTPRULE = "botprule";
    // 源单单据类型 CREATEBILL专用
    public final static String BOTPRULE_SRC_ENTITY_ID = "sourceentitynumber.id";
    // 目标单单据类型 CREATEBILL专用
    public final static String BOTPRULE_TAR_ENTITY_ID = "targetentitynumber.id";

    // 源单字段
    public final static String SRCBILL = "srcbill";
    // 目标单字段
    public final static String TARGETBILL = "targetbill";
    // 源单分录key
    public final static String SRCENTRYKEY = "srcentrykey";
    // 目标单分录key
    public final static String TARGETENTRYKEY = "targetentrykey";
    // 是否含税字段key
    public final static String ISTAXKEY = "istaxkey";
    // 金额字段key
    public final static String AMOUNTKEY = "amountkey";
    // 价税合计字段key
    public final static String AMOUNTANDTAXKEY = "amountandtaxkey";

    /**无查询参数*/
    public final static String NOQUERY = "api_noquery_flag";//该标识用于标示查询功能是否拥有查询参数

    /** 操作的单据 */
    // 所有操作结果
    public final static String OPERATE_ENTRY="operateentry";
    /**
     * OPERATION_SAVE matches the "save" key that ApiCategoryEditPlugin checks before it saves a
     * category.
     */
    public final static String OPERATION_SAVE="save";
    public final static String OPERATION_SUBMIT="submit";
    public final static String OPERATION_AUDIT="audit";
    // 不同单据，选中不同反操作字段的key
    public final static String OPERATION="operation";
    // 不同单据，选中不同反操作的key
    public final static String UNDO_OPERATION="undooperation";
    // 返回VO中 是否包含导出PDF的key
    public final static String EXPORT_PDF = "exportpdf";

    /** 分组的标签值 **/
    // 创建单据
    public final static String BIZSCENES_CRETEA_BILL = "CREBILL";
    // 下推关联生单
    public final static String BIZSCENES_BOTP = "BOTP";
    // 单据外定义
    public final static String BIZSCENES_CUS = "CUS";

    /** 状态值 **/
    //保存状态标签值
    public final static String BILLSTATUS_SAVE = "A";
    //提交状态标签值
    public final static String BILLSTATUS_SUBMIT = "B";
    //审核状态标签值
    public final static String BILLSTATUS_AUDIT = "C";
}
