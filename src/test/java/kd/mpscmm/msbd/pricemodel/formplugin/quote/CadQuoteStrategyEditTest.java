/*
 * Checks the cost-accounting quote strategy form: the readable text it builds from each row's
 * price source condition, and the filter of the quote bill selector. The setup stores the entity
 * objects and scheme 641, which quotes the sales order from the sales price list.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.quote;

import static kd.mpscmm.msbd.pricemodel.PriceData.make;
import static kd.mpscmm.msbd.pricemodel.PriceData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.pricemodel.PriceData;
import standin.Filters;
import standin.FormView;
import standin.Host;

/** B9: the cost-accounting quote strategy form. */
class CadQuoteStrategyEditTest {

    /**
     * The triple backslashes give \" in the Java string, which the JSON parser turns back into a
     * plain quote. So the saved tag holds a filter of billno equal to PL01.
     */
    private static final String CONDITION = "{\\\"filterCondition\\\":{\\\"filterRow\\\":[{\\\"fieldName\\\":\\\"billno\\\","
            + "\\\"compareType\\\":\\\"=\\\",\\\"value\\\":[{\\\"value\\\":\\\"PL01\\\"}]}]}}";

    @BeforeEach
    void reset() {
        Host.reset();
        PriceData.salOrderEntity();
        save("plat_quotescheme", "{id:641,number:'S1',quoteentity:'sm_salorder',pricesourceentity:'sm_pricelist'}");
    }

    @Test
    void rowsShowTheirSourceConditionAsTextWithoutMakingTheBillDirty() {
        // Row 0 carries the condition and row 1 has none, so both texts can be checked.
        save("plat_quotestrategy", "{id:642,number:'Q1',entryentity:[{quotescheme:641,pricesourceprecon_tag:'" + CONDITION + "'},"
                + "{quotescheme:641}]}");
        FormView view = Host.openForm("cad_quotestrategy", 642L);
        // The condition is rendered as caption, operator and quoted value, and a row without one
        // gets an empty string. Filling these display fields on load leaves the model unchanged.
        assertEquals("单据编号 = 'PL01'", view.getModel().getValue("pricesourceprecondesc", 0));
        assertEquals("", view.getModel().getValue("pricesourceprecondesc", 1));
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    void theQuoteBillListOffersTheFourCostBills() {
        FormView view = Host.openForm("cad_quotestrategy");
        // The quote bill field sits on an entry, so a row must exist, and row 0 is passed to the
        // selector.
        view.getModel().createNewEntryRow("conditionentryentity");
        BeforeF7SelectEvent f7 = view.f7("quotebill", 0);
        QFilter[] filters = ((ListShowParameter) f7.getFormShowParameter()).getListFilterParameter().getQFilters()
                .toArray(new QFilter[0]);
        // A cost bill passes the filter while the sales order does not.
        assertTrue(Filters.test(filters, make("bos_entityobject", "{id:'cad_resourcerate'}")));
        assertFalse(Filters.test(filters, make("bos_entityobject", "{id:'sm_salorder'}")));
    }
}
