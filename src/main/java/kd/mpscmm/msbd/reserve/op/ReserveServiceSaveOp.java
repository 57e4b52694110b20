/*
 * Server-side save plugin for reserve service configurations. It registers
 * ReserveServiceSaveValidator so the validator runs before the save. After the save transaction it
 * passes each saved configuration's group number, bill object number and operation keys to
 * ReserveServiceCfgHelper.updateOpBizInfo.
 */
package kd.mpscmm.msbd.reserve.op;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.reserve.business.helper.ReserveServiceCfgHelper;
import kd.mpscmm.msbd.reserve.validator.ReserveServiceSaveValidator;

/**
 * @description：预留服务配置保存服务端插件
 */
public class ReserveServiceSaveOp extends AbstractOperationServicePlugIn {

	private static Log logger = LogFactory.getLog(ReserveServiceSaveOp.class);

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// The validator is appended to the list the base call prepared, so it runs alongside any
		// validators the base class adds.
		e.getValidators().add(new ReserveServiceSaveValidator());
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		//更新操作业务规则
		DynamicObject[] dataEntities = e.getDataEntities();

		// Each saved entity is read in turn. Its group and bill object must be set, or the
		// getString calls throw.
		for (DynamicObject dataEntity : dataEntities) {
			DynamicObject serveceGroup = dataEntity.getDynamicObject("group");
			String serviceNumber = serveceGroup.getString("number");

			DynamicObject dynamicObject = dataEntity.getDynamicObject("billobject");
			String billNo = dynamicObject.getString("number");

			String billOp = dataEntity.getString("billoperation");
			// billoperation holds comma-separated operation keys. For "save,,audit" the split
			// gives "save", "", "audit"; the empty piece is skipped and the set drops repeats. A
			// null billoperation would throw here.
			String [] opValues = billOp.split(",");
			Set<String> opValSet = new HashSet<>(8);
			for (String value:opValues) {
				if (StringUtils.isNotEmpty(value)){
					opValSet.add(value);
				}
			}

			List<Long> serviceIdList = new ArrayList<>(8);
			// A null id leaves the list empty, but the helper is still called with the group, the
			// bill and the operations.
			if (dataEntity.get("id") != null){
				serviceIdList.add(dataEntity.getLong("id"));
			}
			// The helper is called once per entity, each time with an id list of at most one
			// element.
			ReserveServiceCfgHelper.updateOpBizInfo(serviceIdList, serviceNumber, billNo, opValSet);
		}

	}
}
