/*
 * After a conversion into sales return apply bills, collects the generated target bills and hands
 * them in one batch to SalReturnApplyDefValueHelper to set default values. Two operation variables
 * steer that helper.
 */
package kd.mpscmm.msbd.botp.defvalue;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.business.helper.botp.SalReturnApplyDefValueHelper;

public class Bill2SalesReturnApplyDefValueConvertPlugin extends AbstractConvertPlugIn {
	private static final Log log = LogFactory.getLog(Bill2SalesReturnApplyDefValueConvertPlugin.class);
	
	
	@Override
	  public void afterConvert(AfterConvertEventArgs e) {
	    super.afterConvert(e);
	    OperateOption option = getOption();
	    // Both variables default to the string "true". Boolean.parseBoolean returns true only for
	    // "true" in any letter case, so any other value turns that step off.
	    String isProcessOtherCustome = option.getVariableValue("isProcessOtherCustome", Boolean.TRUE.toString());
	    String isCaculateAmount = option.getVariableValue("isCaculateAmount", Boolean.TRUE.toString());
	    boolean isProcessOtherCustomeFlag = Boolean.parseBoolean(isProcessOtherCustome);
	    boolean isCaculateAmountFlag = Boolean.parseBoolean(isCaculateAmount);
	    
	    ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
	    ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(getTgtMainType().toString());
	    // With no target entities the method returns before the helper runs, though the option
	    // flags have already been read.
	    if (entitys == null || entitys.length < 1) {
	      return;
	    }

	    List<DynamicObject> bills = new ArrayList<>(10);
	    for (ExtendedDataEntity entity : entitys) {
	      bills.add(entity.getDataEntity());
	    }

	    log.info("开始进行销售退货申请缺省值处理");
	    // The two flags are passed through unchanged; the helper decides what each one enables.
	    SalReturnApplyDefValueHelper.batchSetSalReturnApplyDefValue(bills, isProcessOtherCustomeFlag, isCaculateAmountFlag);
	    log.info("结束进行销售退货申请缺省值处理");
	  }

}
