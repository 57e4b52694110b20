/*
 * Calls the push-with-config implementation directly on batches of unsaved sub-tasks and checks
 * the result of each task. Each task points to config 800 and carries its push data under "data"
 * in param_tag. The first test shows that rows of one source bill merge into one target bill, and
 * that a task with an empty line number fails alone. The second test uses a validator on the
 * target bill's submit, which refuses remark FAIL, to show that a bill failing there fails only
 * its own task while the other task's bill is saved with status C.
 */
package kd.mpscmm.msbd.mservice.scmcbillapi;

import static kd.mpscmm.msbd.ApiFixture.pushData;
import static kd.mpscmm.msbd.ApiFixture.pushScene;
import static kd.mpscmm.msbd.ApiFixture.targetBills;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.validate.AbstractValidator;
import standin.Host;

/** J15 the push-with-config scene plug-in on a batch of sub-tasks. */
class SCMCBotpApiServiceImplTest {

    /** Registered on the submit of t003_tarbill (test plugins): refuses a bill whose remark is "FAIL". */
    public static class RefuseFailRemark extends AbstractValidator {
        /**
         * Walks every bill of the operation and adds a message for each one whose remark is FAIL;
         * the second test shows that such a bill fails its task.
         */
        @Override
        public void validate() {
            for (ExtendedDataEntity bill : dataEntities) {
                if ("FAIL".equals(bill.getDataEntity().getString("remark"))) {
                    addMessage(bill, "备注为FAIL，不能提交。");
                }
            }
        }
    }

    @BeforeEach
    void reset() {
        Host.reset();
        pushScene(false, 100);
    }

    /**
     * Wraps the data map as {"data": ...} JSON in param_tag, which is the shape invoke reads, and
     * keys the result by the given id.
     */
    private static DynamicObject task(long id, Map<String, Object> data) {
        DynamicObject task = new DynamicObject(EntityMetadataCache.getDataEntityType("msbd_apisubtask"));
        task.set("id", id);
        task.set("apiproxy", 800L);
        Map<String, Object> param = new HashMap<>();
        param.put("data", data);
        task.set("param_tag", JSON.toJSONString(param));
        return task;
    }

    @Test
    void eachTaskGetsItsOwnResultAndTheGoodOnesTheirBills() {
        // lineno is an empty string, so task 3 fails on the line-number check with the message
        // asserted below.
        Map<String, Object> empty = JSON.parseObject("{matchsrc:{lineno:'',other:1},tarbillassign:{}}");
        Map<Long, ApiResult> results = new SCMCBotpApiServiceImpl().invoke(Arrays.asList(
                task(1L, pushData("L1", "R1", "N1")), task(2L, pushData("L2", "R2", "N2")), task(3L, empty)));
        assertTrue(results.get(1L).getSuccess());
        assertTrue(results.get(2L).getSuccess());
        assertFalse(results.get(3L).getSuccess());
        assertEquals("匹配源单参数“行号（lineno）”为空或参数类型错误。", results.get(3L).getMessage());
        // L1 and L2 are rows of one source bill: one target bill with both rows
        DynamicObject[] bills = targetBills();
        assertEquals(1, bills.length);
        assertEquals("C", bills[0].getString("billstatus"));
        assertEquals(2, bills[0].getDynamicObjectCollection("billentry").size());
        for (DynamicObject row : bills[0].getDynamicObjectCollection("billentry")) {
            // Each row keeps the note of its own task: source entry 501 came from L1 with N1, and
            // the other row from L2 with N2.
            assertEquals(row.getLong("srcbillentryid") == 501L ? "N1" : "N2", row.getString("note"));
        }
    }

    @Test
    void aBillFailingTheSecondOperationLeavesTheOtherTaskSuccessful() {
        Map<Long, ApiResult> results = new SCMCBotpApiServiceImpl().invoke(Arrays.asList(
                task(1L, pushData("L1", "R1", "N1")), task(2L, pushData("L3", "FAIL", "N3"))));
        assertTrue(results.get(1L).getSuccess(), results.get(1L).getMessage());
        assertFalse(results.get(2L).getSuccess());
        DynamicObject[] bills = targetBills();
        // Only task 1's bill is left, with status C and remark R1.
        assertEquals(1, bills.length);
        assertEquals("C", bills[0].getString("billstatus"));
        assertEquals("R1", bills[0].getString("remark"));
    }
}
