/*
 * Tests AmountPlanHelper on purchase contracts built in memory. Setup fills CommonContext's
 * property mapping, which tells the helper which field names on the bill hold the plan entry, the
 * condition, the total, the dates and the rates. One test builds the plan from a payment
 * condition; the other recomputes the rates from the amounts.
 */
package kd.mpscmm.msbd.business.helper;

import static kd.mpscmm.msbd.MsbdTestData.assertAmount;
import static kd.mpscmm.msbd.MsbdTestData.company;
import static kd.mpscmm.msbd.MsbdTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.context.CommonContext;
import standin.Host;

/** A8: the payment plan of a purchase contract from its payment condition, and its recalculation. */
class AmountPlanHelperTest {

    private CommonContext context;

    @BeforeEach
    void reset() {
        Host.reset();
        company();
        context = CommonContext.get();
        // The mapping is cleared and filled again, so each test uses the contract's field names
        // and no leftover entries.
        Map<String, String> mapping = context.getProperytMapping();
        mapping.clear();
        mapping.put(AmountPlanHelper.ENTRY_ID, "payentry");
        mapping.put(AmountPlanHelper.AMOUNTCONDITION, "paycondition");
        mapping.put(AmountPlanHelper.TOTALALLAMOUNT, "totalallamount");
        mapping.put(AmountPlanHelper.BIZTIME, "biztime");
        mapping.put(AmountPlanHelper.PLANTYPE, "purchase");
        mapping.put(AmountPlanHelper.ISPAYRATE, "ispayrate");
        mapping.put(AmountPlanHelper.SETTLECURRENCY, "settlecurrency");
        mapping.put(AmountPlanHelper.ENTRY_ITEMNAME, "payname");
        mapping.put(AmountPlanHelper.ENTRY_ISPREPAY, "isprepay");
        mapping.put(AmountPlanHelper.ENTRY_RATE, "payrate");
        mapping.put(AmountPlanHelper.ENTRY_AMOUNT, "payamount");
        mapping.put(AmountPlanHelper.ENTRY_AMOUNTDATE, "paydate");
        mapping.put(AmountPlanHelper.CHANGETYPE, "changetype");
    }

    private static DynamicObject contract(String total) {
        // The contract is built in memory and never saved, with only the total and the settlement
        // currency set.
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType("conm_purcontract"));
        bill.set("totalallamount", new BigDecimal(total));
        bill.set("settlecurrency", BusinessDataServiceHelper.loadSingle(11L, "bd_currency"));
        return bill;
    }

    @Test
    void planRowsComeFromThePaymentConditionByRate() {
        save("bos_assistantdata_detail", "{id:141,number:'PRE',name:'Prepayment'}");
        save("bos_assistantdata_detail", "{id:142,number:'END',name:'Final payment'}");
        // Two items: 30% as a prepayment due at once, and 70% due 30 days after the business time.
        save("bd_paycondition", "{id:131,number:'PC-1',basis:'A',entry:[{itemname:141,ispre:true,rate:30,days:0},"
                + "{itemname:142,ispre:false,rate:70,days:30}]}");
        Date bizTime = Date.from(LocalDate.of(2026, 12, 1).atStartOfDay(ZoneId.systemDefault()).toInstant());
        DynamicObject bill = contract("1000.01");
        bill.set("paycondition", BusinessDataServiceHelper.loadSingle(131L, "bd_paycondition"));
        bill.set("biztime", bizTime);

        AmountPlanHelper.changeAmountConditionForDynamicObject(context, bill);

        DynamicObjectCollection plan = bill.getDynamicObjectCollection("payentry");
        assertEquals(2, plan.size());
        assertTrue(bill.getBoolean("ispayrate"));
        assertEquals(141L, plan.get(0).getDynamicObject("payname").getPkValue());
        assertTrue(plan.get(0).getBoolean("isprepay"));
        // 1000.01 × 30% rounds to 300. The last row takes the rest, 700.01, so the rows add up to
        // the total exactly.
        assertAmount("300", plan.get(0), "payamount");
        assertAmount("700.01", plan.get(1), "payamount");
        // The prepayment is due on the business time itself, and the second row 30 days later.
        assertEquals(bizTime, plan.get(0).getDate("paydate"));
        assertEquals(Date.from(LocalDate.of(2026, 12, 31).atStartOfDay(ZoneId.systemDefault()).toInstant()),
                plan.get(1).getDate("paydate"));
    }

    @Test
    void byAmountTheRatesAreRecomputedAndTheLastRowTakesTheRest() {
        DynamicObject bill = contract("300");
        // By-amount mode: each of the three rows holds 100 out of a total of 300.
        bill.set("ispayrate", false);
        for (int i = 0; i < 3; i++) {
            bill.getDynamicObjectCollection("payentry").addNew().set("payamount", new BigDecimal("100"));
        }

        AmountPlanHelper.calAmountPlanForDynamicObject(context, bill);

        DynamicObjectCollection plan = bill.getDynamicObjectCollection("payentry");
        // Each rate is 100/300 = 33.33 after rounding. The last row takes 100 − 66.66 = 33.34.
        assertAmount("33.33", plan.get(0), "payrate");
        assertAmount("33.33", plan.get(1), "payrate");
        assertAmount("33.34", plan.get(2), "payrate");
    }
}
