/*
 * Checks static helpers of AdvancedPricingHelper against the sales order metadata, one assertion
 * per call. It covers field-path splitting, the condition descriptions of the two built-in
 * filters, the letter check, and the range text and range check.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.advanceprice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import standin.Host;

/** B17: the advanced-pricing helper API. */
class AdvancedPricingHelperTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void fieldsConditionsAndRangesOfTheHelper() {
        MainEntityType order = EntityMetadataCache.getDataEntityType("sm_salorder");
        // subEntryField drops the entry prefix and returns the plain field key, and yields null
        // for a field the entity does not have.
        assertEquals("qty", AdvancedPricingHelper.subEntryField("billentry.qty", order));
        assertNull(AdvancedPricingHelper.subEntryField("billentry.nosuchfield", order));
        // getEntryFullField goes the other way, joining the entry key and the field key with a
        // dot.
        assertEquals("billentry.qty", AdvancedPricingHelper.getEntryFullField(order, "qty", "sm_salorder", "billentry"));
        assertEquals("数据状态 等于 已审核   and    使用状态 等于 可用",
                AdvancedPricingHelper.getConditionExprDesc(AdvancedPricingHelper.getPriceListFilterJson()));
        assertEquals("单据状态 等于 已审核", AdvancedPricingHelper.getConditionExprDesc(AdvancedPricingHelper.getBillFilterJson()));
        assertTrue(AdvancedPricingHelper.checkEngLetter("G_01"));
        assertFalse(AdvancedPricingHelper.checkEngLetter("G-01"));
        // A null bound is written out as the text null inside the brackets.
        assertEquals("[1,null]", AdvancedPricingHelper.getRange(BigDecimal.ONE, null));
        // The upper bound is inclusive: with range 1 to 10, the value 10 passes while 10.01 does
        // not.
        assertTrue(AdvancedPricingHelper.checkRange(BigDecimal.ONE, BigDecimal.TEN, BigDecimal.TEN));
        assertFalse(AdvancedPricingHelper.checkRange(BigDecimal.ONE, BigDecimal.TEN, new BigDecimal("10.01")));
        // With both bounds null any value passes, even a negative one.
        assertTrue(AdvancedPricingHelper.checkRange(null, null, new BigDecimal("-5")));
        // A text field such as billno gives zero as its minimum.
        assertEquals(BigDecimal.ZERO, AdvancedPricingHelper.getFieldPropertyMin(order.findProperty("billno")));
    }
}
