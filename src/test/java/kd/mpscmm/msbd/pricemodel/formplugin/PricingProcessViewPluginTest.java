/*
 * Opens order 900 after a quote and follows its row 9001 into the pricing process form. There, an
 * edit to a factor price recalculates the formula, and the result can be returned to the order
 * row. The fixture uses group kind B, and the setup quote stores the process the view tests open.
 * The last tests check that a new quote asks first, deletes the stored process and runs again, and
 * that viewing needs a selected row.
 */
package kd.mpscmm.msbd.pricemodel.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.mpscmm.msbd.pricemodel.QuoteData;
import standin.FormView;
import standin.Host;

/** B14/B15: a bill's pricing process, viewed, recalculated and returned to the bill; removed before a re-quote. */
class PricingProcessViewPluginTest {

    @BeforeEach
    void setUp() {
        Host.reset();
        QuoteData.calcStrategy("B");
        // The quote stores the pricing process of row 9001, which every test here reads.
        QuoteData.quote();
    }

    /**
     * A value of any type other than BigDecimal makes this cast throw.
     */
    static BigDecimal decimal(Object value) {
        return (BigDecimal) value;
    }

    /** The pricing process of the order's first row, opened from the order. */
    static FormView viewPricing(FormView order) {
        // Selects the first row of the billentry grid; without a selection the operation only
        // shows a tip, as viewingNeedsOneSelectedRow checks.
        order.selectRows("billentry", 0);
        order.invokeOperation("viewpricing");
        return (FormView) order.getLastShownView();
    }

    @Test
    void aRowsProcessIsShownRecalculatedAfterAnEditAndItsPriceReturnedToTheRow() {
        FormView order = Host.openForm("sm_salorder", 900L);
        FormView process = viewPricing(order);
        assertEquals("msbd_pricingprocess", process.getFormShowParameter().getFormId());
        assertEquals("SO-1", process.getModel().getValue("billno"));
        // Factor row 0 holds the group price 12.5 from the price list.
        assertEquals(0, new BigDecimal("12.5").compareTo(decimal(process.getModel().getValue("price", 0))));

        process.getModel().setValue("price", new BigDecimal("20"), 0);
        // Changing the factor price recalculates at once: 20 * 1.2 = 24.
        assertEquals(0, new BigDecimal("24").compareTo(decimal(process.getModel().getValue("priceresult", 0))));
        process.invokeOperation("returndata");
        // Returning the data asks for confirmation first; on Yes the form closes and the order row
        // gets 24.
        process.answerConfirm(MessageBoxResult.Yes);

        assertTrue(process.isClosed());
        assertEquals(0, new BigDecimal("24").compareTo(decimal(order.getModel().getValue("price", 0))));
    }

    @Test
    void aResultOverTheBillFieldsMaximumKeepsTheFormOpenAndReturnsNothing() {
        FormView order = Host.openForm("sm_salorder", 900L);
        FormView process = viewPricing(order);

        // A factor price of 100 gives 100 * 1.2 = 120, above the maximum of the order's price
        // field. So nothing is returned, the form stays open and the row price stays zero.
        process.getModel().setValue("price", new BigDecimal("100"), 0);
        process.invokeOperation("returndata");

        assertNull(process.getReturnData());
        assertFalse(process.isClosed());
        assertEquals(0, BigDecimal.ZERO.compareTo(decimal(order.getModel().getValue("price", 0))));
    }

    @Test
    void aRequoteAsksThenDeletesTheProcessesOfThePositionAndRunsTheQuoteAgain() {
        FormView order = Host.openForm("sm_salorder", 900L);
        // The re-quote is cancelled first, and a confirmation is shown instead.
        order.invokeOperation("quoteop");

        assertEquals(1, order.getConfirms().size());
        assertTrue(order.getOperations().get(0).cancelled);
        // After Yes, the process of row 9001 is deleted and the quote operation runs once more,
        // this time not cancelled, which gives two recorded operations.
        order.answerConfirm(MessageBoxResult.Yes);

        assertNull(QuoteData.process(9001L));
        assertEquals(2, order.getOperations().size());
        assertFalse(order.getOperations().get(1).cancelled);
    }

    @Test
    void viewingNeedsOneSelectedRow() {
        FormView order = Host.openForm("sm_salorder", 900L);
        // No row is selected, so only the tip is shown and no form opens.
        order.invokeOperation("viewpricing");

        assertEquals("请选择物料明细分录行。", order.getTipNotifications().get(0));
        assertNull(order.getLastShownView());
    }
}
