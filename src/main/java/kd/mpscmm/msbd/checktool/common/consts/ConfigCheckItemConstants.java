package kd.mpscmm.msbd.checktool.common.consts;

/**
 * 配置检查项常量
 */
public class ConfigCheckItemConstants {

    /**
     * 配置检查项实体标识
     */
    public static final String CONFIG_CHECK_ITEM_DT = "msbd_checkitem";

    /**
     * 配置检查日志实体标识
     */
    public static final String MSBD_CHECK_LOG_DT = "msbd_check_log";

    /**
     * 检查项类型 - 维度
     */
    public static final String CK_TYPE_DIMENSION = "dimension";
    /**
     * 检查项类型 - 规则
     */
    public static final String CK_TYPE_RULE = "rule";
    /**
     * 检查项类型 - 报表
     */
    public static final String CK_TYPE_REPORT = "report";

    /**
     * 配置检查通过
     */
    public static final String SUCCESS = "success";

    /**
     * 配置检查未通过
     */
    public static final String FAIL = "fail";

    /**
     * 配置检查警告
     */
    public static final String WARNING = "warning";

    /**
     * 未执行
     */
    public static final String NOT_EXC = "A";

    /**
     * 执行中
     */
    public static final String IN_EXC = "B";

    /**
     * 执行完成
     */
    public static final String COMP_EXC = "C";

}
