// Stand-in for the host platform: the host's part. Opens forms and lists with their registered plug-ins (the
// returned FormView fires the user's events and keeps what they did), runs operations and scheduled tasks,
// waits for pooled work, and resets the in-memory state between runs.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.base.BaseShowParameter;
import kd.bos.cache.ThreadCache;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.ctbotp.plugin.save.ICtSavePlugIn;
import kd.bos.entity.ctbotp.plugin.save.args.BeforeSaveEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.scmc.threadpool.SCMCThread;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class Host {
    private Host() {
    }

    /** Waits for pooled work, then reloads the database (db/*.sql) and the store (data/*.json); a fresh
     * RequestContext, no locks held, empty caches, no open pages. */
    public static void reset() {
        SCMCThread.awaitIdle(30, TimeUnit.SECONDS);
        Db.reset();
        Store.reset();
        RequestContext.set(null);
        DLock.releaseAll();
        AppCache.clearAll();
        ThreadCache.clear();
        DistributeSessionlessCache.clearAll();
        FormView.closeAll();
    }

    /** Opens a form with new data. */
    public static FormView openForm(String formId) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId(formId);
        return openForm(p);
    }

    /** Opens a form over the stored object with this pk (status EDIT). */
    public static FormView openForm(String formId, Object pkId) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId(formId);
        p.setPkId(pkId);
        p.setStatus(OperationStatus.EDIT);
        return openForm(p);
    }

    /** Opens a form with new data and these custom parameters. */
    public static FormView openForm(String formId, Map<String, Object> customParams) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId(formId);
        p.getCustomParams().putAll(customParams);
        return openForm(p);
    }

    public static FormView openForm(FormShowParameter parameter) {
        return FormView.open(parameter, null);
    }

    /** Opens a form as the child of an open one (getParentView, returnDataToParent, closedCallBack). */
    public static FormView openForm(FormShowParameter parameter, FormView parent) {
        return FormView.open(parameter, parent);
    }

    /** Opens the list registered as form.<listFormId>; its entity is entity.<listFormId> or the id itself. */
    public static FormView openList(String listFormId) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId(listFormId);
        p.setBillFormId(Registry.entityOf(listFormId));
        return openList(p);
    }

    public static FormView openList(ListShowParameter parameter) {
        return FormView.open(parameter, null);
    }

    /** Runs an operation (op.<entityId>.<opKey> plug-ins and validators, then the built-in work) on objects. */
    public static OperationResult runOperation(String entityId, String opKey, DynamicObject... objs) {
        return OperationServiceHelper.executeOperate(opKey, entityId, objs, OperateOption.create());
    }

    public static OperationResult runOperation(String entityId, String opKey, OperateOption option,
            DynamicObject... objs) {
        return OperationServiceHelper.executeOperate(opKey, entityId, objs, option);
    }

    /** Runs an operation on stored objects by pk. */
    public static OperationResult runOperationOnPks(String entityId, String opKey, Object... pks) {
        return OperationServiceHelper.executeOperate(opKey, entityId, pks, OperateOption.create());
    }

    /** Creates the task class and runs execute(RequestContext.get(), params) on this thread as a task of a new job
     * (task id and sch_task row as a dispatched one has); returns the task. */
    public static AbstractTask runTask(String taskClassName, Map<String, Object> params) {
        AbstractTask task = Registry.create(taskClassName);
        task.setTaskInfo(ScheduleServiceHelper.newTask(null, taskClassName));
        // The task runs on the caller's thread with the caller's context, so an exception from
        // execute reaches the caller directly, whereas the platform's scheduler runs dispatched
        // tasks on its own worker threads.
        task.execute(RequestContext.get(), params);
        return task;
    }

    /** Runs a report's query: the first report list data plug-in registered as form.<reportFormId> gives the rows. */
    public static kd.bos.algo.DataSet queryReport(String reportFormId, kd.bos.entity.report.ReportQueryParam param) {
        for (String className : Registry.formPlugins(reportFormId)) {
            Object plugin = Registry.create(className);
            if (plugin instanceof kd.bos.entity.report.AbstractReportListDataPlugin) {
                return ((kd.bos.entity.report.AbstractReportListDataPlugin) plugin).query(param, null);
            }
        }
        throw new IllegalStateException("no report list data plug-in registered for " + reportFormId);
    }

    /** A bill operation updates a balance table (standin.Balances: the entries' changes, then the registered
     * balance-update hooks; a hook's exception undoes the change and is thrown on). */
    public static void updateBalance(kd.bos.biz.balance.model.UpdateRule rule, String op, List<Map<String, Object>> entryRows) {
        Balances.update(rule, op, entryRows);
    }

    /** Waits until all work submitted to the pools (SCMCThread) has finished. */
    public static void awaitPool() {
        SCMCThread.awaitIdle();
    }

    /** A conversion from srcEntityId to tgtEntityId that made these target bills (their values are the caller's
     * input, as the conversion rules would fill them): the plug-ins of convert.<src>.<tgt> get the target type
     * (metadata kind "bill") and the option, then afterConvert with the bills; returns the bills. */
    public static List<DynamicObject> runConversion(String srcEntityId, String tgtEntityId, OperateOption option,
            DynamicObject... targetBills) {
        List<ExtendedDataEntity> entities = new ArrayList<>();
        for (int i = 0; i < targetBills.length; i++) {
            entities.add(new ExtendedDataEntity(targetBills[i], i, 0));
        }
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        set.AddExtendedDataEntities(tgtEntityId, entities);
        BillEntityType tgtType = (BillEntityType) EntityMetadataCache.getDataEntityType(tgtEntityId);
        for (String className : Registry.convertPlugins(srcEntityId, tgtEntityId)) {
            AbstractConvertPlugIn plugIn = Registry.create(className);
            plugIn.initialize(tgtType, option);
            plugIn.afterConvert(new AfterConvertEventArgs(set));
        }
        return Arrays.asList(targetBills);
    }

    /** Saves bills made by a contract conversion: the plug-ins of ctsave.<entityId> get beforeSave with them, then
     * the bills are saved. */
    public static void runCtSave(String entityId, DynamicObject... bills) {
        List<DynamicObject> list = new ArrayList<>(Arrays.asList(bills));
        for (String className : Registry.list("ctsave." + entityId)) {
            ICtSavePlugIn plugIn = Registry.create(className);
            plugIn.beforeSave(new BeforeSaveEventArgs(list));
        }
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
    }
}
