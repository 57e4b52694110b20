/*
 * Calls the shared helper classes directly on data stored for each test and checks the values they
 * return. Covered are currency and rate lookups, unit conversion and material filters, operator
 * group isolation filters, app parameters, invoice business types, amounts in words, reading
 * values by path, distributed locks, and small utilities. Every test starts from a reset host with
 * the company data stored again.
 */
package kd.mpscmm.msbd.business.helper;

import static kd.mpscmm.msbd.MsbdTestData.company;
import static kd.mpscmm.msbd.MsbdTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.MsbdTestData;
import kd.mpscmm.msbd.common.context.CommonContext;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import standin.Host;

/** A11–A18, A20: the helper APIs other apps and folders call, on made-up data. */
class HelperApiTest {

    @BeforeEach
    void reset() {
        Host.reset();
        company();
    }

    private static DynamicObject ref(String entityId, long pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entityId);
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // compareTo checks the value and ignores scale, and on failure the message shows the
        // actual value.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), "was " + actual);
    }

    @Test
    void currencyHelperReadsTheCompanyAndTheRateTable() {
        // Org 4 has parent 1, and its base currency 11 and rate table 21 are expected from org 1.
        save("bos_org", "{id:4,number:'400',name:'Sales org',orgfunc:'03',parent:1}");
        Map<String, Long> info = CurrencyHelper.getCurrencyAndExRateTable(4L);
        assertEquals(Long.valueOf(11L), info.get("baseCurrencyID"));
        assertEquals(21L, CurrencyHelper.getExRateTable(4L).getPkValue());
        Date today = new Date();
        // Currency 12 to 11 is a direct rate of 7.
        assertAmount("7", CurrencyHelper.getExChangeRate(12L, 11L, 21L, today));
        // Exchange type 1 gives the inverse rate, 1/7 = 0.1428571429.
        assertAmount("0.1428571429", CurrencyHelper.getExChangeRate(12L, 11L, 21L, today, "1"));
        // Same currency gives 1.
        assertAmount("1", CurrencyHelper.getExChangeRate(11L, 11L, 21L, today, "0"));
        Map<String, Object> rate = CurrencyHelper.getExChangeRateMap(12L, 11L, 21L, today);
        assertAmount("7", (BigDecimal) rate.get("exchangerate"));
        assertEquals("0", rate.get("exchangetype"));
        // true divides: 100 / 7 = 14.29 at scale 2, even when the rounding mode is null. false
        // multiplies: 100 × 7 = 700.
        assertAmount("14.29", CurrencyHelper.convert(new BigDecimal("100"), new BigDecimal("7"), true, 2, null));
        assertAmount("700", CurrencyHelper.convert(new BigDecimal("100"), new BigDecimal("7"), false, 2, RoundingMode.HALF_UP));
        assertEquals("USD", CurrencyHelper.getCurrencyNumber(ref("bd_currency", 12)));
        // A null org gives null, not an empty map.
        assertNull(CurrencyHelper.getCurrencyAndExRateTable(null));
    }

    @Test
    void materialHelperConvertsUnitsAndFiltersByLineType() {
        DynamicObject box = ref("bd_measureunits", 82);
        DynamicObject pcs = ref("bd_measureunits", 81);
        // A box is 12 pieces here, so 3 boxes = 36 pieces, and 1 piece is 1/12 = 0.0833333333 box.
        assertAmount("36", MaterialHelper.getDesQtyConv(91L, box, new BigDecimal("3"), pcs, true));
        assertAmount("0.0833333333", MaterialHelper.getMUConv(91L, pcs, box, false));
        // The fraction comes back as {12, 1}, that is 12 pieces for 1 box.
        assertEquals(Arrays.toString(new int[] {12, 1}), Arrays.toString(MaterialHelper.getMUConvFraction(91L, 82L, 81L, true)));
        assertTrue(MaterialHelper.checkUnit(91L, 81L, 82L));
        assertNull(MaterialHelper.checkMUConv(91L, pcs, pcs, true));
        // The same unit on both sides keeps the quantity.
        assertAmount("5", BillQuantityHelper.getDesQtyConv(91L, box, new BigDecimal("5"), box));

        save("bd_serviceattribute", "{id:151,number:'GOODS'}");
        save("bd_linetype", "{id:51,number:'010',serviceattribute:151}");
        save("bd_material", "{id:95,number:'M-5',serviceattribute:[151]}");
        // Only material M-5 carries the service attribute of line type 51, so only it passes the
        // filter.
        QFilter[] filter = MaterialHelper.getQFilterByLineType(1L, 2L, 51L, false);
        TreeSet<String> numbers = new TreeSet<>();
        for (DynamicObject material : BusinessDataServiceHelper.load("bd_material", "number", filter)) {
            numbers.add(material.getString("number"));
        }
        assertEquals(new TreeSet<>(Collections.singletonList("M-5")), numbers);
    }

    @Test
    void operatorGroupFilterHidesBillsOfIsolatedOrgs() {
        save("bos_org", "{id:2,number:'200',name:'Other org',orgfunc:'02'}");
        // Org 1 is isolated and org 2 is not, so only org 2's order is visible.
        save("bos_sysparameter", "{paramid:'pm',orgid:1,viewtype:'02',fdata:'{\"isolate\":true}'}");
        save("bos_sysparameter", "{paramid:'pm',orgid:2,viewtype:'02',fdata:'{\"isolate\":false}'}");
        save("pm_purorderbill", "{billno:'PO-1',org:1}");
        save("pm_purorderbill", "{billno:'PO-2',org:2}");

        QFilter filter = OperatorGroupFilterHelper.getQFilter("pm", "pm_purorderbill", "isolate", "CGZ", "02",
                100001L, Arrays.asList(1L, 2L));

        DynamicObject[] visible = BusinessDataServiceHelper.load("pm_purorderbill", "billno", filter.toArray());
        assertEquals(1, visible.length);
        assertEquals("PO-2", visible[0].getString("billno"));
        // With no isolation parameters for the sm app the filter is the always-true one. Quotes
        // are stripped so the text compares the same however it is written.
        assertEquals("1 = 1", OperatorGroupFilterHelper.getQFilter("sm", "sm_salorder", "isolate", "XSZ", "03",
                100001L, Arrays.asList(1L, 2L)).toString().replace("'", "").trim());
    }

    @Test
    void appParametersOfSalesAndPurchaseAreReadFromTheirApps() {
        save("bos_sysparameter", "{paramid:'/JJVQ13HQZAJ',orgid:1,viewtype:'03',fdata:'{\"isautoquote\":false}'}");
        save("bos_sysparameter", "{paramid:'/JJVO8XV9MVB',orgid:1,viewtype:'02',fdata:'{\"isautoquote\":true}'}");

        assertEquals(Boolean.FALSE, SysParamHelper.getSysParam4sm(1L, "isautoquote"));
        assertEquals(Boolean.TRUE, SysParamHelper.getSysParam4pm(1L, "isautoquote"));
        // The app number is matched without regard to case. An empty app number gives null.
        assertEquals(Boolean.FALSE, SysParamHelper.getSysParamByAppNumber("SM", null, 1L, "isautoquote"));
        assertEquals(Boolean.TRUE, SysParamHelper.getSysParamByAppNumber("pm", null, 1L, "isautoquote"));
        assertNull(SysParamHelper.getSysParamByAppNumber("", null, 1L, "isautoquote"));
        Map<String, Object> batch = SysParamHelper.batchGetSysParam("/JJVO8XV9MVB", "02", Arrays.asList(1L, 2L), "isautoquote");
        // The batch result is keyed by org id as a string and holds only org 1, because org 2 has
        // no stored parameter.
        assertEquals(Collections.singletonMap("1", Boolean.TRUE), batch);
    }

    @Test
    void invoiceBizTypeFallsBackToTheDefaultType() {
        save("bd_invoicebiztype", "{id:1533341968170710016,number:'DEFAULT',enable:'1'}");
        save("bos_devportal_bizapp", "{id:'sm',number:'sm',name:'Sales',cloud:'SCM'}");

        // A null id and an id with no stored type, 7, both fall back to the default type.
        assertEquals("DEFAULT", InvoiceBiztypeHelper.getInvoiceBizType(null, "sm").getString("number"));
        assertEquals("DEFAULT", InvoiceBiztypeHelper.getInvoiceBizType(7L, "sm").getString("number"));
        // The list form does not fall back, so an unknown id gives an empty result.
        assertTrue(InvoiceBiztypeHelper.getInvoiceBizTypes(Arrays.asList(7L), "sm").isEmpty());
    }

    @Test
    void amountsInWordsFollowTheUserLanguage() {
        // Chinese uppercase numerals are used by default, and zero gives an empty string.
        assertEquals("壹仟贰佰叁拾肆元伍角", AmountUpperHelper.amountConvertUppercase(new BigDecimal("1234.5"), "CNY"));
        assertEquals("", AmountUpperHelper.amountConvertUppercase(BigDecimal.ZERO, "CNY"));
        // Switching the request language to English changes the wording to English words with
        // cents as a fraction.
        RequestContext.get().setLang(Lang.en_US);
        assertEquals("ONE THOUSAND TWO HUNDRED THIRTY-FOUR AND 50/100",
                AmountUpperHelper.amountConvertUppercase(new BigDecimal("1234.5"), "USD"));
    }

    @Test
    void dynamicObjectValuesAreReadByPathAndFormatted() {
        save("bd_supplier", "{id:61,number:'S-1',name:'Supplier One'}");
        DynamicObject bill = MsbdTestData.bill("pm_purrefundapplybill", "{supplier:61,istax:true,settlecurrency:11,"
                + "billentry:[{qty:2,amount:200},{qty:3,amount:300}]}");

        // The path follows the supplier reference to its number.
        assertEquals("S-1", DynamicObjectHelper.getValue4Head(bill, "supplier.number"));
        // With formatting on, a true boolean is shown as the Chinese word for yes.
        assertEquals("是", DynamicObjectHelper.getValue4Head(bill, "istax", true));
        // One array per row, with values in the order the fields are listed.
        List<Object[]> rows = DynamicObjectHelper.getValue4Entry(bill, "billentry", Arrays.asList("qty", "amount"));
        assertEquals(2, rows.size());
        assertAmount("300", (BigDecimal) rows.get(1)[1]);
    }

    @Test
    void locksAreExclusiveUntilReleased() throws Exception {
        List<DLock> locks = LockHelper.createDLocks(new TreeSet<>(Arrays.asList("po-1", "po-2")), false);
        assertTrue(LockHelper.tryDLocks(locks, 100L));
        List<DLock> others = LockHelper.createDLocks(Collections.singleton("po-2"), false);
        // The second attempt runs on another thread, which cannot take po-2 while it is held, so
        // it times out after 50 ms with the timeout message.
        KDBizException timeout = CompletableFuture.supplyAsync(
                () -> assertThrows(KDBizException.class, () -> LockHelper.tryDLocks(others, 50L))).get();
        assertEquals("获取分布式锁超时，请稍后重试。", timeout.getMessage());

        // Once the locks are released, the other thread can take po-2.
        LockHelper.unDLocks(locks);
        assertTrue(CompletableFuture.supplyAsync(() -> LockHelper.tryDLocks(others, 50L)).get());
        // An empty key set gives null, not an empty list.
        assertNull(LockHelper.createDLocks(Collections.emptySet(), true));
    }

    @Test
    void sharedUtilitiesKeepTheirRules() {
        assertTrue(CommonUtils.isNull(""));
        assertTrue(CommonUtils.isNull(Collections.emptyMap()));
        assertFalse(CommonUtils.isNull(0));
        // Two nulls count as unchanged, and 1.0 against 1.00 is unchanged because scale is
        // ignored.
        assertFalse(CommonUtils.isRealChanged(null, null));
        assertTrue(CommonUtils.isRealChanged(new BigDecimal("1.0"), new BigDecimal("1.5")));
        assertFalse(CommonUtils.isRealChanged(new BigDecimal("1.0"), new BigDecimal("1.00")));
        // A growth rate of 0.1 gives 100 × 1.1 = 110.
        assertAmount("110", BigDecimalUtil.getByGrowRate(new BigDecimal("100"), new BigDecimal("0.1")));
        assertTrue(BigDecimalUtil.isBlank(null));
        assertEquals("C", StatusEnum.AUDIT.getValue());
        assertEquals("已提交", StatusEnum.getName("B"));
        CommonContext.get().setEntityId("sm_salorder");
        assertEquals("sm_salorder", CommonContext.get().getEntityId());
    }
}
