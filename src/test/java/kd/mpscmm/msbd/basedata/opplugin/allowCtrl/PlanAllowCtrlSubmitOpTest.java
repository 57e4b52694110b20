/*
 * Runs the submit operation of the planner-material setting through Host and reads the messages in
 * the operation result. A bill is refused if it has no rows, if a row repeats another row in the
 * same bill, or if it repeats a row already kept in another bill. Submitting a bill that is
 * already saved must not count it as its own duplicate.
 */
package kd.mpscmm.msbd.basedata.opplugin.allowCtrl;

import static kd.mpscmm.msbd.basedata.AllowCtrlData.baseData;
import static kd.mpscmm.msbd.basedata.AllowCtrlData.bill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import standin.Host;

class PlanAllowCtrlSubmitOpTest {

    private static final String PLAN = "msbd_planopermaterctrl";

    @BeforeEach
    void reset() {
        Host.reset();
        baseData();
    }

    private static List<String> messages(OperationResult r) {
        // The messages are sorted, so each index below always points to the same message whatever
        // order the validators report in.
        return r.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).sorted().collect(Collectors.toList());
    }

    @Test
    void submitRefusesPlannerMaterialRowsKeptInAnotherBillOrRepeated() {
        DynamicObject first = bill(PLAN, "{org:1,controldimension:'OPER_MATER',entryentity:[{operator:11,material:31}]}");
        // The first bill is accepted, and submitting it sets its status to B.
        assertTrue(Host.runOperation(PLAN, "submit", first).isSuccess());
        assertEquals("B", first.getString("billstatus"));
        // Row (11,31) repeats the first bill. Rows two and three repeat each other as (11,32).
        OperationResult r = Host.runOperation(PLAN, "submit", bill(PLAN, "{org:1,controldimension:'OPER_MATER',"
                + "entryentity:[{operator:11,material:31},{operator:11,material:32},{operator:11,material:32}]}"));
        // The repeated pair gives a single message, and the row already kept elsewhere gives the
        // other, so there are exactly two.
        assertEquals(2, messages(r).size());
        assertEquals("当前录入的明细行存在重复项，请检查录入的数据。（计划员：张三；物料：螺母）", messages(r).get(0));
        assertEquals("系统中已存在“计划员”张三“物料”螺丝的“计划员物料设置”记录，请检查录入的数据。", messages(r).get(1));
    }

    @Test
    void emptyRowsAreRefusedAndTheBillIsNoDuplicateOfItself() {
        // A bill with only an org and no rows is refused with the empty-rows message.
        assertEquals("“物料关系设置”分录不能为空。", messages(Host.runOperation(PLAN, "submit", bill(PLAN, "{org:1}"))).get(0));
        DynamicObject saved = bill(PLAN, "{org:1,controldimension:'OPERGRP_MATER',entryentity:[{operatorgroup:41,material:31}]}");
        // The bill is saved first so that it is already stored when it is submitted; its own
        // stored row must not make it a duplicate.
        assertTrue(Host.runOperation(PLAN, "save", saved).isSuccess());
        assertTrue(Host.runOperation(PLAN, "submit", saved).isSuccess());
    }
}
