/*
 * Exercises AbstractAutoQuotePlugin through a small subclass bound to the sales order form. reset
 * stores a quote scheme, a quote factor that makes material the factor for the billentry position
 * of sm_salorder, and order 900 with one row. Each test opens that order for editing, changes the
 * row's material, waits for Host's pool and ticks the autoquotebar progress bar. Only after those
 * steps does it check the outcome, so the quote result is read once the background work and the
 * tick have both run.
 */
package kd.mpscmm.msbd.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.control.ProgressBar;
import kd.mpscmm.msbd.pricemodel.PriceData;
import kd.mpscmm.msbd.pricemodel.QuoteData;
import standin.FormView;
import standin.Host;

/** A6: the form auto-quote base plug-in prices a row in the background when a quote factor field changes. */
class AbstractAutoQuotePluginTest {

    /** The plug-in as a bill form uses it: the sales order's org is the quote org. */
    public static class SalOrderAutoQuotePlugin extends AbstractAutoQuotePlugin {
        /**
         * Static so the tests can read what the plug-in instance recorded; because it is shared
         * across tests, reset clears it.
         */
        static final List<String> UPDATED_POSITIONS = new ArrayList<>();

        @Override
        protected String getMainOrgKey() {
            // Names the sales order field that holds the quote org, which the fixture fills with
            // QuoteData.ORG.
            return "org";
        }

        @Override
        protected void afterUpdateView(String pricePostion) {
            // Records each price position the base plug-in passes once it has updated the view.
            UPDATED_POSITIONS.add(pricePostion);
        }
    }

    @BeforeEach
    void reset() {
        Host.reset();
        SalOrderAutoQuotePlugin.UPDATED_POSITIONS.clear();
        QuoteData.schemeStrategy();
        PriceData.save("plat_quotefactor", "{number:'QF01',quotebill:'sm_salorder',priceposition:'billentry',status:'C',"
                + "enable:'1',entryentity:[{quotefactornumber:'material'}]}");
        PriceData.save("sm_salorder", "{id:900,billno:'SO-1',org:" + QuoteData.ORG + ",billentry:[{id:9001,seq:1,material:503,qty:1}]}");
    }

    @Test
    void changingTheMaterialFetchesItsPriceIntoTheRow() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("sm_salorder");
        parameter.setPkId(900L);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setBillStatus(BillOperationStatus.EDIT);
        FormView view = Host.openForm(parameter);

        // Changing row 0's quote factor from material 503 to 501 starts the background quote.
        view.getModel().setValue("material", 501L, 0);
        Host.awaitPool();
        ProgressBar bar = view.getControl("autoquotebar");
        bar.tick();

        // compareTo ignores scale, so 12.5 matches however many decimals the stored price carries.
        assertEquals(0, new BigDecimal("12.5").compareTo((BigDecimal) view.getModel().getValue("price", 0)));
    }

    @Test
    void theAfterUpdateCallbackRunsForTheFilledPosition() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("sm_salorder");
        parameter.setPkId(900L);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setBillStatus(BillOperationStatus.EDIT);
        FormView view = Host.openForm(parameter);

        view.getModel().setValue("material", 501L, 0);
        Host.awaitPool();
        ProgressBar bar = view.getControl("autoquotebar");
        bar.tick();

        // Exactly one callback arrives, and it is for billentry, the position named in the quote
        // factor.
        assertEquals(Collections.singletonList("billentry"), SalOrderAutoQuotePlugin.UPDATED_POSITIONS);
    }
}
