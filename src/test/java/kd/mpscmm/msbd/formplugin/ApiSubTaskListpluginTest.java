/*
 * Tests the retry operation of the sub-task list. A push call through ScmcOpenApiService fails
 * because no source bill matches its params. The source bill is then stored and retry is run from
 * the list. The retried sub-task turns successful, a second retry of the now successful sub-task
 * is refused, and only one target bill is ever created.
 */
package kd.mpscmm.msbd.formplugin;

import static kd.mpscmm.msbd.ApiData.save;
import static kd.mpscmm.msbd.ApiFixture.params;
import static kd.mpscmm.msbd.ApiFixture.pushData;
import static kd.mpscmm.msbd.ApiFixture.pushScene;
import static kd.mpscmm.msbd.ApiFixture.subTasks;
import static kd.mpscmm.msbd.ApiFixture.targetBills;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.mservice.ScmcOpenApiService;
import standin.FormView;
import standin.Host;

/** J11 the sub-task list: retry of a failed sub-task. */
class ApiSubTaskListpluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
        pushScene(false, 100);
    }

    @Test
    void retryRunsAFailedSubTaskAgain() {
        // The params ask for line L9 while no source bill exists yet, so the sub-task fails with
        // the no-match message.
        new ScmcOpenApiService().invokeScmcOpenApi("R1", "PUSH-T", "t003", params(pushData("L9", "R9", "N9")), null);
        DynamicObject sub = subTasks()[0];
        assertEquals("FAIL", sub.getString("status"));
        assertTrue(sub.getString("result").startsWith("根据匹配源单参数查询不到单据，请确认参数是否正确。"));

        // Source bill 520 now has a row with line L9, material M9 and qty 9, which matches the
        // earlier params.
        save("t003_srcbill", "{id:520,billno:'SRC-9',billstatus:'C',billentry:[{id:521,lineno:'L9',material:'M9',qty:9,price:1}]}");
        FormView list = Host.openList("msbd_apisubtask_list");
        list.selectListRows(sub.getPkValue());
        list.invokeOperation("retry");
        assertEquals("重试完成。", list.getSuccessNotifications().get(0));
        assertEquals("refresh", list.getOperations().get(0).operateKey);
        DynamicObject retried = subTasks()[0];
        assertEquals("SUC", retried.getString("status"));
        // count reads 2 after the failed run and the retry.
        assertEquals(2, retried.getInt("count"));
        assertEquals(1, targetBills().length);

        list.invokeOperation("retry");
        // A successful sub-task is not retried, so the number of target bills stays at one.
        assertEquals("执行状态为执行成功的子任务，不允许重试。", list.getErrorNotifications().get(0));
        assertEquals(1, targetBills().length);
    }
}
