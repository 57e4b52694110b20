/*
 * Checks business bills on submit with the expense service, and only when the expense parameter
 * from ExpenseBillHelper is on. validate collects the bill ids and passes them to
 * ExpenseService.check. resultsProcess turns the returned errors into per-bill messages. validate
 * then writes the map's synStatusBillIds and asyncReCalBizIds entries into the option variables
 * synStatusBillIds and needReCal as strings, or blank when they are absent.
 */
package kd.mpscmm.msbd.expense.validation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.AbstractValidator;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.expense.business.helper.ExpenseBillHelper;
import kd.mpscmm.msbd.expense.business.service.ExpenseService;

/**
 * 业务单据提交校验
 */
public class ExpenseForBizBillSubmitValidator extends AbstractValidator {

	@Override
	public void validate() {
		boolean expsScmParam = ExpenseBillHelper.getExpenseScmParam();
		if (!expsScmParam) {
			return;
		}
		if (this.getOperateKey().equalsIgnoreCase("submit")) {
			Set<Long> billIds = new HashSet<>(4);
			DynamicObject[] bills = new DynamicObject[this.dataEntities.length];
			if (CommonUtils.isNull(bills)) {
				return;
			}
			// Fills the array with each entity's bill and records its id; the set drops repeated
			// ids.
			for (int i = 0; i < bills.length; i++) {
				bills[i] = this.dataEntities[i].getDataEntity();
				billIds.add(bills[i].getLong("id"));
			}

			List<DynamicObject> bizBills = new ArrayList<>(8);
			// Bill objects go to the service only for a single-bill submit; with two or more bills
			// the list stays empty and only ids are sent.
			if (bills != null && bills.length == 1) {
				bizBills = Arrays.asList(bills);
			}

			Map<String, Object> results = ExpenseService.check(this.getEntityKey(), billIds, bizBills);
			// 结果处理
			if (results == null || results.isEmpty()) {
				this.getOption().setVariableValue("synStatusBillIds", "");
				this.getOption().setVariableValue("needReCal", "");
				return;
			}
			// Errors are attached before the option variables are written, so the variables are
			// set even when bills fail.
			resultsProcess(results, this.dataEntities, this);

			Object synStatusBillIds = results.get("synStatusBillIds");
			if (CommonUtils.isNull(synStatusBillIds)) {
				this.getOption().setVariableValue("synStatusBillIds", "");
			} else {
				this.getOption().setVariableValue("synStatusBillIds", synStatusBillIds.toString());
			}

			Object asyncReCalBizIds = results.get("asyncReCalBizIds");
			if (CommonUtils.isNull(asyncReCalBizIds)) {
				this.getOption().setVariableValue("needReCal", "");
			} else {
				this.getOption().setVariableValue("needReCal", asyncReCalBizIds.toString());
			}
		}
	}

	/**
	 * 结果处理
	 * 
	 * @param results
	 * @param dataEntities
	 * @param validator
	 */
	private void resultsProcess(Map<String, Object> results, ExtendedDataEntity[] dataEntities,
			ExpenseForBizBillSubmitValidator validator) {
		Boolean success = (Boolean) results.get("success");
		// A true success flag means no bill gets a message.
		if (success) {
			return;
		}

		List<OperateErrorInfo> errorMsg = (List)results.get("errorInfos");
		if (errorMsg == null || errorMsg.isEmpty()) {
			return;
		}

		// Errors are grouped by the string form of their primary key so they can match each bill's
		// key string; an error with pk 1001 lands under "1001".
		Map<String, List<OperateErrorInfo>> groupByBill = errorMsg.stream()
				.collect(Collectors.groupingBy(a -> String.valueOf((Object) a.getPkValue())));
		for (ExtendedDataEntity dt : dataEntities) {
			List<OperateErrorInfo> errorInfos = groupByBill.get(dt.getDataEntity().getPkValue().toString());
			if (errorInfos == null || errorInfos.size() <= 0) {
				continue;
			}

			for (OperateErrorInfo info : errorInfos) {
				if (info == null) {
					continue;
				}
				String message = info.getMessage();
				// Entries with an empty message add nothing.
				if (StringUtils.isNotEmpty(message)) {
					validator.addErrorMessage(dt, message);
				}
			}
		}
		return;
	}
}
