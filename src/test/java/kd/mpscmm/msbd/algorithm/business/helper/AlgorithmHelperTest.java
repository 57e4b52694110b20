/*
 * Checks AlgorithmHelper's per-row recalculation against the bill from AlgoData. It covers which
 * fields change when one field is edited, rounding to the currency's precision, the tax-inclusive
 * model, batch calls keyed by id or by list order, and empty results for unmapped fields or bills.
 */
package kd.mpscmm.msbd.algorithm.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.mpscmm.msbd.algorithm.AlgoData;
import standin.Host;

class AlgorithmHelperTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Arguments alternate field name and decimal text, and values become BigDecimal. Because
     * BigDecimal equality also checks scale, results must match exactly, e.g. "3.90" and not
     * "3.9".
     */
    private static Map<String, Object> expected(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], new BigDecimal((String) kv[i + 1]));
        }
        return map;
    }

    private static DynamicObject row(DynamicObject bill, int i) {
        return bill.getDynamicObjectCollection("billentry").get(i);
    }

    @Test
    void aChangedQtyRecomputesTheDependentFieldsRoundedToTheCurrency() {
        DynamicObject bill = AlgoData.setUp("simplenotaxbill");
        // Row 1: qty 3 × price 9.995 = 29.985, rounded to 29.99. taxprice is 9.995 × 1.13 =
        // 11.29435, rounded to 11.2944. tax is 29.99 × 0.13 = 3.8987, rounded to 3.90, and the
        // total is 29.99 + 3.90 = 33.89.
        assertEquals(expected("taxprice", "11.2944", "amount", "29.99", "tax", "3.90", "amountandtax", "33.89"),
                AlgorithmHelper.entryCalculate(AlgoData.BILL, row(bill, 0), "qty"));
    }

    @Test
    void theFieldTheUserChangedIsNotRecomputed() {
        DynamicObject entry = row(AlgoData.setUp("simplenotaxbill"), 0);
        entry.set("qty", new BigDecimal("4"));
        entry.set("amount", new BigDecimal("50"));
        // Amount 50 over qty 4 gives price 12.5000. taxprice is 12.5 × 1.13 = 14.1250, tax is 50 ×
        // 0.13 = 6.50, and the total is 56.50. Amount itself is absent from the result because it
        // was the changed field.
        assertEquals(expected("price", "12.5000", "taxprice", "14.1250", "tax", "6.50", "amountandtax", "56.50"),
                AlgorithmHelper.entryCalculate(AlgoData.BILL, entry, "amount"));
        entry.set("qty", BigDecimal.ZERO);
        // With qty 0, price is not derived. taxprice 11.2944 is again 9.995 × 1.13, which shows
        // the earlier price 12.5 was not written to the row, while tax and the total still follow
        // amount 50.
        assertEquals(expected("taxprice", "11.2944", "tax", "6.50", "amountandtax", "56.50"),
                AlgorithmHelper.entryCalculate(AlgoData.BILL, entry, "amount"));
    }

    @Test
    void theTaxModelDerivesPriceAndAmountFromTheTaxInclusiveValues() {
        DynamicObject entry = row(AlgoData.setUp("simpletaxbill"), 0);
        entry.set("qty", new BigDecimal("2"));
        entry.set("taxprice", new BigDecimal("113"));
        // taxprice 113 at 13% gives price 113 / 1.13 = 100.0000. The total is 2 × 113 = 226.00,
        // which splits into amount 200.00 and tax 26.00.
        assertEquals(expected("price", "100.0000", "amountandtax", "226.00", "tax", "26.00", "amount", "200.00"),
                AlgorithmHelper.entryCalculate(AlgoData.BILL, entry, "taxprice"));
        entry.set("qty", new BigDecimal("3"));
        entry.set("amountandtax", new BigDecimal("339"));
        // From a total of 339 on qty 3: taxprice is 339 / 3 = 113.0000 and price 100.0000, which
        // splits into amount 300.00 and tax 39.00.
        assertEquals(expected("taxprice", "113.0000", "price", "100.0000", "tax", "39.00", "amount", "300.00"),
                AlgorithmHelper.entryCalculate(AlgoData.BILL, entry, "amountandtax"));
    }

    @Test
    void aBatchGivesEachEntryItsOwnResults() {
        DynamicObjectCollection rows = AlgoData.setUp("simplenotaxbill").getDynamicObjectCollection("billentry");
        Map<Long, DynamicObject> byId = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            byId.put(row.getLong("id"), row);
        }
        // Row 2: qty 2 × price 100 = 200.00. Tax at 6% is 12.00, the total is 212.00, and taxprice
        // is 100 × 1.06 = 106.0000.
        Map<Long, Map<String, Object>> results = AlgorithmHelper.batchEntryCalculate(AlgoData.BILL, byId, "qty");
        assertEquals(new BigDecimal("29.99"), results.get(1L).get("amount"));
        assertEquals(expected("taxprice", "106.0000", "amount", "200.00", "tax", "12.00", "amountandtax", "212.00"), results.get(2L));
        // The list form returns results in the order of the given rows, reversed here, and they
        // match the keyed results row for row.
        List<Map<String, Object>> inOrder = AlgorithmHelper.batchEntryCalculate(AlgoData.BILL, Arrays.asList(rows.get(1), rows.get(0)), "qty");
        assertEquals(Arrays.asList(results.get(2L), results.get(1L)), inOrder);
    }

    @Test
    void anUnmappedFieldOrBillCalculatesNothing() {
        DynamicObject bill = AlgoData.setUp("simplenotaxbill");
        // billno is not a mapped entry field, so nothing is computed.
        assertTrue(AlgorithmHelper.entryCalculate(AlgoData.BILL, row(bill, 0), "billno").isEmpty());
        // Saving mapping 31 again for other_bill leaves the test bill with no mapping, so even qty
        // yields an empty result.
        AlgoData.save("msbd_calbillmodel", "{id:31,billentity:'other_bill',exprprovider:'simplenotaxbill',entryentity:[]}");
        assertTrue(AlgorithmHelper.entryCalculate(AlgoData.BILL, row(bill, 0), "qty").isEmpty());
    }
}
