/*
 * Opens the batch price adjust dialog as a child of an unsaved price list form. It checks what the
 * dialog copies from the parent, how it checks amounts against per-row values passed in custom
 * parameters, how it filters the tax rate list, and what it returns on OK. The setup stores one
 * currency and three tax rates, then fills the parent's currency, tax flag, creation time and two
 * entry rows. dialog must be called after that setup.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.adjust;

import static kd.mpscmm.msbd.pricemodel.PriceData.make;
import static kd.mpscmm.msbd.pricemodel.PriceData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.pricemodel.business.pojo.adjust.PriceBatchAdjustInfo;
import standin.Filters;
import standin.FormView;
import standin.Host;

/** B16: the batch price adjust dialog over a price list form. */
class BatchAdjustPluginTest {

    /**
     * Price list form the dialog reads from, built again before each test.
     */
    private FormView parent;

    @BeforeEach
    void reset() {
        Host.reset();
        save("bd_currency", "{id:1,number:'CNY'}");
        // Rate 11 is enabled, starts before the parent's creation time and has no expiry. Rate 12
        // expires before that time, and rate 13 is disabled.
        save("bd_taxrate", "{id:11,number:'T13',activedate:'2026-01-01',enable:true}");
        save("bd_taxrate", "{id:12,number:'T09',activedate:'2025-01-01',expdate:'2026-03-01',enable:true}");
        save("bd_taxrate", "{id:13,number:'T06',activedate:'2026-01-01',enable:false}");
        parent = Host.openForm("sm_pricelist");
        parent.getModel().setValue("currency", 1L);
        parent.getModel().setValue("istax", true);
        // Builds a tax rate object only to parse the JSON date into a Date for createtime; the
        // object is never saved.
        parent.getModel().setValue("createtime", make("bd_taxrate", "{activedate:'2026-06-01'}").getDate("activedate"));
        parent.getModel().createNewEntryRow("priceentryentity");
        // Two entry rows, matching the two per-row custom parameters of the dialog.
        parent.getModel().createNewEntryRow("priceentryentity");
    }

    private FormView dialog() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("plat_batchadjustprice");
        // The parameter keys are row indexes: row 1 carries 100 and row 2 carries 9999999999950.5
        // as its current price with tax.
        parameter.setCustomParam("0", "{\"adjpriceandtax\":100}");
        parameter.setCustomParam("1", "{\"adjpriceandtax\":9999999999950.5}");
        return Host.openForm(parameter, parent);
    }

    @Test
    void okReturnsTheAdjustmentOfAllRowsToThePriceList() {
        FormView dialog = dialog();
        // The currency is taken from the parent, and the field to change defaults to the price
        // with tax.
        assertEquals(1L, ((DynamicObject) dialog.getModel().getValue("currency")).getPkValue());
        assertEquals("adjpriceandtax", dialog.getModel().getValue("batchchangefield"));
        dialog.getModel().setValue("changemode", "up");
        dialog.getModel().setValue("price", new BigDecimal("5"));
        dialog.click("btnok");
        assertTrue(dialog.isClosed());
        Map<?, ?> returned = (Map<?, ?>) dialog.getReturnData();
        // With no row choice made, the return says ALL rows.
        assertEquals("ALL", returned.get("radiogroup"));
        PriceBatchAdjustInfo info = (PriceBatchAdjustInfo) returned.get("batchadjustinfo");
        assertEquals("adjpriceandtax", info.getField());
        assertEquals("up", info.getChangeMode());
        // The adjustment info keeps the field, mode and value as entered.
        assertEquals(0, new BigDecimal("5").compareTo(info.getPriceValue()));
    }

    @Test
    void theTaxRateListOffersEnabledRatesValidWhenThePriceListWasMade() {
        FormView dialog = dialog();
        dialog.getModel().setValue("itemclasstype", "bd_taxrate");
        // Row -1 opens the selector for the head basedata field, whose list follows itemclasstype.
        BeforeF7SelectEvent f7 = dialog.f7("basedata", -1);
        QFilter filter = ((ListShowParameter) f7.getFormShowParameter()).getListFilterParameter().getFilter();
        // Only rate 11 passes: rate 12 has expired by the parent's creation time and rate 13 is
        // disabled. The test objects carry only ids, so the filter decides by id.
        assertTrue(Filters.test(new QFilter[] {filter}, make("bd_taxrate", "{id:11}")));
        assertFalse(Filters.test(new QFilter[] {filter}, make("bd_taxrate", "{id:12}")));
        assertFalse(Filters.test(new QFilter[] {filter}, make("bd_taxrate", "{id:13}")));
    }

    @Test
    void amountsThatLeaveTheLimitsAreClearedWithATip() {
        FormView dialog = dialog();
        dialog.getModel().setValue("changemode", "up");
        // Up by 100 takes row 2 to 9999999999950.5 + 100 = 10000000000050.5, above the limit
        // 9999999999999. So a tip names row 2 and the price is reset to zero.
        dialog.getModel().setValue("price", new BigDecimal("100"));
        assertEquals("调整单第[2]行计算后结果超过数值上限【9999999999999】，请检查。", dialog.getTipNotifications().get(0));
        assertEquals(BigDecimal.ZERO, dialog.getModel().getValue("price"));
        dialog.getModel().setValue("changemode", "down");
        // Down by 100 takes row 1 to 100 - 100 = 0, which is not above zero, so a tip names row 1.
        dialog.getModel().setValue("price", new BigDecimal("100"));
        assertEquals("调整单第[1]行计算后结果小于等于【0】，请检查。", dialog.getTipNotifications().get(1));
        dialog.getModel().setValue("changemode", "downpercent");
        // A 100 percent cut is also cleared to zero but adds no third tip.
        dialog.getModel().setValue("downpercent", new BigDecimal("100"));
        assertEquals(BigDecimal.ZERO, dialog.getModel().getValue("downpercent"));
        assertEquals(2, dialog.getTipNotifications().size());
    }

    @Test
    void selectedRowsNeedASelectionAndOkNeedsAValue() {
        FormView dialog = dialog();
        // Choosing selected rows while no parent rows are selected gives a tip and falls back to
        // option 1.
        dialog.getModel().setValue("radiogroup", "2");
        assertEquals("请先选择需要批量调整的行。", dialog.getTipNotifications().get(0));
        assertEquals("1", dialog.getModel().getValue("radiogroup"));
        // OK with no adjustment value shows a tip and keeps the dialog open.
        dialog.click("btnok");
        assertEquals("调整值不能为空。", dialog.getTipNotifications().get(1));
        assertFalse(dialog.isClosed());
    }
}
