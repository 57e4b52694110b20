/*
 * Drives PartitionTaskBuilder end to end against scheme PT7 from TaskData. execute returns the
 * main task id, and Host.awaitPool() lets the pooled subtasks finish. The test then checks the
 * main log, one subtask per item, the items in TaskData.RUNS, the mutex table and the partition
 * cache. The second test covers the builder's argument checks: some throw in a setter, others only
 * at build or at execute.
 */
package kd.mpscmm.msbd.partitiontask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.mpscmm.msbd.partitiontask.task.PartitionTaskHelper;
import standin.Host;

class PartitionTaskBuilderTest {

    @BeforeEach
    void reset() {
        Host.reset();
        TaskData.clear();
    }

    @Test
    void executeLogsTheMainTaskAndItsSubtasksRunToTheEnd() {
        // Scheme id 7 is saved with number PT7, which setSchemeNumber looks up.
        TaskData.scheme(7, "");
        Map<String, Object> param = new HashMap<>();
        param.put("items", Arrays.asList("a", "b", "c"));
        Long mainId = new PartitionTaskBuilder().setSchemeNumber("PT7").setAppId("msbd").setParam(param)
                .setMutexKey("stock-2026").build().execute();
        // Subtasks run on a pool; without waiting, statuses and RUNS could still be incomplete.
        Host.awaitPool();

        DynamicObject main = TaskData.task(mainId);
        assertEquals("A", main.getString("taskstatus"));
        assertTrue(main.getBoolean("ismaintask"));
        assertEquals(7L, main.getLong("schemeid"));
        assertEquals("{\"items\":[\"a\",\"b\",\"c\"]}", main.getString("param_tag"));
        assertTrue(main.getString("number").startsWith("PT7"));
        List<DynamicObject> subs = TaskData.subTasks(mainId);
        assertEquals(3, subs.size());
        for (int i = 0; i < 3; i++) {
            // Subtask numbers are the scheme number, 13 digits, then #n, where n starts at 1 in
            // number order.
            assertTrue(subs.get(i).getString("number").matches("PT7\\d{13}#" + (i + 1)));
            assertEquals("A", subs.get(i).getString("taskstatus"));
        }
        // Sorted because pool threads may run the items in any order.
        assertEquals(Arrays.asList("a", "b", "c"), TaskData.RUNS.stream().sorted().collect(Collectors.toList()));
        // The mutex key travels in each subtask's params; after all subtasks finish, the mutex row
        // and the main task's cache entry are gone.
        assertTrue(subs.get(0).getString("param_tag").contains("\"mutexkey\":\"stock-2026\""));
        assertTrue(TaskData.mutexes().isEmpty());
        assertFalse(PartitionTaskHelper.getPartitionCache().contains(String.valueOf(mainId)));
    }

    @Test
    void builderChecksSchemeAndMutexKey() {
        TaskData.scheme(7, "");
        // An unknown scheme number throws already in the setter, and the message names it.
        KDBizException unknown = assertThrows(KDBizException.class, () -> new PartitionTaskBuilder().setSchemeNumber("PT8"));
        assertTrue(unknown.getMessage().contains("PT8"));
        // A 256-character mutex key is rejected in the setter.
        assertThrows(KDBizException.class, () -> new PartitionTaskBuilder().setMutexKey(StringUtils.repeat('k', 256)));
        // Building without any scheme gives IllegalArgumentException, while an unknown scheme id
        // passes build and fails only in execute, naming 99.
        assertThrows(IllegalArgumentException.class, () -> new PartitionTaskBuilder().setAppId("msbd").build());
        KDBizException noScheme = assertThrows(KDBizException.class, () -> new PartitionTaskBuilder().setSchemeId(99L).build().execute());
        assertTrue(noScheme.getMessage().contains("99"));
    }
}
