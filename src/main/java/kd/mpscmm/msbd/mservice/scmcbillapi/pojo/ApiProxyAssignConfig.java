/*
 * Holds one assignment rule that maps an API proxy parameter onto a target-bill field, together
 * with its data type, required flag, assignment form, negation flag and constant value.
 */
package kd.mpscmm.msbd.mservice.scmcbillapi.pojo;

public class ApiProxyAssignConfig {
    // 目标单据字段标识
    private String tarField;
    // ApiProxy参数名
    private String paramName;
    /* ApiProxy参数描述 */
    private String paramDesc;
    // API字段数据类型
    private String paramType;
    // 是否必填
    private boolean mustInput;
    // 赋值形式
    private String assignType;
    // 取反
    private boolean negation;
    // 传常量：对应的常量值
    private String defaultValue;

    /**
     * BaseDataPrepare treats this as a dotted path: the whole string is the key into the parameter
     * maps, and its last segment is the base-data lookup field.
     */
    public String getTarField() {
        return tarField;
    }

    public void setTarField(String tarField) {
        this.tarField = tarField;
    }

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public String getParamDesc() {
        return paramDesc;
    }

    public void setParamDesc(String paramDesc) {
        this.paramDesc = paramDesc;
    }

    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public String getAssignType() {
        return assignType;
    }

    public void setAssignType(String assignType) {
        this.assignType = assignType;
    }

    public boolean isNegation() {
        return negation;
    }

    public void setNegation(boolean negation) {
        this.negation = negation;
    }

    /**
     * Kept as text; no conversion to the declared parameter type happens in this class.
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
