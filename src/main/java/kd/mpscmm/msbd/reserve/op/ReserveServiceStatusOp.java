/*
 * Runs after reserve service configurations are enabled or disabled, and rebuilds the
 * bos_opbizruleset operation business rules for each affected pair of service group and bill
 * object. It first takes the ids of the processed rows and reads their group and bill numbers from
 * msmod_reserve_service_cfg. For each distinct pair it then queries every enabled configuration
 * that has that pair. If none is enabled, the rule set for the pair is deleted; otherwise its
 * operation entries are replaced by the union of the operation keys of those configurations. Each
 * pair is saved in its own call.
 */
package kd.mpscmm.msbd.reserve.op;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.reserve.validator.ReserveServiceStatusValidator;

/**
 * @description：预留服务启用、禁用，更新操作业务规则
 */
public class ReserveServiceStatusOp extends AbstractOperationServicePlugIn {

	private static Log logger = LogFactory.getLog(ReserveServiceStatusOp.class);

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// ReserveServiceStatusValidator is registered so it runs before the status change.
		e.getValidators().add(new ReserveServiceStatusValidator());
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		Set<Long> groupIdSet = new HashSet<>(8);
		for (DynamicObject dataEntity : dataEntities) {
			groupIdSet.add(dataEntity.getLong("id"));
		}

		// Matching by id means only the configurations in this operation decide which pairs get
		// rebuilt.
		QFilter cfgFilter = new QFilter("id", "in", groupIdSet);
		DynamicObjectCollection selectCfg = QueryServiceHelper.query("msmod_reserve_service_cfg", "group.number,billobject.number", cfgFilter.toArray());
		Set<String> serviceBillSet = new HashSet<>(16);
		for (DynamicObject cfg : selectCfg) {
			StringBuilder sb = new StringBuilder();
			// The two numbers are joined into one key, so the set keeps each pair once. For
			// example, two configs for group G and bill B give the single key "G,B". The split
			// below recovers the pair only if neither number contains a comma.
			sb.append(cfg.getString("group.number")).append(",").append(cfg.getString("billobject.number"));
			serviceBillSet.add(sb.toString());
		}

		//按服务和单据更新预留操作业务规则
		for (String str : serviceBillSet) {
			String[] cfgArray = str.split(",");
			String serviceNumber = cfgArray[0];
			String billNo = cfgArray[1];

			// The pair is rebuilt from all enabled configurations in the database, not just the
			// ones in this operation. Disabling one config therefore keeps the operations still
			// listed by another enabled config of the same pair.
			QFilter allCfgFilter = new QFilter("enable", "=", "1");
			allCfgFilter = allCfgFilter.and("group.number", "=", serviceNumber);
			allCfgFilter = allCfgFilter.and("billobject.number", "=", billNo);
			DynamicObjectCollection serviceCol = QueryServiceHelper.query("msmod_reserve_service_cfg", "group.number,billobject.number,billoperation", allCfgFilter.toArray());

			if (serviceCol.size() == 0) {
				//没有启用的需要删除操作业务
				QFilter delFilter = new QFilter("opbizrule", "=", serviceNumber).and("objecttype", "=", billNo);
				DeleteServiceHelper.delete("bos_opbizruleset", delFilter.toArray());
				continue;//跳过
			}

			//存在启用的，加载或新建操作业务规则并更新操作
			QFilter filter = new QFilter("opbizrule", "=", serviceNumber).and("objecttype", "=", billNo);
			DynamicObject opBiz = BusinessDataServiceHelper.loadSingle("bos_opbizruleset", filter.toArray());
			// A missing rule set is created as enabled; a rule set that already exists keeps its
			// current enabled value.
			if (opBiz == null) {
				opBiz = BusinessDataServiceHelper.newDynamicObject("bos_opbizruleset");
				opBiz.set("enabled", "1");
			}

			Set<String> opValSet = new HashSet<>(8);
			for (DynamicObject serviceCfg : serviceCol) {
				String[] opArray = serviceCfg.getString("billoperation").split(",");
				for (String op : opArray) {
					if (StringUtils.isNotEmpty(op)) {
						opValSet.add(op);
					}
				}
			}

			DynamicObjectCollection entryEntity = opBiz.getDynamicObjectCollection("entryentity");
			// Clearing before adding leaves exactly the current union, so operations that no
			// enabled config lists any more are dropped.
			entryEntity.clear();
			for (String opVal : opValSet) {
				DynamicObject op = entryEntity.addNew();
				op.set("operationkey", opVal);
			}

			// These are set for both new and loaded rule sets; on a loaded one they match the
			// filter values, so they stay the same.
			opBiz.set("opbizrule", serviceNumber);
			opBiz.set("objecttype", billNo);

			SaveServiceHelper.save(new DynamicObject[]{opBiz});
		}
	}
}
