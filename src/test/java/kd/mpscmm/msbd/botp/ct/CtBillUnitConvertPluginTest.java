/*
 * Saves a purchase contract through Host's contract save and checks how each row is rescaled when
 * the bill's unit source asks for the purchase unit. The contract helper builds the same one-row
 * contract each time: 24 pieces (unit 81) at 10, with tax 11.3 and a discount rate of 1. Only the
 * unit source and the discount type change between tests. Purchase info 92 maps to master 91 with
 * purchase unit 82.
 */
package kd.mpscmm.msbd.botp.ct;

import static kd.mpscmm.msbd.MsbdTestData.assertAmount;
import static kd.mpscmm.msbd.MsbdTestData.bill;
import static kd.mpscmm.msbd.MsbdTestData.company;
import static kd.mpscmm.msbd.MsbdTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;


import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Host;

/** A2: the unit switch when a bill made by a contract conversion is saved. */
class CtBillUnitConvertPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
        company();
        // Material 92's purchase info gives unit 82, the unit the BIZUNIT source switches to.
        save("bd_materialpurchaseinfo", "{id:92,masterid:91,purchaseunit:82}");
    }

    private static DynamicObject contract(String unitSource) {
        return contract(unitSource, "B");
    }

    private static DynamicObject contract(String unitSource, String discountType) {
        return bill("conm_purcontract", "{org:1,unitsrctype:'" + unitSource + "',settlecurrency:11,istax:false,"
                + "billentry:[{material:92,unit:81,baseunit:81,qty:24,baseqty:24,price:10,priceandtax:11.3,"
                + "taxrate:13,discounttype:'" + discountType + "',discountrate:1}]}");
    }

    @Test
    void businessUnitSourceSwitchesToThePurchaseUnitAndRescales() {
        DynamicObject bill = contract("BIZUNIT");
        // The unit switch happens on save, so the results are read back from the store below.
        Host.runCtSave("conm_purcontract", bill);

        DynamicObject row = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "conm_purcontract")
                .getDynamicObjectCollection("billentry").get(0);
        // 24 pieces become 2 boxes, so one box is 12 pieces. Price 10 becomes 120, price with tax
        // 11.3 becomes 135.6, and the per-unit discount of 1 becomes 12. The base quantity stays
        // at 24.
        assertEquals(82L, row.getDynamicObject("unit").getPkValue());
        assertAmount("2", row, "qty");
        assertAmount("120", row, "price");
        assertAmount("135.6", row, "priceandtax");
        assertAmount("12", row, "discountrate");
        assertAmount("24", row, "baseqty");
    }

    @Test
    void aTotalDiscountKeepsItsAmountWhenTheUnitSwitches() {
        DynamicObject bill = contract("BIZUNIT", "C");
        Host.runCtSave("conm_purcontract", bill);

        DynamicObject row = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "conm_purcontract")
                .getDynamicObjectCollection("billentry").get(0);
        assertEquals(82L, row.getDynamicObject("unit").getPkValue());
        // With discount type C the discount is a total, so the rate of 1 stays as it is while the
        // price is still scaled to 120.
        assertAmount("120", row, "price");
        assertAmount("1", row, "discountrate");
    }

    @Test
    void noUnitSourceLeavesTheRowsAsTheyAre() {
        DynamicObject bill = contract("NULL");
        Host.runCtSave("conm_purcontract", bill);

        // With unit source NULL the row keeps unit 81, quantity 24 and price 10, read from the
        // bill in memory.
        DynamicObject row = bill.getDynamicObjectCollection("billentry").get(0);
        assertEquals(81L, row.getDynamicObject("unit").getPkValue());
        assertAmount("24", row, "qty");
        assertAmount("10", row, "price");
    }
}
