/*
 * Tests the quote service, both directly through the dispatcher and through FetchPriceHelper,
 * against a seeded price list and a strategy of ordered schemes for one org. The order fixture
 * holds three rows for materials 501, 502 and 503. Prices come back keyed
 * "billId$$entryId$$seq$$field", for example "900$$9001$$1$$price". Through the helper, an
 * unpriced row keeps zero on the bill; through the by-ids service, it has no key in the map. The
 * tests cover scheme order, sort rows, price-source and bill-row preconditions, an extra price
 * position written to the header, and quoting by stored bill ids.
 */
package kd.mpscmm.msbd.mservice.price;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.business.helper.FetchPriceHelper;
import kd.mpscmm.msbd.pricemodel.PriceData;
import kd.mpscmm.msbd.pricemodel.QuoteData;
import standin.Host;

/** The quote service (002 A1) through the app's price-fetch helper (004 A7). */
class QuoteServiceImplTest {

    /**
     * Every bill, strategy and result map in these tests is keyed by this org; 200 is used as an
     * org without a strategy.
     */
    static final long ORG = QuoteData.ORG;

    @BeforeEach
    void setUp() {
        Host.reset();
        // From the assertions, this base data lets scheme 11 use price list PL-001, which prices
        // material 501 at 12.5 and 502 at 8 and has no price for 503.
        QuoteData.priceList();
    }

    /**
     * Saves bill 900 with rows 9001 to 9003; row 9001 has qty 2 and the others qty 1, which the
     * precondition test relies on.
     */
    static DynamicObject order() {
        return PriceData.save("sm_salorder", "{id:900,billno:'SO-1',org:" + ORG + ",billentry:["
                + "{id:9001,seq:1,material:501,qty:2},{id:9002,seq:2,material:502,qty:1},{id:9003,seq:3,material:503,qty:1}]}");
    }

    /**
     * Reads the price that the helper wrote back into the in-memory order object, not into a
     * reloaded one.
     */
    static BigDecimal price(DynamicObject order, int row) {
        return order.getDynamicObjectCollection("billentry").get(row).getBigDecimal("price");
    }

    @Test
    void billRowsGetPricesFromThePriceListAndALogEach() {
        QuoteData.strategy("entryentity:[{quotescheme:11,terminationsign:'billentry.price'}]");
        DynamicObject order = order();
        Map<Long, List<DynamicObject>> bills = new HashMap<>();
        bills.put(ORG, Collections.singletonList(order));

        // The helper both returns the prices and writes them into the order objects passed in the
        // map.
        Map<Long, Map<String, Object>> result = FetchPriceHelper.updateBillPriceInfo(bills, "sm_salorder", new HashMap<>());

        // BigDecimal.equals checks scale, so the map value must be exactly 12.5; the bill fields
        // are compared with compareTo instead.
        assertEquals(new BigDecimal("12.5"), result.get(ORG).get("900$$9001$$1$$price"));
        assertEquals(0, new BigDecimal("12.5").compareTo(price(order, 0)));
        assertEquals(0, new BigDecimal("8").compareTo(price(order, 1)));
        // Material 503 has no price-list row, so its row keeps zero.
        assertEquals(0, BigDecimal.ZERO.compareTo(price(order, 2)));
        DynamicObjectCollection logs = QueryServiceHelper.query("plat_quotelog", "quotebillentryid,quotesrcno,logtype",
                new QFilter[] {new QFilter("quotebillid", "=", 900L)}, "quotebillentryid");
        // One log per priced row; row 9003 found no price and has no log of this query's kind.
        assertEquals(2, logs.size());
        assertEquals("PL-001", logs.get(0).getString("quotesrcno"));
        assertEquals("billentry", FetchPriceHelper.fetchDefaultPricePosition("sm_salorder", new HashMap<>()));
    }

    @Test
    void fieldKeysOfAnOrgAndTheFailureOfAnOrgWithoutStrategy() {
        QuoteData.strategy("entryentity:[{quotescheme:11,terminationsign:'billentry.price'}]");
        // Both orgs are requested in one call; org 200 has no strategy and fails alone, while ORG
        // still succeeds.
        Map<Long, Map<String, Object>> keys = FetchPriceHelper.fetchPriceConditonKey(
                new java.util.HashSet<>(Arrays.asList(ORG, 200L)), "sm_salorder", new HashMap<>());

        Map<String, Object> ok = keys.get(ORG);
        assertEquals(Boolean.TRUE, ok.get("success"));
        // The key lists come from scheme 11: the header id, the row id, seq and material used for
        // matching, and the price field it fills.
        assertEquals(Arrays.asList("id"), ok.get("header"));
        assertEquals(Arrays.asList("billentry.id", "billentry.seq", "billentry.material"), ok.get("entry"));
        assertEquals(Arrays.asList("billentry.price"), ok.get("result"));
        assertEquals("billentry", ok.get("priceposition"));
        assertEquals(Boolean.FALSE, keys.get(200L).get("success"));
        assertTrue(keys.get(200L).get("msg").toString().contains("取价组织未维护取价策略"));
        // The failure of org 200 leaves a log of type B.
        assertTrue(QueryServiceHelper.exists("plat_quotelog", new QFilter[] {new QFilter("logtype", "=", "B")}));
    }

    @Test
    void schemesInStrategyOrderEachOnItsOwnSourceRowsLaterOnlyForRowsStillWithoutPrice() {
        // PL-002 prices 501 at 99 and 503 at 3, and has no row for 502.
        PriceData.save("sm_pricelist", "{id:602,billno:'PL-002',priceentry:[{material:501,price:99},{material:503,price:3}]}");
        PriceData.save("plat_quotescheme", "{id:12,number:'QS02',name:'二号价目表',status:'C',enable:true,use:'sal',"
                + "quoteentity:'sm_salorder',pricesourceentity:'sm_pricelist',"
                + "entryentity:[{quotesign:'billentry.material',sourcesign:'priceentry.material'}],"
                + "entryresult:[{quotesignr:'billentry.price',sourcesignr:'priceentry.price'}]}");
        // Scheme 12 runs first, limited by its price-source precondition to PL-002; scheme 11 runs
        // second, limited to PL-001. A row already holding billentry.price is left alone by the
        // later scheme.
        QuoteData.strategy("entryentity:[{quotescheme:12,terminationsign:'billentry.price',pricesourceprecon_tag:"
                + condition("billno", "=", "PL-002") + "},{quotescheme:11,terminationsign:'billentry.price',"
                + "pricesourceprecon_tag:" + condition("billno", "=", "PL-001") + "}]");
        order();
        Map<Long, List<Map<String, Object>>> rows = new HashMap<>();
        Map<String, Object> param = new HashMap<>();
        rows.put(ORG, Arrays.asList(QuoteData.row(9001L, 1, 501L), QuoteData.row(9002L, 2, 502L),
                QuoteData.row(9003L, 3, 503L)));

        @SuppressWarnings("unchecked")
        Map<String, Object> prices = ((Map<Long, Map<String, Object>>) DispatchServiceHelper.invokeBizService("mpscmm",
                "msbd", "QuoteService", "quoteByMapIgnoreExpWithParam", rows, "sm_salorder", param)).get(ORG);

        // Traced: 501 gets 99 from scheme 12, so PL-001's 12.5 is never used; 502 has no PL-002
        // row and gets 8 from scheme 11; 503 gets 3 from scheme 12.
        assertEquals(new BigDecimal("99"), prices.get("900$$9001$$1$$price"));
        assertEquals(new BigDecimal("8"), prices.get("900$$9002$$2$$price"));
        assertEquals(new BigDecimal("3"), prices.get("900$$9003$$3$$price"));
    }

    @Test
    void theSchemesSortRowsDecideWhichOfTwoMatchingSourceRowsGivesThePrice() {
        // Material 501 now matches both PL-001 at 12.5 and PL-002 at 9, and scheme 11 is redefined
        // with a sort row on the price.
        PriceData.save("sm_pricelist", "{id:602,billno:'PL-002',priceentry:[{material:501,price:9}]}");
        PriceData.save("plat_quotescheme", "{id:11,number:'QS01',name:'最低价',status:'C',enable:true,use:'sal',"
                + "quoteentity:'sm_salorder',pricesourceentity:'sm_pricelist',"
                + "entryentity:[{quotesign:'billentry.material',sourcesign:'priceentry.material'}],"
                + "entryresult:[{quotesignr:'billentry.price',sourcesignr:'priceentry.price'}],"
                + "sortentity:[{sortsign:'priceentry.price'}]}");
        QuoteData.strategy("entryentity:[{quotescheme:11,terminationsign:'billentry.price'}]");

        // The lower of 9 and 12.5 wins, so the sort on price puts the smaller price first.
        assertEquals(new BigDecimal("9"), QuoteData.quote().get("900$$9001$$1$$price"));
    }

    @Test
    void anExtraPricePositionIsQuotedWithItsOwnSchemesAndWrittenToTheHeader() {
        // PL-001 is saved again with an org and currency 7, so that scheme 13 can match it on org.
        PriceData.save("sm_pricelist", "{id:601,billno:'PL-001',org:" + ORG + ",currency:7,priceentry:[{material:501,price:12.5}]}");
        // Scheme 13 matches the bill's org to the price list's org and copies the list currency
        // into the header field settlecurrency.
        PriceData.save("plat_quotescheme", "{id:13,number:'QS03',name:'价目表币别',status:'C',enable:true,use:'sal',"
                + "quoteentity:'sm_salorder',pricesourceentity:'sm_pricelist',entryentity:[{quotesign:'org',sourcesign:'org'}],"
                + "entryresult:[{quotesignr:'settlecurrency',sourcesignr:'currency'}]}");
        QuoteData.strategy("entryentity:[{quotescheme:11,terminationsign:'billentry.price'},"
                + "{quotescheme:13,terminationsign:'settlecurrency'}]");
        DynamicObject order = order();
        Map<Long, List<DynamicObject>> bills = new HashMap<>();
        bills.put(ORG, Collections.singletonList(order));
        Map<String, Object> param = new HashMap<>();
        // Naming headposition as the extra position makes its results come back under that key,
        // keyed "billId$$field".
        param.put("appoint_other_priceposition", "headposition");

        Map<Long, Map<String, Object>> result = FetchPriceHelper.updateBillPriceInfo(bills, "sm_salorder", param);

        assertEquals(7L, ((Map<?, ?>) result.get(ORG).get("headposition")).get("900$$settlecurrency"));
        // Besides returning it, the helper writes currency 7 into the order's settlecurrency, and
        // the row price is still filled.
        assertEquals(7L, order.getDynamicObject("settlecurrency").getPkValue());
        assertEquals(0, new BigDecimal("12.5").compareTo(price(order, 0)));
    }

    @SuppressWarnings("unchecked")
    @Test
    void anExtraPricePositionIsQuotedWhenTheDefaultPositionHasNoRows() {
        PriceData.save("sm_pricelist", "{id:601,billno:'PL-001',org:" + ORG + ",currency:7,priceentry:[{material:501,price:12.5}]}");
        PriceData.save("plat_quotescheme", "{id:13,number:'QS03',name:'价目表币别',status:'C',enable:true,use:'sal',"
                + "quoteentity:'sm_salorder',pricesourceentity:'sm_pricelist',entryentity:[{quotesign:'org',sourcesign:'org'}],"
                + "entryresult:[{quotesignr:'settlecurrency',sourcesignr:'currency'}]}");
        QuoteData.strategy("entryentity:[{quotescheme:11,terminationsign:'billentry.price'},"
                + "{quotescheme:13,terminationsign:'settlecurrency'}]");
        order();
        Map<String, Object> head = new HashMap<>();
        head.put("id", 900L);
        head.put("org", ORG);
        Map<Long, List<Map<String, Object>>> headRows = new HashMap<>();
        headRows.put(ORG, Collections.singletonList(head));
        Map<String, Object> param = new HashMap<>();
        param.put("appoint_other_priceposition", "headposition");
        // Called directly, the service takes the header rows of the extra position from the param
        // under the position's own name.
        param.put("headposition", headRows);
        Map<Long, List<Map<String, Object>>> rows = new HashMap<>();
        // The default position has no rows here, yet the header position must still be quoted.
        rows.put(ORG, new java.util.ArrayList<>());

        Map<String, Object> prices = ((Map<Long, Map<String, Object>>) DispatchServiceHelper.invokeBizService("mpscmm",
                "msbd", "QuoteService", "quoteByMapIgnoreExpWithParam", rows, "sm_salorder", param)).get(ORG);

        // If the key is missing, the service's msg is shown as the failure text.
        assertTrue(prices.containsKey("headposition"), String.valueOf(prices.get("msg")));
        assertEquals(7L, ((Map<?, ?>) prices.get("headposition")).get("900$$settlecurrency"));
    }

    @Test
    void aSchemeQuotesOnlyTheRowsThatMeetItsPreCondition() {
        // The precondition qty > 1 lets scheme 11 quote only row 9001, whose qty is 2.
        QuoteData.strategy("entryentity:[{quotescheme:11,terminationsign:'billentry.price',preconditionjson_tag:"
                + condition("billentry.qty", ">", "1") + "}]");
        DynamicObject order = order();
        Map<Long, List<DynamicObject>> bills = new HashMap<>();
        bills.put(ORG, Collections.singletonList(order));

        FetchPriceHelper.updateBillPriceInfo(bills, "sm_salorder", new HashMap<>());

        assertEquals(0, new BigDecimal("12.5").compareTo(price(order, 0)));
        // Row 9002 has qty 1 and stays at zero, although PL-001 would price it at 8.
        assertEquals(0, BigDecimal.ZERO.compareTo(price(order, 1)));
    }

    @SuppressWarnings("unchecked")
    @Test
    void quotingByBillIdsReadsTheRowsOfTheStoredBills() {
        QuoteData.strategy("entryentity:[{quotescheme:11,terminationsign:'billentry.price'}]");
        order();
        Map<Long, List<Long>> ids = new HashMap<>();
        ids.put(ORG, Collections.singletonList(900L));

        // Given only the bill id, the service reads rows 9001 to 9003 of the stored bill 900
        // itself.
        Map<String, Object> prices = ((Map<Long, Map<String, Object>>) DispatchServiceHelper.invokeBizService("mpscmm",
                "msbd", "QuoteService", "quoteByIDsIgnoreExpWithParam", ids, "sm_salorder", new HashMap<String, Object>()))
                .get(ORG);

        assertEquals(new BigDecimal("12.5"), prices.get("900$$9001$$1$$price"));
        assertEquals(new BigDecimal("8"), prices.get("900$$9002$$2$$price"));
        // Unlike the helper, which leaves zero on the bill, this map has no key for the unpriced
        // row 9003.
        assertEquals(null, prices.get("900$$9003$$3$$price"));
    }

    /** A condition (CRCondition JSON) of one filter row, as a quoted JSON text. */
    static String condition(String field, String compareType, String value) {
        // Builds filterCondition JSON with one filter row; toJSONString then turns that text into
        // a quoted, escaped JSON string, so it can sit as a string value inside the strategy and
        // scheme JSON above.
        String json = "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"" + field + "\",\"compareType\":\""
                + compareType + "\",\"value\":[{\"value\":\"" + value + "\"}]}]}}";
        return com.alibaba.fastjson.JSON.toJSONString(json);
    }
}
