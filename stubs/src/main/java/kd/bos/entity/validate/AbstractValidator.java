// Stand-in for the host platform: a validator of an operation. It gets the bills as ExtendedDataEntity[] and
// adds messages; a bill with an error message is dropped from the operation (see standin.Operations).
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    private String entityKey;
    private String operateKey;
    private OperateOption option;
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private final List<OperateErrorInfo> messages = new ArrayList<>();

    public abstract void validate();

    /** Extra fields this validator reads (loaded with the bills). */
    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public String getEntityKey() { return entityKey; }
    public void setEntityKey(String entityKey) { this.entityKey = entityKey; }
    public String getOperateKey() { return operateKey; }
    public void setOperateKey(String operateKey) { this.operateKey = operateKey; }
    public OperateOption getOption() { return option; }
    public void setOption(OperateOption option) { this.option = option; }
    public ExtendedDataEntity[] getDataEntities() { return dataEntities; }
    public void setDataEntities(ExtendedDataEntity[] dataEntities) { this.dataEntities = dataEntities; }

    /** Stand-in: the messages added by validate(). */
    public List<OperateErrorInfo> getMessages() { return messages; }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        addMessage(dataEntity, null, message, level);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String title, String message, ErrorLevel level) {
        Object pk = dataEntity == null || dataEntity.getDataEntity() == null ? null
                : dataEntity.getDataEntity().getPkValue();
        OperateErrorInfo info = new OperateErrorInfo(getClass().getName(), level, pk);
        info.setTitle(title != null ? title : dataEntity == null ? null : dataEntity.getBillNo());
        info.setMessage(message);
        info.setEntityKey(entityKey);
        if (dataEntity != null) {
            info.setDataEntityIndex(dataEntity.getDataEntityIndex());
            info.setRowIndex(dataEntity.getRowIndex());
        }
        messages.add(info);
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Warning);
    }
}
