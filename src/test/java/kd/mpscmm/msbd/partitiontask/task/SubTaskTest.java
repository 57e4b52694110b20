/*
 * Covers SubTask's retry and skip rules, through full main-task runs and through direct SubTask
 * runs. FAIL_ONCE makes Run throw only on an item's first run. With retries on, the item succeeds
 * on its second run; with retries off, it stays failed and keeps the exception message. The last
 * test runs SubTask on logs already in E and A and shows that neither reaches the executor.
 */
package kd.mpscmm.msbd.partitiontask.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.partitiontask.TaskData;
import standin.Host;

class SubTaskTest {

    @BeforeEach
    void reset() {
        Host.reset();
        TaskData.clear();
    }

    /**
     * Subtask statuses in number order, so index 1 is item b.
     */
    private static List<String> statuses(long mainId) {
        return TaskData.subTasks(mainId).stream().map(s -> s.getString("taskstatus")).collect(Collectors.toList());
    }

    @Test
    void aFailedSubtaskIsRetriedAfterTheIntervalAndTheRestRunOn() {
        // One retry after an interval of 1; the check below that at least 1000 ms passed shows the
        // interval is counted in seconds.
        TaskData.scheme(7, "retrywhenfail:true,retrytime:1,retryinterval:1");
        TaskData.FAIL_ONCE.add("b");
        MainPartitionTaskTest.mainLog(500, 7, "a", "b", "c");
        long start = System.currentTimeMillis();
        MainPartitionTaskTest.runMain(500, "K");
        Host.awaitPool();

        assertTrue(System.currentTimeMillis() - start >= 1000);
        // b runs twice, failing once and then succeeding on the retry.
        assertEquals(Arrays.asList("a", "b", "b", "c"), TaskData.RUNS.stream().sorted().collect(Collectors.toList()));
        assertEquals(Arrays.asList("A", "A", "A"), statuses(500));
        DynamicObject b = TaskData.subTasks(500).get(1);
        // times counts both runs of b, and retrytimeremain falls from 1 to 0.
        assertEquals(2, b.getInt("times"));
        assertEquals(0, b.getInt("retrytimeremain"));
        assertTrue(TaskData.mutexes().isEmpty());
    }

    @Test
    void withoutRetriesAFailedSubtaskStaysFailedWithItsMessage() {
        // retrytime 3 has no effect with retrywhenfail false: b runs once and ends in D.
        TaskData.scheme(7, "retrywhenfail:false,retrytime:3");
        TaskData.FAIL_ONCE.add("b");
        MainPartitionTaskTest.mainLog(500, 7, "a", "b", "c");
        MainPartitionTaskTest.runMain(500, "K");
        Host.awaitPool();

        assertEquals(Arrays.asList("A", "D", "A"), statuses(500));
        assertEquals("item b failed", TaskData.subTasks(500).get(1).getString("log"));
        assertEquals(3, TaskData.RUNS.size());
        assertTrue(TaskData.mutexes().isEmpty());
    }

    @Test
    void aFinishedOrClosedSubtaskIsNotRunAgain() {
        TaskData.scheme(7, "");
        // 501 is closed (E) and 502 is done (A); SubTask must not call Run for either, and 501
        // stays E.
        TaskData.save("msbd_tasklog", "{id:501,maintasklogid:500,ismaintask:false,taskstatus:'E',schemeid:7,param_tag:'{item:1}'}");
        TaskData.save("msbd_tasklog", "{id:502,maintasklogid:500,ismaintask:false,taskstatus:'A',schemeid:7,param_tag:'{item:2}'}");
        for (long id : new long[] {501, 502}) {
            Map<String, Object> params = new HashMap<>();
            params.put("taskid", id);
            Host.runTask(SubTask.class.getName(), params);
        }
        assertTrue(TaskData.RUNS.isEmpty());
        assertEquals("E", TaskData.task(501).getString("taskstatus"));
    }
}
