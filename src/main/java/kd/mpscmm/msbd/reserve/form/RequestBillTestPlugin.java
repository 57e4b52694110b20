/*
 * Backs a test form for reserve data: each form operation is dispatched to a helper that queries
 * reserve rows, repairs them with direct SQL, reserves or releases one bill found by bill number,
 * or loads a class by name to exercise a service. Querying only starts the progress bar. Each
 * progress tick then either dispatches a realtime scheduled task, or polls that task until it ends
 * and fills the entry grid from its JSON result. The task id is shared between ticks through the
 * page cache key "export_taskid". Repair works on the rows that this load put in the grid, and
 * editing a sub-row quantity recomputes the parent row's excess and remaining columns.
 */
package kd.mpscmm.msbd.reserve.form;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.mpscmm.msbd.reserve.business.ReserveHelper;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;
import kd.mpscmm.msbd.reserve.mservice.ReserveService;

/**
 * Form plugin that also listens to the "progress" bar, so loading the grid happens in onProgress
 * rather than in the operation handler.
 */
public class RequestBillTestPlugin extends AbstractFormPlugin implements ProgresssListener {

	private Log log = LogFactory.getLog(RequestBillTestPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this registration onProgress would never run, and the query would stop after the
		// bar starts.
		ProgressBar progressbar = getControl("progress");
		progressbar.addProgressListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		try {
			// A null operate key makes the switch throw, and the catch below turns that into a
			// business error like any other failure.
			String key = e.getOperateKey();
			switch (key) {
				case "query":
					loadFailData();
					break;
				case "repair":
					repairData();
					break;
				case "plugintest":
					createInstance((String) this.getModel().getValue("plugin"));
					break;
				case "servicetest":
					invokeService((String) this.getModel().getValue("service"),
							(String) this.getModel().getValue("param"));
					break;
				case "reserve":
				case "reservebatch":
					BillReserveResult reserve = reserve(key);
					// The empty string forces string concatenation of the result type and the
					// entry result list.
					this.getView().showSuccessNotification(reserve.getReserveResultType() + "" + reserve.getEntryResultList());
					break;
				case "release":
				case "unrelease":
					release(key);
					break;
				default:
					break;
			}
		} catch (Exception ex) {
			// The user sees the exception message, the localized "failed, reason" text and then
			// stack frames. Length is checked only before each frame is appended, so text already
			// over 1000 characters is cut to 1000, but the last appended frame can leave it
			// somewhat longer.
			StackTraceElement[] stackTrace = ex.getStackTrace();
			StringBuilder msgStr = new StringBuilder(ex.getMessage() != null ? ex.getMessage() : ex.toString());
			msgStr.append(ResManager.loadKDString("执行失败，原因为", "RequestBillTestPlugin_0", "mpscmm-mscommon-reserve", new Object[0]));
			int len = stackTrace.length;
			for (int i = 0; i < len; i++) {
				if (msgStr.length() > 1000) {
					msgStr.setLength(1000);
					break;
				}
				msgStr.append("\r\n at ").append(stackTrace[i]);
			}
			throw new KDBizException(msgStr.toString());
		}
		// Shown only when no exception escaped, so after reserve the user sees both the result
		// notification and this one.
		this.getView().showSuccessNotification(ResManager.loadKDString("执行成功。", "RequestBillTestPlugin_1", "mpscmm-mscommon-reserve", new Object[0]));
		super.afterDoOperation(e);
	}

	/**
	 * Subtracts the grid's remaining quantities from the balance table's lock quantities, and each
	 * sub-row's edited quantities from its reserve record, then reloads the grid.
	 */
	private void repairData() {

		final IDataModel model = this.getModel();
		final DynamicObject balObj = (DynamicObject) model.getValue("supobj");
		final String qtyType = (String) model.getValue("qtytype");
		// Both the balance form and the quantity type must be chosen, the same guard that
		// loadFailData uses.
		if (balObj == null || StringUtils.isBlank(qtyType))
			return;

		final DBRoute scmRoute = new DBRoute("scm");
		// The balance object's primary key is used as the entity number, and its table alias, with
		// the "_a" suffix, becomes the table that gets updated.
		MainEntityType balEntity = MetadataServiceHelper.getDataEntityType((String) balObj.getPkValue());
		String balTb = balEntity.getAlias();

		EntryGrid control = this.getControl("entryentity");
		int[] selectRows = control.getSelectRows();
		int index = model.getEntryRowCount("entryentity");
		List<Integer> rows = new ArrayList<>(index);
		// With no selection, a row qualifies only if every sub-row's reserved quantity is at least
		// its edited quantity in all three units, and all three excess columns are zero. For
		// example, reqty 5 with eqty 6 excludes the row. Selected rows skip the sub-row check.
		if (selectRows.length == 0) {
			// 全量数据修复
			for (int i = 0; i < index; i++) {
				BigDecimal deQty = ((BigDecimal) model.getValue("deqty", i));
				BigDecimal deBaseQty = ((BigDecimal) model.getValue("debaseqty", i));
				BigDecimal deQty2nd = ((BigDecimal) model.getValue("deqty2nd", i));
				DynamicObjectCollection subEntrys = (DynamicObjectCollection) model.getValue("subentryentity", i);
				boolean isRepairQty = true;
				for (DynamicObject subEntry : subEntrys) {
					if (subEntry.getBigDecimal("reqty").compareTo(subEntry.getBigDecimal("eqty")) < 0 || subEntry.getBigDecimal("rebaseqty").compareTo(subEntry.getBigDecimal("ebaseqty")) < 0
							|| subEntry.getBigDecimal("reqty2nd").compareTo(subEntry.getBigDecimal("eqty2nd")) < 0) {
						isRepairQty = false;
					}
				}

				if (isRepairQty && deQty.compareTo(BigDecimal.ZERO) == 0 && deBaseQty.compareTo(BigDecimal.ZERO) == 0 && deQty2nd.compareTo(BigDecimal.ZERO) == 0) {
					rows.add(i);
				}
			}
		} else {
			// 勾选数据修复
			for (int i : selectRows) {
				BigDecimal deQty = ((BigDecimal) model.getValue("deqty", i));
				BigDecimal deBaseQty = ((BigDecimal) model.getValue("debaseqty", i));
				BigDecimal deQty2nd = ((BigDecimal) model.getValue("deqty2nd", i));
				if (deQty.compareTo(BigDecimal.ZERO) == 0 && deBaseQty.compareTo(BigDecimal.ZERO) == 0 && deQty2nd.compareTo(BigDecimal.ZERO) == 0) {
					rows.add(i);
				}
			}
		}
		if (rows.isEmpty()) {
			return;
		}

		StringBuilder upBalSqlSb = new StringBuilder(" update ");
		upBalSqlSb.append(balTb).append("_a set flockqty = flockqty - ? , flockbaseqty = flockbaseqty - ? ,flockqty2nd = flockqty2nd - ? where fid = ? ");
		String upBalSql = upBalSqlSb.toString();
		// Reserve records are keyed by each sub-row's "reserveid".
		String upRecordSql = " update t_msmod_reserverecord set f_qty = f_qty - ? , f_base_qty = f_base_qty - ?, f_qty2nd = f_qty2nd - ? where fid = ? ";

		List<Object[]> balParamList = new ArrayList<>(1000);
		List<Object[]> reParamList = new ArrayList<>(1000);
		for (int row : rows) {
			Object[] balParam = new Object[4];
			balParam[0] = model.getValue("subqty", row);
			balParam[1] = model.getValue("subbaseqty", row);
			balParam[2] = model.getValue("subqty2nd", row);
			balParam[3] = model.getValue("supid", row);
			DynamicObjectCollection subEntrys = (DynamicObjectCollection) model.getValue("subentryentity", row);
			if (!subEntrys.isEmpty()) {
				for (DynamicObject subEntry : subEntrys) {
					Object[] reParam = new Object[4];
					reParam[0] = subEntry.getBigDecimal("eqty");
					reParam[1] = subEntry.getBigDecimal("ebaseqty");
					reParam[2] = subEntry.getBigDecimal("eqty2nd");
					reParam[3] = subEntry.getBigDecimal("reserveid");
					reParamList.add(reParam);
				}
			}
			// Flushes before adding the current row once 1000 balance rows are queued. The current
			// row's sub-row parameters are already queued by then and go out in that earlier
			// batch, which is harmless because the two statements are independent.
			if (balParamList.size() >= 1000) {
				executeDB(scmRoute, upBalSql, upRecordSql, balParamList, reParamList, row);
			}
			// Added after the flush check, so the row survives the clear done by executeDB and is
			// written in a later batch.
			balParamList.add(balParam);
		}
		if (!balParamList.isEmpty()) {
			// The row count only forms part of the transaction name.
			executeDB(scmRoute, upBalSql, upRecordSql, balParamList, reParamList, rows.size());
		}
		loadFailData();
	}

	/**
	 * Runs one batch pair in its own new transaction: balance update first, then reserve records
	 * if any are queued. Both lists are cleared only after success, so the caller can refill them.
	 */
	private void executeDB(DBRoute scmRoute, String upBalSql, String upRecordSql, List<Object[]> balParamList, List<Object[]> reParamList, int row) {

		try (TXHandle tx = TX.requiresNew("repairData" + row)) {
			try {
				updDBMethod(scmRoute, balParamList, upBalSql);
				if (!reParamList.isEmpty()) {
					updDBMethod(scmRoute, reParamList, upRecordSql);
					reParamList.clear();
				}
				balParamList.clear();

			} catch (Exception ex) {
				// On failure the message is logged and the transaction is marked for rollback. The
				// exception is then rethrown so afterDoOperation reports it.
				log.info(ex.getMessage());
				tx.markRollback();
				throw ex;
			}
		}

	}

	/**
	 * Runs the statement once per parameter array against the "scm" route.
	 */
	private void updDBMethod(DBRoute scmRoute, List<Object[]> balParamList, String sql) {
		DB.executeBatch(new DBRoute("scm"), sql, balParamList);
	}

	/***
	 * 查询异常预留行
	 */
	private void loadFailData() {
		// Only validates the inputs and starts the bar at 10 percent. The actual query runs as a
		// scheduled task driven by onProgress.
		final IDataModel model = this.getModel();
		final DynamicObject balObj = (DynamicObject) model.getValue("supobj");
		final String qtyType = (String) model.getValue("qtytype");
		if (balObj == null || StringUtils.isBlank(qtyType))
			return;
		ProgressBar progress = this.getControl("progress");
		progress.start();
		progress.setPercent(10);

	}

	/**
	 * 释放或反释放预留
	 */
	private void release(String key) {
		final IDataModel model = this.getModel();
		final DynamicObject billData = (DynamicObject) model.getValue("billdata");
		final String billno = (String) model.getValue("billno");
		if (billData == null || StringUtils.isBlank(billno))
			return;
		String formId = (String) billData.getPkValue();
		// The bill is found by bill number within the form whose id is the "billdata" primary key.
		DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(formId, new QFilter("billno", "=", billno).toArray());
		// "release" calls the audit-release service and "unrelease" the unaudit-unrelease one.
		// Both receive the single bill id as a JSON array.
		if ("release".equals(key)) {
			ReserveService.doAuditReleaseReserve(formId, JSON.toJSONString(new Object[] { bill.getPkValue() }));
		} else {
			ReserveService.UnAuditUnReleaseReserve(formId, JSON.toJSONString(new Object[] { bill.getPkValue() }));
		}

	}

	private BillReserveResult reserve(String key) {
		final IDataModel model = this.getModel();
		final DynamicObject billData = (DynamicObject) model.getValue("billdata");
		final String billno = (String) model.getValue("billno");
		if (billData == null || StringUtils.isBlank(billno))
			return new BillReserveResult();

		String formId = (String) billData.getPkValue();
		DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(formId, new QFilter("billno", "=", billno).toArray());
		// "reserve" maps to reserveBill and "reservebatch" to reserveOneBill.
		return "reserve".equals(key) ? ReserveHelper.reserveBill(bill) : ReserveHelper.reserveOneBill(bill);

	}

	/**
	 * 测试服务类方法
	 */
	@SuppressWarnings("unchecked")
	private void invokeService(String name, String param) {
		try {
			// The named class must have a public no-argument constructor and a public
			// reserveBatch(Collection) method. The parameter text is parsed as a JSON list of
			// maps.
			Class<?> clz = Class.forName(name);
			clz.getMethods();
			Method method = clz.getMethod("reserveBatch", Collection.class);
			Collection<Map<String, Object>> fromJsonString = SerializationUtils.fromJsonString(param, List.class);
			method.invoke(clz.newInstance(), fromJsonString);
		} catch (Exception e) {
			// Reflective invocation wraps the target's exception, so its cause carries the
			// meaningful message.
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			throw new KDBizException(cause.getMessage());
		}
	}

	/**
	 * 创建实例对象
	 */
	@SuppressWarnings("unchecked")
	private void createInstance(String name) throws Exception {
		// The named class must implement IUpgradeService and have a no-argument constructor.
		// Errors propagate to afterDoOperation.
		Class<IUpgradeService> clz = (Class<IUpgradeService>) Class.forName(name);
		IUpgradeService instance = (IUpgradeService) clz.newInstance();
		instance.beforeExecuteSqlWithResult("", "", "scm", "");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// Only the first change in the set is used.
		Object eqty = e.getChangeSet()[0].getNewValue();

		IDataModel model = this.getModel();
		int row = e.getChangeSet()[0].getRowIndex();
		int parentRowIndex = e.getChangeSet()[0].getParentRowIndex();
		DynamicObjectCollection subEntrys = (DynamicObjectCollection) model.getValue("subentryentity", parentRowIndex);
		BigDecimal reQty;
		BigDecimal qty;
		BigDecimal lockQty;
		BigDecimal deQty;
		BigDecimal subQty;

		switch (key) {
			// reQty is the new value plus each sub-row's reqty minus eqty. With new eqty 3, one
			// sub-row at reqty 10 and eqty 3, qty 6 and lockqty 12: reQty = 10, deQty = 4 and
			// subQty = 2. Since 4 >= 3, deqty becomes 1 and subqty 5. A new eqty of 5 exceeds
			// deQty 4, so it is reset to zero, leaving deqty 4 and subqty 2.
			case "eqty":
				reQty = (BigDecimal) eqty;
				for (DynamicObject subEntry : subEntrys) {
					reQty = reQty.add(subEntry.getBigDecimal("reqty")).subtract(subEntry.getBigDecimal("eqty"));
				}
				qty = (BigDecimal) model.getValue("qty");
				lockQty = (BigDecimal) model.getValue("lockqty");
				deQty = reQty.subtract(qty);
				subQty = lockQty.subtract(reQty);
				// deqty = reqty - qty; subqty = lockqty - reqty
				if (deQty.compareTo((BigDecimal) eqty) < 0) {
					model.setValue(key, BigDecimal.ZERO, row, parentRowIndex);
					model.setValue("deqty", deQty.max(BigDecimal.ZERO), parentRowIndex);
					model.setValue("subqty", subQty, parentRowIndex);
				} else {
					model.setValue("deqty", deQty.subtract((BigDecimal) eqty), parentRowIndex);
					model.setValue("subqty", subQty.add((BigDecimal) eqty), parentRowIndex);
				}
				break;
			// Same rule in base units.
			case "ebaseqty":
				BigDecimal reBaseQty = (BigDecimal) eqty;
				for (DynamicObject subEntry : subEntrys) {
					reBaseQty = reBaseQty.add(subEntry.getBigDecimal("rebaseqty").subtract(subEntry.getBigDecimal("ebaseqty")));
				}
				BigDecimal baseQty = (BigDecimal) model.getValue("baseqty");
				BigDecimal lockBaseQty = (BigDecimal) model.getValue("lockbaseqty");
				BigDecimal deBaseQty = reBaseQty.subtract(baseQty);
				BigDecimal subBaseQty = lockBaseQty.subtract(reBaseQty);
				if (deBaseQty.compareTo((BigDecimal) eqty) < 0) {
					model.setValue(key, BigDecimal.ZERO, row, parentRowIndex);
					model.setValue("debaseqty", deBaseQty.max(BigDecimal.ZERO), parentRowIndex);
					model.setValue("subbaseqty", subBaseQty, parentRowIndex);
				} else {
					model.setValue("debaseqty", deBaseQty.subtract((BigDecimal) eqty), parentRowIndex);
					model.setValue("subbaseqty", subBaseQty.add((BigDecimal) eqty), parentRowIndex);
				}
				break;
			// Same rule in the second unit.
			case "eqty2nd":
				BigDecimal reQty2nd = (BigDecimal) eqty;
				for (DynamicObject subEntry : subEntrys) {
					reQty2nd = reQty2nd.add(subEntry.getBigDecimal("reqty2nd").subtract(subEntry.getBigDecimal("eqty2nd")));
				}
				BigDecimal qty2nd = (BigDecimal) model.getValue("qty2nd");
				BigDecimal lockQty2nd = (BigDecimal) model.getValue("lockqty2nd");
				BigDecimal deQty2nd = reQty2nd.subtract(qty2nd);
				BigDecimal subQty2nd = lockQty2nd.subtract(reQty2nd);
				if (deQty2nd.compareTo((BigDecimal) eqty) < 0) {
					model.setValue(key, BigDecimal.ZERO, row, parentRowIndex);
					model.setValue("deqty2nd", deQty2nd.max(BigDecimal.ZERO), parentRowIndex);
					model.setValue("subqty2nd", subQty2nd, parentRowIndex);
				} else {
					model.setValue("deqty2nd", deQty2nd.subtract((BigDecimal) eqty), parentRowIndex);
					model.setValue("subqty2nd", subQty2nd.add((BigDecimal) eqty), parentRowIndex);
				}
				break;
		}
	}

	@Override
	public void onProgress(ProgressEvent e) {
		// The first tick finds no cached id and dispatches the task. Later ticks poll it, and
		// nothing changes until it ends.
		String taskId = getTaskId();
		if (StringUtils.isBlank(taskId)) {
			JobFormInfo info = buildJobFormInfo();
			taskId = ScheduleServiceHelper.dispatch(info.getJobInfo());
			putTaskId(taskId);
		} else {
			TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
			if (taskInfo.isTaskEnd()) {
				e.setProgress(100);

				Map<String, Object> custData = getTaskCustData(taskInfo);
				@SuppressWarnings("unchecked")
				Map<Long, Map<String, Object>> entryMap = (Map<Long, Map<String, Object>>) custData.get(taskId);
				IDataModel model = this.getModel();
				if (entryMap.isEmpty()) {
					// Removing the cached id lets the next query dispatch a fresh task.
					this.getPageCache().remove("export_taskid");
					ProgressBar progress = this.getControl("progress");
					progress.stop();

					model.deleteEntryData("entryentity");
					this.getView().updateView();
					return;
				}
				loadEntryData(entryMap, model);
				this.getView().updateView("entryentity");

				this.getPageCache().remove("export_taskid");
				ProgressBar progress = this.getControl("progress");
				progress.stop();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void loadEntryData(Map<Long, Map<String, Object>> entryMap, IDataModel model) {
		model.beginInit();
		model.deleteEntryData("entryentity");
		model.batchCreateNewEntryRow("entryentity", entryMap.size());
		int i = 0;
		for (Map<String, Object> entry : entryMap.values()) {
			BigDecimal subQty = BigDecimal.ZERO;
			BigDecimal subBaseQty = BigDecimal.ZERO;
			BigDecimal subQty2nd = BigDecimal.ZERO;
			for (Map.Entry<String, Object> entrySet : entry.entrySet()) {
				if ("subentryentity".equals(entrySet.getKey())) {
					List<Map<String, Object>> subList = (List<Map<String, Object>>) entrySet.getValue();
					// A null sub-row list leaves that row's sums at zero.
					if (subList == null)
						continue;
					DynamicObjectCollection subEntrys = (DynamicObjectCollection) model.getValue("subentryentity", i);
					for (Map<String, Object> subMap : subList) {
						subQty = subQty.add((BigDecimal) subMap.get("reqty"));
						subBaseQty = subBaseQty.add((BigDecimal) subMap.get("rebaseqty"));
						subQty2nd = subQty2nd.add((BigDecimal) subMap.get("reqty2nd"));
						DynamicObject sub = subEntrys.addNew();
						for (Map.Entry<String, Object> subEntry : subMap.entrySet()) {
							sub.set(subEntry.getKey(), subEntry.getValue());
						}

					}
				} else if ("balid".equals(entrySet.getKey())) {
					model.setValue("supid", entrySet.getValue(), i);
				} else {
					model.setValue(entrySet.getKey(), entrySet.getValue(), i);
				}

			}
			// subqty is lockqty minus summed reqty, and deqty is set only when summed reqty
			// exceeds qty. For example, lockqty 12, reqty 4 and 6, and qty 8 give subqty 2 and
			// deqty 2.
			model.setValue("subqty", ((BigDecimal) entry.get("lockqty")).subtract(subQty), i);
			model.setValue("subbaseqty", ((BigDecimal) entry.get("lockbaseqty")).subtract(subBaseQty), i);
			model.setValue("subqty2nd", ((BigDecimal) entry.get("lockqty2nd")).subtract(subQty2nd), i);
			BigDecimal qty = (BigDecimal) entry.get("qty");
			BigDecimal baseQty = (BigDecimal) entry.get("baseqty");
			BigDecimal qty2nd = (BigDecimal) entry.get("qty2nd");
			if (subQty.compareTo(qty) > 0) {
				model.setValue("deqty", subQty.subtract(qty), i);
			}
			if (subBaseQty.compareTo(baseQty) > 0) {
				model.setValue("debaseqty", subBaseQty.subtract(baseQty), i);
			}
			if (subQty2nd.compareTo(qty2nd) > 0) {
				model.setValue("deqty2nd", subQty2nd.subtract(qty2nd), i);
			}
			i++;
		}
		model.endInit();

	}

	/**
	 * Builds a realtime job in app "msbd" that runs as the current user and language. It passes
	 * the quantity type and the balance form id, which the loading task class receives.
	 */
	private JobFormInfo buildJobFormInfo() {
		JobInfo jobInfo = new JobInfo();
		jobInfo.setName("RequestBillTestPlugin");
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
		jobInfo.setRunByLang(Lang.get());
		jobInfo.setAppId("msbd");
		jobInfo.setTaskClassname("kd.mpscmm.mscommon.mservice.common.reserve.LoadFailReserveDataTask");
		Map<String, Object> params = new HashMap<>();
		final IDataModel model = this.getModel();
		final DynamicObject balobj = (DynamicObject) model.getValue("supobj");
		final String qtytype = (String) model.getValue("qtytype");
		params.put("qtyType", qtytype);
		params.put("balFormId", balobj.getPkValue());
		jobInfo.setParams(params);
		JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
		jobFormInfo.setTimeout(600);
		return jobFormInfo;
	}

	private void putTaskId(String taskId) {
		this.getPageCache().put("export_taskid", taskId);
	}

	private String getTaskId() {
		return this.getPageCache().get("export_taskid");
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> getTaskCustData(TaskInfo taskInfo) {
		// A blank data string yields an empty map.
		String strData = taskInfo.getData();
		if (StringUtils.isBlank(strData))
			return new HashMap<>();
		Map<String, Object> data = SerializationUtils.fromJsonString(strData, Map.class);
		return data;
	}
}
