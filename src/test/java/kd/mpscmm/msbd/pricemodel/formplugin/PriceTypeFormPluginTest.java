/*
 * Drives the price list type form through host form views. It checks the value changes, the tax
 * rate selection filter, the locking of fields on types already in use, and the save check. Each
 * test starts from a reset host, and the selector filters are tested by matching unsaved tax rate
 * objects against them.
 */
package kd.mpscmm.msbd.pricemodel.formplugin;

import static kd.mpscmm.msbd.pricemodel.PriceData.make;
import static kd.mpscmm.msbd.pricemodel.PriceData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import standin.Filters;
import standin.FormView;
import standin.Host;

/** B3: the price list type form and its save check. */
class PriceTypeFormPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void expenseCategoryTurnsTaxOnAndTaxRateListOffersRatesActiveNow() {
        FormView view = Host.openForm("bd_pricelisttype");
        // Setting the category to EXPENSE turns istax on by itself.
        view.getModel().setValue("pricecategory", "EXPENSE");
        assertEquals(Boolean.TRUE, view.getModel().getValue("istax"));
        // Opens the tax rate selector on the head field (row -1) and takes the filters it would
        // list with.
        BeforeF7SelectEvent f7 = view.f7("taxrate", -1);
        QFilter[] filters = ((ListShowParameter) f7.getFormShowParameter()).getListFilterParameter().getQFilters()
                .toArray(new QFilter[0]);
        // A rate whose start has passed and that has no expiry is offered, and so is one that
        // expires in the future. A rate that has already expired is not offered, and neither is
        // one that starts in the future.
        assertTrue(Filters.test(filters, make("bd_taxrate", "{activedate:'2020-01-01'}")));
        assertTrue(Filters.test(filters, make("bd_taxrate", "{activedate:'2020-01-01',expdate:'2099-01-01'}")));
        assertFalse(Filters.test(filters, make("bd_taxrate", "{activedate:'2020-01-01',expdate:'2021-01-01'}")));
        assertFalse(Filters.test(filters, make("bd_taxrate", "{activedate:'2099-01-01'}")));
    }

    @Test
    void aReferencedTypeLocksCategoryCalcTypeAndTax() {
        // Type 501 is referenced by a price list entry row, and type 502 by nothing.
        save("bd_pricelisttype", "{id:501,number:'PT01',pricecategory:'SALE'}");
        save("bd_pricelisttype", "{id:502,number:'PT02',pricecategory:'SALE'}");
        save("sm_pricelist", "{billno:'PL01',priceentry:[{pricetype:501}]}");
        FormView used = Host.openForm("bd_pricelisttype", 501L);
        // Category, calculation type and tax are all locked on the referenced type, while the free
        // type keeps its category editable.
        assertFalse(used.isEnabled("pricecategory"));
        assertFalse(used.isEnabled("calctype"));
        assertFalse(used.isEnabled("istax"));
        FormView free = Host.openForm("bd_pricelisttype", 502L);
        assertTrue(free.isEnabled("pricecategory"));
    }

    @Test
    void saveOfAnExpenseTypeNeedsACalculationMethod() {
        // An expense type saved without calctype fails, and the first message is the prompt for a
        // calculation method. The lowercase category value still triggers this check.
        OperationResult missing = Host.runOperation("bd_pricelisttype", "save",
                make("bd_pricelisttype", "{number:'PT03',pricecategory:'expense'}"));
        assertFalse(missing.isSuccess());
        assertEquals("请录入计算方式。", missing.getAllErrorOrValidateInfo().get(0).getMessage());
        // Calculation type 71 must exist before a type can refer to it.
        save("msbd_calctype", "{id:71,number:'CT01'}");
        assertTrue(Host.runOperation("bd_pricelisttype", "save",
                make("bd_pricelisttype", "{number:'PT04',pricecategory:'EXPENSE',calctype:71}")).isSuccess());
        // A sale type saves without any calculation type.
        assertTrue(Host.runOperation("bd_pricelisttype", "save",
                make("bd_pricelisttype", "{number:'PT05',pricecategory:'SALE'}")).isSuccess());
    }
}
