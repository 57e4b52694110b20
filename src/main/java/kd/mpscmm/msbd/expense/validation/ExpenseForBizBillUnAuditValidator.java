/*
 * Blocks unaudit of a business bill when an msbd_expensebill row linked to it by bizbillid has an
 * expense entry with hasap set, and only when the expense parameter is on. It gathers the bill
 * ids, queries the expense entries once for all of them, and reduces the rows to one flag per
 * business bill id. It then adds the message to each bill whose flag is true.
 */
package kd.mpscmm.msbd.expense.validation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.expense.business.helper.ExpenseBillHelper;

public class ExpenseForBizBillUnAuditValidator extends AbstractValidator {

	@Override
	public void validate() {
		// 是否启用
		boolean expsScmParam = ExpenseBillHelper.getExpenseScmParam();
		if (!expsScmParam) {
			return;
		}
		if (this.getOperateKey().equalsIgnoreCase("unaudit")) {
			Set<Long> bizBillIds = new HashSet<>(2);
			for (ExtendedDataEntity data : dataEntities) {
				DynamicObject bill = data.getDataEntity();
				Long billId = bill.getLong("id");
				bizBillIds.add(billId);
			}

			if (CommonUtils.isNull(bizBillIds)) {
				return;
			}
			Map<Long, Boolean> expsHasAp = new HashMap<>(2);
			// 获取费用单
			try (DataSet expsEntrys = QueryServiceHelper.queryDataSet("expsBill",
					"msbd_expensebill", "id, bizbillid, rowexpenseentry.hasap as hasap",
					new QFilter[] { new QFilter("bizbillid", "in", bizBillIds) }, null)) {
				if (expsEntrys != null && expsEntrys.hasNext()) {
					while (expsEntrys.hasNext()) {
						Row row = expsEntrys.next();
						Long bizBillId = row.getLong("bizbillid");
						Boolean hasAp = row.getBoolean("hasap");
						// Once an id maps to true it stays true; rows false, true, false for one
						// bill leave true, while all-false rows leave false.
						if (expsHasAp.get(bizBillId) != null && expsHasAp.get(bizBillId)) {
							continue;
						}
						expsHasAp.put(bizBillId, hasAp);
					}
				}
			}
			
			// No linked expense rows means nothing to block.
			if (expsHasAp == null || expsHasAp.size() == 0) {
				return;
			}
			

			for (ExtendedDataEntity data : dataEntities) {
				DynamicObject bill = data.getDataEntity();
				Long billId = bill.getLong("id");
				if (expsHasAp.get(billId) != null && expsHasAp.get(billId)) {
					this.addMessage(data, ResManager.loadKDString("当前单据的费用清单明细已生成应付，不允许反审核。",
							"ExpenseForBizBillUnAuditValidator_0", "mpscmm-msbd-expense"));
				}
			}
		}
	}
}
