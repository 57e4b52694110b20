/*
 * Tests the submit and audit checks of plat_quotefactor. On submit, a field that repeats an
 * earlier row is refused, and so are fields from two different entries. A header field such as org
 * may join the fields of one entry. On audit, two records of the same bill in one batch are
 * refused together. Each bill and price position may hold only one audited and enabled factor, so
 * a second one is refused, while another position of the same bill passes.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.quote;

import static kd.mpscmm.msbd.pricemodel.PriceData.make;
import static kd.mpscmm.msbd.pricemodel.PriceData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.mpscmm.msbd.pricemodel.PriceData;
import standin.Host;

/** B6: the quote factor submit and audit checks. */
class QuoteFactorValidatorTest {

    @BeforeEach
    void reset() {
        Host.reset();
        PriceData.salOrderEntity();
    }

    @Test
    void submitRefusesARepeatedFieldAndFieldsOfTwoEntries() {
        // Row 3 repeats row 1's qty, and the message names row 3, the later duplicate.
        OperationResult repeated = Host.runOperation("plat_quotefactor", "submit", make("plat_quotefactor",
                "{number:'F1',quotebill:'sm_salorder',entryentity:[{quotefactornumber:'qty'},{quotefactornumber:'material'},{quotefactornumber:'qty'}]}"));
        assertFalse(repeated.isSuccess());
        assertEquals("字段明细第3行存在重复条目。", repeated.getAllErrorOrValidateInfo().get(0).getMessage());
        // qty and deliveryqty lie in different entries. The third case shows that pairing qty with
        // org passes.
        OperationResult twoEntries = Host.runOperation("plat_quotefactor", "submit", make("plat_quotefactor",
                "{number:'F2',quotebill:'sm_salorder',entryentity:[{quotefactornumber:'qty'},{quotefactornumber:'deliveryqty'},{quotefactornumber:'org'}]}"));
        assertEquals("“取价因素字段”必须是同一分录，请维护。", twoEntries.getAllErrorOrValidateInfo().get(0).getMessage());
        assertTrue(Host.runOperation("plat_quotefactor", "submit", make("plat_quotefactor",
                "{number:'F3',quotebill:'sm_salorder',entryentity:[{quotefactornumber:'qty'},{quotefactornumber:'org'}]}")).isSuccess());
    }

    @Test
    void auditRefusesOneBillTwiceInABatchAndASecondAuditedFactorOfTheSamePosition() {
        // Both records share the bill and the position, and both are saved with status B and
        // enabled.
        save("plat_quotefactor", "{id:301,number:'F1',quotebill:'sm_salorder',priceposition:'billentry',status:'B',enable:true}");
        save("plat_quotefactor", "{id:302,number:'F2',quotebill:'sm_salorder',priceposition:'billentry',status:'B',enable:true}");
        OperationResult batch = Host.runOperationOnPks("plat_quotefactor", "audit", 301L, 302L);
        assertFalse(batch.isSuccess());
        // Each record of the batch gets its own error, so the count is 2.
        assertEquals(2, batch.getAllErrorOrValidateInfo().size());
        assertEquals("相同取价单据记录，请分别操作。", batch.getAllErrorOrValidateInfo().get(0).getMessage());

        // Alone, 301 passes, and once it is audited, 302 is refused for the same bill and
        // position.
        assertTrue(Host.runOperationOnPks("plat_quotefactor", "audit", 301L).isSuccess());
        OperationResult second = Host.runOperationOnPks("plat_quotefactor", "audit", 302L);
        assertFalse(second.isSuccess());
        assertEquals("同一取价单据的同一取价位置仅允许存在一条已审核且可用状态的数据。",
                second.getAllErrorOrValidateInfo().get(0).getMessage());

        // headposition is a different position, so it may have its own audited factor.
        save("plat_quotefactor", "{id:303,number:'F3',quotebill:'sm_salorder',priceposition:'headposition',status:'B',enable:true}");
        assertTrue(Host.runOperationOnPks("plat_quotefactor", "audit", 303L).isSuccess());
    }
}
