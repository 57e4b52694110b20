// Stand-in for the host platform: one message of an operation.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateInfo implements IOperateInfo {
    private String errorCode;
    private ErrorLevel level = ErrorLevel.Error;
    private String title;
    private String message;
    private Object pkValue;
    private Object entryId; // the entry row pk (the host keeps it under this name)
    private String entityKey;
    private int dataEntityIndex = -1;
    private int rowIndex = -1;

    public OperateInfo() {
    }

    public OperateInfo(String errorCode, ErrorLevel level, Object pkValue) {
        this.errorCode = errorCode;
        this.level = level;
        this.pkValue = pkValue;
    }

    @Override public String getErrorCode() { return errorCode; }
    public void setErrorCode(String errorCode) { this.errorCode = errorCode; }
    @Override public ErrorLevel getLevel() { return level; }
    public void setLevel(ErrorLevel level) { this.level = level; }
    @Override public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    @Override public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    @Override public Object getPkValue() { return pkValue; }
    public void setPkValue(Object pkValue) { this.pkValue = pkValue; }
    public void setEntryPkValue(Object entryPkValue) { this.entryId = entryPkValue; }
    @Override public String getEntityKey() { return entityKey; }
    public void setEntityKey(String entityKey) { this.entityKey = entityKey; }
    public int getDataEntityIndex() { return dataEntityIndex; }
    public void setDataEntityIndex(int dataEntityIndex) { this.dataEntityIndex = dataEntityIndex; }
    public int getRowIndex() { return rowIndex; }
    public void setRowIndex(int rowIndex) { this.rowIndex = rowIndex; }

    @Override
    public String toString() {
        return level + ": " + message;
    }
}
