/*
 * Handles submission of change bills, each tied to a source bill through the change model
 * configured for the change bill's entity. Validators come from the change model's condition list
 * for the current operation. Inside the transaction each bill first passes through the model's
 * beforeXBillSubmit hook. At transaction end the source bill is marked as changing, or the bill is
 * checked for a conflicting active change bill. A field-level change log is then written, the
 * change resume detail and numbered resume records are rebuilt when enabled, and the
 * afterXBillSubmit hook runs last.
 */
package kd.mpscmm.msbd.changemodel.opplugin;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.entity.validation.ConditionValidation;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.validate.ConditionValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeResumeLogHelper;
import kd.mpscmm.msbd.changemodel.business.xlog.XlogDirector;
import kd.mpscmm.msbd.changemodel.business.xlog.builder.AbstractXlogBuilder;
import kd.mpscmm.msbd.changemodel.business.xlog.builder.ChangeXlogBuilder;
import kd.mpscmm.msbd.changemodel.business.xlog.comparator.AbstractBillComparator;
import kd.mpscmm.msbd.changemodel.business.xlog.comparator.ChangeBillComparator;
import kd.mpscmm.msbd.changemodel.common.consts.ChangeResumeFormConst;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeStatusEnum;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class XBillSubmitOp extends AbstractOperationServicePlugIn {
	
	/**
	 * Loads the fields that endOperationTransaction reads from each bill, so they are present on
	 * the data entities it receives.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e){
		super.onPreparePropertys(e);
		//原单标识
		e.getFieldKeys().add("sourcebillid");
		//业务单据编号
		e.getFieldKeys().add("changebillno");
		//日期
        e.getFieldKeys().add("changebizdate");
        //变更原因
        e.getFieldKeys().add("changereason");
        //业务编码
        e.getFieldKeys().add("billno");
        //大版本
        e.getFieldKeys().add("version");
        //小版本
        e.getFieldKeys().add("subversion");
        //生效状态
        e.getFieldKeys().add("validstatus");
	}
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// billEntityType and operateMeta come from the base plugin; with no entity type, no
		// change-model validators are added.
		if(billEntityType != null){
			String opkey=(String)operateMeta.get("key");
			// Each configured condition validation gets its own ConditionValidator, so a null or
			// empty list adds nothing.
			List<ConditionValidation> vallist = ChangeModelHelper.getValidConditionList(billEntityType.getName(), opkey);
			if (vallist != null && vallist.size() > 0) {
				for (int i = 0; i < vallist.size(); i++) {
					ConditionValidator XBillCV = new ConditionValidator();
					XBillCV.setValidation(vallist.get(i).createValidate());
					e.addValidator(XBillCV);
				}
			}
		}
	}
	
	/**
	 * Runs the change model's beforeXBillSubmit hook on each bill in array order, before the
	 * transaction body.
	 */
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		if(e.getDataEntities() == null || e.getDataEntities().length ==0){
			return;
		}
		DynamicObject[] bills=e.getDataEntities();
		// The change model is resolved from the first bill's entity name only and then applied to
		// every bill in the batch; with no model, nothing happens.
		DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(bills[0].getDataEntityType().getName());
		if(changeModel == null){
			return;
		}
		for(int i=0;i<bills.length;i++){
			DynamicObject bill=bills[i];
			ChangeModelHelper.excutePluginMethod(changeModel, "beforeXBillSubmit", bill);
		}
	}
	
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		if(e.getDataEntities() == null || e.getDataEntities().length ==0){
			return;
		}
		DynamicObject[] bills=e.getDataEntities();
		// As in beginOperationTransaction, one change model lookup from the first bill serves the
		// whole batch.
		DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(bills[0].getDataEntityType().getName());
		if(changeModel == null){
			return;
		}
		// 获取变更日志象
		String XBillLogEntityKey = "plat_xbilllog";
		// The log entity defaults to plat_xbilllog unless the model names its own xbilllog entity.
		if(changeModel.getDynamicObject("xbilllog") !=null){
			XBillLogEntityKey = (String) changeModel.getDynamicObject("xbilllog").getPkValue();
		}
		
		//非scm路由的单据不进行变更履历的处理
		String enableChangeResume = getOption().getVariableValue(ChangeResumeFormConst.ENABLE_CHANGERESUME, "true");
		String dbRouteKey = bills[0].getDataEntityType().getDBRouteKey();
		if (!"scm".equals(dbRouteKey)) {
			enableChangeResume = "false";
		}
		MetadataServiceHelper.getDataEntityType(XBillLogEntityKey);
		
		for(int i=0;i<bills.length;i++){
			DynamicObject bill=bills[i];
			long sourceBillId;
			// sourcebillid may arrive as a String or as a number, so both forms are converted to a
			// long.
			if(bill.get("sourcebillid") instanceof String){
				sourceBillId = Long.parseLong(bill.getString("sourcebillid"));
			}else{
				sourceBillId = bill.getLong("sourcebillid");
			}
			// 获取元单
			DynamicObject srcBill = BusinessDataServiceHelper.loadSingleFromCache(sourceBillId,(String) changeModel.getDynamicObject("srcbill").getPkValue());
			// The first submission moves the source bill to CHANGING and saves it, while a later
			// one, for a bill that already has a key, checks for a conflicting change bill
			// instead.
			if(!(BizChangeStatusEnum.CHANGING.getValue()).equals(srcBill.get("changestatus"))){
				srcBill.set("changestatus", BizChangeStatusEnum.CHANGING.getValue());
				SaveServiceHelper.update(new DynamicObject[]{srcBill});
			}else if(bill.getPkValue() != null){
				QFilter qFilter = new QFilter("changebillno", "=", bill.get("changebillno"));
				MainEntityType type = EntityMetadataCache.getDataEntityType(bill.getDataEntityType().getName());
				if(StringUtils.isNotEmpty(type.getMainOrg()) && bill.getDynamicObject(type.getMainOrg()) != null){
					qFilter.and(new QFilter(type.getMainOrg(), "=", bill.getDynamicObject(type.getMainOrg()).getLong("id")));
				}
				// Bills in status "D" are excluded, which also leaves out the baseline "_0" bill
				// created below.
				qFilter.and(new QFilter("changestatus", "!=", "D"));
				DynamicObject temp = BusinessDataServiceHelper.loadSingle(bill.getDataEntityType().getName(), "id", new QFilter[]{qFilter});
				// Any other non-"D" bill with the same change bill number (and main org, when set)
				// aborts the whole operation with a business exception.
				if(temp != null && !temp.getPkValue().equals(bill.getPkValue())){
					throw new KDBizException(ResManager.loadKDString("不能选择正在变更的数据进行变更操作。","XBillSubmitOp_0", "mpscmm-msbd-changemodel", new Object[0]));
				}
			}
			// 获取业务单据
			DynamicObject xBill = BusinessDataServiceHelper.loadSingleFromCache(bill.getPkValue(), (String) changeModel.getDynamicObject("xbill").getPkValue());

			// 准备数据
			long srcbillid = (Long) srcBill.getPkValue();
			String srcBillEntity = srcBill.getDataEntityType().getName();
			String srcBillNo = srcBill.getString("billno");
			String srcBillVersion = srcBill.getString("version");
			long xbillid = (Long) bill.getPkValue();
			String xbillno = bill.getString("changebillno");
			String xbillentity = bill.getDataEntityType().getName();
			// The current user becomes the creator on both the resume detail and the resume
			// records.
			DynamicObject creator =BusinessDataServiceHelper.loadSingleFromCache(UserServiceHelper.getCurrentUserId(),"bos_user");
			Date biztime = bill.getDate("changebizdate");
			String xreason = bill.getString("changereason");
			String srcBillSubVersion = srcBill.getString("subversion");
			QFilter qFilter1 = new QFilter("srcbillid", "=", srcbillid);
			QFilter qFilter2 = new QFilter("xbillid", "=", xbillid);
			// 记录每个业务单据的所有变更日志
			String status = BizChangeStatusEnum.CHANGING.getValue();
			// The log is built with status CHANGING and written only when the model lists loggable
			// fields, and entry operations listed in entryAndOp are left out.
			AbstractXlogBuilder builder = new ChangeXlogBuilder(srcBill, xBill, XBillLogEntityKey,status);
			// 可记录日志的字段
			String[] billfields = ChangeModelHelper.getAllCanLogProperty(changeModel);
			// 记录的日志中，需要排除分录的哪些操作
			Map<String, Map<String, String>> entryAndOp = ChangeModelHelper.getXBillEntryAndOp(changeModel);
			if (billfields != null) {
				AbstractBillComparator comparator = new ChangeBillComparator(srcBill, xBill, new LinkedHashSet<String>(Arrays.asList(billfields)), entryAndOp);
				XlogDirector director = new XlogDirector(builder, comparator);
				director.constructXlog();
				director.saveXlog();
			}
			
			if("true".equals(enableChangeResume)){
				//1.1处理变更详情实体，构建DynamicObject数据包
				EntityType changeResumeDetailET = MetadataServiceHelper
						.getDataEntityType("msbd_changeresumedetail");
				//删除之前数据
				DeleteServiceHelper.delete("msbd_changeresumedetail", new QFilter[] {qFilter1, qFilter2});
				DynamicObject resumeDetailDO = new DynamicObject(changeResumeDetailET);
				resumeDetailDO.set("srcbillid", srcbillid);
				resumeDetailDO.set("srcbillno", srcBillNo);
				resumeDetailDO.set("srcbillentity", srcBillEntity);
				resumeDetailDO.set("srcbillversion", srcBillVersion);
				resumeDetailDO.set("xbillid", xbillid);
				resumeDetailDO.set("xbillentity", xbillentity);
				resumeDetailDO.set("xbillno", xbillno);
				resumeDetailDO.set("xbiztime", biztime);
				resumeDetailDO.set("xcreator", creator);
				resumeDetailDO.set("xreason", xreason);
				// The head and entry JSON are derived by comparing the source bill with the
				// reloaded change bill, with entries mapped through the model's xbill info
				// mapping.
				resumeDetailDO.set("crdheadjson_tag", ChangeResumeLogHelper.getBilljson(srcBill, xBill));
				resumeDetailDO.set("crdentryjson_tag", ChangeResumeLogHelper.getBillEntryjson(srcBill, xBill, ChangeModelHelper.getAllXBillInfoMapping(changeModel)));
				SaveServiceHelper.save(new DynamicObject[] { resumeDetailDO });
	
				//2.0 删除之前变更历次变更履历数据
				QFilter qFilter3 = new QFilter("srcbillid", "=", srcbillid);
				QFilter qFilter4 = new QFilter("xbillid", "=", xbillid);
				// Only non-zero records for this pair are removed, so the baseline record with
				// change number 0 survives resubmission.
				QFilter qFilter5=new QFilter("currentchangenumber", "!=", 0);
				DeleteServiceHelper.delete("msbd_changeresume",
						new QFilter[] { qFilter3, qFilter4,qFilter5 });
				
				
				//3.1大版本为1，保存变更为0的数据,在变更履历中先插入一条变更次数为0的
				EntityType changeResumeET = MetadataServiceHelper
						.getDataEntityType("msbd_changeresume");
				// 首先判断是否已经插入过变更次数为0的数据
				QFilter qFilterZero1 = new QFilter("srcbillid", "=", srcbillid);
				QFilter qFilterZero2 = new QFilter("currentchangenumber", "=", 0);
				// The baseline check is per source bill, across all of its change bills.
				boolean isExistsZero = QueryServiceHelper.exists("msbd_changeresume",
						new QFilter[] { qFilterZero1, qFilterZero2 });
				//业务编码_0
				if(!isExistsZero && "1".equals(srcBillVersion) && "1".equals(srcBillSubVersion)){
					
					// A baseline change bill is generated from the source, marked "D" and numbered
					// srcBillNo + "_0", for example PO001_0, and then saved.
					DynamicObject zeroXBill=ChangeModelHelper.generateXBilll(srcBillEntity, srcbillid);
					zeroXBill.set("changestatus", "D");
					zeroXBill.set("changebillno", srcBillNo+"_0");
					Object[] inDBZeroXBill = SaveServiceHelper.save(new DynamicObject[]{zeroXBill});
					
					// The zero record is written only when the save returns a saved object, and it
					// points at that baseline bill rather than the submitted one.
					if(inDBZeroXBill != null && inDBZeroXBill.length > 0 && inDBZeroXBill[0] != null){
						EntityType changeReCordlist = MetadataServiceHelper
								.getDataEntityType("msbd_changeresume");
						DynamicObject zeroChangeResumeDO = new DynamicObject(changeReCordlist);
						zeroChangeResumeDO.set("xbillid", ((DynamicObject)inDBZeroXBill[0]).getPkValue());
						zeroChangeResumeDO.set("xbillno",((DynamicObject)inDBZeroXBill[0]).getString("changebillno"));
						zeroChangeResumeDO.set("xvalidstatus",bill.getString("validstatus"));
						zeroChangeResumeDO.set("xbillentity", xbillentity);
						zeroChangeResumeDO.set("xbiztime", biztime);
						zeroChangeResumeDO.set("xcreator", creator);
						zeroChangeResumeDO.set("srcbillid", srcbillid);
						zeroChangeResumeDO.set("srcbillentity",srcBillEntity);
						zeroChangeResumeDO.set("srcbillno", srcBillNo);
						zeroChangeResumeDO.set("srcbillversion", srcBillVersion);
						zeroChangeResumeDO.set("srcbillsubversion", srcBillSubVersion);
						zeroChangeResumeDO.set("changemodel", changeModel.getPkValue());
						zeroChangeResumeDO.set("currentchangenumber",0);
						SaveServiceHelper.save(new DynamicObject[]{zeroChangeResumeDO});
					}
				}
					
				//3.2 处理变更履历实体,首先生成DynamicObect数据包
				DynamicObject currentChangeResumeDO = new DynamicObject(changeResumeET);

				//获取当前变更的次数，如果没有，当前变更次数就置为1，否则当前变更次数为查询结果数+1
				DynamicObjectCollection num = QueryServiceHelper.query(
						"msbd_changeresume", "currentchangenumber",
						new QFilter[] { qFilter3, qFilter5 }, "currentchangenumber");
				// The change number is the count of the source bill's non-zero records plus one,
				// so two earlier records give 3 and none give 1; because this pair's own records
				// were deleted above, resubmitting the same change bill keeps its number.
				int currentChangeNumber = 0;
				if(num !=null && num.size() > 0){
					currentChangeNumber = num.size() + 1;
				}else{
					currentChangeNumber = 1;
				}
				currentChangeResumeDO.set("srcbillid", srcbillid);
				currentChangeResumeDO.set("srcbillentity", srcBillEntity);
				currentChangeResumeDO.set("srcbillno", srcBillNo);
				currentChangeResumeDO.set("srcbillversion", srcBillVersion);
				currentChangeResumeDO.set("srcbillsubversion", srcBillSubVersion);
				currentChangeResumeDO.set("currentchangenumber",currentChangeNumber);
				currentChangeResumeDO.set("xvalidstatus", bill.getString("validstatus"));
				currentChangeResumeDO.set("xbillid", xbillid);
				currentChangeResumeDO.set("xbillentity", xbillentity);
				currentChangeResumeDO.set("xbillno", xbillno);
				currentChangeResumeDO.set("xbiztime", biztime);
				currentChangeResumeDO.set("xreason", xreason);
				currentChangeResumeDO.set("xcreator", creator);
				currentChangeResumeDO.set("changemodel", changeModel.getPkValue());
	
				SaveServiceHelper.save(new DynamicObject[] { currentChangeResumeDO });
			}

			// The afterXBillSubmit hook runs per bill only after its log and resume records are
			// saved.
			ChangeModelHelper.excutePluginMethod(changeModel, "afterXBillSubmit", bill);
			
		}
	}
}
