/*
 * Skips the submit step for API categories. When a save runs on a category still in saved status,
 * its status is set to audited first.
 */
package kd.mpscmm.msbd.formplugin;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mpscmm.msbd.constants.MsbdApiCategoryConst;

/**
 * 分类编辑页插件
 **/
public class ApiCategoryEditPlugin extends AbstractFormPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate obj = (AbstractOperate) args.getSource();
        String key = obj.getOperateKey();
        // 保存时直接到审核中
        if ("save".equals(key)) {
            String status = (String)getModel().getValue(MsbdApiCategoryConst.STATUS);
            // Only status A is changed, so a category already in B or C keeps its status. The new
            // value is in the model before the save operation runs.
            if (MsbdApiCategoryConst.STATUS_SAVE.equals(status)) {
                getModel().setValue(MsbdApiCategoryConst.STATUS, MsbdApiCategoryConst.STATUS_AUDIT);
            }
        }
    }
}
