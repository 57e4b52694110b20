/*
 * Drives the planner-material setting form through Host as a user would and checks three
 * behaviours: the operator, operator group and department pickers, what happens when a row's
 * operator is chosen, and the confirm step when the control dimension changes. Each test gets a
 * fresh host with base data. The offered helper applies the filters the form puts on a picker's
 * list to the stored records, so a test can compare the offered ids with plain lists.
 */
package kd.mpscmm.msbd.basedata.formplugin.allowCtrl;

import static kd.mpscmm.msbd.basedata.AllowCtrlData.baseData;
import static kd.mpscmm.msbd.basedata.AllowCtrlData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import standin.Filters;
import standin.FormView;
import standin.Host;
import standin.Store;

class PlanAllowCtrlTplPluginTest {

    private static final String PLAN = "msbd_planopermaterctrl";

    @BeforeEach
    void reset() {
        Host.reset();
        baseData();
    }

    /** Pks of the stored objects of the entity that pass the F7's list filters. */
    private static List<Object> offered(BeforeF7SelectEvent e, String entityId) {
        // The picker event carries a list show parameter, and the form plugin puts its filters on
        // that parameter.
        ListShowParameter p = (ListShowParameter) e.getFormShowParameter();
        // The filters are copied into a new list, so adding the single filter below leaves the
        // parameter's own list as it was.
        List<QFilter> filters = new ArrayList<>(p.getListFilterParameter().getQFilters());
        if (p.getListFilterParameter().getFilter() != null) {
            filters.add(p.getListFilterParameter().getFilter());
        }
        List<Object> pks = new ArrayList<>();
        // An object is kept only if it passes all the collected filters together; with no filters
        // at all, every stored object of the entity is offered.
        for (DynamicObject o : Store.load(entityId, null, "id")) {
            if (Filters.test(filters.toArray(new QFilter[0]), o)) {
                pks.add(o.getPkValue());
            }
        }
        return pks;
    }

    @Test
    void pickListsFollowTheOrgAndTheOperatorBringsItsGroup() {
        FormView view = Host.openForm(PLAN);
        view.getModel().createNewEntryRow("entryentity");
        // With no org set, the operator picker is cancelled and the prompt to choose an org is the
        // first message.
        assertTrue(view.f7("operator", 0).isCancel());
        assertEquals("请选择组织。", view.getMessages().get(0));
        view.getModel().setValue("org", 1L);
        // Once org 1 is set, the pickers offer only operator 11, only group 41, and orgs 1 and 2
        // as departments.
        assertEquals(listOf(11L), offered(view.f7("operator", 0), "bd_operator"));
        assertEquals(listOf(41L), offered(view.f7("operatorgroup", 0), "bd_operatorgroup"));
        assertEquals(listOf(1L, 2L), offered(view.f7("dept", 0), "bos_org"));
        // Choosing operator 11 in row 0 fills its group 41 into the same row.
        view.getModel().setValue("operator", 11L, 0);
        assertEquals(41L, ((DynamicObject) view.getModel().getValue("operatorgroup", 0)).getPkValue());
    }

    @Test
    void anOrgWithoutPlannerGroupsOffersNoPlanner() {
        // Org 5 is stored with no planner groups behind it, so its operator picker must come back
        // empty.
        save("bos_org", "{id:5,number:'ORG5',name:'分厂',orgfunc:'01'}");
        FormView view = Host.openForm(PLAN);
        view.getModel().setValue("org", 5L);
        view.getModel().createNewEntryRow("entryentity");
        assertTrue(offered(view.f7("operator", 0), "bd_operator").isEmpty());
    }

    @Test
    void changingTheDimensionClearsTheRowsOnlyWhenConfirmed() {
        save(PLAN, "{id:900,org:1,controldimension:'OPER_MATER',entryentity:[{operator:11,material:31}]}");
        FormView view = Host.openForm(PLAN, 900L);
        // The stored bill already has a filled row, so changing the dimension asks for one confirm
        // rather than changing at once.
        view.getModel().setValue("controldimension", "DEPT_MATER");
        assertEquals(1, view.getConfirms().size());
        // Yes clears the row values but keeps the row itself, so the count stays 1 and the
        // operator is null.
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertNull(view.getModel().getValue("operator", 0));
        view.getModel().setValue("material", 32L, 0);
        view.getModel().setValue("controldimension", "OPER_MATERGRP");
        // Cancel on the second confirm puts the dimension back to DEPT_MATER and leaves material
        // 32 in row 0, while the confirm count rises to 2.
        view.answerConfirm(MessageBoxResult.Cancel);
        assertEquals("DEPT_MATER", view.getModel().getValue("controldimension"));
        assertEquals(2, view.getConfirms().size());
        assertEquals(32L, ((DynamicObject) view.getModel().getValue("material", 0)).getPkValue());
    }

    /**
     * Builds a mutable list in argument order for comparing with the ids offered.
     */
    private static List<Object> listOf(Object... pks) {
        List<Object> out = new ArrayList<>();
        for (Object pk : pks) {
            out.add(pk);
        }
        return out;
    }
}
