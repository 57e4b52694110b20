package kd.mpscmm.msbd;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import standin.Store;

/** Input for the msbd tests: objects from JSON, saved into the stand-in store or left unsaved. */
public final class MsbdTestData {

    private MsbdTestData() {
    }

    public static DynamicObject save(String entityId, String json) {
        DynamicObject obj = bill(entityId, json);
        Store.save(new DynamicObject[] {obj});
        return obj;
    }

    /** An object that is not saved, e.g. a bill a conversion has just made. */
    public static DynamicObject bill(String entityId, String json) {
        return Store.fromJson(EntityMetadataCache.getDataEntityType(entityId), JSON.parseObject(json));
    }

    /** A company (org 1, CNY 11, rate table 21) and USD 12 quoted at 7 CNY, units box 82 = 12 pcs 81 of
     * material 91, tax rate 101 (13%). */
    public static void company() {
        // Both currencies round amounts to 2 decimals and prices to 4.
        save("bd_currency", "{id:11,number:'CNY',sign:'¥',amtprecision:2,priceprecision:4}");
        save("bd_currency", "{id:12,number:'USD',sign:'$',amtprecision:2,priceprecision:4}");
        save("bd_exratetable", "{id:21,number:'ERT-01'}");
        save("bos_org", "{id:1,number:'100',name:'Org',iscompany:true,orgfunc:'01,02,03,05,10',basecurrency:11,"
                + "exratetable:21}");
        // Rate 7 from USD 12 to CNY 11, so 10 USD converts to 70 CNY.
        save("bd_exrate", "{exratetable:21,srccurrency:12,tarcurrency:11,excval:7,quotetype:false}");
        save("bd_measureunits", "{id:81,number:'pcs',precision:0,precisionaccount:'1'}");
        save("bd_measureunits", "{id:82,number:'box',precision:2,precisionaccount:'1'}");
        save("bd_material", "{id:91,number:'M-1',unitconvertdir:'A'}");
        // numerator 12 over denominator 1: 1 box of material 91 is 12 pcs, so 2.5 box is 30 pcs.
        save("bd_measureunitconv", "{material:91,srcunit:82,desunit:81,numerator:12,denominator:1}");
        save("bd_taxrate", "{id:101,number:'VAT13',taxrate:13}");
    }

    /** The decimal field equals the expected value, whatever its scale. */
    public static void assertAmount(String expected, DynamicObject obj, String field) {
        // compareTo ignores scale, so "2" matches 2.00. A null field makes compareTo throw
        // NullPointerException instead of failing the assertion.
        assertEquals(0, new BigDecimal(expected).compareTo(obj.getBigDecimal(field)), field + " = " + obj.get(field));
    }
}
