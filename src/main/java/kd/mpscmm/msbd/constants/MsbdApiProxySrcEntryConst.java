/*
 * Field keys of the source-bill match entry. Each entry row pairs a source bill field and its key
 * with a parameter name, description, type, required flag and example.
 */
package kd.mpscmm.msbd.constants;

/**
 * 转换配置-单据字段匹配关系
 *
 **/
public class MsbdApiProxySrcEntryConst {
    // 单据字段匹配
    public final static String MATCHENTRY_TAG= "matchentry";

    public final static String SRCBILLMATCHFIELD = "srcbillmatchfield";

    // 源单字段key
    public final static String SRCBILLMATCHFIELDKEY = "srcbillmatchfieldkey";

    public final static String PARAMNAME = "paramname";

    public final static String PARAMDESCRIPTION = "paramdescription";

    /**
     * The constant carries a SRC prefix, but the stored key is plain paramtype; the same holds for
     * paramexample.
     */
    public final static String SRCPARAMTYPE = "paramtype";

    public final static String ISMUSTINPUT = "ismustinput";

    public final static String SRCPARAMEXAMPLE = "paramexample";
}
