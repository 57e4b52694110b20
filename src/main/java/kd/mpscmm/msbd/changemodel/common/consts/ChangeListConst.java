/*
 * Holds the string keys for the change black and white list entities: the two entity names, the
 * header field keys, and the entry row keys that flag each field as revisable, changeable or batch
 * changeable.
 */
package kd.mpscmm.msbd.changemodel.common.consts;

/**
 * @Description 黑白名单表
 */
public class ChangeListConst {

    //单据类型公共字段名单 　　　
    public static final String WHITE_DT = "msbd_changewhitelist";
    /**
     * Shares the key set below with WHITE_DT; no separate field constants exist for each list.
     */
    public static final String BLACK_DT = "msbd_changeblacklist";
    //单据实体
    public static final String CHANGEBILL = "changebill";
    //是否系统
    public static final String ISSYS = "issys";
    //类型
    public static final String TYPE = "type";
    //哈希码
    public static final String HASHCODE = "hashcode";

    /**
     * entry
     */
    public static final String ENTRY_DT = "entryentity";
    //字段名
    public static final String FIELDNAME = "fieldname";
    //字段标识
    public static final String FIELDID = "fieldid";
    //能否修订
    public static final String CANREVISE = "canrevise";
    //能否修改
    public static final String CANCHANGE = "canchange";
    //能否批量修改
    public static final String CANBATCHANGE = "canbatchange";

}
