/*
 * Checks the save operation of the expense list (msbd_expensebill) run through Host. Each test
 * resets Host, loads base data, builds list 5001 with expense("A"), edits rows on the loaded
 * object and saves it. A valid edit must be stored. Bad rows must fail with all their messages
 * collected in one result rather than stopping at the first.
 */
package kd.mpscmm.msbd.expense.opplugin;

import static kd.mpscmm.msbd.expense.ExpenseData.baseData;
import static kd.mpscmm.msbd.expense.ExpenseData.expense;
import static kd.mpscmm.msbd.expense.ExpenseData.load;
import static kd.mpscmm.msbd.expense.ExpenseData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import standin.Host;

class ExpenseBillSaveOpTest {

    @BeforeEach
    void reset() {
        // Host.reset runs before baseData so each test starts from an empty store, and the
        // fixtures can reuse the same ids such as 5001 without clashing.
        Host.reset();
        baseData();
    }

    @Test
    void saveKeepsAListWhoseRowsAddUpToTheWholeBill() {
        expense("A");
        DynamicObject exps = load("msbd_expensebill", 5001L);
        // Only a comment changes, so the amounts still balance: the unchanged rows sum to 45 (30 +
        // 15), which matches the whole-bill row, and the save succeeds.
        exps.getDynamicObjectCollection("rowexpenseentry").get(0).set("r_comment", "checked");
        assertTrue(Host.runOperation("msbd_expensebill", "save", exps).isSuccess());
        assertEquals("checked", load("msbd_expensebill", 5001L).getDynamicObjectCollection("rowexpenseentry").get(0)
                .getString("r_comment"));
    }

    @Test
    void zeroAmountsUnusableItemsAndMismatchedTotalsAreRefused() {
        // Item 96 has isleaf '0', so it is not a usable leaf item; it is assigned to the first row
        // below to trigger the item message.
        save("er_expenseitemedit", "{id:96,number:'FY',name:'费用类',isleaf:'0',enable:'1'}");
        expense("A");
        DynamicObject exps = load("msbd_expensebill", 5001L);
        // 46 is compared against the rows once the second row is zeroed, giving 30 + 0 = 30, which
        // produces the total mismatch message.
        exps.getDynamicObjectCollection("billexpenseentry").get(0).set("amount", new BigDecimal("46"));
        exps.getDynamicObjectCollection("rowexpenseentry").get(0).set("r_expsitm", 96L);
        exps.getDynamicObjectCollection("rowexpenseentry").get(1).set("r_amount", BigDecimal.ZERO);
        OperationResult r = Host.runOperation("msbd_expensebill", "save", exps);
        assertFalse(r.isSuccess());
        List<String> messages = r.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
        // Exactly three messages (empty amount, non-leaf item, total mismatch) show that the
        // checks are reported together. The message list is passed as the failure text so that a
        // mismatch shows what came back.
        assertEquals(3, messages.size(), String.valueOf(messages));
        assertTrue(messages.contains("行费用页签的第2行的费用金额不能为空，请维护。"), String.valueOf(messages));
        assertTrue(messages.contains("行费用页签第1行，费用项目不是结算组织管控范围内可用的末级的费用项目，请重新维护。"), String.valueOf(messages));
        assertTrue(messages.contains("整单费用页签的第1行的费用金额（46），与行费用页签相同费用类型和币种的费用金额之和（30.0000000000）不相等，请维护。"),
                String.valueOf(messages));
    }

    @Test
    void aWholeBillRowWithoutPriceTypeDoesNotEndTheTotalCheck() {
        expense("A");
        DynamicObject exps = load("msbd_expensebill", 5001L);
        DynamicObjectCollection billRows = exps.getDynamicObjectCollection("billexpenseentry");
        billRows.get(0).set("amount", new BigDecimal("46"));
        // A fresh row of the same entry type, with no price type and amount 1, is inserted at the
        // front, which shifts the original row to position 2.
        DynamicObject noPriceType = new DynamicObject(billRows.getDynamicObjectType());
        noPriceType.set("amount", BigDecimal.ONE);
        billRows.add(0, noPriceType);
        OperationResult r = Host.runOperation("msbd_expensebill", "save", exps);
        assertFalse(r.isSuccess());
        List<String> messages = r.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
        // The message names row 2 and a sum of 45 (30 + 15, nothing zeroed). This shows the row
        // without a price type was passed over and the check went on to the next row.
        assertTrue(messages.contains("整单费用页签的第2行的费用金额（46），与行费用页签相同费用类型和币种的费用金额之和（45.0000000000）不相等，请维护。"),
                String.valueOf(messages));
    }
}
