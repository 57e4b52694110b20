/*
 * Runs the save operation of negative-stock tip configs against one stored config, TIP-1, on the
 * real-time balance, which already covers the sales outbound and purchase inbound bills. Balance
 * update rules link that balance to three bills, and the entity names saved in the setup feed the
 * messages. The tests check a clashing bill scope, a duplicate number and an unticked tip column,
 * each by the single message returned.
 */
package kd.mpscmm.msbd.reserve.validator;

import static kd.mpscmm.msbd.reserve.ReserveData.messages;
import static kd.mpscmm.msbd.reserve.ReserveData.obj;
import static kd.mpscmm.msbd.reserve.ReserveData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;

/** J4: the save check of a negative-stock tip config (registered on im_negative_tip_cf's save). */
class NegativeTipCfSaveValidatorTest {

    private static final String TIP_CF = "im_negative_tip_cf";

    @BeforeEach
    void reset() {
        Host.reset();
        save("bos_entityobject", "{id:'im_inv_realbalance',number:'im_inv_realbalance',name:'即时库存余额表'}");
        save("bos_entityobject", "{id:'im_saloutbill',number:'im_saloutbill',name:'销售出库单'}");
        save("bos_entityobject", "{id:'im_purinbill',number:'im_purinbill',name:'采购入库单'}");
        save("bos_entityobject", "{id:'im_otheroutbill',number:'im_otheroutbill',name:'其他出库单'}");
        int id = 1;
        for (String bill : new String[] {"im_saloutbill", "im_purinbill", "im_otheroutbill"}) {
            // id is used for the id and then bumped in the number, so the rules read id 1 number
            // R1, id 2 R2, id 3 R3.
            save("bal_balanceupdaterule", "{id:" + id + ",number:'R" + id++ + "',balancetablenumber:'im_inv_realbalance',entitynumber:'"
                    + bill + "'}");
        }
        save(TIP_CF, "{id:1,number:'TIP-1',baltb:'im_inv_realbalance',billscope:'im_saloutbill,im_purinbill',entryentity:[{tipcol:true}]}");
    }

    private static List<String> saveCf(String number, String scope, boolean tip) {
        // The first entry row is never ticked and the second follows tip, so one ticked row among
        // several is enough.
        return messages(Host.runOperation(TIP_CF, "save", obj(TIP_CF, "{number:'" + number
                + "',baltb:'im_inv_realbalance',billscope:'" + scope + "',entryentity:[{tipcol:false},{tipcol:" + tip + "}]}")));
    }

    @Test
    void aConfigOnABalanceCoversBillsNoOtherCovers() {
        // Only the two bills TIP-1 already covers are named, by their entity names; the other
        // outbound bill is free.
        assertEquals(Collections.singletonList("余额表：即时库存余额表，单据范围中的单据实体：销售出库单,采购入库单，已存在记录，请重新选择。"),
                saveCf("TIP-2", "im_saloutbill,im_otheroutbill,im_purinbill", true));
        assertEquals(Collections.emptyList(), saveCf("TIP-2", "im_otheroutbill", true));
        // The stored config saved again does not clash with itself.
        assertTrue(Host.runOperationOnPks(TIP_CF, "save", 1L).isSuccess());
    }

    @Test
    void theNumberIsUniqueAndATipColumnIsTicked() {
        // Scope and tip column are valid here, so the duplicate number is the only complaint.
        assertEquals(Collections.singletonList("编码已存在，请检查。"), saveCf("TIP-1", "im_otheroutbill", true));
        assertEquals(Collections.singletonList("提示维度未勾选，请检查。"), saveCf("TIP-3", "im_otheroutbill", false));
    }
}
