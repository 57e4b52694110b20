/*
 * Plain bean pairing an API parameter's name, description, data type and required flag with the
 * source bill field it matches. The strings start null, and the setters do no validation.
 */
package kd.mpscmm.msbd.mservice.scmcbillapi.pojo;

/**
 * Describes how one API parameter matches a source bill field.
 */
public class ApiProxyMatchSrcConfig {
    // 源单匹配字段标识
    private String srcField;
    // ApiProxy参数名
    private String paramName;
    // ApiProxy参数描述
    private String paramDesc;
    // API字段数据类型
    private String paramType;
    // 是否必填
    private boolean mustInput;

    public String getSrcField() {
        return srcField;
    }

    public void setSrcField(String srcField) {
        this.srcField = srcField;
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

    /**
     * Returns false until setMustInput(true) is called.
     */
    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
