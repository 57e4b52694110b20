/*
 * Runs the save, enable and disable operations of the reserve-service config through the host and
 * reads back the operation business rule set kept per group and bill. The rule set of a (group,
 * bill) pair holds the operation keys of its enabled configs. The replace group allows only one
 * enabled config per bill, checked against stored configs and within a batch. Configs put in with
 * stored go straight to the store without an operation, so they build no rule set until an
 * operation touches their pair.
 */
package kd.mpscmm.msbd.reserve.op;

import static kd.mpscmm.msbd.reserve.ReserveData.messages;
import static kd.mpscmm.msbd.reserve.ReserveData.obj;
import static kd.mpscmm.msbd.reserve.ReserveData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Host;

/** J1 and J2: saving, enabling and disabling reserve-service configs keeps the operation business rules. */
class ReserveServiceCfgOpTest {

    private static final String CFG = "msmod_reserve_service_cfg";
    /**
     * Group ids: 3 is read back as the ReleaseReserved rule set and 7 as ReserveReplace.
     */
    private static final long RELEASE = 3L;
    private static final long REPLACE = 7L;
    /**
     * The refusal message starts with the bill's name, taken from the entity objects saved in the
     * setup; it says the bill already has an enabled reserve transfer service and may not get
     * another.
     */
    private static final String DUPLICATE = "销售订单已配置可用的预留转移服务，不允许重复配置。";

    @BeforeEach
    void reset() {
        Host.reset();
        save("bos_entityobject", "{id:'sm_salorder',number:'sm_salorder',name:'销售订单'}");
        save("bos_entityobject", "{id:'im_saloutbill',number:'im_saloutbill',name:'销售出库单'}");
    }

    /**
     * An id of 0 or less leaves the id out so the config is new; the number is C followed by the
     * id, so new ones all read C0.
     */
    private static DynamicObject cfg(long id, long group, String bill, String ops, String enable) {
        return obj(CFG, "{" + (id > 0 ? "id:" + id + "," : "") + "number:'C" + id + "',group:" + group
                + ",billobject:'" + bill + "',billoperation:'" + ops + "',enable:'" + enable + "'}");
    }

    private static DynamicObject stored(long id, long group, String bill, String ops, String enable) {
        DynamicObject c = cfg(id, group, bill, ops, enable);
        // Writes through the store, skipping the save operation and its rule-set upkeep.
        standin.Store.save(new DynamicObject[] {c});
        return c;
    }

    /** The operation keys of the rule set of (group, bill); null when there is none. */
    private static Set<String> ruleOps(String group, String bill) {
        DynamicObject set = BusinessDataServiceHelper.loadSingle("bos_opbizruleset",
                new QFilter("opbizrule", "=", group).and("objecttype", "=", bill).toArray());
        // A pair whose set was never built, or was deleted, reads as null rather than as an empty
        // set.
        if (set == null) {
            return null;
        }
        // A TreeSet makes the comparison blind to entry order and duplicates.
        Set<String> ops = new TreeSet<>();
        set.getDynamicObjectCollection("entryentity").forEach(r -> ops.add(r.getString("operationkey")));
        return ops;
    }

    @Test
    void saveRebuildsTheRuleSetOfItsGroupAndBill() {
        stored(11, RELEASE, "im_saloutbill", ",unaudit,", "1");
        // The key string ',audit,,submit,audit' holds an empty piece and a repeated audit. The
        // rebuilt set is audit and submit joined with the stored config's unaudit, so the set
        // spans every enabled config of the pair, not just the one saved.
        OperationResult r = Host.runOperation(CFG, "save", cfg(0, RELEASE, "im_saloutbill", ",audit,,submit,audit", "1"));
        assertTrue(r.isSuccess());
        assertEquals(new TreeSet<>(Arrays.asList("audit", "submit", "unaudit")), ruleOps("ReleaseReserved", "im_saloutbill"));
    }

    @Test
    void aBatchSaveRebuildsTheRuleSetOfEachConfig() {
        // Two configs of one group on different bills give two separate rule sets.
        assertTrue(Host.runOperation(CFG, "save", cfg(0, RELEASE, "im_saloutbill", ",audit,", "1"),
                cfg(0, RELEASE, "sm_salorder", ",submit,", "1")).isSuccess());
        assertEquals(Collections.singleton("audit"), ruleOps("ReleaseReserved", "im_saloutbill"));
        assertEquals(Collections.singleton("submit"), ruleOps("ReleaseReserved", "sm_salorder"));
    }

    @Test
    void saveRefusesASecondEnabledReplaceServiceOfABill() {
        stored(11, REPLACE, "sm_salorder", ",save,", "1");
        OperationResult r = Host.runOperation(CFG, "save", cfg(0, REPLACE, "sm_salorder", ",audit,", "1"));
        assertFalse(r.isSuccess());
        // Only one message comes back, the bill-named refusal.
        assertEquals(Collections.singletonList(DUPLICATE), messages(r));

        // The stored one itself may be saved again, and a disabled second one too.
        assertTrue(Host.runOperationOnPks(CFG, "save", 11L).isSuccess());
        // Resaving config 11 does not clash with itself, and a disabled second config is not
        // counted.
        assertTrue(Host.runOperation(CFG, "save", cfg(0, REPLACE, "sm_salorder", ",audit,", "0")).isSuccess());
    }

    @Test
    void saveRefusesTheSecondOfTwoReplaceServicesInOneBatch() {
        OperationResult r = Host.runOperation(CFG, "save", cfg(0, REPLACE, "sm_salorder", ",audit,", "1"),
                cfg(0, REPLACE, "sm_salorder", ",submit,", "1"), cfg(0, REPLACE, "im_saloutbill", ",audit,", "1"));
        assertEquals(Collections.singletonList(DUPLICATE), messages(r));
        // The first sales-order config and the outbound one pass; the second sales-order config
        // clashes with the first of the same batch, though neither was stored before.
        assertEquals(2, r.getSuccessPkIds().size());
    }

    @Test
    void saveOfTheOnlyConfigDisabledDropsTheRuleSet() {
        stored(11, RELEASE, "im_saloutbill", ",audit,", "1");
        // Disabling through a save, with no other enabled config of the pair, drops the set rather
        // than leaving it empty.
        assertTrue(Host.runOperation(CFG, "save", cfg(11, RELEASE, "im_saloutbill", ",audit,", "0")).isSuccess());
        assertNull(ruleOps("ReleaseReserved", "im_saloutbill"));
    }

    @Test
    void enableBuildsAndDisableDeletesTheRuleSet() {
        stored(11, RELEASE, "im_saloutbill", ",audit,", "0");
        // No leading comma here; the keys still split into submit and unaudit.
        stored(12, RELEASE, "im_saloutbill", "submit,unaudit", "0");
        assertTrue(Host.runOperationOnPks(CFG, "enable", 11L, 12L).isSuccess());
        assertEquals(new TreeSet<>(Arrays.asList("audit", "submit", "unaudit")), ruleOps("ReleaseReserved", "im_saloutbill"));

        assertTrue(Host.runOperationOnPks(CFG, "disable", 12L).isSuccess());
        // Disabling 12 rebuilds the set from what stays enabled, leaving only 11's audit.
        assertEquals(Collections.singleton("audit"), ruleOps("ReleaseReserved", "im_saloutbill"));
        assertTrue(Host.runOperationOnPks(CFG, "disable", 11L).isSuccess());
        assertNull(ruleOps("ReleaseReserved", "im_saloutbill"));
    }

    @Test
    void enableRefusesASecondReplaceServiceOfABill() {
        stored(11, REPLACE, "sm_salorder", ",audit,", "1");
        stored(12, REPLACE, "sm_salorder", ",submit,", "0");
        OperationResult r = Host.runOperationOnPks(CFG, "enable", 12L);
        assertEquals(Collections.singletonList(DUPLICATE), messages(r));
        // Config 11 was stored without an operation and the refused one adds nothing, so the pair
        // still has no rule set.
        assertNull(ruleOps("ReserveReplace", "sm_salorder"));

        // Two disabled ones of a bill enabled together: the second is refused.
        stored(13, REPLACE, "im_saloutbill", ",audit,", "0");
        stored(14, REPLACE, "im_saloutbill", ",submit,", "0");
        r = Host.runOperationOnPks(CFG, "enable", 13L, 14L);
        assertEquals(Collections.singletonList("销售出库单已配置可用的预留转移服务，不允许重复配置。"), messages(r));
        // Config 13 is enabled and builds the set with audit; 14, second in the same call, is
        // refused.
        assertEquals(Collections.singleton("audit"), ruleOps("ReserveReplace", "im_saloutbill"));
    }
}
