/*
 * Runs MainPartitionTask directly through Host.runTask on a main task log written by mainLog, and
 * checks splitting, dispatch, run order, mutex clashes and empty splits. runMain passes the log
 * id, mutex key and app id as task params. The subtasks then run on the pool, so tests await it
 * before reading subtask rows, RUNS or the mutex table. The clash test shows that a held key fails
 * the main task without creating subtasks, and that a rerun succeeds once the holder is done.
 */
package kd.mpscmm.msbd.partitiontask.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.partitiontask.TaskData;
import standin.Host;

class MainPartitionTaskTest {

    @BeforeEach
    void reset() {
        Host.reset();
        TaskData.clear();
    }

    /** A main task log as PartitionTaskInfo leaves it, asking for these items. */
    static void mainLog(long id, long schemeId, String... items) {
        // The log is its own main task, with status C and times 0 before its first run.
        JSONObject log = JSON.parseObject("{id:" + id + ",maintasklogid:" + id + ",ismaintask:true,status:'C',taskstatus:'C',"
                + "number:'M" + id + "',name:'M" + id + "',schemeid:" + schemeId + ",times:0}");
        // The items are stored as JSON in param_tag; items a, b, c give {"items":["a","b","c"]},
        // which Split reads back as its customer param.
        log.put("param_tag", JSON.toJSONString(Collections.singletonMap("items", items)));
        TaskData.save("msbd_tasklog", log.toJSONString());
    }

    /**
     * Returns the task that was run; the tests compare its id with the log's dispatchtaskid.
     */
    static AbstractTask runMain(long id, String mutexKey) {
        Map<String, Object> params = new HashMap<>();
        params.put("taskid", id);
        params.put("mutexkey", mutexKey);
        params.put("appId", "msbd");
        return Host.runTask(MainPartitionTask.class.getName(), params);
    }

    @Test
    void mainTaskSplitsTheRequestIntoLoggedSubtasksAndDispatchesThem() {
        // With maxparallel 2 and three items, all three subtasks must still end in A.
        TaskData.scheme(7, "maxparallel:2");
        mainLog(500, 7, "a", "b", "c");
        AbstractTask task = runMain(500, "K");
        DynamicObject main = TaskData.task(500);
        assertEquals("A", main.getString("taskstatus"));
        // times becomes 1 for this run, and the schedule entry for the task is already gone before
        // the pool is awaited.
        assertEquals(1, main.getInt("times"));
        assertEquals(task.getTaskId(), main.getString("dispatchtaskid"));
        assertNull(QueryServiceHelper.queryOne("sch_task", "job", new QFilter("id", "=", task.getTaskId()).toArray()));
        Host.awaitPool();

        List<DynamicObject> subs = TaskData.subTasks(500);
        assertEquals(Arrays.asList("A", "A", "A"), subs.stream().map(s -> s.getString("taskstatus")).collect(Collectors.toList()));
        // The second subtask's params carry the scheme's region param and the app id passed to
        // runMain.
        assertTrue(subs.get(1).getString("param_tag").contains("\"region\":\"north\""));
        assertTrue(subs.get(1).getString("param_tag").contains("\"appId\":\"msbd\""));
        assertEquals(Arrays.asList("a", "b", "c"), TaskData.RUNS.stream().sorted().collect(Collectors.toList()));
        assertTrue(TaskData.mutexes().isEmpty());
    }

    @Test
    void runByOrderRunsTheSubtasksOneByOneInTheirOrder() {
        TaskData.scheme(7, "runbyorder:true");
        mainLog(507, 7, "a", "b", "c", "d", "e", "f");
        // the subtasks' ids start at ...6 (mod 8), so a hash map of the six ids would not keep their order
        while (DB.genLongId("t_msbd_tasklog") % 8 != 5) {
            continue;
        }
        // Runs with no mutex key; RUNS is compared unsorted, so it must follow the subtask order.
        runMain(507, null);
        Host.awaitPool();
        assertEquals(Arrays.asList("a", "b", "c", "d", "e", "f"), TaskData.RUNS);
    }

    @Test
    void aMutexHeldByAnUnfinishedTaskStopsTheMainTaskUntilThatTaskIsDone() {
        TaskData.scheme(7, "");
        mainLog(400, 7, "x");
        // Main task 400 holds K and its subtask 401 is still in B, so K is in use.
        TaskData.save("msbd_tasklog", "{id:401,maintasklogid:400,ismaintask:false,taskstatus:'B',number:'M400#1'}");
        DB.execute(DBRoute.of("scm"), "insert into t_msbd_partitiontaskmutex(fmutexkey,fmaintaskid) values(?,?)", new Object[] {"K", 400L});
        mainLog(500, 7, "a");

        // The clash throws a general failure, while the log keeps the reason and status D; no
        // subtasks exist, 400 keeps its row, and 500 has no cache entry.
        KDException clash = assertThrows(KDException.class, () -> runMain(500, "K"));
        assertEquals("分批任务执行失败。", clash.getMessage());
        DynamicObject main = TaskData.task(500);
        assertEquals("D", main.getString("taskstatus"));
        assertEquals("存在互斥的任务正在执行，请稍后再试。", main.getString("log"));
        assertTrue(TaskData.subTasks(500).isEmpty());
        assertEquals(Collections.singletonList("K=400"), TaskData.mutexes());
        assertFalse(PartitionTaskHelper.getPartitionCache().contains("500"));

        // Moving 401 to A finishes the holder, so the second run of 500 with K succeeds and
        // releases the key.
        DB.execute(DBRoute.of("scm"), "update t_msbd_tasklog set ftaskstatus=? where fid=?", new Object[] {"A", 401L});
        runMain(500, "K");
        Host.awaitPool();
        assertEquals("A", TaskData.task(500).getString("taskstatus"));
        assertEquals(Collections.singletonList("a"), TaskData.RUNS);
        assertTrue(TaskData.mutexes().isEmpty());
    }

    @Test
    void anEmptySplitFailsTheMainTask() {
        TaskData.scheme(7, "");
        // With no items the split returns nothing, so the main task fails with D and holds no
        // mutex row.
        mainLog(500, 7);
        assertThrows(KDException.class, () -> runMain(500, "K"));
        DynamicObject main = TaskData.task(500);
        assertEquals("D", main.getString("taskstatus"));
        assertEquals("任务参数拆分没有返回子任务参数。", main.getString("log"));
        assertTrue(TaskData.mutexes().isEmpty());
    }
}
