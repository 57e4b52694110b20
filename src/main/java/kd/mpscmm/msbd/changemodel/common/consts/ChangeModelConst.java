/*
 * Holds the string keys of the change model entity plat_changemodel, grouped by part: header
 * fields, the field mapping entry, the extension plugin entry, area and validity filters,
 * attachment keys, the bill type entry, revise field info and the upstream bill entry. Every
 * member is a public static final String, so all callers share one fixed text per key. Some keys
 * repeat ones in ChangeListConst with the same text, such as hashcode and canrevise.
 */
package kd.mpscmm.msbd.changemodel.common.consts;

/**
 * @Description 变更模型
 * @Name ChangeModelConst
 */
public class ChangeModelConst {
    /**
     * 变更模型
     */
    public static final String PLAT_CHANGEMODEL = "plat_changemodel";
    //前置单据实体
    public static final String SRCBILL = "srcbill";
    //变更目标内容实体
    public static final String XBILL = "xbill";
    //变更目标内容实体（批量）
    public static final String BATCHXBILL = "batchxbill";

    //变更类型
    public static final String CHANGETYPE = "changetype";
    //修订类型
    public static final String UPDATETYPE = "updatetype";
    //修订是否生效
    public static final String ENABLE = "enable";
    //名称
    public static final String NAME = "mul_name";
    //编码
    public static final String NUMBER = "number";
    //生效操作类型
    public static final String VALIDOPTYPE = "validoptype";
    //是否不更新版本号
    public static final String ISNOTUPDATEVERSION = "isnotupdateversion";
    //是否需要变更日志
    public static final String XBILLLOG = "xbilllog";
    //是否行取消
    public static final String ROWCANCEL = "rowcancel";


    /**
     * 字段映射分录
     */
    public static final String MAPPINGENTITY = "mappingentity";
    //前置单据 => 可动态设置
    public static final String SOURCEFIELD = "sourcefield";
    //前置单据
    public static final String SOURCEFIELDNAME = "sourcefieldname";
    //变更单据
    public static final String TARGETFIELD = "targetfield";
    //变更单据
    public static final String TARGETFIELDNAME = "targetfieldname";
    //清开源
    public static final String CLEARSOURCEFIELD = "clearsourcefield";
    //类型转换;
    public static final String CONVERTTYPE = "converttype";
    //汇总类型
    public static final String SUMTYPE = "sumtype";
    //表达式
    public static final String FIELDFORMULA = "fieldformula";
    //表达式
    public static final String FIELDFORMULADESC = "fieldformuladesc";
    //取数过滤
    public static final String DRAWFILTER = "drawfilter";
    //第二次取值过滤
    public static final String DRAWAGAINFILTER = "drawagainfilter";
    //是否可显示
    public static final String CANDISPLAY = "candisplay";
    //是否可编辑
    public static final String CANENABLE = "canenable";
    //是否可回写
    public static final String CANWRITEBACK = "canwriteback";
    //是否可追溯
    public static final String CANLOG = "canlog";


    /**
     * 扩展插件分录
     */
    public static final String PLUGINENTITY = "pluginentity";
    //是否启用
    public static final String PLUGINENABLE = "pluginenable";
    //插件类型
    public static final String PLUGINTYPE = "plugintype";
    //插件类名
    public static final String CLASSNAME = "classname";
    //校验JSON
    public static final String PLUGINJSON = "pluginjson";
    /**
     * 区域过滤
     */
    public static final String AREAFILTER = "areafilter";
    //过滤条件Json
    public static final String AREACONDITIONJSON = "areaconditionjson";
    /**
     * Uses the AREACONDITIONJSON stem plus a _tag suffix, the same pattern as CUSTOMPARAMETER_TAG
     * and VALIDCONDITIONJSON_TAG.
     */
    public static final String AREACONDITIONJSON_TAG = "areaconditionjson_tag";
    //过滤条件描述
    public static final String AREACONDITIONDESC = "mul_areaconditiondesc";
    //数据计算权限组织发生变化
    public static final String FBASEDATAID = "fbasedataid";
    //变更过滤插件
    public static final String CUSTOMPARAMETER = "customparameter";
    public static final String CUSTOMPARAMETER_TAG = "customparameter_tag";
    /**
     * 附件映射关系
     */
    //附件数据标识
    public static final String SRC_ATTACHKEY = "srcattachkey";
    /**
     * Pairs with SRC_ATTACHKEY under the attachment mapping heading as the change-side attachment
     * key.
     */
    public static final String CHANGE_ATTACHKEY = "changeattachkey";

    /**
     * Keys of the validity condition entry: the entity, its condition JSON with a _tag companion,
     * an enable flag and a description.
     */
    public static final String VALIDENTITY = "validentity";
    public static final String VALIDCONDITIONJSON = "validconditionjson";
    public static final String VALIDCONDITIONJSON_TAG = "validconditionjson_tag";
    /**
     * The key text is isenable, which differs from IS_ENABLE (ueenable), so the two flags are
     * separate fields.
     */
    public static final String VALIDISENABLE = "isenable";
    public static final String VALIDDESC = "desc";

    /**
     * 单据类型分录
     */
    public static final String ID = "id";
    /**
     * Generic keys for the id, parent id and sequence number, listed next to the bill type entry
     * keys.
     */
    public static final String PID = "pid";
    public static final String SEQ = "seq";
    /**
     * Keys of the bill type entry rows run from here down to HASHCODE.
     */
    public static final String BILLTYPEENTITY = "billtypeentity";
    public static final String SRCBILLTYPE = "srcbilltype";
    public static final String PUSHTYPE = "pushtype";
    public static final String XBILLTYPE = "xbilltype";
    /**
     * Same text as ChangeListConst.HASHCODE.
     */
    public static final String HASHCODE = "hashcode";
    /**
     * An operation key, not a field key.
     */
    public static final String OP_SAVE = "save";
    /////////// 执行信息 /////////////////
    //修订字段信息
    public static final String REVISEFIELDS = "revisefields";
    /**
     * Listed after REVISEFIELDS, beside CANREVISE and CANREVISELOG: the field key and its name.
     */
    public static final String REVISEFIELD = "revisefield";
    public static final String REVISEFIELDNAME = "revisefieldname";
    //能否修订
    public static final String CANREVISE = "canrevise";
    //能否修订日志
    public static final String CANREVISELOG = "canreviselog";

    // 下游单据头

    public static final String SRCBILLID = "srcbillid";
    /**
     * Keys of the upstream bill entry; the ue prefix makes IS_ENABLE and IS_SYSTEM differ in text
     * from VALIDISENABLE (isenable) and ChangeListConst.ISSYS (issys).
     */
    public static final String UP_BILL_ENTITY = "upbillentity";
    public static final String UP_BILL = "upbill";
    public static final String UP_BILL_NAME = "upbillname";
    public static final String IS_ENABLE = "ueenable";
    public static final String IS_SYSTEM = "ueissys";

}
