/*
 * Tests extension hooks on change models and the public helpers that build change resumes,
 * markdown comparisons and revise diffs. Before each test the host is reset,
 * OrderChangeService.CALLS is emptied, and a fixture change model (manual, bizvalid) and a fixture
 * purchase order are kept in fields. The extension test registers OrderChangeService as a plugin
 * of the model and reads back the hooks it recorded. The helper test works on an X-bill generated
 * in memory from the order, without running any operation.
 */
package kd.mpscmm.msbd.changemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeResumeLogHelper;
import kd.mpscmm.msbd.changemodel.business.helper.XBillLogHelper;
import kd.mpscmm.msbd.changemodel.business.service.XBillChangeService;
import kd.mpscmm.msbd.changemodel.business.xlog.comparator.ReviseBillComparator;
import kd.mpscmm.msbd.changemodel.business.xlog.pojo.LogEntryInfo;
import standin.Host;

class ExtensionAndHelpersTest {
    private DynamicObject model;
    private DynamicObject po;

    @BeforeEach
    void reset() {
        Host.reset();
        // CALLS is static and shared by all instances, so without this the hook names recorded in
        // earlier tests would add to the expected list.
        OrderChangeService.CALLS.clear();
        model = ChangeFixture.changeModel("manual", "bizvalid");
        po = ChangeFixture.purchaseOrder();
    }

    /** J18: a supplied extension names the X-bill entry and its hooks run while the X-bill is made and saved. */
    @Test
    void suppliedExtensionDrivesXBill() {
        // An enabled plugin row naming the extension class; the model is saved again so that the
        // row is stored before bizchange runs.
        DynamicObject plugin = model.getDynamicObjectCollection("pluginentity").addNew();
        plugin.set("pluginenable", true);
        plugin.set("classname", OrderChangeService.class.getName());
        SaveServiceHelper.save(new DynamicObject[] {model});

        assertTrue(Host.runOperation(ChangeFixture.SRC, "bizchange", po).isSuccess());
        // Takes the first X-bill whose changestatus is not D, which is the one bizchange just
        // made.
        DynamicObject x = BusinessDataServiceHelper.load(ChangeFixture.XBILL, "",
                new QFilter("changestatus", "!=", "D").toArray())[0];
        // afterSrcBillChange4X writes "made by " plus changebillno, which shows the X-bill's
        // change bill number is PO-001_1.
        assertEquals("made by PO-001_1", x.getString("changereason"));
        assertTrue(Host.runOperation(ChangeFixture.XBILL, "save", x).isSuccess());

        // Hook order: the creation hook during bizchange, then before-save and after-save during
        // the X-bill's save.
        assertEquals(Arrays.asList("afterSrcBillChange4X", "beforeXBillSave", "afterXBillSave"), OrderChangeService.CALLS);
        // For the stored model, the plugin's map takes effect, so billentry's srcid key resolves
        // to entrysrcid.
        assertEquals("entrysrcid", ChangeModelHelper.getXBillEntryAndOp(
                BusinessDataServiceHelper.loadSingle(model.getPkValue(), "plat_changemodel")).get("billentry").get("srcid"));
    }

    /** The sample extension keys its entry by the entry's name, as the comparator and write-back look it up. */
    @Test
    void sampleExtensionKeysEntryByName() {
        // The sample's map uses the entry name "billentry" as its key and maps changetype to
        // billentrychangetype, where OrderChangeService uses entrychangetype.
        Map<String, Map<String, String>> map = new XBillChangeService().getXBillEntryAndOp();
        assertEquals("billentrychangetype", map.get("billentry").get("changetype"));
    }

    /** J19: the change resume JSON and the markdown comparison of an order and its X-bill; revise comparison. */
    @Test
    void publicHelpersOnMadeUpBills() {
        // The order's second row goes from qty 3 to 5 and its first row is marked with change type
        // C; the X-bill is never saved.
        DynamicObject x = ChangeModelHelper.generateXBilll(ChangeFixture.SRC, (Long) po.getPkValue());
        x.getDynamicObjectCollection("billentry").get(1).set("qty", new BigDecimal("5"));
        x.getDynamicObjectCollection("billentry").get(0).set("entrychangetype", "C");
        Map<String, Map<String, String>> entries = ChangeModelHelper.getAllXBillInfoMapping(model);

        JSONObject resume = JSON.parseObject(ChangeResumeLogHelper.getBillEntryjson(po, x, entries));
        JSONObject row2 = resume.getJSONArray("billentry").getJSONObject(1);
        // The row whose qty rose from 3 to 5 is flagged "*", and its new value carries an up
        // arrow. The row marked C is flagged "-".
        assertEquals("*", row2.getString("key_flag"));
        assertEquals("3", row2.getJSONObject("qty").getString("oldvalue"));
        assertEquals("5↑", row2.getJSONObject("qty").getString("newvalue"));
        assertEquals("-", resume.getJSONArray("billentry").getJSONObject(0).getString("key_flag"));

        String md = XBillLogHelper.compareSrcBillNXBill(po, x, entries).get("mdText");
        assertTrue(md.contains("物料明细变更内容"), md);

        // A reloaded copy that differs from po only in remark. Comparing remark and qty gives a
        // single result, because qty is equal on both.
        DynamicObject revised = BusinessDataServiceHelper.loadSingle(po.getPkValue(), ChangeFixture.SRC);
        revised.set("remark", "revised");
        ReviseBillComparator revise = new ReviseBillComparator(po, revised, new LinkedHashSet<>(Arrays.asList("remark", "qty")));
        revise.compareDiff();
        LogEntryInfo line = revise.getResultMap().get("remark");
        assertEquals("first>revised", line.getOldValue() + ">" + line.getNewValue());
        assertEquals(1, revise.getResultMap().size());
    }
}
