/*
 * Resolves service implementations by name. A static table maps each service name to the fully
 * qualified class that implements it, and getService looks the name up and obtains the instance
 * from the platform's TypesContainer. The typed overload takes the name from the type's simple
 * class name, so it reaches only entries whose key equals that simple name.
 */
package kd.mpscmm.msbd.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

/**
 * 服务工厂
 */
public class ServiceFactory {

	/**
	 * Filled once in the static initializer and only read afterwards. Lookups compare keys
	 * exactly, including case.
	 */
	private static Map<String, String> serviceMap = new HashMap<>();

	static {
		serviceMap.put("DmfValidSchemeService",
				"kd.mpscmm.msbd.mservice.opvalidate.DmfVSchemeServiceImpl");
		serviceMap.put("CommonHelperService", "kd.mpscmm.msbd.mservice.common.CommonHelperService");
		serviceMap.put("DataUpgradeService", "kd.mpscmm.msbd.business.upgrade.DataUpgradeServiceImpl");
		serviceMap.put("ChangeModelMultiUpgradeService",
				"kd.mpscmm.msbd.changemodel.mservice.upgrade.ChangeModelMultiUpgradeServiceImpl");
		serviceMap.put("DataCtrlService", "kd.mpscmm.msbd.mservice.datacontrol.DataCtrlServiceImpl");
		serviceMap.put("AssignCfgService", "kd.mpscmm.msbd.mservice.common.AssignCfgService");
		serviceMap.put("PriceModelUpgradeService",
				"kd.mpscmm.msbd.mservice.price.update.PriceModelUpgradeServiceImpl");
		serviceMap.put("QuoteService", "kd.mpscmm.msbd.mservice.price.QuoteServiceImpl");
		serviceMap.put("PriceProcessService", "kd.mpscmm.msbd.mservice.price.PriceProcessServiceImpl");
		serviceMap.put("PricePermUpgradeService",
				"kd.mpscmm.msbd.mservice.price.update.PricePermUpgradeServiceImpl");
		serviceMap.put("PriceCtlStrategyUpgradeService",
				"kd.mpscmm.msbd.mservice.price.update.PriceCtlStrategyUpgradeServiceImpl");
		serviceMap.put("msbdQuotaService", "kd.mpscmm.msbd.mservice.quotamodel.QuotaServiceImpl");
		serviceMap.put("BillChangeService",
				"kd.mpscmm.msbd.mservice.changemodel.BillChangeServiceImpl");
		serviceMap.put("SCMCBOMService",
				"kd.mpscmm.msbd.mservice.scmcbom.SCMCBomServiceImpl");
		serviceMap.put("SalcTrlMaterialMasteridUpgradeService",
				"kd.mpscmm.msbd.basedata.mservice.upgrade.SalcTrlMaterialMasteridUpgradeServiceImpl");
		serviceMap.put("PurcTrlMaterialMasteridUpgradeService",
				"kd.mpscmm.msbd.basedata.mservice.upgrade.PurcTrlMaterialMasteridUpgradeServiceImpl");
		serviceMap.put("ChangeModelRowcancelUpgradeService",
				"kd.mpscmm.msbd.changemodel.mservice.upgrade.ChangeModelRowcancelUpgradeServiceImpl");
		serviceMap.put("WorkBenchTaskCreateService",
				"kd.mpscmm.msbd.mservice.workbench.WorkBenchTaskCreateServiceImpl");
		// This entry lets getService(WorkBenchTaskUnCreateService.class) resolve to the removal
		// service that deletes workbench tasks.
		serviceMap.put("WorkBenchTaskUnCreateService",
				"kd.mpscmm.msbd.mservice.workbench.WorkBenchTaskUnCreateServiceImpl");
		serviceMap.put("WorkBenchTaskCompleteService",
				"kd.mpscmm.msbd.mservice.workbench.WorkBenchTaskCompleteServiceImpl");
		serviceMap.put("UnifyLogService",
				"kd.mpscmm.msbd.mservice.unifylog.UnifyLogServiceImpl");
		serviceMap.put("ChangeModelPermissionUpgradeService",
				"kd.mpscmm.msbd.changemodel.mservice.upgrade.ChangeModelPermissionUpgradeServiceImpl");
		serviceMap.put("ReserveService", "kd.mpscmm.msbd.mservice.impl.ReserveServiceImpl");


	}

	/**
	 * The key is clazz.getSimpleName(), so QuoteService.class resolves through the QuoteService
	 * entry. The cast to T is unchecked, so a mapped class that does not implement T fails only
	 * where the caller uses the result as T.
	 */
	public static <T> T getService(Class<T> clazz) {
		return (T) getService(clazz.getSimpleName());
	}

	public static Object getService(String serviceName) {
		String className = serviceMap.get(serviceName);
		// An unregistered name throws a RuntimeException at the first lookup. Its message is the
		// localized resource ServiceFactory_0 with the requested name filled into the placeholder.
		if (className == null) {
			throw new RuntimeException(
					String.format(
							ResManager.loadKDString("“%s”对应的服务实现未找到。", "ServiceFactory_0", "mpscmm-msbd-mservice",
									new Object[0]),
							serviceName));
		}
		// Asks TypesContainer for the singleton it keeps under this class name, which it registers
		// on first request.
		return TypesContainer.getOrRegisterSingletonInstance(className);
	}

}
