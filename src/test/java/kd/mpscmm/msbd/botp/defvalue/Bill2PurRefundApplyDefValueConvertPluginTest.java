/*
 * Stores a company with a bill type, business type, line type, settlement type, supplier, material
 * purchase info and operator, then runs the purchase-order-to-refund-apply conversion on a target
 * bill. It checks the header defaults the conversion fills in and the row amounts it works out. A
 * bill with no bill type is left untouched.
 */
package kd.mpscmm.msbd.botp.defvalue;

import static kd.mpscmm.msbd.MsbdTestData.assertAmount;
import static kd.mpscmm.msbd.MsbdTestData.bill;
import static kd.mpscmm.msbd.MsbdTestData.company;
import static kd.mpscmm.msbd.MsbdTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;


import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;

/** A3: defaults of a purchase refund apply bill made by a push-down from a purchase order. */
class Bill2PurRefundApplyDefValueConvertPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
        company();
        // Bill type 31 links to business type 41 through the bill type parameter, and business
        // type 41 has default line type 51.
        save("bos_billtype", "{id:31,number:'PRA-01',billformid:'pm_purrefundapplybill',isdefault:true}");
        save("bd_biztype", "{id:41,number:'110',enable:'1',linetypeentry:[{isdefault:true,linetypeid:51}]}");
        save("pm_billtypeparam", "{billtype:31,entryentity:[{isdefault:true,biztypenumber:41}]}");
        save("bd_linetype", "{id:51,number:'010',enable:'1'}");
        save("bd_settlementtype", "{id:71,number:'JSFS01',isdefault:false,enable:'1'}");
        // Supplier 61 supplies settlement currency 12 and settlement type 71 to the header.
        save("bd_supplier", "{id:61,number:'S-1',settlementcyid:12,settlementtypeid:71}");
        save("bd_materialpurchaseinfo", "{id:92,masterid:91,purchaseunit:82}");
        // Operator 121 sits in purchase group 111 and is expected as the default operator.
        save("bd_operatorgroup", "{id:111,number:'CG1',operatorgrouptype:'CGZ',enable:'1',createorg:1}");
        save("bd_operator", "{id:121,operatorgrpid:111,opergrptype:'CGZ',operatorid:100001,invalid:false}");
    }

    private static DynamicObject convert(String json) {
        DynamicObject target = bill("pm_purrefundapplybill", json);
        // The conversion works on the target in place, and the same object is returned for
        // checking.
        Host.runConversion("pm_purorderbill", "pm_purrefundapplybill", OperateOption.create(), target);
        return target;
    }

    @Test
    void conversionFillsDefaultsAndAmounts() {
        DynamicObject target = convert("{billtype:31,org:1,supplier:61,istax:true,biztime:'2026-12-01',billentry:[{material:92,unit:82,"
                + "baseunit:81,qty:2,priceandtax:113,taxrateid:101}]}");

        // The header takes business type 41, settlement type 71 and currency 12 from the supplier,
        // local currency 11 and rate table 21 from the company, and operator 121 in group 111.
        assertEquals(41L, target.getDynamicObject("biztype").getPkValue());
        assertEquals(71L, target.getDynamicObject("settletype").getPkValue());
        assertEquals(12L, target.getDynamicObject("settlecurrency").getPkValue());
        assertEquals(11L, target.getDynamicObject("currency").getPkValue());
        assertEquals(21L, target.getDynamicObject("exratetable").getPkValue());
        assertEquals(121L, target.getDynamicObject("operator").getPkValue());
        assertEquals(111L, target.getDynamicObject("operatorgroup").getPkValue());
        assertEquals("0", target.getString("exchangetype"));
        // Exchange type 0 with a rate of 7 converts currency 12 into local currency 11.
        assertAmount("7", target, "exchangerate");
        DynamicObject row = target.getDynamicObjectCollection("billentry").get(0);
        assertEquals(51L, row.getDynamicObject("linetype").getPkValue());
        assertEquals(91L, row.getDynamicObject("materialmasterid").getPkValue());
        assertEquals("NULL", row.getString("discounttype"));
        // Quantity 2 boxes gives base quantity 24. Price with tax 113 at 13% gives price 100. Then
        // 2 × 113 = 226 with tax, of which 26 is tax and 200 is the amount.
        assertAmount("13", row, "taxrate");
        assertAmount("24", row, "baseqty");
        assertAmount("100", row, "price");
        assertAmount("226", row, "amountandtax");
        assertAmount("26", row, "taxamount");
        assertAmount("200", row, "amount");
        // Local amounts are the amounts × 7: 1582, 182 and 1400.
        assertAmount("1582", row, "curamountandtax");
        assertAmount("182", row, "curtaxamount");
        assertAmount("1400", row, "curamount");
        assertAmount("226", target, "totalallamount");
        assertAmount("1582", target, "curtotalallamount");
    }

    @Test
    void discountsAndTaxExclusivePricesFollowTheSalesRules() {
        DynamicObject target = convert("{billtype:31,org:1,supplier:61,istax:false,biztime:'2026-12-01',billentry:["
                + "{material:92,unit:82,baseunit:81,qty:2,price:100,taxrate:10,discounttype:'A',discountrate:10},"
                + "{material:92,unit:82,baseunit:81,qty:2,price:100,taxrate:10,discounttype:'B',discountrate:5}]}");

        DynamicObject percent = target.getDynamicObjectCollection("billentry").get(0);
        // Price 100 at 10% tax gives 110. The percent discount of 10 takes 22 off the 220 with
        // tax, leaving 198 with tax and 180 without.
        assertAmount("110", percent, "priceandtax");
        assertAmount("22", percent, "discountamount");
        assertAmount("180", percent, "amount");
        assertAmount("198", percent, "amountandtax");
        DynamicObject perUnit = target.getDynamicObjectCollection("billentry").get(1);
        // The per-unit discount of 5 on 2 units is 10 without tax and 11 with tax, leaving 190 and
        // 209.
        assertAmount("11", perUnit, "discountamount");
        assertAmount("190", perUnit, "amount");
        assertAmount("209", perUnit, "amountandtax");
        // The header total is 198 + 209 = 407.
        assertAmount("407", target, "totalallamount");
    }

    @Test
    void billsWithoutBillTypeOrOrgAreLeftAlone() {
        // With no bill type set, no defaults are filled, so the business type and currency stay
        // null and the discount type stays empty.
        DynamicObject target = convert("{org:1,supplier:61,billentry:[{material:92,qty:1,priceandtax:10}]}");

        assertNull(target.getDynamicObject("biztype"));
        assertNull(target.getDynamicObject("currency"));
        assertEquals("", target.getDynamicObjectCollection("billentry").get(0).getString("discounttype"));
    }
}
