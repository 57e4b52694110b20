/*
 * Checks how QuoteHelper builds the strategy chain of org 100 for the sales order, and what it
 * refuses. Each test starts from a reset host and the scheme strategy fixture, then changes
 * schemes or strategy 21 by saving them again before calling fetchQuoteSchemeFromST. The param map
 * is both input and output: it names the positions wanted and receives the default position that
 * was found.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.quote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.mpscmm.msbd.pricemodel.PriceData;
import kd.mpscmm.msbd.pricemodel.QuoteData;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategeColl;
import standin.Host;

/** B1: the quote configuration of an org and bill, as the quote service reads it. */
class QuoteHelperTest {

    @BeforeEach
    void setUp() {
        Host.reset();
        QuoteData.schemeStrategy();
    }

    @Test
    void theStrategyChainHoldsTheDefaultPositionThenEachExtraOne() {
        Map<String, Object> param = new HashMap<>();
        // Asks for a second price position on the bill head besides the default one.
        param.put("appoint_other_priceposition", "headposition");
        // Scheme 13 writes only the head field remark from the price list number, so its result
        // has no entry prefix.
        PriceData.save("plat_quotescheme", "{id:13,number:'QS03',name:'表头',status:'C',enable:true,use:'sal',"
                + "quoteentity:'sm_salorder',pricesourceentity:'sm_pricelist',"
                + "entryresult:[{quotesignr:'remark',sourcesignr:'billno'}]}");
        // Both schemes go into one strategy, and the chain splits them by position: scheme 11 in
        // the default collection and scheme 13 in the one after it.
        QuoteData.strategy("entryentity:[{quotescheme:11,terminationsign:'billentry.price'},{quotescheme:13,terminationsign:'remark'}]");

        QuoteStrategeColl coll = QuoteHelper.fetchQuoteSchemeFromST(QuoteData.ORG, "sm_salorder", param);

        // The default position comes out as billentry, matching scheme 11's result
        // billentry.price, and the same value is written back into param.
        assertEquals("billentry", coll.getPricePosition());
        assertEquals("billentry", param.get("appoint_default_priceposition"));
        assertEquals("headposition", coll.getAfterStrategeColl().getPricePosition());
        // The after collection carries remark as its termination sign, taken from the second
        // scheme row.
        assertEquals("remark", coll.getAfterStrategeColl().mergeTerminateSign().get(0));
    }

    @Test
    void anUnknownPositionAndSchemesOverTwoEntriesAreRefused() {
        Map<String, Object> param = new HashMap<>();
        // A default position key the bill does not have makes the call throw, and the message
        // names the key.
        param.put("appoint_default_priceposition", "noentry");
        assertEquals("传递的默认价格位置标识noentry不存在。", assertThrows(KDBizException.class,
                () -> QuoteHelper.fetchQuoteSchemeFromST(QuoteData.ORG, "sm_salorder", param)).getMessage());

        // Scheme 11 now matches on a deliveryentry field but writes a billentry field, so one
        // scheme spans two entries.
        PriceData.save("plat_quotescheme", "{id:11,number:'QS01',name:'两个分录',status:'C',enable:true,use:'sal',"
                + "quoteentity:'sm_salorder',pricesourceentity:'sm_pricelist',"
                + "entryentity:[{quotesign:'deliveryentry.deliveryqty',sourcesign:'priceentry.price'}],"
                + "entryresult:[{quotesignr:'billentry.price',sourcesignr:'priceentry.price'}]}");
        // Fetching the chain still succeeds; the refusal comes only when getQuoteCommonConst
        // builds the common constants from it.
        QuoteStrategeColl coll = QuoteHelper.fetchQuoteSchemeFromST(QuoteData.ORG, "sm_salorder", new HashMap<>());
        assertEquals("取价策略中的取价方案配置了超过1个取价分录，目前不支持多分录取价。", assertThrows(KDBizException.class,
                () -> QuoteHelper.getQuoteCommonConst("sm_salorder", coll)).getMessage());
    }
}
