/*
 * Builds the data the algorithm tests read: units, a currency, a mapping from algorithm model
 * fields to the test bill's fields, and one bill with two rows. setUp saves all of it and then
 * reloads the bill, so tests work on the stored copy. The provider name passed in is written into
 * the mapping's exprprovider.
 */
package kd.mpscmm.msbd.algorithm;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Store;

/**
 * Input for the algorithm tests: the test bill msbd_algo_testbill (metadata in src/test/resources), its units and
 * currency, one bill B001 with two rows, and the bill's mapping to the algorithm model.
 */
public final class AlgoData {

    public static final String BILL = "msbd_algo_testbill";

    private AlgoData() {
    }

    public static DynamicObject save(String entityId, String json) {
        DynamicObject obj = Store.fromJson(EntityMetadataCache.getDataEntityType(entityId), JSON.parseObject(json));
        Store.save(new DynamicObject[] {obj});
        return obj;
    }

    /** Saves units, currency, the mapping (with this formula provider) and bill B001 (pk 1001); returns the bill. */
    public static DynamicObject setUp(String provider) {
        // Unit 11 rounds quantities to 0 decimals and unit 12 to 3. Currency 21 rounds prices to 4
        // decimals and amounts to 2, which sets the scale of the expected results.
        save("bd_measureunits", "{id:11,number:'PCS',precision:0}");
        save("bd_measureunits", "{id:12,number:'KG',precision:3}");
        save("bd_currency", "{id:21,number:'CNY',priceprecision:4,amtprecision:2}");
        mapping(provider);
        // Row 1 is 3 of unit 11 at price 9.995 with 13% tax; row 2 is 2 of unit 12 at price 100
        // with 6% tax. The derived fields start at 0.
        save(BILL, "{id:1001,billno:'B001',settlecurrency:21,billentry:["
                + "{id:1,unit:11,qty:3,price:9.995,taxprice:0,taxrate:13,amount:0,amountandtax:0,tax:0},"
                + "{id:2,unit:12,qty:2,price:100,taxprice:0,taxrate:6,amount:0,amountandtax:0,tax:0}]}");
        // Reloaded by pk 1001, so the returned bill comes from the store and not from the object
        // just built.
        return BusinessDataServiceHelper.loadSingle(1001L, BILL);
    }

    public static void mapping(String provider) {
        // Each row gives model field, bill field, field property and control field. For example,
        // taxamount maps to bill field tax, is an amount, and is controlled by currency. Empty
        // strings mean no property or no control field.
        String[][] rows = {{"qty", "qty", "qty", "unit"}, {"unit", "unit", "", ""}, {"price", "price", "price", "currency"},
            {"priceandtax", "taxprice", "price", "currency"}, {"taxrate", "taxrate", "", ""},
            {"amount", "amount", "amount", "currency"}, {"amountandtax", "amountandtax", "amount", "currency"},
            {"taxamount", "tax", "amount", "currency"}, {"currency", "settlecurrency", "", ""}};
        // The mapping has pk 31; one test saves another mapping with the same id 31 for a
        // different bill.
        StringBuilder json = new StringBuilder("{id:31,billentity:'" + BILL + "',exprprovider:'" + provider + "',entryentity:[");
        for (String[] row : rows) {
            json.append("{entrykey:'billentry',modelfield:'").append(row[0]).append("',billfield:'").append(row[1])
                    .append("',fieldprop:'").append(row[2]).append("',controlfield:'").append(row[3]).append("'},");
        }
        save("msbd_calbillmodel", json.append("]}").toString());
    }
}
