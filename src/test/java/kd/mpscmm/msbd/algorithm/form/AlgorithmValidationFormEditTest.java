/*
 * Checks the algorithm validation bench form by driving it the way a user would. Before each test
 * the host is reset, the "simplenotaxbill" algorithm data is loaded, the test bill is registered
 * as an entity, and the form opens with that bill chosen. Each test then sets fields and clicks
 * controls in the order the form expects: bill number, then trigger field, then formula range or
 * new value and calculate. It reads the results back from the entry grids through one column
 * helper. The last test covers the picker filters and callback and the two business errors the
 * form raises.
 */
package kd.mpscmm.msbd.algorithm.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.mpscmm.msbd.algorithm.AlgoData;
import standin.FormView;
import standin.Host;

class AlgorithmValidationFormEditTest {

    /**
     * A fresh form is opened for every test, so no grid rows or field values carry over between
     * tests.
     */
    private FormView view;

    @BeforeEach
    void reset() {
        // The reset comes first so that the algorithm data and entity row saved next are the only
        // data the form sees.
        Host.reset();
        AlgoData.setUp("simplenotaxbill");
        // This registry row is what lets the billobj picker list the test bill, as the filter
        // check in the third test expects.
        AlgoData.save("bos_entityobject", "{id:'" + AlgoData.BILL + "',number:'" + AlgoData.BILL + "',name:'Test bill'}");
        view = Host.openForm("msbd_algorithmvalidation");
        // Choosing the bill before any test step matters, because the entry key, bill lookup and
        // field choices all depend on it.
        view.getModel().setValue("billobj", AlgoData.BILL);
    }

    /**
     * Reads one field from each row of the named entry grid, in grid order, so a whole column can
     * be compared with a single list equality.
     */
    private List<Object> column(String entry, String field) {
        return view.getModel().getEntryEntity(entry).stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    @Test
    void theBenchListsTheFormulasInOrderAndShowsEachEntrysResults() {
        // Choosing the bill has already filled in the entry key of the bill's entries.
        assertEquals("billentry", view.getModel().getValue("entrykey"));
        view.getModel().setValue("billno", "B001");
        // Setting the bill number looks the bill up and writes its id 1001 into billid.
        assertEquals(1001L, view.getModel().getValue("billid"));
        view.getModel().setValue("changeprop", "qty");
        // The range lists the formulas that a change to qty triggers, in the order they run, so
        // priceandtax comes before amount and amountandtax comes last.
        view.click("executerange");
        assertEquals(Arrays.asList("priceandtax", "amount", "taxamount", "amountandtax"), column("rangecalexpr", "tgtfield"));
        assertEquals("priceandtax = price * (1 + taxrate / 100)", column("rangecalexpr", "tgtcalexpr").get(0));

        view.getModel().setValue("changevalue", "4");
        // The calculation writes one result row per bill entry, keyed by entry id, with the
        // recalculated values joined into one text.
        view.click("calculate");
        assertEquals(Arrays.asList(1L, 2L), column("entryentity", "entryid"));
        assertTrue(((String) column("entryentity", "recalvalue").get(0)).contains("amount=39.98"));
        assertTrue(((String) column("entryentity", "recalvalue").get(1)).contains("amount=400.00"));
        // The timing varies, so the tip is matched only as a pattern with any number of
        // milliseconds.
        assertTrue(view.getTipNotifications().get(0).matches("cost:\\d+ms"));

        view.click("buttonap");
        // The same timing is shown again as a message, this time ending in a newline.
        assertTrue(view.getMessages().get(0).matches("cost:\\d+ms\n"));
    }

    @Test
    void aHeaderTriggerFieldIsSetOnceOnTheBill() {
        view.getModel().setValue("billno", "B001");
        // settlecurrency is a header field, so the new value is set on the bill once rather than
        // on each entry, and the second entry's amount is still read back.
        view.getModel().setValue("changeprop", "settlecurrency");
        view.getModel().setValue("changevalue", "21");
        view.click("calculate");
        assertTrue(((String) column("entryentity", "recalvalue").get(1)).contains("amount=200.00"));
    }

    @Test
    void theChoicesComeFromTheMappingAndTheBillNoIsChecked() {
        // The billobj picker is filtered by id to the entities that have an algorithm mapping.
        ListShowParameter f7 = (ListShowParameter) view.f7("billobj", -1).getFormShowParameter();
        // the test bill and the shipped purchase receipt mapping
        assertEquals("id in ('" + AlgoData.BILL + "', 'im_purreceivebill')", f7.getListFilterParameter().getFilter().toString());
        List<ComboItem> fields = ((ComboEdit) view.getControl("changeprop")).getComboItems();
        // The trigger field combo holds nine items taken from the mapping; one is checked by both
        // value and caption.
        assertEquals(9, fields.size());
        assertTrue(fields.stream().anyMatch(i -> "taxprice".equals(i.getValue()) && "Price with tax".equals(i.getCaption().getLocaleValue())));

        // Clicking the bill number opens a list of the chosen bill's form.
        view.click("billno");
        assertEquals(AlgoData.BILL, ((ListShowParameter) view.getShownForms().get(0)).getBillFormId());
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        ListSelectedRow row = new ListSelectedRow(1001L);
        row.setBillNo("B001");
        picked.add(row);
        // Answers the picker as the user would, with row 1001 / B001 under the action id
        // billNoSelectF7; the callback copies the row's id into billid.
        view.closedCallBack("billNoSelectF7", picked);
        assertEquals(1001L, view.getModel().getValue("billid"));

        // An unknown bill number is refused with an exception, and billid is cleared to 0 rather
        // than keeping the earlier id.
        KDBizException missing = assertThrows(KDBizException.class, () -> view.getModel().setValue("billno", "B404"));
        assertEquals("bill B404 not exsit!", missing.getMessage());
        assertEquals(0L, view.getModel().getValue("billid"));

        view.getModel().setValue("billno", "B001");
        // billno is a field of the bill but not of the mapping, so asking for its formula range
        // fails.
        view.getModel().setValue("changeprop", "billno");
        KDBizException notMapped = assertThrows(KDBizException.class, () -> view.click("executerange"));
        assertEquals("字段billno没有配置到算法模型映射中。", notMapped.getMessage());
    }
}
