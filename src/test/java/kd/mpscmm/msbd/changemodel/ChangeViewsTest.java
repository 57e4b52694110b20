/*
 * Drives the forms and lists around a purchase-order change. It covers confirming bizchange on the
 * order form and opening the order's change resume and log. It also covers the X-bill list's
 * snapshot filter, its change-log view and its refusal without an enabled model. Each test resets
 * Host, saves the fixture model and an order into po. changeAndSave produces one edited X-bill
 * whose first-row qty goes from 10 to 12, which the resume and log checks depend on.
 */
package kd.mpscmm.msbd.changemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.business.helper.MsbdDbParamServiceHelper;
import kd.mpscmm.msbd.common.consts.MsbdDbParamConst;
import standin.FormView;
import standin.Host;

class ChangeViewsTest {
    private DynamicObject po;

    @BeforeEach
    void reset() {
        Host.reset();
        ChangeFixture.changeModel("manual", "bizvalid");
        po = ChangeFixture.purchaseOrder();
    }

    /**
     * Returns the first X-bill whose changestatus is not D, the one live change bill; it throws an
     * index error when none exists.
     */
    private DynamicObject xbill() {
        return BusinessDataServiceHelper.load(ChangeFixture.XBILL, "", new QFilter("changestatus", "!=", "D").toArray())[0];
    }

    /**
     * Runs bizchange, changes the first row's qty from 10 to 12 and saves the X-bill, giving the
     * resume and log views a recorded change.
     */
    private void changeAndSave() {
        assertTrue(Host.runOperation(ChangeFixture.SRC, "bizchange", po).isSuccess());
        DynamicObject x = xbill();
        x.getDynamicObjectCollection("billentry").get(0).set("qty", new BigDecimal("12"));
        assertTrue(Host.runOperation(ChangeFixture.XBILL, "save", x).isSuccess());
    }

    /** J7 (form): bizchange asks first; "Yes" runs it and opens the new X-bill. */
    @Test
    void bizChangeFromFormConfirmsAndOpensXBill() {
        FormView view = Host.openForm(ChangeFixture.SRC, po.getPkValue());
        view.invokeOperation("bizchange");
        // invokeOperation only raises the confirm, so no X-bill exists until Yes is answered.
        assertEquals(0, BusinessDataServiceHelper.load(ChangeFixture.XBILL, "", null).length);

        view.answerConfirm(MessageBoxResult.Yes);

        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
        assertEquals(ChangeFixture.XBILL, shown.getFormId());
        // The shown bill form opens the X-bill just created, by its primary key.
        assertEquals(xbill().getPkValue(), shown.getPkId());
    }

    /** J8: the order's change resume and change log open with the order's id once a change was saved. */
    @Test
    void sourceBillOpensResumeAndLog() {
        FormView view = Host.openForm(ChangeFixture.SRC, po.getPkValue());
        view.invokeOperation("bizchangeresume");
        // Before any saved change, the resume request shows a tip instead of a form. So after
        // changeAndSave the resume form is shown-form index 0 and the log list is index 1.
        assertEquals("[没有实际录入变更数据，暂未记录变更履历信息。]", view.getTipNotifications().toString());

        changeAndSave();
        view.invokeOperation("bizchangeresume");
        view.invokeOperation("bizchangelog");

        FormShowParameter resume = view.getShownForms().get(0);
        assertEquals("msbd_changeresumeform", resume.getFormId());
        // The resume form receives the order id unchanged, while the log list receives it as a
        // String, so the log check uses String.valueOf.
        assertEquals(po.getPkValue(), resume.getCustomParam("srcbillid"));
        assertEquals("PO-001", resume.getCustomParam("srcbillno"));
        ListShowParameter log = (ListShowParameter) view.getShownForms().get(1);
        assertEquals("plat_xbilllog", log.getBillFormId());
        assertEquals(String.valueOf(po.getPkValue()), log.getCustomParam("srcbillid"));
    }

    /** J9: the X-bill list hides snapshots, shows one bill's change log, refuses operations without a model. */
    @Test
    void xBillListGuardAndHistory() {
        changeAndSave();
        DynamicObject x = xbill();
        FormView list = Host.openList("pm_xspurorderbill_list");
        // The list filters must mention changestatus, the field that keeps snapshot bills out of
        // the list.
        assertTrue(list.getListFilters().toString().contains("changestatus"), list.getListFilters().toString());

        list.selectListRows(x.getPkValue());
        list.invokeOperation("bizchangelog");
        FormShowParameter shown = list.getShownForms().get(0);
        assertEquals("plat_xbilllogshow", shown.getFormId());
        // mdlog is markdown text that shows the qty change as old >> new with the new value in
        // bold: 10 >> **12**.
        assertTrue(((String) shown.getCustomParam("mdlog")).contains("10 >> **12**"));

        DynamicObject model = BusinessDataServiceHelper.load("plat_changemodel", "", null)[0];
        // Disabling the only model makes submit refuse with a tip, and the X-bill keeps billstatus
        // A.
        model.set("enable", "0");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {model});
        list.invokeOperation("submit");
        assertEquals("[当前单据没有启用的变更方案，请联系开发服务人员维护变更方案数据。]", list.getTipNotifications().toString());
        assertEquals("A", BusinessDataServiceHelper.loadSingle(x.getPkValue(), ChangeFixture.XBILL).getString("billstatus"));
    }

    /** J8: with audit and bizvalid in separate transactions, the X-bill list still shows a bill's change log. */
    @Test
    void xBillListShowsLogWithSeparateAuditTransaction() {
        // The parameter is read first, as in MsbdDbParamServiceHelperTest, so its row is created
        // with the default before updateParam sets it to false.
        MsbdDbParamServiceHelper.getBoolean(MsbdDbParamConst.AUDIT_BIZVALID_SAME_TX);
        MsbdDbParamServiceHelper.updateParam(MsbdDbParamConst.AUDIT_BIZVALID_SAME_TX, "false", null);
        changeAndSave();
        FormView list = Host.openList("pm_xspurorderbill_list");
        list.selectListRows(xbill().getPkValue());
        list.invokeOperation("bizchangelog");
        assertEquals("plat_xbilllogshow", list.getShownForms().get(0).getFormId());
    }
}
