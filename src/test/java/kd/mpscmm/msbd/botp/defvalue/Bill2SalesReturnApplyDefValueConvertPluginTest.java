/*
 * Checks the default values that the push-down from a sales order fills in on a sales return apply
 * bill. Each test builds a target bill that holds only a bill type, org, customer, tax flag and
 * one entry row. It runs the conversion through Host and then reads back the fields the conversion
 * set. The setup saves the master data those defaults are looked up from. The OperateOption passed
 * to convert decides whether amounts are calculated.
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

/** A4: defaults of a sales return apply bill made by a push-down from a sales order. */
class Bill2SalesReturnApplyDefValueConvertPluginTest {

    /**
     * Host.reset comes first so that records saved by an earlier test, such as the business type
     * that one test overwrites, do not carry over.
     */
    @BeforeEach
    void reset() {
        Host.reset();
        company();
        save("bos_org", "{id:2,number:'200',name:'Settle org',orgfunc:'10'}");
        save("bos_org", "{id:3,number:'300',name:'Stock org',orgfunc:'05'}");
        // These relations link org 1 to settle org 2 and stock org 3 by view type, and the tests
        // expect exactly those two orgs on the header settle org and on the row settle and
        // inventory orgs.
        save("bos_org_relation", "{fromorg:1,toorg:2,fromviewtype:'03',toviewtype:'10',isdefault:true}");
        save("bos_org_relation", "{fromorg:1,toorg:3,fromviewtype:'03',toviewtype:'05',isdefault:true}");
        save("bos_org_relation", "{fromorg:1,toorg:3,fromviewtype:'10',toviewtype:'05',isdefault:true}");
        save("bos_billtype", "{id:32,number:'SRA-01',billformid:'sm_returnapply',isdefault:true}");
        save("bd_biztype", "{id:42,number:'210',enable:'1',linetypeentry:[{isdefault:true,linetypeid:51}]}");
        save("sm_billtypeparam", "{billtype:32,entryentity:[{isdefault:true,biztypenumber:42}]}");
        save("bd_linetype", "{id:51,number:'010',enable:'1'}");
        save("bd_settlementtype", "{id:71,number:'JSFS01',enable:'1'}");
        // Customer 62 carries settlement currency 12 and settlement type 71, the values the first
        // test expects on settlecurrency and settletype.
        save("bd_customer", "{id:62,number:'C-1',settlementcyid:12,settlementtypeid:71}");
        save("bd_materialsalinfo", "{id:93,masterid:91,salesunit:82}");
    }

    private static DynamicObject convert(OperateOption option) {
        // One row with qty 2 and priceandtax 113 drives every amount checked below: amountandtax
        // 226 is 2 × 113, and price 100 gives a tax-excluded amount of 200.
        DynamicObject target = bill("sm_returnapply", "{billtype:32,org:1,customer:62,istax:true,billentry:"
                + "[{material:93,unit:82,baseunit:81,qty:2,priceandtax:113,taxrateid:101}]}");
        Host.runConversion("sm_salorder", "sm_returnapply", option, target);
        return target;
    }

    @Test
    void conversionFillsDefaultsOrgsAndAmounts() {
        DynamicObject target = convert(OperateOption.create());

        assertEquals(42L, target.getDynamicObject("biztype").getPkValue());
        assertEquals(71L, target.getDynamicObject("settletype").getPkValue());
        assertEquals(12L, target.getDynamicObject("settlecurrency").getPkValue());
        assertEquals(11L, target.getDynamicObject("currency").getPkValue());
        assertEquals(2L, target.getDynamicObject("settleorg").getPkValue());
        assertEquals("0", target.getString("exchangetype"));
        // The exchange rate of 7 explains the local amounts below: curamountandtax 1582 is 226 ×
        // 7, and curamount 1400 is 200 × 7.
        assertAmount("7", target, "exchangerate");
        DynamicObject row = target.getDynamicObjectCollection("billentry").get(0);
        assertEquals(51L, row.getDynamicObject("linetype").getPkValue());
        assertEquals(3L, row.getDynamicObject("entryinvorg").getPkValue());
        assertEquals(2L, row.getDynamicObject("entrysettleorg").getPkValue());
        assertEquals("bos_org", row.getString("ownertype"));
        assertEquals(1L, row.getDynamicObject("owner").getPkValue());
        // baseqty comes out as 24 for qty 2, and the second test shows it is filled even when
        // amount calculation is off.
        assertAmount("24", row, "baseqty");
        assertAmount("100", row, "price");
        assertAmount("226", row, "amountandtax");
        assertAmount("1582", row, "curamountandtax");
        assertAmount("1400", row, "curamount");
        assertAmount("226", target, "totalallamount");
    }

    @Test
    void amountsAreLeftWhenTheOptionSwitchesThemOff() {
        OperateOption option = OperateOption.create();
        // With amount calculation switched off, currency stays null and amountandtax stays 0,
        // while the quantity conversion to baseqty still runs.
        option.setVariableValue("isCaculateAmount", "false");
        DynamicObject target = convert(option);

        assertNull(target.getDynamicObject("currency"));
        DynamicObject row = target.getDynamicObjectCollection("billentry").get(0);
        assertAmount("24", row, "baseqty");
        assertAmount("0", row, "amountandtax");
    }

    @Test
    void aSupplierOwnerTypeDefaultedByTheBusinessTypeTakesTheCustomerAsOwner() {
        // Saving business type 42 again with domain '6' replaces the setup record, and the row
        // then gets owner type bd_supplier with customer 62 as owner instead of org 1.
        save("bd_biztype", "{id:42,number:'210',domain:'6',enable:'1',linetypeentry:[{isdefault:true,linetypeid:51}]}");
        DynamicObject row = convert(OperateOption.create()).getDynamicObjectCollection("billentry").get(0);
        assertEquals("bd_supplier", row.getString("ownertype"));
        assertEquals(62L, row.getDynamicObject("owner").getPkValue());
    }
}
