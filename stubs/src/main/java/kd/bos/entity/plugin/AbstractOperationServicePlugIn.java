// Stand-in for the host platform: base of operation plug-ins; standin.Operations calls the events in the
// order of the host's operation pipeline.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    private String entityKey;
    private String operateKey;
    protected MainEntityType billEntityType;
    private OperateOption option;
    protected OperationResult operationResult;
    /** The operation's metadata: "key" (the op key) and, where the entity's metadata declares it, "type". */
    protected java.util.Map<String, Object> operateMeta = new java.util.HashMap<>();

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

    public String getEntityKey() { return entityKey; }
    public void setEntityKey(String entityKey) { this.entityKey = entityKey; }
    public String getOperateKey() { return operateKey; }
    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
        operateMeta.put("key", operateKey);
        java.util.Map<String, Object> op = entityKey == null ? null
                : kd.bos.entity.EntityMetadataCache.getDataEntityOperate(entityKey, operateKey);
        if (op != null && op.get("type") != null) {
            operateMeta.put("type", op.get("type"));
        }
    }
    public void setBillEntityType(MainEntityType billEntityType) { this.billEntityType = billEntityType; }
    public OperateOption getOption() { return option; }
    public void setOption(OperateOption option) { this.option = option; }
    public OperationResult getOperationResult() { return operationResult; }
    public void setOperationResult(OperationResult operationResult) { this.operationResult = operationResult; }
}
