/*
 * Runs the quote service on order 900 under the calculation strategy fixture and checks both the
 * returned prices and the pricing process stored per row. The process keeps the group price of G01
 * in its factor rows and the formula result of strategy 41 in its calformula rows. Later tests
 * change the price list or the strategies by saving them again, then quote or recalculate.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

import com.alibaba.fastjson.JSON;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.pricemodel.PriceData;
import kd.mpscmm.msbd.pricemodel.QuoteData;
import kd.mpscmm.msbd.pricemodel.business.helper.advanceprice.PriceProcessHelper;
import standin.Host;

/** The calculation-strategy pipeline (scheme group → group result → formulas) driven by the quote engine. */
class QuoteAdvanceEngineCalcTest {

    @BeforeEach
    void setUp() {
        Host.reset();
        // Group multi-price kind A is used in every test of this class.
        QuoteData.calcStrategy("A");
    }

    @Test
    void formulaOverTheGroupPriceGivesThePriceAndThePricingProcess() {
        Map<String, Object> prices = QuoteData.quote();

        // Material 501 lists at 12.5 and the formula multiplies by 1.2, so 12.5 * 1.2 = 15;
        // compareTo ignores the scale of the BigDecimal.
        assertEquals(0, new BigDecimal("15").compareTo((BigDecimal) prices.get("900$$9001$$1$$price")));
        // Material 503 has no price entry, so row 9003 gets no price at all rather than a zero.
        assertNull(prices.get("900$$9003$$2$$price"));
        DynamicObject process = QuoteData.process(9001L);
        assertEquals("billentry", process.getString("priceposition"));
        assertEquals(0, new BigDecimal("12.5").compareTo(process.getDynamicObjectCollection("factor").get(0).getBigDecimal("price")));
        assertEquals(0, new BigDecimal("15").compareTo(
                process.getDynamicObjectCollection("calformula").get(0).getBigDecimal("priceresult")));
    }

    @Test
    void aCalculationStrategyPricesOnlyTheRowsThatMeetItsPreCondition() {
        // With 503 now listed at 3, row 9003 gets 3 * 1.2 = 3.6, which shows the strategy prices
        // every row while no precondition is set.
        PriceData.save("sm_pricelist", "{id:601,billno:'PL-001',priceentry:[{material:501,price:12.5},{material:503,price:3}]}");
        assertEquals(0, new BigDecimal("3.6").compareTo((BigDecimal) QuoteData.quote().get("900$$9003$$2$$price")));

        // The precondition is a JSON string placed inside the JSON literal, so it is serialized
        // once more. It lets the strategy run only on rows whose qty is greater than 1.
        QuoteData.strategy("calentry:[{calstrategy:41,quotetermsign:'billentry.price',calprecondition_tag:"
                + JSON.toJSONString("{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"billentry.qty\","
                + "\"compareType\":\">\",\"value\":[{\"value\":\"1\"}]}]}}") + "}]");
        Map<String, Object> prices = QuoteData.quote();

        // Row 9001 has qty 2 and is still priced at 15. Row 9003 has qty 1, fails the condition
        // and is left unpriced even though 503 has a price.
        assertEquals(0, new BigDecimal("15").compareTo((BigDecimal) prices.get("900$$9001$$1$$price")));
        assertNull(prices.get("900$$9003$$2$$price"));
    }

    @Test
    void recalculationRequotesTheGroupsThatMayNotBeEdited() {
        // The first quote stores the process that simpleCalc reads.
        QuoteData.quote();
        // The list price of 501 changes to 20 after the quote, so a recalculation that quotes the
        // group again must see 20.
        PriceData.save("sm_pricelist", "{id:601,billno:'PL-001',priceentry:[{material:501,price:20}]}");
        Map<String, Object> param = new HashMap<>();
        param.put("appoint_default_priceposition", "billentry");

        Map<String, Object> result = PriceProcessHelper.simpleCalc((Long) QuoteData.process(9001L).getPkValue(), param);

        assertEquals(Boolean.TRUE, result.get("success"));
        // The result is keyed by head id, entry id and group number. It holds the new group price
        // 20, not the 12.5 of the first quote.
        assertEquals(0, new BigDecimal("20").compareTo((BigDecimal) result.get("900$$9001$$G01")));
        // Strategy 41 is saved again with status A and no formula rows, and a recalculation of the
        // same process then reports success false.
        PriceData.save("msbd_calculationstrategy", "{id:41,number:'CS01',name:'加成',status:'A',enable:true,"
                + "quoteentity:'sm_salorder',factor:[{quoteschemegroup:31,required:true}]}");
        assertFalse((Boolean) PriceProcessHelper.simpleCalc((Long) QuoteData.process(9001L).getPkValue(), param).get("success"));
    }
}
