/*
 * Saves source bills written back by a change model, routing each bill to one of two paths.
 * splitSrcBills puts a bill in the first list only when three things hold: the model has enabled
 * upstream entities, the bill's entity defines a change4wb operation, and the bill's direct
 * upstream entity is one of the enabled ones. Every other bill goes to the second list.
 * saveSrcBills runs change4wb on the first list, first pushing contract quantity changes for
 * purchase orders, and then saves the second list directly. A failed change4wb throws before the
 * second list is saved.
 */
package kd.mpscmm.msbd.changemodel.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class UpBillEnableWBSaveHelper {
	private static final Log log = LogFactory.getLog(UpBillEnableWBSaveHelper.class);

	/**
	 * 保存变更模型反写的单据
	 * <p>
	 *     由变更模型中启用的上游单据转换而来的单据，通过 change4wb 操作保存；
	 *     其余单据直接保存
	 * </p>
	 *
	 * @param changeModel
	 * @param sourcebillentity
	 * @param srcBills
	 */
    public static void saveSrcBills(DynamicObject changeModel, String sourcebillentity, DynamicObject ... srcBills) {
		// Null or empty input returns without saving anything.
		if(srcBills == null || srcBills.length == 0) {
			return;
		}
		List<List<DynamicObject>> splitSrcBills = splitSrcBills(changeModel, sourcebillentity, srcBills);
		if(splitSrcBills == null || splitSrcBills.size() < 2) {
			return;
		}
		List<DynamicObject> enableSrcBills = splitSrcBills.get(0);
		List<DynamicObject> disableSrcBills = splitSrcBills.get(1);
		// 启用变更模型的上游单据，需要区别处理
		// 自定义单据转换
		if(enableSrcBills != null && !enableSrcBills.isEmpty()) {
			// Contract quantities are adjusted before change4wb runs. handleSrcContractBill
			// compares in-memory quantities with those read from the database, so it must see the
			// values stored before this operation.
			if("pm_purorderbill".equals(sourcebillentity)) {
				handleSrcContractBill(enableSrcBills);
			}
			OperateOption op = OperateOption.create();
			op.setVariableValue("ignoreValidation", "true");
			op.setVariableValue("ishasright", "true");
			OperationResult change4wbOperationResult = OperationServiceHelper.executeOperate(
					"change4wb", sourcebillentity,
					enableSrcBills.toArray((new DynamicObject[0])), op);
			// On failure, each error or validation message is joined as a title:message line,
			// followed by the overall message. The exception ends the method, so the second list
			// is not saved.
			if(!change4wbOperationResult.isSuccess()) {
				StringBuilder msg = new StringBuilder();
				for (IOperateInfo operateInfo : change4wbOperationResult.getAllErrorOrValidateInfo()) {
					msg.append(operateInfo.getTitle()).append(":").append(operateInfo.getMessage()).append("\n");
				}
				msg.append(change4wbOperationResult.getMessage());
				throw new KDBizException(msg.toString());
			}
		}
		if(disableSrcBills != null && !disableSrcBills.isEmpty()) {
			// 保存未启用变更模型的上游单据
			SaveServiceHelper.save(disableSrcBills.toArray(new DynamicObject[0]));
		}
    }

	/**
	 * 更新采购订单分录源单合同数量
	 * @param enableSrcBills
	 */
	private static void handleSrcContractBill(List<DynamicObject> enableSrcBills) {
		log.info("SrcContractBillService.updateContractQty begin enableSrcBills.size-->{}", enableSrcBills.size());
		Set<Long> ids = new HashSet<>(4);
		// 采购订单分录源单 合同分录ID + 数量
		Map<Long, Object> srcContractMap = new HashMap<>(4);
		// The first pass sums the in-memory qty of qualifying rows per contract entry id
		// (soubillentryid). A row qualifies when it comes straight from src_contract, or from
		// pm_purapplybill whose own source is src_contract.
		for (DynamicObject purOrderBill : enableSrcBills) {
			DynamicObjectCollection  billEntry = purOrderBill.getDynamicObjectCollection("billentry");
			for (DynamicObject entryRow : billEntry) {
				String srcbillentity = entryRow.getString("srcbillentity");
				String souBillEntity = entryRow.getString("soubillentity");
				if(!("src_contract".equals(srcbillentity) || ("pm_purapplybill".equals(srcbillentity) && "src_contract".equals(souBillEntity)))) {
					continue;
				}
				// The order id is recorded before the entry id check, so an order whose qualifying
				// rows lack a contract entry is still queried.
				ids.add(purOrderBill.getLong("id"));
				Long srcBillEntryID = entryRow.getLong("soubillentryid");
				// 没有源单分录的行跳过
				if(srcBillEntryID == null || srcBillEntryID.equals(0L))  {
					continue;
				}
				BigDecimal qty = entryRow.getBigDecimal("qty");
				BigDecimal currentQty = (BigDecimal)srcContractMap.get(srcBillEntryID);
				if(currentQty == null) {
					srcContractMap.put(srcBillEntryID, qty);
					continue;
				}
				srcContractMap.put(srcBillEntryID, currentQty.add(qty));
			}
		}
		if(ids.isEmpty()) {
			return;
		}
		// The second pass reads the stored rows of the same orders and subtracts their qty,
		// leaving the change per contract entry. Example: in-memory rows of 3 and 2 against entry
		// 100 and a stored row of 4 give 5 - 4 = 1. A row deleted in memory contributes only its
		// negated stored qty.
		QFilter qf1 = new QFilter("id", "in", ids);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(UpBillEnableWBSaveHelper.class.getName(), "pm_purorderbill",
				"id,billentry.id,billentry.qty,billentry.srcbillentity,billentry.soubillentity,billentry.soubillentryid", qf1.toArray(), null)) {
			for (Row row : dataSet) {
				String srcbillentity = row.getString("billentry.srcbillentity");
				String souBillEntity = row.getString("billentry.soubillentity");
				if(!("src_contract".equals(srcbillentity) || ("pm_purapplybill".equals(srcbillentity) && "src_contract".equals(souBillEntity)))) {
					continue;
				}
				Long srcBillEntryID = row.getLong("billentry.soubillentryid");
				// 没有源单分录的行跳过
				if(srcBillEntryID == null || srcBillEntryID.equals(0L))  {
					continue;
				}
				BigDecimal qty = row.getBigDecimal("billentry.qty");
				BigDecimal currentQty = (BigDecimal)srcContractMap.get(srcBillEntryID);
				if(currentQty == null) {
					srcContractMap.put(srcBillEntryID, qty.negate());
					continue;
				}
				srcContractMap.put(srcBillEntryID, currentQty.add(qty.negate()));
			}
		}
		// Entries whose quantity did not change are dropped, so the service gets only real
		// differences and is not called at all if none remain.
		srcContractMap.entrySet().removeIf(entry -> ((BigDecimal) entry.getValue()).compareTo(BigDecimal.ZERO) == 0);
		if(srcContractMap.isEmpty()) {
			return;
		}
		Map<String, Object> param = new HashMap<>(4);
		param.put("data", srcContractMap);
		log.info("SrcContractBillService.updateContractQty begin -->{}", srcContractMap);
		// The service receives the map under the data key, keyed by contract entry id, with the
		// signed quantity change as value.
		DispatchServiceHelper.invokeBizService("scm", "src", "SrcContractBillService", "updateContractQty", new Object[]{param});
		log.info("SrcContractBillService.updateContractQty end --> ");
	}

	/**
	 * 根据变更模型的上游单据分录，将srcBills分成两个集合，一个是用于自定义单据转化，一个是直接保存srcBill单据
	 * @param changeModel
	 * @param sourcebillentity
	 * @param srcBills
	 * @return
	 */
	private static List<List<DynamicObject>> splitSrcBills(DynamicObject changeModel, String sourcebillentity, DynamicObject[] srcBills) {
		// Both lists are added up front, so callers always get index 0 for change4wb bills and
		// index 1 for directly saved bills, even on an early return.
		List<List<DynamicObject>> splitSrcBills = new ArrayList<>(2);
		List<DynamicObject> enableSrcBills = new ArrayList<>(4);
		List<DynamicObject> disableSrcBills = new ArrayList<>(4);
		splitSrcBills.add(enableSrcBills);
		splitSrcBills.add(disableSrcBills);
		// With no bills or no change model, both lists stay empty.
		if(srcBills == null || srcBills.length == 0 || changeModel == null) {
			return splitSrcBills;
		}
		// 获取启用的上游单据模型
		Set<String> enableUpbillEntitys = getEnableUpbillEntitys(changeModel);
		if(enableUpbillEntitys == null || enableUpbillEntitys.isEmpty()) {
			// 没有启用的上游单据，srcBills不需要自定义单据转换
			disableSrcBills.addAll(Arrays.asList(srcBills));
			return splitSrcBills;
		}
		// 判断sourcebillentity变更单据是否有change4wb操作
		boolean hasChange4wb = isHasChange4wbOp(sourcebillentity);
		if(!hasChange4wb) {
			// 没有change4wb操作直接进行保存操作
			disableSrcBills.addAll(Arrays.asList(srcBills));
			return splitSrcBills;
		}
		Set<Long> billids = new HashSet<>(4);
		for (DynamicObject srcBill : srcBills) {
			billids.add(srcBill.getLong("id"));
		}
		// 获取验证srcBills由上游的哪些单据转化而来
		Map<Long, String> billid2UpBillEntityMap = BotpHelper.findDirtSourceBillEntity(sourcebillentity, billids);
		for (DynamicObject srcBill : srcBills) {
			Long billid = srcBill.getLong("id");
			String upBillEntity = billid2UpBillEntityMap.get(billid);
			if(upBillEntity != null && enableUpbillEntitys.contains(upBillEntity)) {
				enableSrcBills.add(srcBill);
				continue;
			}
			disableSrcBills.add(srcBill);
		}
		return splitSrcBills;
	}

	private static boolean isHasChange4wbOp(String srcbillEntityName) {
		// Returns true as soon as one operation's key equals change4wb. Null or empty metadata
		// yields false.
		List<Map<String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(srcbillEntityName);
		boolean hasChange4wb = false;
		if(dataEntityOperate != null && dataEntityOperate.size() > 0) {
			for (Map<String, Object> operate : dataEntityOperate) {
				if(!"change4wb".equals(operate.get("key"))) {
					continue;
				}
				hasChange4wb = true;
				break;
			}
		}
		return hasChange4wb;
	}

	/**
	 * 获取启用的上游单据模型ID
	 * @param changeModel
	 * @return
	 */
	private static Set<String> getEnableUpbillEntitys(DynamicObject changeModel) {
		Set<String> enableUpbillEntitys = new HashSet<>(4);
		// 变更模型的上游单据分录
		DynamicObjectCollection upbillEntrys = changeModel.getDynamicObjectCollection("upbillentity");
		if(upbillEntrys == null || upbillEntrys.isEmpty()) {
			return enableUpbillEntitys;
		}
		for (DynamicObject upbillEntry : upbillEntrys) {
			// Only rows with ueenable checked and a non-empty upbill_id count, and duplicate ids
			// collapse in the set.
			if(!upbillEntry.getBoolean("ueenable")) {
				continue;
			}
			String upbillEntity = upbillEntry.getString("upbill_id");
			if(StringUtils.isNotEmpty(upbillEntity)) {
				enableUpbillEntitys.add(upbillEntity);
			}
		}
		return enableUpbillEntitys;
	}
}
