/*
 * Runs the save operation of reserve schemes built from two stored strategies: S1 (id 11) holds
 * rules 1 and 3, and S2 (id 12) holds rule 2. The tests check that a manual scheme holds a single
 * strategy. They also check that, when an aggregate reserve config allows detail schemes, each
 * non-predicted rule of a detail scheme covers every aggregate dimension. Results are read through
 * the returned messages.
 */
package kd.mpscmm.msbd.reserve.validator;

import static kd.mpscmm.msbd.reserve.ReserveData.messages;
import static kd.mpscmm.msbd.reserve.ReserveData.obj;
import static kd.mpscmm.msbd.reserve.ReserveData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import standin.Host;

/** J3: the save check of a reserve scheme (registered on msmod_reserve_scheme's save). */
class ReserveSchemeValidatorTest {

    private static final String SCHEME = "msmod_reserve_scheme";
    /**
     * The message says that with aggregate reserve on, the non-predicted rules of a detail
     * scheme's strategies must match supply and demand on every aggregate dimension.
     */
    private static final String DIMENSIONS = "启用总量预留，明细预留方案引用的预留策略中的非预计入预留规则需要配置所有总量预留维度的供需匹配关系，请检查预留策略的预留规则。";

    @BeforeEach
    void reset() {
        Host.reset();
        // Rule 1 matches materiel and warehouse by equal values, rule 2 compares the warehouse by "B",
        // rule 3 is a predicted-inbound rule matching nothing.
        save("msmod_reserve_inv_rule", "{id:1,number:'R1',ispredict:false,rule_entry:[{std_inv_col_no:'materiel',compare_type:'='},"
                + "{std_inv_col_no:'warehouse',compare_type:'A'}]}");
        save("msmod_reserve_inv_rule", "{id:2,number:'R2',ispredict:false,rule_entry:[{std_inv_col_no:'materiel',compare_type:'F'},"
                + "{std_inv_col_no:'warehouse',compare_type:'B'}]}");
        save("msmod_reserve_inv_rule", "{id:3,number:'R3',ispredict:true,rule_entry:[]}");
        save("msmod_reserve_strategy", "{id:11,number:'S1',rule_entry:[{rule_seq:1,reserve_inv_rule:1},{rule_seq:2,reserve_inv_rule:3}]}");
        save("msmod_reserve_strategy", "{id:12,number:'S2',rule_entry:[{rule_seq:1,reserve_inv_rule:2}]}");
    }

    private static OperationResult saveScheme(boolean auto, boolean aggregate, long... strategies) {
        StringBuilder entries = new StringBuilder();
        // Worked example: strategies 11 and 12 give {strategy:11},{strategy:12}; no strategies
        // give an empty entry list.
        for (long s : strategies) {
            entries.append(entries.length() == 0 ? "" : ",").append("{strategy:").append(s).append('}');
        }
        return Host.runOperation(SCHEME, "save", obj(SCHEME, "{number:'P1',autoreserve:" + auto + ",aggregate:" + aggregate
                + ",strategy_entry:[" + entries + "]}"));
    }

    @Test
    void aManualSchemeHoldsOneStrategy() {
        assertTrue(saveScheme(false, false, 11).isSuccess());
        assertTrue(saveScheme(true, false, 11, 12).isSuccess());
        // A manual scheme (autoreserve false) with two strategies is refused; the same two pass
        // when auto reserve is on.
        assertEquals(Collections.singletonList("手工预留方案只允许维护一条预留策略。"), messages(saveScheme(false, false, 11, 12)));
    }

    @Test
    void underAggregateReserveADetailSchemeMatchesEveryDimension() {
        save("msmod_reserveaggre_cfg", "{isaggregate:true,compatibledetail:true,entryentity:[{aggfield:'materiel'},{aggfield:'warehouse'}]}");
        // S1 passes because rule 3 is a predicted-inbound rule and is skipped, while rule 1 covers
        // materiel and warehouse; adding S2 brings rule 2 in and draws the refusal.
        assertTrue(saveScheme(true, false, 11).isSuccess());
        assertEquals(Collections.singletonList(DIMENSIONS), messages(saveScheme(true, false, 11, 12)));
        // An aggregate scheme is not checked, nor a detail one when detail schemes are not allowed.
        assertTrue(saveScheme(true, true, 12).isSuccess());
        // Deletes every aggregate config so that only the one saved next is in the store.
        DeleteServiceHelper.delete("msmod_reserveaggre_cfg", null);
        save("msmod_reserveaggre_cfg", "{isaggregate:true,compatibledetail:false,entryentity:[{aggfield:'materiel'}]}");
        // With detail schemes not allowed, S2 is no longer checked and the save passes.
        assertTrue(saveScheme(true, false, 12).isSuccess());
    }
}
