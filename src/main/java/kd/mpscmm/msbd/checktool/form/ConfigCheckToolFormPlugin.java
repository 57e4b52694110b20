/*
 * Runs the configuration check tool page. On creation and on refresh it rebuilds the grid by
 * left-joining enabled check items with their check logs. beforeDoOperation stops reset and
 * begin-check when no row is selected, and stops begin-check for items whose log status is "B".
 * afterDoOperation then sends each operation key to reset, beginCheck, queryData or viewLog.
 * beginCheck sets existing logs to "B" or creates new "B" logs, then hands the selected item ids
 * to ConfigCheckEngine on a pooled thread, so results appear only after a refresh.
 */
package kd.mpscmm.msbd.checktool.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.scmc.threadpool.SCMCThread;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.checktool.business.engine.ConfigCheckEngine;

/**
 * @description 配置检查工具 表单插件
 *
 */
public class ConfigCheckToolFormPlugin extends AbstractFormPlugin {

	private static final Log log = LogFactory.getLog(ConfigCheckToolFormPlugin.class);
	/** 重置 */
	private static final String OP_RESET = "reset";
	/** 开始检查 */
	private static final String OP_BEGINCHECK = "begincheck";
	/** 查看日志 */
	private static final String OP_VIEWLOG = "viewlog";
	/** 刷新 */
	private static final String OP_REFRESH = "refresh";
	/** 打开提示消息按钮 */
	private static final String OPEN_TIPS = "opentips";
	/** 关闭提示消息按钮 */
	private static final String CLOSE_TIPS = "closetips";
	/** 提示内容文本框 */
	private static final String TIPS_CONTENT = "tipscontent";

	/**
	 * 注册事件
	 * 
	 * @param e 事件对象
	 */
	@Override
	public void registerListener(EventObject e) {
		// Only the two tip buttons get click listeners. The toolbar operations arrive through
		// beforeDoOperation and afterDoOperation instead.
		this.addClickListeners(new String[] { OPEN_TIPS, CLOSE_TIPS });
	}

	/**
	 * 创建新数据后触发
	 * 
	 * @param e 事件对象
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 默认提示消息为不显示
		this.getView().setVisible(Boolean.FALSE, new String[] { TIPS_CONTENT, CLOSE_TIPS });
		this.getView().setVisible(Boolean.TRUE, new String[] { OPEN_TIPS });
		queryData();
	}

	/**
	 * 查询检查项和检查日志关联的数据
	 */
	private void queryData() {
		// The entry is cleared first so that a refresh rebuilds the rows rather than appending to
		// them.
		getModel().deleteEntryData("entryentity");//清空分录
		//查询可用的检查项
		QFilter qFilter = new QFilter("enable", "=", true);
		try (DataSet queryInvCheckItemDataSet = QueryServiceHelper.queryDataSet("queryInvCheckItem", "msbd_checkitem",
				"id,number,name,type", qFilter.toArray(), "number asc")) {
			try (DataSet queryInvCheckLogDataSet = QueryServiceHelper.queryDataSet("queryInvCheckLog", "msbd_check_log",
					"id as logid,checkitem,ckresult, createtime,checkstatus", qFilter.toArray(), null)) {
				// The left join on item id equals log checkitem keeps every enabled item. An item
				// with no log gets a row with empty logid, ckresult, createtime and checkstatus.
				// An item with several logs gives one grid row per log.
				try (DataSet finish = queryInvCheckItemDataSet.leftJoin(queryInvCheckLogDataSet).on("id", "checkitem")
						.select(new String[] { "id", "number", "name", "type" }, new String[] { "logid", "ckresult", "createtime", "checkstatus" }).finish() ) {
					if (finish != null && !finish.isEmpty()) {
						EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
						getModel().beginInit();
						for (Row row : finish) {
							String id = row.getString("id");
							String ckResult = row.getString("ckresult");
							String checkStatus = row.getString("checkstatus");
							// An item with no log, or a log with no status, is shown as "A". This
							// also hides its view-log action below.
							if (StringUtils.isEmpty(checkStatus)){
								checkStatus = "A";
							}
							String createTime = row.getString("createtime");
							int newEntryRow = this.getModel().createNewEntryRow("entryentity");
							this.getModel().setValue("checkitem", id, newEntryRow);
							this.getModel().setValue("checkstatus", checkStatus, newEntryRow);
							this.getModel().setValue("checktime", createTime, newEntryRow);
							this.getModel().setValue("checkresult", ckResult, newEntryRow);
							// The view-log item in the detail column is hidden for rows whose
							// result is "success" or whose status is "A". It stays available for
							// other rows, for example a failed result with status "C".
							if ("success".equals(ckResult) || "A".equals(checkStatus)){
								entryGrid.hideOperateItems("detail", newEntryRow, Collections.singletonList("viewlog"));
							}
						}
						getModel().endInit();
						this.getView().updateView("entryentity");
					}

				}
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String key = ((AbstractOperate) args.getSource()).getOperateKey();
		int[] selectRows = this.getSelectRows();
		// 重置、开始检查必选一行
		if (OP_RESET.equals(key) || OP_BEGINCHECK.equals(key)) {
			// 未选择时提示
			if (selectRows.length == 0) {
				this.getView()
						.showTipNotification(
								ResManager.loadKDString("请选择要执行的数据。", "ConfigCheckToolsFormPlugin_2",
										"mpscmm-msbd-checktool", new Object[0]));
				// The method does not return here, so for begincheck the code below still runs,
				// with zero selected rows and an empty id list.
				args.setCancel(true);// 取消操作按钮的默认事件
			}
			if (OP_BEGINCHECK.equals(key)) {
				// 获取选择的检查项数据
				List<Long> selectCheckItemIds = new ArrayList<>(selectRows.length);
				for (int selectRow : selectRows) {
					DynamicObject checkItem = (DynamicObject) getModel().getValue("checkitem", selectRow);
					selectCheckItemIds.add(checkItem.getLong("id"));
				}
				//批量查询出校验项的日志信息
				QFilter qFilter = new QFilter("checkitem", "in", selectCheckItemIds);
				// Worked example of the merge below: statuses "B" then "C" give "C", "C" then "B"
				// give "C", and "B" then "B" give "B".
				DynamicObjectCollection logColl = QueryServiceHelper.query("msbd_check_log", "checkitem, checkstatus", qFilter.toArray());
				// If one check item has more than one log row, it counts as running ("B") only when
				// every row is; a run finishes one row and may leave another in "B".
				Map<Long, String> statusMap = (Map<Long, String>) logColl.stream().collect(Collectors.toMap(
						logRow-> logRow.getLong("checkitem"),
						logRow-> logRow.getString("checkstatus"),
						(first, second) -> "B".equals(first) ? second : first
				));
				for (int selectRow : selectRows) {
					DynamicObject checkItem = (DynamicObject) getModel().getValue("checkitem", selectRow);
					long checkId = checkItem.getLong("id");
					// An item with no log gets a null status and is allowed to run.
					String status = statusMap.get(checkId);
					//执行中的检查项不可再次执行
					if ("B".equals(status)){
						this.getView().showTipNotification(ResManager.loadKDString("第{0}行，执行中的数据不可以执行，请重新选择。", "ConfigCheckToolsFormPlugin_3",
								"mpscmm-msbd-checktool", new Object[] { selectRow + 1 }));
						args.setCancel(true);// 取消操作按钮的默认事件
						// Returns at the first running row, so only that row is reported. The
						// message shows selectRow + 1, so grid index 2 is reported as row 3.
						return;
					}
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// 获取操作标识
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// beginCheck returns as soon as the check task is submitted. Only refresh, reset and the
		// creation of new data rebuild the grid.
		switch (operateKey) {
		case OP_RESET:
			reset();
			break;
		case OP_BEGINCHECK:
			beginCheck();// 开始检查(异步执行)
			break;
		case OP_REFRESH:
			queryData();
			break;
		case OP_VIEWLOG:
			viewLog();
			break;
		default:
			break;
		}
	}

	/**
	 * 查看日志
	 */
	private void viewLog() {
		int[] selectRows = this.getSelectRows();
		// Only the first selected row is used. With no selection, selectRows[0] throws
		// ArrayIndexOutOfBoundsException.
		int selectRow = selectRows[0];
		DynamicObject checkItem = (DynamicObject) getModel().getValue("checkitem", selectRow);
		QFilter qFilter = new QFilter("checkitem", "=", checkItem.getPkValue());
		DynamicObject checkLog = QueryServiceHelper.queryOne("msbd_check_log", "id,ckresult", qFilter.toArray());
		// A null result means the item has no log yet, so there is nothing to open.
		if (checkLog == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("暂无日志信息，点击开始检查再查看日志。", "ConfigCheckToolsFormPlugin_1",
							"mpscmm-msbd-checktool", new Object[0]));
		} else {
			// 弹出检查日志详情
			BaseShowParameter baseShowParameter = new BaseShowParameter();
			baseShowParameter.setFormId("msbd_check_log_detail");
			// The log detail form is opened on the log's id, modally and read-only.
			baseShowParameter.setPkId(checkLog.getLong("id"));
			baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			baseShowParameter.setStatus(OperationStatus.VIEW);
			this.getView().showForm(baseShowParameter);
		}
	}

	/**
	 * 获取当前选中的行
	 * 
	 * @return 选中行的索引
	 */
	private int[] getSelectRows() {
		EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
		// Returns zero-based grid indices. Callers use them both as model row indices and, plus
		// one, as row numbers in messages.
		return entryGrid.getSelectRows();
	}

	/**
	 * 重置并刷新数据
	 */
	private void reset() {
		int[] selectRows = this.getSelectRows();
		List<Long> selectCheckItemIds = new ArrayList<>(selectRows.length);
		for (int selectRow : selectRows) {
			DynamicObject checkItem = (DynamicObject) getModel().getValue("checkitem", selectRow);
			selectCheckItemIds.add(checkItem.getLong("id"));
		}
		// 删除选择的检查项的检查日志
		try {
			// An empty id list passes a null filter to the delete, which removes every check log
			// rather than none.
			if (selectCheckItemIds.isEmpty()) { //不选择时默认全删
				DeleteServiceHelper.delete("msbd_check_log", null);
			} else {
				QFilter qFilter = new QFilter("checkitem", "in", selectCheckItemIds);
				DeleteServiceHelper.delete("msbd_check_log", qFilter.toArray());
			}
		} catch (Exception e) {
			log.error("重置发生错误", e);
			this.getView().showErrorNotification(
					ResManager.loadKDString("重置发生异常，请联系管理员。", "ConfigCheckToolsFormPlugin_7",
							"mpscmm-msbd-checktool", new Object[0]));
			return;
		}
		this.getView().showSuccessNotification(
				ResManager.loadKDString("重置成功。", "ConfigCheckToolsFormPlugin_6", "mpscmm-msbd-checktool", new Object[0]));
		// After the refresh, reset items have no log and are shown with the default status "A".
		queryData();
	}

	/**
	 * 开始检查
	 */
	private void beginCheck() {
		int[] selectRows = this.getSelectRows();
		List<Long> selectCheckItemIds = new ArrayList<>(selectRows.length);
		for (int selectRow : selectRows) {
			DynamicObject checkItem = (DynamicObject) getModel().getValue("checkitem", selectRow);
			selectCheckItemIds.add(checkItem.getLong("id"));
		}
		// 检查日志是否存在,不存在的创建
		QFilter qFilter = new QFilter("checkitem", "in", selectCheckItemIds);
		// Full objects are loaded, rather than query rows, so they can be changed and saved back.
		DynamicObject[] existLogs = BusinessDataServiceHelper.load("msbd_check_log", "id,checkitem, checkstatus,createtime",
				qFilter.toArray());
		// Starts from all selected ids and removes each id that already has a log. For example,
		// selection {1, 2, 3} with logs for 1 and 3 leaves {2} needing a new log.
		Set<Long> notExistLogIds = new HashSet<>(selectCheckItemIds);
		for (DynamicObject log : existLogs) { // 该检查项在检查日志中存在，移除检查项
			DynamicObject checkItem = log.getDynamicObject("checkitem");
			notExistLogIds.remove(checkItem.getLong("id"));
			// 修改检查状态和检查时间
			log.set("checkstatus", "B");
			log.set("createtime", new Date());
		}
		// Existing and new logs are both saved before the task is submitted, so the running status
		// is stored before any check starts.
		SaveServiceHelper.save(existLogs);
		// 批量新建检查项检查日志
		if (!notExistLogIds.isEmpty()) {
			List<DynamicObject> logList = newLogs(notExistLogIds);
			SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));
		}
		// 执行具体的检查项检查代码(线程池执行)
		SCMCThread scmcThread = SCMCThread.getDefault(); // 获取线程池
		// The lambda returns null so it can be submitted as a task with a result. The page does
		// not wait for it; it only captures the selected id list.
		scmcThread.submit(() -> {  //异步线程
			ConfigCheckEngine configCheckEngine = new ConfigCheckEngine();
			configCheckEngine.execute(selectCheckItemIds);
			return null;
		});
		this.getView().showSuccessNotification(ResManager.loadKDString("检查任务已开始执行，请点击刷新按钮查看检查结果。", "ConfigCheckToolsFormPlugin_5", "mpscmm-msbd-checktool", new Object[0]));

	}

	/**
	 * 校验项日志批量创建
	 * 
	 * @param checkItemIds 检查项id集合
	 */
	private List<DynamicObject> newLogs(Set<Long> checkItemIds) {
		// Each new log records the current user, the current request's trace id, status "B" and
		// the fixed enable and status values set below.
		List<DynamicObject> logList = new ArrayList<>(checkItemIds.size());
		for (Long checkItemId : checkItemIds) {
			DynamicObject checkLog = BusinessDataServiceHelper.newDynamicObject("msbd_check_log");
			checkLog.set("checkitem", checkItemId);
			checkLog.set("creator", UserServiceHelper.getCurrentUserId()); // 设置当前用户
			checkLog.set("checkstatus", "B");
			checkLog.set("enable", "1");
			checkLog.set("status", "C");
			checkLog.set("traceid", RequestContext.get().getTraceId());
			logList.add(checkLog);
		}
		return logList;
	}

	/**
	 * 控件单击事件
	 * 
	 * @param evt 事件对象
	 */
	@Override
	public void click(EventObject evt) {
		// Keys other than the two tip buttons are ignored.
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if (OPEN_TIPS.equals(key)) {
			// 显示提示内容块
			this.getView().setVisible(Boolean.TRUE, new String[] { TIPS_CONTENT, CLOSE_TIPS });
			// 按钮切换
			this.getView().setVisible(Boolean.FALSE, new String[] { OPEN_TIPS });
		} else if (CLOSE_TIPS.equals(key)) {
			// 提示块隐藏
			this.getView().setVisible(Boolean.FALSE, new String[] { TIPS_CONTENT, CLOSE_TIPS });
			// 按钮切换显示
			this.getView().setVisible(Boolean.TRUE, new String[] { OPEN_TIPS });
		}
	}

}
