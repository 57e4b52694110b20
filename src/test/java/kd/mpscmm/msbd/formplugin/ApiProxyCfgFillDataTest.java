/*
 * Checks the fillindata operation. It opens the target bill list as a pick list and writes values
 * from the picked bill into the sample column of the assign rows. reset stores target bill 600
 * with a remark and one entry row whose note is set.
 */
package kd.mpscmm.msbd.formplugin;

import static kd.mpscmm.msbd.ApiData.save;
import static kd.mpscmm.msbd.ApiFixture.pushScene;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import standin.FormView;
import standin.Host;

/** J7 filling the assign rows' sample values from a real target bill. */
class ApiProxyCfgFillDataTest {

    @BeforeEach
    void reset() {
        Host.reset();
        pushScene(false, 100);
        save("t003_tarbill", "{id:600,billno:'T-1',billstatus:'C',remark:'示例备注',billentry:[{note:'示例说明',qty:5}]}");
    }

    @Test
    void samplesComeFromTheBillPickedInTheTargetList() {
        FormView form = Host.openForm("msbd_tree_apiproxycfg", 800L);
        form.invokeOperation("fillindata");
        FormView list = form.getLastShownView();
        ListShowParameter parameter = list.getFormShowParameter();
        assertEquals("t003_tarbill", parameter.getBillFormId());
        assertEquals("botp_draw", parameter.getCustomParam("bos_call_source_type"));
        // the first load of the pick list shows nothing
        assertTrue(list.getListRows().isEmpty());
        // The api_noquery_flag page cache entry keeps the first load empty; the entry is removed
        // once the list closes.
        assertEquals("1", list.getPageCache().get("api_noquery_flag"));

        list.selectListRows(600L);
        // Returning bill 600 and then closing the list hands its values back to the form.
        list.returnDataToParent(list.getSelectedRows());
        list.close();
        assertNull(list.getPageCache().get("api_noquery_flag"));
        // Row 0, the entry row, gets the text [{},{}], while rows 1 and 2 take the entry note and
        // the head remark of bill 600.
        assertEquals("[{},{}]", form.getModel().getValue("tarparamexample", 0).toString());
        assertEquals("示例说明", form.getModel().getValue("tarparamexample", 1).toString());
        assertEquals("示例备注", form.getModel().getValue("tarparamexample", 2).toString());
    }

    @Test
    void noTargetBillNoList() {
        // With no rule chosen there is no target bill, so the operation is cancelled with a tip.
        FormView form = Host.openForm("msbd_tree_apiproxycfg");
        form.invokeOperation("fillindata");
        assertEquals("请先选择单据转换规则。", form.getTipNotifications().get(0));
        assertTrue(form.getOperations().get(0).cancelled);
    }
}
