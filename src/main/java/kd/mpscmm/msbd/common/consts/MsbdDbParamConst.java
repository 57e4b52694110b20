/*
 * Holds the key of the tenant-level parameter entity, the names of its parameter keys, and a
 * shared map from each key to its default string value. The static block fills that map when the
 * class loads. None of these fields are final, so any caller can reassign the keys or change the
 * shared defaults.
 */
package kd.mpscmm.msbd.common.consts;

import java.util.HashMap;
import java.util.Map;

/**
 * @description 租户级参数常量
 **/
public class MsbdDbParamConst {

    /**
     * 基础数据管理租户参数MSBD_DBPARAM_EENTITY
     */
    public static String MSBD_DBPARAM_EENTITY = "msbd_dbparam";

    /**
     * 参数默认值map
     */
    public static Map<String, String> keyDefaultValueMap = new HashMap<>(16);

    /**
     * 审核业务校验是否在同一事务中
     */
    public static String AUDIT_BIZVALID_SAME_TX = "audit_bizvalid_same_tx";

    /**
     * 是否启用基础数据预置升版
     */
    public static String CHANGE_MODEL_UPBILL_ENABLE = "change_model_upbill_enable";
    /**
     * 基础数据预置升版扩展字段，以英文逗号间隔多个字段
     */
    public static String CHANGE_MODEL_UPBILL_EXTS = "change_model_upbill_exts";
    /**
     * 是否使用报价单线上方案
     */
    public static String QUOTE_IS_ONLINE = "quote_is_online";
    /**
     * 是否需要执行模型字段升级
     */
    public static String MODEL_FIELD_NEED_UPGRADE = "model_field_need_upgrade";

    /**
     * 初始化默认值
     */
    static {

        keyDefaultValueMap.put(AUDIT_BIZVALID_SAME_TX,"true");

        keyDefaultValueMap.put(CHANGE_MODEL_UPBILL_ENABLE,"true");

        // The extension-field list is the only default that is not "true"; it starts as an empty
        // string.
        keyDefaultValueMap.put(CHANGE_MODEL_UPBILL_EXTS,"");

        keyDefaultValueMap.put(QUOTE_IS_ONLINE,"true");

        keyDefaultValueMap.put(MODEL_FIELD_NEED_UPGRADE, "true");


    }

}
