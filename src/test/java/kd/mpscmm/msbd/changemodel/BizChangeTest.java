/*
 * Runs the bizchange operation on ChangeFixture purchase orders through Host.runOperation and
 * checks what it does and what it refuses. For an audited order it creates the X-bill, sets the
 * order's change status and adds a change resume row. For bills that may not change it returns
 * validation messages. Host.reset clears all data before each test.
 */
package kd.mpscmm.msbd.changemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Host;

class BizChangeTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /** J7: bizchange on an audited order makes the X-bill (rows linked, type B), locks the order, writes resume 0. */
    @Test
    void bizChangeCreatesXBill() {
        // The model must exist before the run, because the operation looks for an enabled model
        // for pm_purorderbill.
        ChangeFixture.changeModel("manual", "bizvalid");
        DynamicObject po = ChangeFixture.purchaseOrder();

        OperationResult r = Host.runOperation(ChangeFixture.SRC, "bizchange", po);

        assertTrue(r.isSuccess(), r.getMessage());
        // X-bills with changestatus D are filtered out, so exactly one live X-bill must remain.
        DynamicObject[] xbills = BusinessDataServiceHelper.load(ChangeFixture.XBILL, "",
                new QFilter("changestatus", "!=", "D").toArray());
        assertEquals(1, xbills.length);
        DynamicObject x = xbills[0];
        // The change bill number is the source number plus a suffix: PO-001 becomes PO-001_1.
        assertEquals("PO-001_1", x.getString("changebillno"));
        assertEquals(po.getPkValue(), x.get("sourcebillid"));
        // Entry rows point back to source rows through entrysrcid, and the copied first row
        // carries change type B. Its qty of 10 is checked with compareTo, so a difference in scale
        // does not fail the test.
        assertEquals("B", x.getDynamicObjectCollection("billentry").get(0).getString("entrychangetype"));
        assertEquals(po.getDynamicObjectCollection("billentry").get(0).getPkValue(),
                x.getDynamicObjectCollection("billentry").get(0).get("entrysrcid"));
        assertEquals(0, new BigDecimal("10").compareTo(x.getDynamicObjectCollection("billentry").get(0).getBigDecimal("qty")));
        // The source order's changestatus moves from A to B, marking it as under change.
        assertEquals("B", BusinessDataServiceHelper.loadSingle(po.getPkValue(), ChangeFixture.SRC).getString("changestatus"));
        // The resume row with change number 0 records the starting state.
        assertEquals(1, BusinessDataServiceHelper.load("msbd_changeresume", "",
                new QFilter("currentchangenumber", "=", 0).toArray()).length);
    }

    /**
     * Appends every error or validation message followed by a semicolon, so the expected strings
     * list the messages in result order.
     */
    private static String messages(OperationResult r) {
        StringBuilder b = new StringBuilder();
        for (kd.bos.entity.operate.result.IOperateInfo i : r.getAllErrorOrValidateInfo()) {
            b.append(i.getMessage()).append(';');
        }
        return b.toString();
    }

    /** Each bill of a batch is checked: an order already changing and an unaudited one are both refused. */
    @Test
    void everyBadBillOfBatchIsRefused() {
        ChangeFixture.changeModel("manual", "bizvalid");
        DynamicObject changing = ChangeFixture.purchaseOrder();
        // changestatus B marks this order as already changing, and billstatus A leaves the other
        // one unaudited. Both are saved first so the operation reads these values back.
        changing.set("changestatus", "B");
        DynamicObject draft = ChangeFixture.purchaseOrder();
        draft.set("billstatus", "A");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {changing, draft});

        OperationResult r = Host.runOperation(ChangeFixture.SRC, "bizchange", changing, draft);

        // Both refusals appear, one per bill, so checking does not stop at the first bad bill. The
        // changing-order message comes before the unaudited one, and no X-bill is created.
        assertEquals("不能选择正在变更的数据进行变更操作。;请选择已审核数据进行变更操作。;", messages(r));
        assertEquals(0, BusinessDataServiceHelper.load(ChangeFixture.XBILL, "", null).length);
    }

    /** An order outside the model's data range, or without an enabled model, is refused. */
    @Test
    void dataRangeAndModelAreRequired() {
        // No model has been saved yet, so the first run fails with the missing-model message.
        DynamicObject po = ChangeFixture.purchaseOrder();
        assertEquals("当前单据没有启用的变更方案，请联系开发服务人员维护变更方案数据。;",
                messages(Host.runOperation(ChangeFixture.SRC, "bizchange", po)));

        DynamicObject model = ChangeFixture.changeModel("manual", "bizvalid");
        // The data-range filter requires remark to equal "other". The fixture order's remark is
        // "first", so the second run fails the range check.
        model.set("areaconditionjson_tag", "{\"filterRow\": [{\"fieldName\": \"remark\", \"compareType\": \"=\", "
                + "\"value\": [{\"value\": \"other\"}]}]}");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {model});
        assertEquals("不符合变更条件，请检查变更方案的“数据范围”设置。;",
                messages(Host.runOperation(ChangeFixture.SRC, "bizchange", po)));
    }
}
