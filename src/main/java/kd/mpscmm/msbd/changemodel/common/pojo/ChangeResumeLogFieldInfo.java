/*
 * Mutable holder for one field of a change resume entry. ChangeResumeLogInfo.formatJson reads its
 * four values and writes them under isequals, fieldname, oldvalue and newvalue.
 */
package kd.mpscmm.msbd.changemodel.common.pojo;

/**
 * 变更简历中一个字段：标记（= * + -）、字段名称、原值、新值
 */
public class ChangeResumeLogFieldInfo {

    /**
     * Every property starts null; one that is never set is written as a JSON null, because
     * formatJson keeps null members.
     */
    private String isequals;

    private String fieldname;

    private String oldValue;

    private String newValue;

    public String getIsequals() {
        return isequals;
    }

    public void setIsequals(String isequals) {
        this.isequals = isequals;
    }

    public String getFieldname() {
        return fieldname;
    }

    public void setFieldname(String fieldname) {
        this.fieldname = fieldname;
    }

    public String getOldValue() {
        return oldValue;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }
}
