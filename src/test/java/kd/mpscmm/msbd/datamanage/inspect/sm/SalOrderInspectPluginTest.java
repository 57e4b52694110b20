/*
 * Runs the sales-order inspection plug-ins over orders stored under a test entity, with revenue
 * confirmation bills as the reference data. The orders are built with the order and row helpers,
 * and revenue links each confirmation line back to an order and one of its entry rows. The first
 * test drives a plug-in unit through SerialInspectPlanService and reads the resulting inspection
 * log and detail rows. The second calls SalOrderConfirmAmountPlugin.fixedBizData directly and
 * reloads the order to check what it wrote back.
 */
package kd.mpscmm.msbd.datamanage.inspect.sm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.algox.InspectTestData;
import kd.mpscmm.msbd.algox.business.service.SerialInspectPlanService;
import kd.mpscmm.msbd.algox.common.info.InspectLogToolsInfo;
import kd.mpscmm.msbd.algox.common.util.DataInspectContext;
import standin.Host;

/**
 * J5 with B1/B2: a plug-in inspection unit runs the two sales-order plug-ins over sales orders; B1 also fixes them.
 */
class SalOrderInspectPluginTest {

    /**
     * The order entity the plug-ins inspect; it is registered again after each Host.reset().
     */
    private static final String ORDER = "msbd_testsalorder";

    @BeforeEach
    void setUp() {
        Host.reset();
        InspectTestData.registerEntity(ORDER);
    }

    /**
     * Builds an unsaved order with an integer exchange rate. An order whose currency differs from
     * its settle currency, such as SO-3 with currencies 1 and 2, is skipped by the exchange-rate
     * check.
     */
    private static DynamicObject order(String billNo, long currency, long settleCurrency, int rate) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject(ORDER);
        order.set("billno", billNo);
        order.set("currency", currency);
        order.set("settlecurrency", settleCurrency);
        order.set("exchangerate", BigDecimal.valueOf(rate));
        return order;
    }

    /** An entry row: confirmed amount, then amount, tax and amount-with-tax with their local-currency twins. */
    private static DynamicObject row(DynamicObject order, int confirmAmount, int... amounts) {
        // The values fill the six fields in order, so fewer values leave the later fields unset:
        // row(so3, 10, 10, 70) sets only amount 10 and curamount 70.
        DynamicObject row = order.getDynamicObjectCollection("billentry").addNew();
        row.set("confirmamount", BigDecimal.valueOf(confirmAmount));
        String[] fields = {"amount", "curamount", "taxamount", "curtaxamount", "amountandtax", "curamountandtax"};
        for (int i = 0; i < amounts.length; i++) {
            row.set(fields[i], BigDecimal.valueOf(amounts[i]));
        }
        return row;
    }

    /** A revenue confirmation with lines {order, order entry, qty, amount}. */
    private static void revenue(String status, DynamicObject unit, Object[]... lines) {
        // Each line must be {order, entry row, Integer qty, Integer amount}, since line[2] and
        // line[3] are cast to int; the line points at the order and entry by their ids and bill
        // number.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ar_revcfmbill");
        bill.set("billstatus", status);
        for (Object[] line : lines) {
            DynamicObject order = (DynamicObject) line[0];
            DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
            row.set("e_corebilltype", "sm_salorder");
            row.set("e_corebillid", order.getPkValue());
            row.set("e_corebillno", order.getString("billno"));
            row.set("e_corebillentryid", ((DynamicObject) line[1]).getPkValue());
            row.set("e_measureunit", unit);
            row.set("e_confirmqty", BigDecimal.valueOf((int) line[2]));
            row.set("e_confirmamt", BigDecimal.valueOf((int) line[3]));
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    /**
     * Saves a record carrying only a number and returns it, so its primary key can be referenced
     * by later data.
     */
    private static DynamicObject saved(String entity, String number) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("number", number);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    @Test
    void pluginUnitLogsWhatBothSalesOrderChecksFind() {
        DynamicObject so1 = order("SO-1", 1, 1, 1);
        // Rate 1, so each local value must equal its twin; e1 matches throughout, and e2's tax of
        // 5 against a local 4 is the one B2 error on SO-1.
        DynamicObject e1 = row(so1, 100, 100, 100, 13, 13, 113, 113);
        DynamicObject e2 = row(so1, 50, 50, 50, 5, 4, 55, 55);
        DynamicObject so2 = order("SO-2", 1, 1, 2);
        // Rate 2, and every local value is double its twin (10→20, 1→2, 11→22), yet the test
        // expects an exchange-rate error on the bill as a whole.
        DynamicObject e3 = row(so2, 30, 10, 20, 1, 2, 11, 22);
        DynamicObject so3 = order("SO-3", 1, 2, 7);
        row(so3, 10, 10, 70);
        SaveServiceHelper.save(new DynamicObject[]{so1, so2, so3});
        DynamicObject pcs = saved("bd_measureunits", "pcs");
        // Audited (C) lines add up per entry row: e1 gets 60 + 40 = 100, matching its confirmed
        // 100, and e2 gets 45 against 50.
        revenue("C", pcs, new Object[]{so1, e1, 1, 60}, new Object[]{so1, e1, 1, 40}, new Object[]{so1, e2, 1, 45});
        // This confirmation is in A, so e3's 99 against 30 is never compared.
        revenue("A", pcs, new Object[]{so2, e3, 1, 99});
        DynamicObject unit = InspectTestData.pluginUnit(ORDER, SalOrderConfirmAmountPlugin.class.getName(),
                SalOrderExchangeRatePlugin.class.getName());
        InspectLogToolsInfo logTools = new InspectLogToolsInfo(1L, 2L, InspectTestData.unitIds(unit), "sm", 100000L);
        // The log tools are put on the context before the run, and afterwards the log is loaded
        // from logTools.getResult().
        DataInspectContext.set(new DataInspectContext(logTools, 0, 1));

        new SerialInspectPlanService().executeInspectUnits(new DynamicObject[]{unit}, new ArrayList<>(), 1, 0, null);

        DynamicObject log = BusinessDataServiceHelper.loadSingle(logTools.getResult().getPkValue(), "msbd_inspectlog");
        DynamicObject entry = InspectTestData.logEntry(log, unit);
        assertEquals("C", entry.getString("entrystatus"));
        // each plug-in counts the 3 bills (4 entry rows) it inspected; 3 error rows on 2 bills
        assertEquals("巡检完成，共巡检单据6张（8行），异常单据2张（3行）。", entry.getString("description"));
        JSONObject detail = JSON.parseObject(entry.getString("inspectdetail"));
        assertEquals(2, detail.getIntValue("inspect_unit_expnum"));
        assertEquals(3, detail.getIntValue("inspect_unit_expentrynum"));
        // Detail row columns used here: [2] the key of the faulty entry row or bill, [3] the
        // entity, [4] the message.
        List<Object[]> rows = InspectTestData.detailRows(entry.getPkValue());
        assertEquals(3, rows.size());
        // B1: only the audited lines count; e1 matches (60 + 40), e2 does not (45 against 50); SO-2 has none audited
        assertEquals("单据“SO-1”的行号“2”累计确认金额和收入确认单累计确认金额不一致。", rows.get(0)[4]);
        // B1 keys its error by the entry row e2, not by the bill.
        assertEquals(e2.getPkValue(), rows.get(0)[2]);
        assertEquals(ORDER, rows.get(0)[3]);
        // B2: SO-1's second row has a wrong local tax; SO-2's rate 2 is wrong (keyed by the bill); SO-3 (other currency) is skipped
        assertEquals("单据编号：SO-1,单据体行号：2税额到税额本位币存在汇率异常。", rows.get(1)[4]);
        assertEquals("单据（编号：SO-2）存在如下问题：汇率数据异常。", rows.get(2)[4]);
        assertEquals(so2.getPkValue(), rows.get(2)[2]);
    }

    @Test
    void confirmAmountFixRewritesConfirmedQuantitiesAndAmounts() {
        DynamicObject pcs = saved("bd_measureunits", "pcs");
        DynamicObject box = saved("bd_measureunits", "box");
        DynamicObject material = saved("msbd_testmaterial", "M-1");
        // The material's masterid points to itself and is saved again; the conversion below is
        // keyed by this material's id.
        material.set("masterid", material.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{material});
        DynamicObject conv = BusinessDataServiceHelper.newDynamicObject("bd_measureunitconv");
        conv.set("material", material.getPkValue());
        conv.set("srcunit", box.getPkValue());
        conv.set("desunit", pcs.getPkValue());
        // 1 box = 12 / 1 = 12 pcs.
        conv.set("numerator", 12);
        conv.set("denominator", 1);
        SaveServiceHelper.save(new DynamicObject[]{conv});
        DynamicObject so1 = order("SO-1", 1, 1, 1);
        // Confirmed amount starts at 0, with the row in boxes and the base unit in pieces, so the
        // fix has everything to rewrite.
        DynamicObject e1 = row(so1, 0);
        e1.set("material", material.getPkValue());
        e1.set("unit", box.getPkValue());
        e1.set("baseunit", pcs.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{so1});
        // Audited lines give qty 2 + 3 = 5 boxes and amount 60 + 40 = 100.
        revenue("C", box, new Object[]{so1, e1, 2, 60}, new Object[]{so1, e1, 3, 40});

        // Only the ids are loaded and passed in; the fixed values are checked on a fresh load, so
        // they must have been saved.
        String result = new SalOrderConfirmAmountPlugin().fixedBizData(
                BusinessDataServiceHelper.load(ORDER, "id", new QFilter[]{new QFilter("billno", "=", "SO-1")}));

        DynamicObject fixed = BusinessDataServiceHelper.loadSingle(so1.getPkValue(), ORDER)
                .getDynamicObjectCollection("billentry").get(0);
        // compareTo ignores scale, so 100 and 100.00 both pass; base qty is 5 boxes × 12 = 60 pcs.
        assertEquals(0, new BigDecimal("100").compareTo(fixed.getBigDecimal("confirmamount")));
        assertEquals(0, new BigDecimal("5").compareTo(fixed.getBigDecimal("confirmqty")));
        assertEquals(0, new BigDecimal("60").compareTo(fixed.getBigDecimal("confirmbaseqty")));
        JSONObject info = JSON.parseObject(result);
        assertEquals("SO-1", info.getJSONArray("fixedDataInfoList").getJSONObject(0).getString("billNo"));
        // The returned JSON lists each fixed bill by number, with a detail string holding the new
        // amount.
        assertTrue(info.getJSONArray("fixedDataInfoList").getJSONObject(0).getString("detail").contains("after_amount:100"));
    }
}
