/*
 * Runs the open-API entry and the exposed botp entry on a push scene that is set with async off
 * and a limit of 100. The main test checks that two data rows become two sub-tasks under the main
 * task of the unique key, that each sub-task gives one target bill with status C, and that
 * repeating the key returns the stored answer without pushing again. The other tests cover the
 * exposed service, an unknown scene that gets a default config when an implementation class name
 * is passed, and the refusal of a disabled scene.
 */
package kd.mpscmm.msbd.mservice;

import static kd.mpscmm.msbd.ApiFixture.mainTask;
import static kd.mpscmm.msbd.ApiFixture.params;
import static kd.mpscmm.msbd.ApiFixture.pushData;
import static kd.mpscmm.msbd.ApiFixture.pushScene;
import static kd.mpscmm.msbd.ApiFixture.subTasks;
import static kd.mpscmm.msbd.ApiFixture.targetBills;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.mpscmm.msbd.mservice.exposeapi.SCMCBotpApiService;
import standin.Host;

/** J12 invokeScmcOpenApi and J13 doScmcBillBotpApi, run synchronously on the push scene. */
class ScmcOpenApiServiceTest {

    @BeforeEach
    void reset() {
        Host.reset();
        // With async off, each call returns its final status in the result data instead of an
        // acknowledgement.
        pushScene(false, 100);
    }

    @Test
    void invokeScmcOpenApiPushesOneTargetBillPerSubTask() {
        CustomApiResult<String> result = new ScmcOpenApiService().invokeScmcOpenApi("U1", "PUSH-T", "t003",
                params(pushData("L1", "R1", "N1"), pushData("L3", "R3", "N3")), null);
        // The result message is used as the failure text, so a failed call shows its reason.
        assertTrue(result.getStatus(), result.getMessage());
        JSONObject answer = JSON.parseObject(result.getData());
        assertEquals("SUC", answer.getString("status"));
        assertEquals("执行成功。", answer.getString("responseparam"));

        DynamicObject[] subs = subTasks();
        assertEquals(2, subs.length);
        for (DynamicObject sub : subs) {
            assertEquals("SUC", sub.getString("status"));
            // Each sub-task holds exactly one data row, so its count is 1.
            assertEquals(1, sub.getInt("count"));
            assertEquals(mainTask("U1").getPkValue(), sub.getDynamicObject("ptask").getPkValue());
        }
        // A sorted set makes the check independent of the order in which bills are loaded.
        Set<String> made = new TreeSet<>();
        for (DynamicObject bill : targetBills()) {
            DynamicObject row = bill.getDynamicObjectCollection("billentry").get(0);
            made.add(bill.getString("billstatus") + " " + bill.getString("remark") + " " + row.getString("material") + " "
                    + row.getBigDecimal("qty").intValue() + " " + row.getString("note") + " " + row.getLong("srcbillentryid"));
        }
        // Each string packs status, remark, material, quantity, note and source entry id; for
        // example, data row L1 with R1/N1 became a bill with status C on source entry 501,
        // material M1, quantity 10.
        assertEquals(new TreeSet<>(Arrays.asList("C R1 M1 10 N1 501", "C R3 M3 30 N3 511")), made);

        // the same unique key again: the stored answer, nothing runs twice
        CustomApiResult<String> again = new ScmcOpenApiService().invokeScmcOpenApi("U1", "PUSH-T", "t003",
                params(pushData("L1", "R1", "N1")), null);
        // The second call carries only one row, yet it gets the stored SUC answer and the bill
        // count stays at 2.
        assertEquals("SUC", JSON.parseObject(again.getData()).getString("status"));
        assertEquals(2, targetBills().length);
    }

    @Test
    void doScmcBillBotpApiPushesWithThePushPlugin() {
        // No implementation class is passed here, yet the scene's push plug-in runs and makes one
        // bill carrying R2 and N2.
        CustomApiResult<String> result = new SCMCBotpApiService().doExposeWithScene("U2", "PUSH-T", "t003",
                params(pushData("L2", "R2", "N2")));
        assertTrue(result.getStatus(), result.getMessage());
        assertEquals("SUC", JSON.parseObject(result.getData()).getString("status"), result.getData());
        DynamicObject[] bills = targetBills();
        assertEquals(1, bills.length);
        assertEquals("R2", bills[0].getString("remark"));
        assertEquals("N2", bills[0].getDynamicObjectCollection("billentry").get(0).getString("note"));
    }

    @Test
    void unknownSceneGetsADefaultConfigAndADisabledOneIsRefused() {
        // The last argument names the implementation class; although NEW-SCENE has no config, the
        // call succeeds and its data mentions U3.
        CustomApiResult<String> result = new ScmcOpenApiService().invokeScmcOpenApi("U3", "NEW-SCENE", "b",
                params(pushData("L1", "R1", "N1")), "kd.mpscmm.msbd.mservice.scmcbillapi.SCMCBotpApiServiceImpl");
        assertTrue(result.getStatus());
        assertTrue(result.getData().contains("U3"), result.getData());
        // Config 800 is the one behind PUSH-T, as the refusal message below shows; once it is
        // saved disabled, every later call on that scene gets 999.
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {disable(800L)});
        CustomApiResult<String> refused = new ScmcOpenApiService().invokeScmcOpenApi("U4", "PUSH-T", "b",
                params(pushData("L1", "R1", "N1")), null);
        assertEquals("999", refused.getErrorCode());
        assertEquals("场景编码为PUSH-T的外部集成配置已禁用，请启用后重试。", refused.getMessage());
    }

    /**
     * Loads the stored config and sets enable to "0" without saving it, so the caller must save
     * the object for the change to take effect.
     */
    private static DynamicObject disable(long id) {
        DynamicObject cfg = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(id, "msbd_tree_apiproxycfg");
        cfg.set("enable", "0");
        return cfg;
    }
}
