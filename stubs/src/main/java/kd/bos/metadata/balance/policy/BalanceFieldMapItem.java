// Stand-in for the host platform: one mapping of a balance update rule (target field, how its value is got).
package kd.bos.metadata.balance.policy;

public class BalanceFieldMapItem {
    private String targetField;
    private String valType;
    private String srcField;

    public String getTargetField() {
        return targetField;
    }

    public void setTargetField(String targetField) {
        this.targetField = targetField;
    }

    public String getValType() {
        return valType;
    }

    public void setValType(String valType) {
        this.valType = valType;
    }

    public String getSrcField() {
        return srcField;
    }

    public void setSrcField(String srcField) {
        this.srcField = srcField;
    }
}
