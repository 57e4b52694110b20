/*
 * After a conversion into purchase refund apply bills, gathers every generated target bill and
 * passes them in one batch to PurRefundApplyDefValueHelper to set default values.
 */
package kd.mpscmm.msbd.botp.defvalue;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.business.helper.botp.PurRefundApplyDefValueHelper;

/**
 * 采购退货申请单初始化缺省值
 */
public class Bill2PurRefundApplyDefValueConvertPlugin extends AbstractConvertPlugIn {

  private static final Log log = LogFactory.getLog(Bill2PurRefundApplyDefValueConvertPlugin.class);

  @Override
  public void afterConvert(AfterConvertEventArgs e) {

    super.afterConvert(e);

    ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
    ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(getTgtMainType().toString());
    // When there are no target entities the method returns early, so the helper and its log lines
    // are not reached.
    if (entitys == null || entitys.length < 1) {
      return;
    }

    List<DynamicObject> bills = new ArrayList<>(10);
    for (ExtendedDataEntity entity : entitys) {
      bills.add(entity.getDataEntity());
    }

    log.info("开始进行初始化采购退货申请单处理");
    // All bills from one conversion go in a single call rather than one call per bill.
    PurRefundApplyDefValueHelper.batchSetPurRefundApplyDefValue(bills);
    log.info("结束进行初始化采购退货申请单处理");
  }
}
