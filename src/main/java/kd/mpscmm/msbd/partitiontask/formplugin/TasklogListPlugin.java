/*
 * List plugin for the msbd_tasklog task log list. The "linkform" toolbar item opens a form through
 * an ISubTaskLinkForm implementation named on the task's scheme. After the "closetask",
 * "stopcombintask" and "retrytask" operations it runs a handler over the selected rows. These
 * handlers narrow the selection to tasks in a suitable state, mostly through getSelectSubTaskIds,
 * call PartitionTaskHelper, and then invoke "refresh" to reload the list. A hyperlink on
 * dispatchtaskid opens the scheduler task record instead of the default view.
 */
package kd.mpscmm.msbd.partitiontask.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.partitiontask.api.ISubTaskLinkForm;
import kd.mpscmm.msbd.partitiontask.exception.PartitionTaskErrorCode;
import kd.mpscmm.msbd.partitiontask.task.PartitionTaskHelper;

/**
 * Description: 子任务列表插件
 **/
public class TasklogListPlugin extends AbstractListPlugin {

    public static final String RETRYTASK = "retrytask";
    public static final String CLOSETASK = "closetask";
    public static final String LINKFORM = "linkform";
    public static final String STOPCOMBINTASK = "stopcombintask";
    public static final String RELEASEMUTEX = "releasemutex";
    /**
     * Operation key invoked after each change so the list shows the new task states.
     */
    public static final String REFRESH = "refresh";

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Only linkform gets extra handling; for every other item the base handling already run
        // above is all that happens.
        switch (itemKey){
            case LINKFORM:{
                linkForm();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // These handlers run only after the framework has finished the operation with the same
        // key.
        switch (operateKey){
            case CLOSETASK:{
                closeTask();
                break;
            }
            case STOPCOMBINTASK: {
                stopCombinTask();
                break;
            }
            case RETRYTASK:{
                retryTask();
                break;
            }
            default:
        }
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        // Only the number field gets the base hyperlink behaviour; clicks on any other field
        // besides dispatchtaskid do nothing, because super is not called for them.
        switch (fieldName) {
            case "number": {
                super.billListHyperLinkClick(args);
                break;
            }
            case "dispatchtaskid":{
                showDispatchLog(args);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Reads the current row of the billlistap list control, queries that row's dispatchtaskid, and
     * opens the sch_task record with that id in a new main tab. Cancelling the click stops the
     * list's default hyperlink action from also running.
     */
    private void showDispatchLog(HyperLinkClickArgs args){
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("sch_task");
        BillList billList = this.getControl("billlistap");
        Object selectId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        QFilter filter = new QFilter("id", QCP.equals, selectId);
        DynamicObject logInfo = QueryServiceHelper.queryOne("msbd_tasklog", "dispatchtaskid", filter.toArray());
        parameter.setPkId(logInfo.get("dispatchtaskid"));
        OpenStyle style = new OpenStyle();
        style.setShowType(ShowType.MainNewTabPage);
        parameter.setOpenStyle(style);
        this.getView().showForm(parameter);
        args.setCancel(true);
    }

    /**
     * Only the first selected row is checked. It must be a combination task (iscombin true) whose
     * task status is "B"; otherwise a tip is shown. For example, if two rows are selected, the
     * second is ignored even if it qualifies.
     */
    private void stopCombinTask(){
        Object[] selectIds = this.getSelectedRows().getPrimaryKeyValues();
        if(selectIds == null || selectIds.length==0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中一条执行中的组合任务。", "selectOneCombinTask", "mpscmm-msbd-partitiontask"));
            return;
        }
        DynamicObject subTask = QueryServiceHelper.queryOne("msbd_tasklog", "id", new QFilter("id", QCP.equals, selectIds[0]).and("iscombin", QCP.equals, true).and("taskstatus", QCP.equals, "B").toArray());
        if(subTask==null){
            this.getView().showTipNotification(ResManager.loadKDString("请先选中一条执行中的组合任务。", "selectOneCombinTask", "mpscmm-msbd-partitiontask"));
            return;
        }else {
            // The id is passed to markStop as a string.
            PartitionTaskHelper.markStop(subTask.getString("id"));
        }
        this.getView().invokeOperation(REFRESH);
    }

    /**
     * Works on the first selected row only, which must be neither a main task nor a combination
     * task.
     */
    private void linkForm(){
        Object[] selectIds = this.getSelectedRows().getPrimaryKeyValues();
        if(selectIds == null || selectIds.length==0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中一条子任务。", "selectOneSubTask", "mpscmm-msbd-partitiontask"));
            return;
        }
        // The scheme's linkbillimpl is read through the schemeid reference and aliased so it can
        // be taken from the nested scheme object.
        DynamicObject subTask = BusinessDataServiceHelper.loadSingle("msbd_tasklog", "id,param_tag,schemeid.id,schemeid.linkbillimpl as linkbillimpl", new QFilter("id", QCP.equals, selectIds[0]).and("ismaintask", QCP.equals, false).and("iscombin", QCP.equals, false).toArray());

        if(subTask==null){
            this.getView().showTipNotification(ResManager.loadKDString("请先选中一条子任务。", "selectOneSubTask", "mpscmm-msbd-partitiontask"));
            return;
        }

        String linkBillImpl = subTask.getDynamicObject("schemeid").getString("linkbillimpl");
        // An empty class name and a class that does not implement ISubTaskLinkForm both raise the
        // same KDBizException error code.
        if(StringUtils.isEmpty(linkBillImpl)){
            throw new KDBizException(PartitionTaskErrorCode.getImplementsLinkForm(), new Object[0]);
        }
        Object subTaskImpl = TypesContainer.getOrRegisterSingletonInstance(linkBillImpl);
        if( !(subTaskImpl instanceof ISubTaskLinkForm)){
            throw new KDBizException(PartitionTaskErrorCode.getImplementsLinkForm(), new Object[0]);
        }
        // The subtask's stored param_tag JSON is turned back into a map; an empty tag leaves an
        // empty map, so openForm always gets a non-null map.
        String paramTag = subTask.getString("param_tag");
        Map<String, Object> paramMap = new HashMap<>(16);
        if(!StringUtils.isEmpty(paramTag)){
            paramMap = (Map<String, Object>)SerializationUtils.fromJsonString(paramTag, Map.class);
        }
        ((ISubTaskLinkForm) subTaskImpl).openForm(paramMap);
    }


    /**
     * Collects the primary keys selected in billlistap into a set, which removes duplicates; each
     * key is cast to Long. It then queries the rows that are subtasks (not main, not combination)
     * and match the extra filter, ordered by id. For example, selecting a main task and two
     * subtasks with status "D" under the retry filter returns only the two subtask ids. When
     * nothing is selected or nothing matches, it returns an empty, unmodifiable list.
     */
    private List<Long> getSelectSubTaskIds(QFilter filter){
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectRows = billList.getSelectedRows();
        Set<Long> selectRowIds = new HashSet<>(selectRows.size());
        for (ListSelectedRow row : selectRows) {
            Long tasklogid = (Long) row.getPrimaryKeyValue();
            selectRowIds.add(tasklogid);
        }
        if(!selectRowIds.isEmpty()){
            QFilter defaultFilter = new QFilter("id", QCP.in, selectRowIds).and("ismaintask", QCP.equals, false).and("iscombin", QCP.equals, false);
            if(filter != null) {
                defaultFilter = defaultFilter.and(filter);
            }
            DynamicObjectCollection selectRowObjs = QueryServiceHelper.query("msbd_tasklog", "id", defaultFilter.toArray(), "id");
            if(!selectRowObjs.isEmpty()){
                List<Long> errSubTasks = new ArrayList<>(selectRowObjs.size());
                for (DynamicObject selectRowObj : selectRowObjs) {
                    errSubTasks.add(selectRowObj.getLong("id"));
                }
                return errSubTasks;
            }
        }
        return Collections.emptyList();
    }


    private void retryTask(){
        // Only subtasks with task status "D" are retried, and null is passed as the second
        // argument of retryTask.
        QFilter filter = new QFilter("taskstatus", QCP.equals, "D");
        List<Long> errSubTasks = this.getSelectSubTaskIds(filter);
        if(errSubTasks.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("没有选择状态为错误的子任务。", "TasklogListPlugin_0", "mpscmm-msbd-partitiontask"));
        }else{
            PartitionTaskHelper.retryTask(errSubTasks, null);
            this.getView().invokeOperation(REFRESH);
        }
    }

    //关闭任务
    private void closeTask(){
        // Subtasks already in status "E" or "A" are left out of the selection.
        QFilter filter = new QFilter("taskstatus", QCP.not_in, new String[]{"E", "A"});
        List<Long> subTaskIds = this.getSelectSubTaskIds(filter);
        if(subTaskIds.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("请选择非关闭状态的子任务。", "MSBD-E-836568", "mpscmm-msbd-partitiontask"));
            return;
        }
        PartitionTaskHelper.closeTask(subTaskIds);
        // The subtasks are re-read after closeTask so their main task and dispatch ids can drive
        // the cleanup steps below.
        DynamicObjectCollection subTasks = QueryServiceHelper.query("msbd_tasklog", "param_tag,maintasklogid,dispatchtaskid", new QFilter("id", QCP.in, subTaskIds).toArray());
        if(subTasks==null || subTasks.isEmpty()){
            return;
        }
        List<String> taskIds = new ArrayList<>(subTasks.size());
        Set<String> mainTaskIds = new HashSet<>(16);
        Set<Long> mainTaskLongIds = new HashSet<>(16);
        String mainTaskId;
        for (DynamicObject subTask : subTasks) {
            taskIds.add(subTask.getString("dispatchtaskid"));
            mainTaskId = subTask.getString("maintasklogid");
            mainTaskIds.add(mainTaskId);
            mainTaskLongIds.add(Long.parseLong(mainTaskId));
            // The main task's running count drops once per closed subtask; for example, a count of
            // 3 falls to 1 when two of its subtasks are closed together. The cached count is
            // cleared once it reaches zero or below; a missing cache entry is left alone.
            PartitionTaskHelper.subTaskRunningCountMinus(mainTaskId);
            //如果主任务的子任务已经完成
            String countStr = PartitionTaskHelper.getPartitionCache().get(mainTaskId);
            if(countStr != null && Integer.parseInt(countStr) <= 0){
                PartitionTaskHelper.subTaskRunningCountClear(mainTaskId);
            }
        }
        // A main task keeps its mutex while any of its subtasks is in a status other than "E", "A"
        // or "D". For example, if main task 100 has subtasks 1 and 2 and only 1 is closed while 2
        // is still active, 100 is dropped from the release set; closing both releases it.
        filter = new QFilter("maintasklogid", QCP.in, mainTaskLongIds).and("taskstatus", QCP.not_in, new String[]{"E", "A", "D"}).and("ismaintask", QCP.equals, false);
        DynamicObjectCollection unFinishTasks = QueryServiceHelper.query("msbd_tasklog", "maintasklogid", filter.toArray());
        for (DynamicObject unFinishTask : unFinishTasks) {
            mainTaskIds.remove(unFinishTask.getString("maintasklogid"));
        }
        //解锁任务
        PartitionTaskHelper.releaseMutex(mainTaskIds);
        // The scheduler jobs are removed by the subtasks' dispatch task ids after the mutexes are
        // released.
        PartitionTaskHelper.deleteJobs(taskIds);
        this.getView().invokeOperation(REFRESH);
    }
}
