/*
 * Checks that releasemutex, run over a main task, one of its subtasks and a combined task, deletes
 * the mutex rows of the main and combined tasks and keeps the row held by the subtask.
 */
package kd.mpscmm.msbd.partitiontask.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.mpscmm.msbd.partitiontask.TaskData;
import standin.Host;

class PartitionTaskReleaseMutexOpTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void releaseMutexFreesTheKeysOfMainAndCombinedTasksOnly() {
        TaskData.save("msbd_tasklog", "{id:600,maintasklogid:600,ismaintask:true,taskstatus:'B'}");
        TaskData.save("msbd_tasklog", "{id:601,maintasklogid:600,ismaintask:false,taskstatus:'B'}");
        TaskData.save("msbd_tasklog", "{id:610,ismaintask:false,iscombin:true,taskstatus:'B'}");
        // Each key is held by one task id: K1 by main task 600, K2 by subtask 601, K3 by combined
        // task 610.
        for (Object[] mutex : new Object[][] {{"K1", 600L}, {"K2", 601L}, {"K3", 610L}}) {
            DB.execute(DBRoute.of("scm"), "insert into t_msbd_partitiontaskmutex(fmutexkey,fmaintaskid) values(?,?)", mutex);
        }
        assertTrue(Host.runOperationOnPks("msbd_tasklog", "releasemutex", 600L, 601L, 610L).isSuccess());
        // Only the subtask's row remains, shown in mutexes() as key=mainTaskId.
        assertEquals(Collections.singletonList("K2=601"), TaskData.mutexes());
    }
}
