/*
 * Checks the asynchronous side of the API task engine through the open-API service and the slot
 * helper. Each test starts from an emptied host, then seeds either a push scene or raw config and
 * sub-task rows. The async test must wait for the host pool before it reads sub-tasks, because the
 * call returns only an acknowledgement naming the unique key. The slot test shows that the free
 * count is the smaller of a scene's headroom and the global headroom, and that the global limit is
 * read from a parameter row.
 */
package kd.mpscmm.msbd.helper;

import static kd.mpscmm.msbd.ApiData.save;
import static kd.mpscmm.msbd.ApiFixture.mainTask;
import static kd.mpscmm.msbd.ApiFixture.params;
import static kd.mpscmm.msbd.ApiFixture.pushData;
import static kd.mpscmm.msbd.ApiFixture.pushScene;
import static kd.mpscmm.msbd.ApiFixture.subTasks;
import static kd.mpscmm.msbd.ApiFixture.targetBills;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.mservice.ScmcOpenApiService;
import standin.Host;

/** J14 the task engine: asynchronous run through the dispatcher, the throttle and the free slots. */
class ApiServiceHelperTest {

    @BeforeEach
    void reset() {
        // Clearing stored data here lets counts such as subTasks().length start from zero in every
        // test.
        Host.reset();
    }

    @Test
    void asyncRequestRunsThroughTheDispatcher() {
        // The true flag takes the call down the path that answers before any work runs, as the
        // acknowledgement below shows; 100 is the scene limit.
        pushScene(true, 100);
        CustomApiResult<String> result = new ScmcOpenApiService().invokeScmcOpenApi("A1", "PUSH-T", "t003",
                params(pushData("L1", "R1", "N1"), pushData("L3", "R3", "N3")), null);
        assertEquals("已接收请求，正在处理中。请稍候，可以通过幂等因子“A1”查询结果。", result.getData());
        // Without this wait the loop could read sub-tasks that the pool has not finished.
        Host.awaitPool();
        for (DynamicObject sub : subTasks()) {
            assertEquals("SUC", sub.getString("status"), sub.getString("result_tag"));
            assertEquals("t003", sub.getString("batchid"));
        }
        assertEquals("SUC", mainTask("A1").getString("status"));
        assertEquals(2, targetBills().length);
    }

    @Test
    void aSyncRequestOverTheSceneLimitIsRefusedAndLeavesNoTask() {
        // A limit of 1 against two data rows makes sub-task creation fail with code 999, and
        // nothing is saved.
        pushScene(false, 1);
        CustomApiResult<String> result = new ScmcOpenApiService().invokeScmcOpenApi("T1", "PUSH-T", "t003",
                params(pushData("L1", "R1", "N1"), pushData("L3", "R3", "N3")), null);
        assertEquals("999", result.getErrorCode());
        assertEquals("代理接口子任务创建异常：kd.bos.exception.KDBizException: 系统已达到限流阀值，请稍后重试。。", result.getMessage());
        assertEquals(0, subTasks().length);
        assertEquals(0, targetBills().length);
    }

    @Test
    void freeSlotsAreTheSmallerOfSceneAndTotalHeadroom() {
        // Scene 800 allows 5 jobs; scene 801 has joblimit 0, which the 998 below shows does not
        // mean zero slots.
        save("msbd_tree_apiproxycfg", "{id:800,number:'S1',joblimit:5}");
        save("msbd_tree_apiproxycfg", "{id:801,number:'S2',joblimit:0}");
        for (int i = 0; i < 3; i++) {
            save("msbd_apisubtask", "{apiproxy:800,status:'EXEC'}");
        }
        save("msbd_apisubtask", "{apiproxy:800,status:'WAIT'}");
        save("msbd_apisubtask", "{apiproxy:801,status:'EXEC'}");
        save("msbd_apisubtask", "{apiproxy:801,status:'EXEC'}");
        // For 800, only the 3 EXEC rows count and the WAIT row does not, so the result is 5 - 3 =
        // 2.
        assertEquals(2, ApiServiceHelper.getTaskSlot(800L));
        assertEquals(998, ApiServiceHelper.getTaskSlot(801L));
        DynamicObject limit = save("im_invdbparam", "{key:'scmc_api_job_limit',value:'6'}");
        // A global limit of 6 against the 5 EXEC rows of both scenes leaves 1, which is below the
        // scene's 2.
        assertEquals(1, ApiServiceHelper.getTaskSlot(800L));
        limit.set("value", "5");
        SaveServiceHelper.save(new DynamicObject[] {limit});
        // With the limit saved as 5, global headroom is 5 - 5 = 0, and that overrides scene 801's
        // large free count.
        assertEquals(0, ApiServiceHelper.getTaskSlot(801L));
    }
}
