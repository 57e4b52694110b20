/*
 * Drives the quote factor form through host views. It covers the choice of quote bill and price
 * position, the field picker that fills factor rows, the confirmation before either choice
 * changes, and how names are stored and shown. The setup stores the entity objects and scheme 201,
 * which quotes the sales order. withBillAndPosition then gives a form with that bill, the
 * billentry position and one empty factor row. The picker opens only once both bill and position
 * are set, and the field key it returns fills the current row.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.quote;

import static kd.mpscmm.msbd.pricemodel.PriceData.load;
import static kd.mpscmm.msbd.pricemodel.PriceData.make;
import static kd.mpscmm.msbd.pricemodel.PriceData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.pricemodel.PriceData;
import standin.Filters;
import standin.FormView;
import standin.Host;

/** B4: the quote factor form: quote bill, price position and the factor fields picked from the bill. */
class QuoteFactorPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
        PriceData.salOrderEntity();
        // Scheme 201 makes the sales order a bill that a quote scheme uses, which the quote bill
        // selector filters on.
        save("plat_quotescheme", "{id:201,number:'S1',quoteentity:'sm_salorder'}");
    }

    /**
     * Sets the bill before the position and adds one factor row; that row is index 0 in the tests.
     */
    private static FormView withBillAndPosition() {
        FormView view = Host.openForm("plat_quotefactor");
        view.getModel().setValue("quotebill", "sm_salorder");
        view.getModel().setValue("priceposition", "billentry");
        view.getModel().createNewEntryRow("entryentity");
        return view;
    }

    @Test
    void pickingAFieldOfThePositionFillsTheCurrentRow() {
        FormView view = withBillAndPosition();
        List<String> positions = ((ComboEdit) view.getControl("priceposition")).getComboItems().stream()
                .map(ComboItem::getValue).collect(Collectors.toList());
        // The position combo lists head, billentry and deliveryentry in that order.
        assertEquals("[headposition, billentry, deliveryentry]", positions.toString());
        // Clicking the name field opens the field picker over the chosen bill and position.
        view.click("quotefactorname");
        FormView picker = view.getLastShownView();
        assertEquals("botp_selectfield", picker.getFormShowParameter().getFormId());
        String tree = (String) picker.getFormShowParameter().getCustomParam("treenodes");
        // The tree must hold four captions and leave out four others, so only some of the bill's
        // fields are offered.
        assertTrue(tree.contains("单据编号") && tree.contains("销售组织") && tree.contains("物料明细") && tree.contains("数量"));
        assertFalse(tree.contains("备注") || tree.contains("业务日期") || tree.contains("交货数量") || tree.contains("计量单位"));
        // Returning billentry.qty from the picker and closing it fills row 0. The key is stored as
        // given, and the name is the entry caption and the field caption joined by a dot.
        picker.returnDataToParent("billentry.qty");
        picker.close();
        assertEquals("billentry.qty", view.getModel().getValue("quotefactornumber", 0));
        assertEquals("物料明细.数量", view.getModel().getValue("quotefactorname", 0));
    }

    @Test
    void theQuoteBillListOffersBillsOfQuoteSchemesWithATable() {
        // The selector is opened on the head field quotebill.
        BeforeF7SelectEvent f7 = Host.openForm("plat_quotefactor").f7("quotebill", -1);
        QFilter filter = ((ListShowParameter) f7.getFormShowParameter()).getListFilterParameter().getFilter();
        // The sales order, which scheme 201 quotes, passes; the price list, which no scheme
        // quotes, does not.
        assertTrue(Filters.test(new QFilter[] {filter}, make("bos_entityobject", "{id:'sm_salorder',number:'sm_salorder'}")));
        assertFalse(Filters.test(new QFilter[] {filter}, make("bos_entityobject", "{id:'sm_pricelist',number:'sm_pricelist'}")));
    }

    @Test
    void aFieldCanBePickedOnlyWithBillAndPosition() {
        FormView view = Host.openForm("plat_quotefactor");
        // With no bill, the click gives the first tip; with a bill but no position, it gives the
        // second; the picker never opens.
        view.click("quotefactorname");
        assertEquals("请先选择取价单据。", view.getTipNotifications().get(0));
        view.getModel().setValue("quotebill", "sm_salorder");
        view.click("quotefactorname");
        assertEquals("请先选择取价位置。", view.getTipNotifications().get(1));
        assertNull(view.getLastShownView());
    }

    @Test
    void changingBillOrPositionAsksFirstAndClearsTheRowsOnlyOnYes() {
        FormView view = withBillAndPosition();
        view.getModel().setValue("quotefactornumber", "billentry.qty", 0);
        // Changing the bill while a row is filled asks first, and on No the old bill and the row
        // value are put back.
        view.getModel().setValue("quotebill", "sm_pricelist");
        view.answerConfirm(MessageBoxResult.No);
        assertEquals("sm_salorder", ((DynamicObject) view.getModel().getValue("quotebill")).getPkValue());
        assertEquals("billentry.qty", view.getModel().getValue("quotefactornumber", 0));
        // A position change asks in the same way, and No restores billentry.
        view.getModel().setValue("priceposition", "deliveryentry");
        view.answerConfirm(MessageBoxResult.No);
        assertEquals("billentry", view.getModel().getValue("priceposition"));
        view.getModel().setValue("quotebill", "sm_pricelist");
        // On Yes the rows are cleared to one empty row and the position is emptied, to null or an
        // empty string.
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("", view.getModel().getValue("quotefactornumber", 0));
        assertTrue(view.getModel().getValue("priceposition") == null
                || "".equals(view.getModel().getValue("priceposition")));
    }

    @Test
    void saveKeepsPlaceholderNamesAndTheFormShowsTheCaptionsAgain() {
        FormView view = withBillAndPosition();
        view.getModel().setValue("quotefactornumber", "billentry.qty", 0);
        // The name is set in the full caption form, as the picker would set it.
        view.getModel().setValue("quotefactorname", "物料明细.数量", 0);
        view.getModel().setValue("number", "F1");
        view.invokeOperation("save");
        Object pk = view.getModel().getDataEntity().getPkValue();
        // The stored name is the placeholder defaultValue, not the caption.
        assertEquals("defaultValue", load("plat_quotefactor", pk).getDynamicObjectCollection("entryentity").get(0)
                .getString("quotefactorname"));
        // After save the form shows the field caption again without the entry caption, and the
        // model counts as unchanged.
        assertEquals("数量", view.getModel().getValue("quotefactorname", 0));
        assertFalse(view.getModel().getDataChanged());
    }
}
