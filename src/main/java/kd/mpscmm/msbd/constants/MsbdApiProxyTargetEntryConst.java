package kd.mpscmm.msbd.constants;

/**
 * 转换配置-单据字段赋值
 *
 **/
public class MsbdApiProxyTargetEntryConst {
    // 单据字段赋值
    public final static String TARBILLENTRY_TAG = "assignentry";

    // 目标单据示例
    public final static String TARPARAMEXAMPLE = "tarparamexample";

    // 目标单据字段
    public final static String TARBILLASSIGNFIELD = "tarbillassignfield";

    // 目标字段key
    public final static String TARBILLASSIGNFIELDKEY = "tarbillassignfieldkey";

    // 目标参数
    public final static String TARPARAMNAME = "tarparamname";

    // 目标参数描述
    public final static String TARPARAMDESCRIPTION = "tarparamdescription";

    // 目标单据字段类型
    public final static String TARPARAMTYPE = "tarparamtype";

    // 是否多值
    public final static String TARISMUL = "ismultivalue";

    // 是否必填
    public final static String TARISMUSTINPUT = "tarismustinput";

    // 是否取反
    public final static String TARISNEGATE = "isnegate";

    // 赋值方式
    public final static String ASSIGNMETHOD = "assignmethod";

    // 默认值
    public final static String DEFAULTVALUE = "defaultvalue";
}
