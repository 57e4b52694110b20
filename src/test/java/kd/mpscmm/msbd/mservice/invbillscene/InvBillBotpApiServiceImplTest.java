/*
 * Drives the inventory push-scene implementation directly with three hand-built sub-tasks in one
 * invoke call, and reads the results by task id. The good task's rows carry physical source row
 * ids 9001 and 9002 in multitenant_extra.relationentryid, and the single target bill shows them
 * mapped to direct source rows 501 and 502 of source bill 500. Rows that share one physical row
 * stay split with their own quantities. A badly formatted date fails only its own task, and a task
 * holding only the header fails on missing data.
 */
package kd.mpscmm.msbd.mservice.invbillscene;

import static kd.mpscmm.msbd.ApiFixture.pushScene;
import static kd.mpscmm.msbd.ApiFixture.targetBills;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.mpscmm.msbd.mservice.invbillscene.invbillapi.InvBillBotpApiServiceImpl;
import standin.Host;

/** J16 the inventory push scene: push from the direct source bill, split rows per value group, save to audit. */
class InvBillBotpApiServiceImplTest {

    /**
     * Source and target bill types, the botp id and the keys for matching bill and entry ids are
     * shared by every task below.
     */
    private static final String HEAD = "srcbilltype:'t003_srcbill',tarbilltype:'t003_tarbill',botpid:'900',"
            + "billidmatchkey:'billno',entryidmatchkey:'billentry.srcsysentryid',entryidkey:'billentry'";

    @BeforeEach
    void reset() {
        Host.reset();
        pushScene(false, 100);
    }

    /**
     * Builds an unsaved sub-task holding only an id and the raw JSON parameter; invoke keys its
     * results by this id.
     */
    private static DynamicObject task(long id, String paramTag) {
        DynamicObject task = new DynamicObject(EntityMetadataCache.getDataEntityType("msbd_apisubtask"));
        task.set("id", id);
        task.set("param_tag", paramTag);
        return task;
    }

    @Test
    void physicalSourceRowsAreMappedToTheDirectSourceAndSplit() throws Exception {
        // N1a and N1b point to the same physical row 9001 with quantities 4 and 6, and N2 gives no
        // quantity at all.
        String data = "{" + HEAD + ",data:{srcsysbillid:7000,dirsrcbillid:500,billinfo:{remark:'入库',biztime:'2026-12-01',"
                + "billentry:[{note:'N1a',qty:4,multitenant_extra:{relationentryid:9001}},"
                + "{note:'N1b',qty:6,multitenant_extra:{relationentryid:9001}},"
                + "{note:'N2',multitenant_extra:{relationentryid:9002}}]}}}";
        // '1.12.2026' does not fit yyyy-MM-dd, so this task fails with the date-format message
        // while task 1 still succeeds.
        String badDate = "{" + HEAD + ",data:{srcsysbillid:7000,dirsrcbillid:500,billinfo:{biztime:'1.12.2026',"
                + "billentry:[{note:'X',multitenant_extra:{relationentryid:9002}}]}}}";
        Map<Long, ApiResult> results = new InvBillBotpApiServiceImpl().invoke(Arrays.asList(task(1L, data),
                task(2L, badDate), task(3L, "{" + HEAD + "}")));
        assertTrue(results.get(1L).getSuccess(), results.get(1L).getMessage());
        assertFalse(results.get(2L).getSuccess());
        assertEquals("日期须为“yyyy-MM-dd”格式。", results.get(2L).getMessage());
        assertEquals("执行入参：“data”不能为空。", results.get(3L).getMessage());

        DynamicObject[] bills = targetBills();
        // Only task 1 produces a bill, because tasks 2 and 3 fail before saving.
        assertEquals(1, bills.length);
        DynamicObject bill = bills[0];
        assertEquals("C", bill.getString("billstatus"));
        assertEquals("入库", bill.getString("remark"));
        assertEquals("2026-12-01", new SimpleDateFormat("yyyy-MM-dd").format(bill.getDate("biztime")));
        Map<String, String> rows = new TreeMap<>();
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            rows.put(row.getString("note"), row.getLong("srcbillentryid") + " " + row.getString("material") + " "
                    + row.getBigDecimal("qty").stripTrailingZeros().toPlainString());
        }
        // N1a and N1b both land on direct source row 501 with material M1 and keep 4 and 6, while
        // N2 lands on 502 with material M2 and quantity 20, although its data gave none.
        assertEquals("{N1a=501 M1 4, N1b=501 M1 6, N2=502 M2 20}", rows.toString());
    }
}
