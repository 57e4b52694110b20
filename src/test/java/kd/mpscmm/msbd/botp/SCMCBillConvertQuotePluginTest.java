/*
 * Builds a sales order in memory, runs the quotation-to-sales-order conversion on it through Host,
 * then reads the row prices the conversion left. QuoteData supplies the quote setup and the org
 * the order is made in.
 */
package kd.mpscmm.msbd.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.mpscmm.msbd.pricemodel.PriceData;
import kd.mpscmm.msbd.pricemodel.QuoteData;
import standin.Host;

/** A1: the rows of a sales order made by a push-down get their prices from the quote service. */
class SCMCBillConvertQuotePluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
        // Each test starts from a reset host, and the quote scheme and strategy records are stored
        // again.
        QuoteData.schemeStrategy();
    }

    @Test
    void pushedDownRowsWithoutPriceArePricedRowsWithAPriceKeepIt() {
        DynamicObject order = PriceData.make("sm_salorder", "{billno:'SO-9',org:" + QuoteData.ORG
                + ",billentry:[{seq:1,material:501,qty:1},{seq:2,material:502,qty:1,price:7}]}");

        // The order is changed in place, so the rows can be read straight from it afterwards.
        Host.runConversion("sm_quotation", "sm_salorder", OperateOption.create(), order);

        DynamicObjectCollection rows = order.getDynamicObjectCollection("billentry");
        // compareTo ignores scale, so 12.5 and 12.50 both pass. The row with no price is filled
        // with 12.5.
        assertEquals(0, new BigDecimal("12.5").compareTo(rows.get(0).getBigDecimal("price")));
        // The row that already had price 7 keeps it.
        assertEquals(0, new BigDecimal("7").compareTo(rows.get(1).getBigDecimal("price")));
    }
}
