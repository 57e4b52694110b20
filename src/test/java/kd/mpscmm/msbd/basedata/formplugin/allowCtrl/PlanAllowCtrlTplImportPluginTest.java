/*
 * Imports rows into the plan allow-control form and checks which rows are saved and what messages
 * come back. Before each test the host is reset and AllowCtrlData.baseData saves the orgs, planner
 * groups, planners, materials and material groups the rows refer to by number. importRows opens a
 * fresh form for each import and returns its messages; each test expects one message per refused
 * row, in row order. row builds a row for org ORG1 with a given control dimension and entry. The
 * tests then load the saved bills to see how references were resolved and which fields were
 * dropped.
 */
package kd.mpscmm.msbd.basedata.formplugin.allowCtrl;

import static kd.mpscmm.msbd.basedata.AllowCtrlData.baseData;
import static kd.mpscmm.msbd.basedata.AllowCtrlData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

class PlanAllowCtrlTplImportPluginTest {

    /**
     * The form id used for the import and the entity the saved bills are loaded from.
     */
    private static final String PLAN = "msbd_planopermaterctrl";

    @BeforeEach
    void reset() {
        // Clears earlier imports, so loading the entity in a test sees only that test's bills.
        Host.reset();
        baseData();
    }

    /**
     * Turns each JSON row into a map and imports them together through a new form.
     */
    private static List<String> importRows(String... rows) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (String row : rows) {
            data.add(JSON.parseObject(row));
        }
        return Host.openForm(PLAN).importData(data);
    }

    /**
     * Builds a row whose header is always org ORG1 and whose entry list is the given entry JSON.
     */
    private static String row(String dimension, String entry) {
        return "{org:{number:'ORG1'},controldimension:'" + dimension + "',entryentity:[" + entry + "]}";
    }

    @Test
    void importFindsThePlannersGroupAndDropsFieldsTheDimensionDoesNotUse() {
        // P01 has no group in the row, and the second row names XSZ01, a group of type XSZ rather
        // than JHZ.
        List<String> messages = importRows(
                row("OPER_MATER", "{operator:{operatornumber:'P01'},material:{number:'M01'},dept:{number:'DEPT1'}}"),
                row("OPER_MATER", "{operatorgroup:{number:'XSZ01'},operator:{operatornumber:'P02'},material:{number:'M01'}}"));
        // Only the second row is refused, so a single bill is saved.
        assertEquals(1, messages.size());
        assertEquals("计划组“XSZ01”不是组织范围内的计划组。", messages.get(0));
        List<DynamicObject> bills = Store.load(PLAN, null, "id");
        assertEquals(1, bills.size());
        DynamicObject entry = bills.get(0).getDynamicObjectCollection("entryentity").get(0);
        assertEquals(11L, entry.getDynamicObject("operator").getPkValue());
        // The planner group is filled in from P01's group, 41.
        assertEquals(41L, entry.getDynamicObject("operatorgroup").getPkValue());
        assertEquals(31L, entry.getDynamicObject("material").getPkValue());
        // OPER_MATER does not use a department, so the DEPT1 given in the row is dropped.
        assertEquals(null, entry.getDynamicObject("dept"));
    }

    @Test
    void departmentsMustLieInTheOrg() {
        // DEPT1 lies under org 1 through the org relation, while DEPT9 has no relation to it.
        List<String> messages = importRows(row("DEPT_MATER", "{dept:{number:'DEPT1'},material:{number:'M01'}}"),
                row("DEPT_MATER", "{dept:{number:'DEPT9'},material:{number:'M01'}}"));
        assertEquals(1, messages.size());
        assertEquals("计划部门“DEPT9”不是组织范围内的计划部门。", messages.get(0));
        // The saved bill keeps department 2, the one related to the org.
        assertEquals(2L, Store.load(PLAN, null, "id").get(0).getDynamicObjectCollection("entryentity").get(0)
                .getDynamicObject("dept").getPkValue());
    }

    @Test
    void plannersGroupsAndOrgsOutsideTheirRangeAreRefused() {
        // A new org that the importing user has no permission for.
        save("bos_org", "{id:7,number:'ORG7',name:'无权组织',orgfunc:'15'}");
        List<String> messages = importRows(
                row("OPER_MATER", "{operatorgroup:{number:'JHZ01'},operator:{operatornumber:'P03'},material:{number:'M01'}}"),
                row("OPER_MATER", "{operatorgroup:{number:'JHZ01'},operator:{operatornumber:'P02'},material:{number:'M01'}}"),
                row("OPER_MATER", "{operator:{operatornumber:'P02'},material:{number:'M01'}}"),
                row("OPER_MATERGRP", "{operator:{operatornumber:'P01'},materialgroup:{number:'MG09'}}"),
                "{org:{number:'ORG7'},controldimension:'OPER_MATER',entryentity:[{material:{number:'M01'}}]}",
                "{org:{number:'ORG1'},entryentity:[{material:{number:'M01'}}]}");
        // Six rows and six messages, so every row is refused and nothing is saved.
        assertEquals(6, messages.size());
        // P03 belongs to JHZ01 but is marked invalid.
        assertEquals("计划员“P03”不是组织范围内有效的计划员。", messages.get(0));
        // P02 is valid but belongs to group 42, not JHZ01.
        assertEquals("计划员“P02”不是计划组“JHZ01”下的计划员。", messages.get(1));
        // With no group given, none can be found, because P02's only group is the sales group.
        assertEquals("计划员“P02”没有可以匹配的计划组。", messages.get(2));
        // MG09 is created under org 9, not org 1.
        assertEquals("物料分类“MG09”不是组织可用的物料分类。", messages.get(3));
        assertEquals("用户不在组织“ORG7”权限范围内。", messages.get(4));
        // The last row has no control dimension, so it is refused.
        assertEquals("请录入控制维度。", messages.get(5));
        assertTrue(Store.load(PLAN, null, "id").isEmpty());
    }
}
