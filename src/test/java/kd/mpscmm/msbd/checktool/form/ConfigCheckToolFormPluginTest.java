/*
 * Drives the check-tool form through Host the way a user would. It opens the form over seeded
 * check items and logs, clicks its tips buttons, selects grid rows and invokes operations. It then
 * reads back the grid model, the notifications and the saved logs. Every test starts from
 * Host.reset(), and its records are saved with CheckData.save before Host.openForm, because the
 * grid's rows and statuses are the ones asserted right after opening.
 */
package kd.mpscmm.msbd.checktool.form;

import static kd.mpscmm.msbd.checktool.CheckData.log;
import static kd.mpscmm.msbd.checktool.CheckData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import standin.FormView;
import standin.Host;

class ConfigCheckToolFormPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void openListsEnabledItemsWithTheirLogsAndTogglesTips() {
        // An extra item with enable false is saved, and the expected count of 12 grid rows holds
        // only if the form leaves it out.
        save("msbd_checkitem", "{id:1013,number:'CK-ITEM-013',enable:false}");
        // This log belongs to item 1002, which lands in row 1, so row 1 shows status C and takes
        // the log's createtime as its check time, while row 0 has no log and shows A.
        save("msbd_check_log", "{checkitem:1002,checkstatus:'C',ckresult:'success',enable:'1',createtime:'2026-12-01 08:00:00'}");
        FormView view = Host.openForm("msbd_checktool");
        assertEquals(12, view.getModel().getEntryEntity("entryentity").size());
        assertEquals("CK-ITEM-001", ((DynamicObject) view.getModel().getValue("checkitem", 0)).getString("number"));
        assertEquals("A", view.getModel().getValue("checkstatus", 0));
        assertEquals("C", view.getModel().getValue("checkstatus", 1));
        assertEquals("2026-12-01 08:00:00", view.getModel().getValue("checktime", 1));
        EntryGrid grid = view.getControl("entryentity");
        // viewlog stays hidden both for the row without a log and for the row whose log is a
        // success; the begincheck test expects it uncovered once the result is fail.
        assertEquals(Collections.singletonList("viewlog"), grid.getHiddenOperateItems("detail", 0));
        assertEquals(Collections.singletonList("viewlog"), grid.getHiddenOperateItems("detail", 1));
        assertFalse(view.isVisible("tipscontent"));
        // Opening the tips shows the content and hides the open button itself; closing likewise
        // hides the close button.
        view.click("opentips");
        assertTrue(view.isVisible("tipscontent"));
        assertFalse(view.isVisible("opentips"));
        view.click("closetips");
        assertFalse(view.isVisible("closetips"));
    }

    @Test
    void resetDeletesTheSelectedItemsLogsOnly() {
        save("msbd_check_log", "{checkitem:1001,checkstatus:'C',ckresult:'fail',enable:'1'}");
        save("msbd_check_log", "{checkitem:1002,checkstatus:'C',ckresult:'fail',enable:'1'}");
        FormView view = Host.openForm("msbd_checktool");
        // With no row selected, reset only raises a tip asking for a selection, and item 1001's
        // log survives.
        view.invokeOperation("reset");
        assertEquals("请选择要执行的数据。", view.getTipNotifications().get(0));
        assertNotNull(log(1001));
        // Row 0 is item 1001, so only its log is deleted, 1002's stays, and the row falls back to
        // status A.
        view.selectRows("entryentity", 0);
        view.invokeOperation("reset");
        assertNull(log(1001));
        assertNotNull(log(1002));
        assertEquals("重置成功。", view.getSuccessNotifications().get(0));
        assertEquals("A", view.getModel().getValue("checkstatus", 0));
    }

    @Test
    void beginCheckRunsTheItemThroughTheScheduledTaskIntoItsLog() {
        FormView view = Host.openForm("msbd_checktool");
        view.selectRows("entryentity", 3);
        view.invokeOperation("begincheck");
        // begincheck hands the work to a background task, so the pool is awaited before the log is
        // read.
        Host.awaitPool();
        DynamicObject log = log(1004);
        assertEquals("C", log.getString("checkstatus"));
        assertEquals("fail", log.getString("ckresult"));
        assertEquals("暂无启用的库存查询配置，请先启用后再进行检查。",
                log.getDynamicObjectCollection("entryentity").get(0).getString("log"));
        // The grid's result and time are read after refresh, and with a fail result viewlog is no
        // longer hidden on row 3.
        view.invokeOperation("refresh");
        assertEquals("fail", view.getModel().getValue("checkresult", 3));
        assertNotNull(view.getModel().getValue("checktime", 3));
        assertTrue(((EntryGrid) view.getControl("entryentity")).getHiddenOperateItems("detail", 3).isEmpty());
    }

    @Test
    void beginCheckRefusesARunningItem() {
        save("msbd_check_log", "{checkitem:1001,checkstatus:'B',enable:'1'}");
        FormView view = Host.openForm("msbd_checktool");
        // Row 0 (item 1001) is running in B; the tip names it as row 1, one-based, and the whole
        // start is refused, so row 1's item 1002 gets no log either.
        view.selectRows("entryentity", 1, 0);
        view.invokeOperation("begincheck");
        Host.awaitPool();
        assertEquals("第1行，执行中的数据不可以执行，请重新选择。", view.getTipNotifications().get(0));
        assertNull(log(1002));
    }

    @Test
    void anItemLeftWithTwoLogRowsByTwoStartsCanBeCheckedAgain() {
        // two users started the new item at once: the run finished one log row, the other stayed in B
        save("msbd_check_log", "{checkitem:1004,checkstatus:'C',ckresult:'fail',enable:'1'}");
        save("msbd_check_log", "{checkitem:1004,checkstatus:'B',enable:'1'}");
        FormView view = Host.openForm("msbd_checktool");
        view.selectRows("entryentity", 3);
        view.invokeOperation("begincheck");
        Host.awaitPool();
        // A leftover B row beside a finished C row does not block the start: no tip, only the
        // started message.
        assertTrue(view.getTipNotifications().isEmpty());
        assertEquals("检查任务已开始执行，请点击刷新按钮查看检查结果。", view.getSuccessNotifications().get(0));
    }

    @Test
    void viewLogOpensTheDetailWithTheItemsExplanation() {
        FormView view = Host.openForm("msbd_checktool");
        view.selectRows("entryentity", 3);
        view.invokeOperation("viewlog");
        // With no log for the item, viewlog gives a tip and opens nothing.
        assertEquals("暂无日志信息，点击开始检查再查看日志。", view.getTipNotifications().get(0));
        DynamicObject log = save("msbd_check_log", "{checkitem:1004,checkstatus:'C',ckresult:'warning',enable:'1',"
                + "entryentity:[{ckfield:'dimx',checkresult:'warning'},{ckfield:'dimy',checkresult:'fail'}]}");
        view.invokeOperation("viewlog");
        FormView detail = view.getLastShownView();
        assertEquals("msbd_check_log_detail", detail.getFormId());
        // The detail opens read-only on the very log saved above.
        assertEquals(OperationStatus.VIEW, detail.getFormShowParameter().getStatus());
        assertEquals(log.getPkValue(), detail.getModel().getDataEntity().getPkValue());
        // Each detail row's explanation follows its own checkresult: the warning row gets one
        // text, the fail row another.
        assertTrue(detail.getModel().getValue("resultexplain", 0).toString().startsWith("只有部分库存查询配置"));
        assertTrue(detail.getModel().getValue("resultexplain", 1).toString().startsWith("所有库存查询配置都没有"));
    }
}
