// Stand-in for the host platform: a form operation (the source of BeforeDoOperationEventArgs).
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public abstract class AbstractOperate {
    private final IFormView view;
    private final String operateKey;
    private final String entityId;
    private OperateOption option;
    private final Map<String, Object> parameter = new HashMap<>();

    protected AbstractOperate(IFormView view, String operateKey, String entityId, OperateOption option) {
        this.view = view;
        this.operateKey = operateKey;
        this.entityId = entityId;
        this.option = option == null ? OperateOption.create() : option;
    }

    public IFormView getView() { return view; }
    public String getOperateKey() { return operateKey; }
    public String getEntityId() { return entityId; }
    public OperateOption getOption() { return option; }
    public void setOption(OperateOption option) { this.option = option; }
    public Map<String, Object> getParameter() { return parameter; }
}
