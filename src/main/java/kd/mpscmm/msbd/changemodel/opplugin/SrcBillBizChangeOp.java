/*
 * Runs the business change of source bills after the operation's transaction. It finds the change
 * plan for the bill entity and calls the plan's beforeSrcBillChange extension on each bill. It
 * then generates change bills, marks the source bills as changing and saves both. For each change
 * bill it calls afterSrcBillChange and, when change history is enabled on the scm route, records a
 * baseline snapshot and a history row numbered 0 for bills still at version 1/1. Finally it
 * publishes the plan id and change bill entity name as option variables for the caller.
 */
package kd.mpscmm.msbd.changemodel.opplugin;

import java.util.Date;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.changemodel.common.consts.ChangeResumeFormConst;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeStatusEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 原单据业务变更服务插件：bizchange
 *
 */
@SdkDeprecated
public class SrcBillBizChangeOp extends AbstractOperationServicePlugIn {

   public static Log logger = LogFactory.getLog(SrcBillBizChangeOp.class);

   @Override
   public void onAddValidators(AddValidatorsEventArgs e) {
	    super.onAddValidators(e);
		e.addValidator(new SrcBillBizChangeOpValidator());
   }

   @Override
   public void onPreparePropertys(PreparePropertysEventArgs e) {
      super.onPreparePropertys(e);
      // changestatus is written back below and is read by SrcBillBizChangeOpValidator, so it must
      // be loaded with the bills.
      e.getFieldKeys().add("billstatus");
      e.getFieldKeys().add("changestatus");
      e.getFieldKeys().add("version");
      e.getFieldKeys().add("billno");
      e.getFieldKeys().add("subversion");
   }

   @Override
   public void endOperationTransaction(EndOperationTransactionArgs e) {

      super.endOperationTransaction(e);
      // The plugin may be bound to other operations; only the bizchange key does the work below.
      if(!"bizchange".equals(e.getOperationKey()))
      {
         return ;
      }
      // 如果有插件终止执行，则直接返回
      if(CommonUtils.isNull(e.getDataEntities()))
      {
         return ;
      }

      DynamicObject[] bills = e.getDataEntities();
      if(CommonUtils.isNull(bills))
      {
         return ;
      }
      logger.info("bills.length : " + bills.length);

      long begin = System.currentTimeMillis();
      logger.info("bizchange begin :" + new Date(begin));

      // One plan, looked up by the first bill's entity name, is applied to every bill in the
      // batch.
      DynamicObject changeModel = ChangeModelHelper.getChangeModel4SrcBill(bills[0].getDataEntityType().getName());

      for (DynamicObject bill : bills )
      {
         // 源单变更前，扩展处理
         ChangeModelHelper.excutePluginMethod(changeModel, "beforeSrcBillChange", bill);
      }
      // 生成变更单
      DynamicObject[] xBills = ChangeModelHelper.generateXBilll(bills);
      String xBillEntityID = "";
		
    	  if(!CommonUtils.isNull(xBills))
    	  {
    		  xBillEntityID = xBills[0].getDataEntityType().getName();
    		  for(DynamicObject bill: bills)
        	  {
    			  // Setting CHANGING is what lets the validator reject a second change of the same
    			  // bill while this one is open.
    			  bill.set("changestatus", BizChangeStatusEnum.CHANGING.getValue());
        	  }
			
    		  SaveServiceHelper.save(xBills);
			SaveServiceHelper.update(bills);
		/** 变更履历
		 * <p>
		 * 逻辑：依据参数设置，动态变更的原单的变更履历分录增加原始的履历行。
		 * 该行的当前变更次数字段值固定为0，履历开关值开的情况下，
		 *    若原始的原单中没有当前变更次数为0的履历行并且版本、子版本都为1则为原始的原单增增加当前变更次数为0的变更履历行。
		 *    
		 * 本方法只适用于轻组织
		 *    
		 * </p>
		 */
		// 查询是否启用变更流水参数
		String enableChangeResume = getOption().getVariableValue(ChangeResumeFormConst.ENABLE_CHANGERESUME, "true");
		String dbRouteKey = bills[0].getDataEntityType().getDBRouteKey();
		// 该方法无法识别轻重组织，强制限制只允许轻组织服务使用
		if (!"scm".equals(dbRouteKey)) {
			enableChangeResume = "false";
		}
			for (DynamicObject xBill : xBills) {
				ChangeModelHelper.excutePluginMethod(changeModel, "afterSrcBillChange", xBill);
				// 根据变更流水参数查询
					if (changeModel!=null && "true".equalsIgnoreCase(enableChangeResume)) {
						long srcBillID=0;
					// sourcebillid may arrive as text, e.g. "1001" is parsed to 1001L; otherwise
					// it is read as a long.
					if(xBill.get("sourcebillid") instanceof String){
						srcBillID = Long.parseLong(xBill.getString("sourcebillid"));
					}else{
						srcBillID = xBill.getLong("sourcebillid");
					}

					DynamicObject srcBill = BusinessDataServiceHelper.loadSingleFromCache(srcBillID, bills[0].getDataEntityType().getName());
					if (srcBill != null) {
						QFilter qFilter1 = new QFilter("srcbillid", "=", srcBillID);
						QFilter qFilter2 = new QFilter("currentchangenumber", "=", 0);
						boolean isExistsZero = QueryServiceHelper.exists("msbd_changeresume", new QFilter[] { qFilter1, qFilter2});
						// Only a bill never changed before gets a baseline. For example, version
						// "1" with subversion "2" is skipped, as is any bill that already has a
						// row numbered 0.
						if(!isExistsZero && "1".equals(srcBill.getString("version")) && "1".equals(srcBill.getString("subversion"))) {
								// 保存原始原单快照
							DynamicObject zeroXBill = (DynamicObject) new CloneUtils(false, true).clone(xBill.getDataEntityType(), xBill);
							// 设置快照数据的变更状态
							zeroXBill.set("changestatus", "D");
							// 单据编号为原始原单编码加_0 的方式
							zeroXBill.set("changebillno", srcBill.getString("billno") + "_0");
							// 保存快照数据
							Object[] inDBZeroXBill = SaveServiceHelper.save(new DynamicObject[]{zeroXBill});
							// The history row is built only when the save handed back the stored
							// snapshot, whose id and number it links to.
							if (inDBZeroXBill != null && inDBZeroXBill.length > 0 && inDBZeroXBill[0] != null) {
								DynamicObject zeroXBillDO = (DynamicObject) inDBZeroXBill[0];
								// 构建原始原单数据对应的变更流水数据
								EntityType changeResumeET = MetadataServiceHelper.getDataEntityType("msbd_changeresume");
    							DynamicObject changeResumeDO = new DynamicObject(changeResumeET);
								changeResumeDO.set("xbillid", zeroXBillDO.getPkValue());
								changeResumeDO.set("xbillno", zeroXBillDO.getString("changebillno"));
								changeResumeDO.set("xvalidstatus", zeroXBillDO.getString("validstatus"));
								changeResumeDO.set("xbillentity", xBill.getDataEntityType().getName());
								changeResumeDO.set("xbiztime", xBill.getDate("changebizdate"));
								DynamicObject creator = BusinessDataServiceHelper.loadSingleFromCache(UserServiceHelper.getCurrentUserId(), "bos_user");
								changeResumeDO.set("xcreator", creator);
								changeResumeDO.set("srcbillid", srcBillID);
								changeResumeDO.set("srcbillentity", srcBill.getDataEntityType().getName());
								changeResumeDO.set("srcbillno", srcBill.getString("billno"));
								changeResumeDO.set("srcbillversion", srcBill.getString("version"));
								changeResumeDO.set("srcbillsubversion", srcBill.getString("subversion"));
								changeResumeDO.set("changemodel", changeModel.getPkValue());
								// Number 0 marks this as the baseline row, which the existence
								// check above looks for.
								changeResumeDO.set("currentchangenumber", 0);
								SaveServiceHelper.save(new DynamicObject[]{changeResumeDO});
							}
						}
					}
				}
			}
				getOperationResult().setSuccess(true);
				long end = System.currentTimeMillis();
				logger.info("bizchange end :" + new Date(end));
				logger.info("bizchange usetime(ms): " + (end -begin));
				// The plan id is published as an empty string when no plan was found, so readers
				// of the option never get null.
				this.getOption().setVariableValue("changemodel", (changeModel != null) ? changeModel.getPkValue().toString() : "");
				this.getOption().setVariableValue("xBillEntityID", xBillEntityID);
    	  }
      }

}
