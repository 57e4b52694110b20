/*
 * Exercises the task log list's operations and clicks through a FormView opened by Host.openList.
 * The fixture is one main task, three subtasks, a mutex row and a running count. closetask,
 * retrytask, linkform, the dispatch-task hyperlink and stopcombintask each act on the selected
 * rows. The tests then check row statuses, the mutex table, the partition cache, the schedule
 * store, and the tips or forms the list shows. Rows in the wrong state are refused with a tip
 * rather than an error, except for a scheme without a link form.
 */
package kd.mpscmm.msbd.partitiontask.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.mpscmm.msbd.partitiontask.TaskData;
import kd.mpscmm.msbd.partitiontask.task.PartitionTaskHelper;
import standin.FormView;
import standin.Host;

class TasklogListPluginTest {

    /**
     * Schedule task created in reset; subtask 601 points at it, and both the close and hyperlink
     * tests look it up.
     */
    private String dispatchTaskId;

    /** Main task 600 (mutex K, one running subtask counted) with subtasks 601 scheduled, 602 failed, 603 done. */
    @BeforeEach
    void reset() {
        Host.reset();
        TaskData.clear();
        TaskData.scheme(7, "");
        // Gives subtask 601 a real SubTask schedule task, so closing 601 can be seen to delete it.
        dispatchTaskId = ScheduleServiceHelper.newTask(null, "kd.mpscmm.msbd.partitiontask.task.SubTask").getId();
        TaskData.save("msbd_tasklog", "{id:600,maintasklogid:600,ismaintask:true,taskstatus:'A',schemeid:7,number:'M600'}");
        TaskData.save("msbd_tasklog", "{id:601,maintasklogid:600,ismaintask:false,taskstatus:'F',schemeid:7,number:'M600#1',"
                + "dispatchtaskid:'" + dispatchTaskId + "',param_tag:'{item:\"a\",appId:\"msbd\"}'}");
        TaskData.save("msbd_tasklog", "{id:602,maintasklogid:600,ismaintask:false,taskstatus:'D',schemeid:7,number:'M600#2',"
                + "param_tag:'{item:\"b\",appId:\"msbd\"}'}");
        TaskData.save("msbd_tasklog", "{id:603,maintasklogid:600,ismaintask:false,taskstatus:'A',schemeid:7,number:'M600#3'}");
        // Mutex K is held by main task 600 and the cache counts one running subtask, so closing
        // the open subtask frees both.
        DB.execute(DBRoute.of("scm"), "insert into t_msbd_partitiontaskmutex(fmutexkey,fmaintaskid) values(?,?)", new Object[] {"K", 600L});
        PartitionTaskHelper.initRunningCount("600", 1);
    }

    @Test
    void closeTaskClosesTheOpenSubtasksAndFreesTheMainTask() {
        FormView list = Host.openList("msbd_tasklog");
        // 601 is open and 603 is already A; only 601 moves to E, and with that the cache entry,
        // mutex K and the schedule task are all removed.
        list.selectListRows(601L, 603L);
        list.invokeOperation("closetask");

        assertEquals("E", TaskData.task(601).getString("taskstatus"));
        assertEquals("A", TaskData.task(603).getString("taskstatus"));
        assertFalse(PartitionTaskHelper.getPartitionCache().contains("600"));
        assertTrue(TaskData.mutexes().isEmpty());
        assertNull(QueryServiceHelper.queryOne("sch_task", "job", new QFilter("id", "=", dispatchTaskId).toArray()));
        // The list's last operation is a refresh.
        assertEquals("refresh", list.getOperations().get(list.getOperations().size() - 1).operateKey);

        // Selecting only 603 leaves nothing closable, so one tip is shown instead.
        list.selectListRows(603L);
        list.invokeOperation("closetask");
        assertEquals(Collections.singletonList("请选择非关闭状态的子任务。"), list.getTipNotifications());
    }

    @Test
    void retryTaskRunsTheSelectedFailedSubtasksAgain() {
        FormView list = Host.openList("msbd_tasklog");
        // 603 is not in the error state, so retry only shows a tip.
        list.selectListRows(603L);
        list.invokeOperation("retrytask");
        assertEquals(Collections.singletonList("没有选择状态为错误的子任务。"), list.getTipNotifications());

        // Of 602 (D) and 603 (A), only 602 is rerun: RUNS holds just its item b, and it ends in A.
        list.selectListRows(602L, 603L);
        list.invokeOperation("retrytask");
        Host.awaitPool();
        assertEquals(Collections.singletonList("b"), TaskData.RUNS);
        assertEquals("A", TaskData.task(602).getString("taskstatus"));
        assertEquals("A", TaskData.task(603).getString("taskstatus"));
    }

    @Test
    void linkFormHyperlinkAndStopActOnTheSelectedRow() {
        FormView list = Host.openList("msbd_tasklog");
        list.selectListRows(602L);
        // The link form is opened with 602's param_tag, whose item is b.
        list.itemClick("linkform");
        assertEquals("b", TaskData.OPENED.get(0).get("item"));
        // 600 is a main task, so linkform asks for a subtask instead.
        list.selectListRows(600L);
        list.itemClick("linkform");
        assertEquals(Collections.singletonList("请先选中一条子任务。"), list.getTipNotifications());
        // Scheme 8 has no linkbillimpl, so linkform on subtask 604 throws.
        TaskData.save("msbd_tasklogscheme", "{id:8,number:'PT8',name:'No link'}");
        TaskData.save("msbd_tasklog", "{id:604,maintasklogid:600,ismaintask:false,taskstatus:'C',schemeid:8}");
        list.selectListRows(604L);
        assertThrows(KDBizException.class, () -> list.itemClick("linkform"));

        List<DynamicObject> rows = list.getListRows();
        int row = 0;
        // The hyperlink click takes a row index, so this finds the index of 601 in the list's
        // rows.
        while (!Long.valueOf(601L).equals(rows.get(row).getPkValue())) {
            row++;
        }
        // The click is cancelled and 601's schedule task is shown as a sch_task bill.
        assertTrue(list.listHyperLinkClick("dispatchtaskid", row).isCancel());
        BillShowParameter shown = (BillShowParameter) list.getShownForms().get(0);
        assertEquals("sch_task", shown.getFormId());
        assertEquals(dispatchTaskId, shown.getPkId());

        // A combined task in status B, outside main task 600; stopcombintask stores false under
        // its 610running cache key.
        TaskData.save("msbd_tasklog", "{id:610,ismaintask:false,iscombin:true,taskstatus:'B'}");
        list.selectListRows(610L);
        list.invokeOperation("stopcombintask");
        assertEquals("false", PartitionTaskHelper.getPartitionCache().get("610running"));
    }
}
