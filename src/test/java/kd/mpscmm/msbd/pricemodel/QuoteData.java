/*
 * Builds the shared pricing fixtures and runs the quote service for the quote and pricing-process
 * tests. priceList stores the base data and scheme 11, and strategy stores strategy 21 from a JSON
 * fragment. schemeStrategy and calcStrategy each start from priceList and then save a strategy, so
 * one of them must run after a host reset and before quote. quote sends two entry rows of order
 * 900, keyed by org, to the quote service and returns that org's price map. process then reads
 * back the pricing process a quote stored for one row, and saves that reuse an id (scheme 11,
 * strategy 21) let tests switch the configuration between calls.
 */
package kd.mpscmm.msbd.pricemodel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Input for the quote runs: sales order rows (org 100, materials 501–503) priced from a sales price list (PL-001:
 * 501 at 12.5, 502 at 8) by scheme 11 (material → price) of strategy 21.
 */
public final class QuoteData {

    /**
     * Org id used as the createorg of strategy 21, the org of order 900, and the key of both the
     * row map sent to the quote service and the result map read back from it.
     */
    public static final long ORG = 100L;

    private QuoteData() {
    }

    /**
     * Saves the entity objects first through salOrderEntity, then the org, the materials, price
     * list 601 and scheme 11. Scheme 11 matches the order row material to the price entry material
     * and writes the price entry price into the order row price.
     */
    public static void priceList() {
        PriceData.salOrderEntity();
        PriceData.save("bos_org", "{id:" + ORG + ",number:'100',name:'销售组织'}");
        // Materials 501 to 503 inclusive are all stored, but price list 601 prices only 501 and
        // 502, so a row of 503 finds no price unless a test saves the list again.
        for (long material = 501; material <= 503; material++) {
            PriceData.save("bd_material", "{id:" + material + ",number:'M" + material + "'}");
        }
        PriceData.save("sm_pricelist", "{id:601,billno:'PL-001',priceentry:[{material:501,price:12.5},{material:502,price:8}]}");
        PriceData.save("plat_quotescheme", "{id:11,number:'QS01',name:'物料取价',status:'C',enable:true,use:'sal',"
                + "quoteentity:'sm_salorder',pricesourceentity:'sm_pricelist',"
                + "entryentity:[{quotesign:'billentry.material',sourcesign:'priceentry.material'}],"
                + "entryresult:[{quotesignr:'billentry.price',sourcesignr:'priceentry.price'}]}");
    }

    /** Strategy 21 of org 100 for the sales order, with these entries (e.g. its scheme rows). */
    public static void strategy(String entries) {
        // The entries argument is spliced in as one more key:value pair of the object literal, so
        // it must be a fragment without outer braces, such as entryentity:[...] or calentry:[...].
        // Every call saves id 21, so a later call saves over the same strategy the quote reads.
        PriceData.save("plat_quotestrategy", "{id:21,number:'ST01',name:'销售取价',status:'C',enable:true,isopenlog:true,"
                + "createorg:" + ORG + ",conditionentryentity:[{quotebill:'sm_salorder'}]," + entries + "}");
    }

    /**
     * Strategy with one scheme row: scheme 11, with billentry.price named as its termination sign.
     */
    public static void schemeStrategy() {
        priceList();
        strategy("entryentity:[{quotescheme:11,terminationsign:'billentry.price'}]");
    }

    /**
     * Strategy 21 with calculation strategy 41: price = G01 * 1.2, group G01 (this multi-price kind) priced by
     * scheme 11; a sales order 900 with row 9001 of material 501.
     */
    public static void calcStrategy(String mulPrice) {
        priceList();
        // Scheme 11 is saved again here with schemegroupprice set on its result row, which marks
        // that result as a group price.
        PriceData.save("plat_quotescheme", "{id:11,number:'QS01',name:'物料取价',status:'C',enable:true,use:'sal',"
                + "quoteentity:'sm_salorder',pricesourceentity:'sm_pricelist',"
                + "entryentity:[{quotesign:'billentry.material',sourcesign:'priceentry.material'}],"
                + "entryresult:[{quotesignr:'billentry.price',sourcesignr:'priceentry.price',schemegroupprice:true}]}");
        // Group 31 (number G01) holds scheme 11, and its number is the name the formula of
        // strategy 41 uses. mulPrice is passed through unchanged: A in the engine tests and B in
        // the pricing-process view tests.
        PriceData.save("msbd_quoteschemegroup", "{id:31,number:'G01',name:'基价',status:'C',enable:true,mulprice:'"
                + mulPrice + "',pricesource:'A',quoteentity:'sm_salorder',entry:[{quotescheme:11}]}");
        // Strategy 41 requires group 31 and writes G01*1.2 to billentry.price; with material 501
        // at 12.5 that gives 12.5 * 1.2 = 15.
        PriceData.save("msbd_calculationstrategy", "{id:41,number:'CS01',name:'加成',status:'C',enable:true,"
                + "quoteentity:'sm_salorder',factor:[{quoteschemegroup:31,required:true}],"
                + "calformula:[{quotesign:'billentry.price',formula:'G01*1.2',quotesignname:'单价'}]}");
        // Strategy 21 now has only a calculation row and no scheme row.
        strategy("calentry:[{calstrategy:41,quotetermsign:'billentry.price'}]");
        // Order 900 is stored with rows 9001 (material 501, qty 2) and 9003 (material 503, qty 1);
        // quote sends the same row ids, seqs and quantities.
        PriceData.save("sm_salorder", "{id:900,billno:'SO-1',org:" + ORG + ",billentry:[{id:9001,seq:1,material:501,qty:2},"
                + "{id:9003,seq:2,material:503,qty:1}]}");
    }

    /** Quotes rows 9001 (material 501, qty 2) and 9003 (material 503, qty 1) of order 900 through the quote service. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> quote() {
        // The service input maps an org id to the list of flattened row maps of that org.
        Map<Long, List<Map<String, Object>>> rows = new HashMap<>();
        rows.put(ORG, Arrays.asList(row(9001L, 1, 501L), row(9003L, 2, 503L)));
        // Arrays.asList fixes the list size, but each element is a mutable HashMap from row, so
        // the quantity can be added after the list is built. Index 0 is row 9001 and index 1 is
        // row 9003.
        rows.get(ORG).get(0).put("billentry.qty", new java.math.BigDecimal(2));
        rows.get(ORG).get(1).put("billentry.qty", java.math.BigDecimal.ONE);
        // This unchecked cast is why the method suppresses that warning, and only the inner map
        // for ORG is returned. In the tests its keys look like 900$$9001$$1$$price: head id, entry
        // id, seq and field.
        return ((Map<Long, Map<String, Object>>) DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "QuoteService",
                "quoteByMapIgnoreExpWithParam", rows, "sm_salorder", new HashMap<String, Object>())).get(ORG);
    }

    /**
     * Flattens one order row into the keys the quote service reads. The head id is always 900, the
     * entry fields carry the billentry. prefix, and the caller adds the quantity.
     */
    public static Map<String, Object> row(Long entryId, int seq, Long material) {
        Map<String, Object> row = new HashMap<>();
        row.put("id", 900L);
        row.put("billentry.id", entryId);
        row.put("billentry.seq", seq);
        row.put("billentry.material", material);
        return row;
    }

    /** The pricing process of an entry row of order 900, or null. */
    public static DynamicObject process(long entryId) {
        // loadSingle on the entry-id filter returns the one stored process of that row; after the
        // re-quote in the view tests it gives null.
        return BusinessDataServiceHelper.loadSingle("msbd_pricingprocess", new QFilter[] {new QFilter("entryid", "=", entryId)});
    }
}
