// Stand-in for the host platform: an operation invoked on an open form or list.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {
    public FormOperate(IFormView view, String operateKey, String entityId, OperateOption option) {
        super(view, operateKey, entityId, option);
    }
}
