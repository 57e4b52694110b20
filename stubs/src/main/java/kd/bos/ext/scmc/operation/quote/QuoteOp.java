// Stand-in for the host platform: the supply-chain quote operation of a bill form (an operation whose metadata type
// is "quote"); its operation parameter is the metadata's "parameter" text. The host's price fetch itself is not
// part of the stand-in: the operation runs like any other registered one.
package kd.bos.ext.scmc.operation.quote;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class QuoteOp extends FormOperate {
    public QuoteOp(IFormView view, String operateKey, String entityId, OperateOption option) {
        super(view, operateKey, entityId, option);
    }
}
