/*
 * Checks the defaults that save fills in on a purchase order and a delivery notice, both built in
 * memory from entity metadata. Before each test, company() runs after Host.reset(), and the tests
 * rely on org 1 and measure units 81 and 82 being loadable. The order test asserts the currency,
 * exchange-rate table, tax-rate reference and tolerance quantities derived from the row's numbers.
 * The notice test asserts the settle org taken from the org above the selling org.
 */
package kd.mpscmm.msbd.opplugin.integration;

import static kd.mpscmm.msbd.MsbdTestData.assertAmount;
import static kd.mpscmm.msbd.MsbdTestData.company;
import static kd.mpscmm.msbd.MsbdTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Host;

/** A5: defaults filled when integration bills are saved. */
class PmSmBillIntegrationSaveOpTest {

    @BeforeEach
    void reset() {
        Host.reset();
        company();
    }

    /**
     * Loads a stored row by primary key so it can be set as a base-data reference field.
     */
    private static DynamicObject ref(String entityId, long pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entityId);
    }

    @Test
    void purchaseOrderGetsCurrencyTaxRateAndToleranceQuantities() {
        DynamicObject order = new DynamicObject(EntityMetadataCache.getDataEntityType("pm_purorderbill"));
        order.set("org", ref("bos_org", 1));
        DynamicObject row = order.getDynamicObjectCollection("billentry").addNew();
        // Unit 82 against base unit 81, with qty 10 and base qty 120, gives a base ratio of 12.
        row.set("unit", ref("bd_measureunits", 82));
        row.set("baseunit", ref("bd_measureunits", 81));
        row.set("qty", new BigDecimal("10"));
        row.set("baseqty", new BigDecimal("120"));
        // The numeric tax rate 13 must resolve to tax-rate row 101.
        row.set("taxrate", new BigDecimal("13"));
        row.set("iscontrolqty", true);
        // Tolerances are percentages: qty 10 gives 10 × 1.10 = 11 up and 10 × 0.95 = 9.5 down;
        // base qty 120 gives 132 and 114.
        row.set("receiverateup", new BigDecimal("10"));
        row.set("receiveratedown", new BigDecimal("5"));
        // These are converted with the ratio 120/10 = 12, so invretqty 3 becomes 36 and returnqty
        // 1 becomes 12.
        row.set("invretqty", new BigDecimal("3"));
        row.set("returnqty", new BigDecimal("1"));

        assertTrue(Host.runOperation("pm_purorderbill", "save", order).isSuccess());

        // Currency 11 and exchange-rate table 21 are filled from org 1, because the order sets
        // neither field.
        assertEquals(11L, order.getDynamicObject("currency").getPkValue());
        assertEquals(21L, order.getDynamicObject("exratetable").getPkValue());
        assertEquals(101L, row.getDynamicObject("taxrateid").getPkValue());
        assertAmount("11", row, "receiveqtyup");
        assertAmount("9.5", row, "receiveqtydown");
        assertAmount("132", row, "receivebaseqtyup");
        assertAmount("114", row, "receivebaseqtydown");
        assertAmount("36", row, "invretbaseqty");
        assertAmount("12", row, "returnbaseqty");
    }

    @Test
    void deliverNoticeRowsGetTheCompanyAboveTheOrgAsSettleOrg() {
        // Org 4 has function 03 and parent org 1; the row's settle org should resolve upward to 1.
        save("bos_org", "{id:4,number:'400',name:'Sales org',orgfunc:'03',parent:1}");
        DynamicObject notice = new DynamicObject(EntityMetadataCache.getDataEntityType("sm_delivernotice"));
        notice.set("org", ref("bos_org", 4));
        DynamicObject row = notice.getDynamicObjectCollection("billentry").addNew();
        row.set("qty", BigDecimal.ONE);

        assertTrue(Host.runOperation("sm_delivernotice", "save", notice).isSuccess());

        assertEquals(1L, row.getDynamicObject("entrysettleorg").getPkValue());
    }
}
