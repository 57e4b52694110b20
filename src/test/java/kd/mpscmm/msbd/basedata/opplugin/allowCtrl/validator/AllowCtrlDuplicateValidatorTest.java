/*
 * Runs the save operation of the sales, customer and purchase control bills and checks the
 * messages the duplicate and empty-row checks put into the result. A row is a duplicate when
 * another row in the same bill has the same dimension values, or when a stored bill with the same
 * control type already holds them. Resaving a bill, or saving one with a different control type,
 * is not a duplicate.
 */
package kd.mpscmm.msbd.basedata.opplugin.allowCtrl.validator;

import static kd.mpscmm.msbd.basedata.AllowCtrlData.baseData;
import static kd.mpscmm.msbd.basedata.AllowCtrlData.bill;
import static kd.mpscmm.msbd.basedata.AllowCtrlData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import standin.Host;

class AllowCtrlDuplicateValidatorTest {

    private static final String SAL = "msbd_salopermaterctrl";

    @BeforeEach
    void reset() {
        Host.reset();
        baseData();
    }

    private static List<String> messages(OperationResult r) {
        // The messages are sorted, so the indexes below stay fixed whatever order the checks
        // report in.
        return r.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).sorted().collect(Collectors.toList());
    }

    @Test
    void saveReportsRowsSavedInAnotherBillAndRowsRepeatedInTheBill() {
        // This stored bill holds (11,21) under control type A, and the next save is checked
        // against it.
        assertTrue(Host.runOperation(SAL, "save", bill(SAL,
                "{org:1,controldimension:'OPER_MATER',controltype:'A',entryentity:[{operator:11,material:21}]}")).isSuccess());
        // Row one repeats the stored bill. Rows two and three repeat each other as (12,21).
        OperationResult r = Host.runOperation(SAL, "save", bill(SAL, "{org:1,controldimension:'OPER_MATER',controltype:'A',"
                + "entryentity:[{operator:11,material:21},{operator:12,material:21},{operator:12,material:21}]}"));
        // The two kinds of fault each add one message, and the save fails.
        assertFalse(r.isSuccess());
        assertEquals(2, messages(r).size());
        assertEquals("当前录入的明细行存在重复项，请检查录入的数据。（销售员：李四；物料：螺丝）", messages(r).get(0));
        assertEquals("系统中已存在相应的可销控制记录，请检查录入的数据。（销售员：张三；物料：螺丝）", messages(r).get(1));
    }

    @Test
    void aCustomerMaterialBillRepeatingASavedOneIsRefused() {
        save("bd_customer", "{id:61,number:'C01',name:'甲公司'}");
        save("bd_customer", "{id:62,number:'C02',name:'乙公司'}");
        String json = "{org:1,controldimension:'CUST_MATER',controltype:'A',"
                + "entryentity:[{customer:61,material:21},{customer:62,material:21}]}";
        // The same two-row bill is saved twice. On the second save both rows already exist, so
        // each row gets its own message.
        assertTrue(Host.runOperation("msbd_cusmaterctrl", "save", bill("msbd_cusmaterctrl", json)).isSuccess());
        OperationResult r = Host.runOperation("msbd_cusmaterctrl", "save", bill("msbd_cusmaterctrl", json));
        assertEquals(2, messages(r).size());
        // After sorting, the message for customer 62 comes first.
        assertEquals("系统中已存在相应的可销控制记录，请检查录入的数据。（客户：乙公司；物料：螺丝）", messages(r).get(0));
    }

    @Test
    void emptyDetailsAreRefusedInTheSalesOrPurchaseWording() {
        // The empty-detail message names the sales details for the sales bill and the purchase
        // details for the purchase bill.
        assertEquals("“可销明细”单据体不能为空。",
                messages(Host.runOperation(SAL, "save", bill(SAL, "{org:1,controltype:'A'}"))).get(0));
        assertEquals("“可采明细”单据体不能为空。", messages(Host.runOperation("msbd_puropermaterctrl", "save",
                bill("msbd_puropermaterctrl", "{org:1,controltype:'A'}"))).get(0));
    }

    @Test
    void theBillItselfAndBillsOfAnotherControlTypeAreNoDuplicates() {
        kd.bos.dataentity.entity.DynamicObject saved = bill(SAL,
                "{org:1,controldimension:'OPER_MATER',controltype:'A',entryentity:[{operator:11,material:21}]}");
        assertTrue(Host.runOperation(SAL, "save", saved).isSuccess());
        // Saving the same stored bill again passes, because its own rows are not counted against
        // it.
        assertTrue(Host.runOperation(SAL, "save", saved).isSuccess());
        // The same dimension values under control type B are not a duplicate of the type A bill.
        assertTrue(Host.runOperation(SAL, "save", bill(SAL,
                "{org:1,controldimension:'OPER_MATER',controltype:'B',entryentity:[{operator:11,material:21}]}")).isSuccess());
    }
}
