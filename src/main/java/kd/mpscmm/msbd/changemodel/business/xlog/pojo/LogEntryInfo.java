/*
 * Immutable carrier of one field difference between two bills, with every value held as text.
 * ChangeXlogBuilder copies each value into a log row, putting the old and new values into
 * beforevalue and aftervalue.
 */
package kd.mpscmm.msbd.changemodel.business.xlog.pojo;

/**
 * 变更日志的一行：某行（表头为空）某字段的原值、新值和变更方式（ChangeTypeEnum）
 */
public class LogEntryInfo {

    private String rowId;

    private String parentId;

    private String entryKey;

    private String fieldKey;

    /**
     * Kept as text, so numbers and dates must already be formatted before construction.
     */
    private String oldValue;

    private String newValue;

    private String changeType;

    public LogEntryInfo(String rowId, String parentId, String entryKey, String fieldKey, String oldValue,
                        String newValue, String changeType) {
        this.rowId = rowId;
        this.parentId = parentId;
        this.entryKey = entryKey;
        this.fieldKey = fieldKey;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.changeType = changeType;
    }

    public String getRowId() {
        return rowId;
    }

    public String getParentId() {
        return parentId;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getOldValue() {
        return oldValue;
    }

    public String getNewValue() {
        return newValue;
    }

    public String getChangeType() {
        return changeType;
    }
}
