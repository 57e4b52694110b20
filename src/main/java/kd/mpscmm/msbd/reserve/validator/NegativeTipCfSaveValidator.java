/*
 * Validates im_negative_tip_cf records on save with three checks, stopping at the first one that
 * fails. The number must not belong to another stored record. At least one entry row must have
 * tipcol ticked. No bill in billscope may already appear in the bill scope of another stored
 * record for the same balance table. Records are compared only with stored data, not with each
 * other within the batch.
 */
package kd.mpscmm.msbd.reserve.validator;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.reserve.form.NegativeInvTipConfEdit;

public class NegativeTipCfSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity data:dataEntities) {
			checkData(data);
		}

	}

	private void checkData(ExtendedDataEntity data){
		DynamicObject dataEntity = data.getDataEntity();

		//1.校验编码是否重复
		String number = dataEntity.getString("number");
		if(StringUtils.isNotEmpty(number)){
			QFilter qFilter = new QFilter("number", "=",number);
			Object id = dataEntity.get("id");
			if(id != null){
				// Excluding the record's own id lets an existing record be saved again with its
				// unchanged number.
				qFilter.and(new QFilter("id","!=",id));
			}
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("im_negative_tip_cf", "id", qFilter.toArray());
			if(dynamicObject != null){
				String msg=String.format(ResManager.loadKDString("编码已存在，请检查。","NegativeTipCfSaveValidator_1","mpscmm-mscommon-reserve"));
				addMessage(data,msg, ErrorLevel.Error);
				return;
			}
		}

		//2.校验是否选择提示维度
		DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("entryentity");
		// An empty entry collection also counts as nothing ticked, so it fails this check.
		boolean noneMatch = dynamicObjectCollection.stream().noneMatch(item -> item.getBoolean("tipcol"));
		if(noneMatch){
		String msg=String.format(ResManager.loadKDString("提示维度未勾选，请检查。","NegativeTipCfSaveValidator_2","mpscmm-mscommon-reserve"));
		addMessage(data,msg, ErrorLevel.Error);
		return;
		}

		//3.校验余额表下单据范围中的单据是否已存在
		DynamicObject balTb = dataEntity.getDynamicObject("baltb");
		String billScopeStr = dataEntity.getString("billscope");
		// The overlap check runs only when both a balance table and a bill scope are set.
		if(balTb != null && StringUtils.isNotEmpty(billScopeStr)){
			// 校验余额表、单据范围保存时是否重复 是否已存在

			QFilter qFilter = new QFilter("baltb", "=",balTb.getPkValue());
			Object id = dataEntity.get("id");
			if(id != null){
				qFilter.and(new QFilter("id","!=",id));
			}
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("im_negative_tip_cf", "id,baltb,billscope", qFilter.toArray());
			if(dynamicObjects == null) return;
			Set<String> stringSet = new HashSet<>();

			// Bill numbers from the scopes of all other records on the same balance table are
			// gathered into one set.
			for (DynamicObject obj:dynamicObjects) {
				String str = obj.getString("billscope");
				if(StringUtils.isNotEmpty(str)){
					String[] bills = str.split(",");
					for (String bill:bills) {
						stringSet.add(bill);
					}
				}
			}

			StringBuilder buffer = new StringBuilder();
			String[] bills = billScopeStr.split(",");
			List<DynamicObject> billScopeList = NegativeInvTipConfEdit.getBillScopeList(balTb);
			// This map from number to name turns clashing bill numbers into names for the message.
			// Collectors.toMap throws if the scope list repeats a number.
			Map<String, String> map = billScopeList.stream().collect(Collectors.toMap(item -> item.getString("number"), item -> item.getString("name")));
			for (String bill:bills) {
				if(StringUtils.isNotEmpty(bill)&&stringSet.contains(bill)){
					buffer.append(map.get(bill)).append(",");
				}
			}

			if(buffer.length() > 0){
				// Taking everything before the last comma trims the trailing separator; for
				// example, "A,B," becomes "A,B".
				String msg= ResManager.loadKDString("余额表：{0}，单据范围中的单据实体：{1}，已存在记录，请重新选择。","NegativeTipCfSaveValidator_3","mpscmm-mscommon-reserve",balTb.getString("name"),buffer.substring(0,buffer.lastIndexOf(",")));
				addMessage(data,msg, ErrorLevel.Error);
			}
		}
	}
}
