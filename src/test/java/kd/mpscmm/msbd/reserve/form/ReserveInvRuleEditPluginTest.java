/*
 * Tests the reserve inventory rule editor msmod_reserve_inv_rule, opened for demand bill
 * t001_reqbill and strategy row 2. The tests pick inventory and demand fields through the
 * field-tree picker msmod_colstree_select or a base-data list, and check how each compare type
 * enables the value columns. They also check that the supply source sets ispredict, that a rule
 * plug-in must load before save, and that a stored rule reopens with its keys shown as captions.
 * Saving a rule, or choosing one from the list, returns rule_id, rule_desc and selectRowIndex to
 * the caller and closes the form.
 */
package kd.mpscmm.msbd.reserve.form;

import static kd.mpscmm.msbd.reserve.ReserveData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.bill.BillShowParameter;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.reserve.business.strategy.result.handler.billresult.IRuleResultHandlerPlugin;
import standin.FormView;
import standin.Host;

/** J5: the reserve inventory rule editor, opened from a strategy row for a demand bill. */
class ReserveInvRuleEditPluginTest {

    /**
     * This is both the form id and the entity that saved rules are loaded from.
     */
    private static final String RULE = "msmod_reserve_inv_rule";

    /** A rule plug-in the editor accepts. */
    public static class KeepResultPlugin implements IRuleResultHandlerPlugin {
        /**
         * The body is empty: the editor only needs the class to load and to implement the plug-in
         * interface.
         */
        @Override
        public void handle(kd.mpscmm.msbd.reserve.business.ReserveContext context,
                java.util.List<kd.mpscmm.msbd.reserve.business.record.RequestBillEntryParam> entryParams) {
        }
    }

    @BeforeEach
    void reset() {
        Host.reset();
        save("bos_entityobject", "{id:'t001_reqbill',number:'t001_reqbill',name:'测试需求单'}");
        // The modeltype values separate a balance entity from a bill entity; ispredict follows
        // that difference when the supply source is changed.
        save("bos_entityobject", "{id:'im_inv_realbalance',number:'im_inv_realbalance',name:'即时库存',modeltype:'BalanceModel'}");
        save("bos_entityobject", "{id:'pm_purorderbill',number:'pm_purorderbill',name:'采购订单',modeltype:'BillFormModel'}");
    }

    private static FormView open() {
        return open(new FormShowParameter());
    }

    /**
     * The customParam entry requirebillNumber fills demandsrcobj, and selectRowIndex 2 comes back
     * in the return data.
     */
    private static FormView open(FormShowParameter p) {
        p.setFormId(RULE);
        JSONObject customParam = new JSONObject();
        customParam.put("requirebillNumber", "t001_reqbill");
        p.setCustomParam("customParam", customParam);
        p.setCustomParam("selectRowIndex", 2);
        return Host.openForm(p);
    }

    /** Picks fields in the field-tree picker opened by clicking {@code key}; returns the tree it was given. */
    private static String pick(FormView view, String key, String picked) {
        // Clicking the field opens the picker as the newest shown form. The close callback, keyed
        // by the clicked field, passes the picked nodes as a JSON array.
        view.click(key);
        FormShowParameter shown = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("msmod_colstree_select", shown.getFormId());
        view.closedCallBack(key, picked);
        return (String) shown.getCustomParam("jsonTree");
    }

    /**
     * Joins one column's values in row order with "|", for example "materiel|warehouse".
     */
    private static String column(IDataModel model, String entry, String field) {
        return model.getEntryEntity(entry).stream().map(r -> r.getString(field)).collect(Collectors.joining("|"));
    }

    @Test
    void editASaveReturnsTheRuleToTheStrategy() {
        FormView view = open();
        IDataModel model = view.getModel();
        assertEquals("t001_reqbill", ((DynamicObject) model.getValue("demandsrcobj")).getPkValue());
        // The plug-in field stays hidden until use_plugin is set.
        assertFalse(view.isVisible("rule_plugin"));

        // Only one row is created, yet picking two fields leaves two rows, both with compare type
        // "=".
        model.createNewEntryRow("rule_entry");
        String tree = pick(view, "std_inv_col", "[{id:'materiel',text:'物料'},{id:'warehouse',text:'仓库'}]");
        assertTrue(tree.contains("producedate"));
        assertEquals("materiel|warehouse", column(model, "rule_entry", "std_inv_col_no"));
        assertEquals("=|=", column(model, "rule_entry", "compare_type"));

        // Row 0: the material equals the demand bill's entry material, picked from the bill's fields.
        view.selectRows("rule_entry", 0);
        assertTrue(pick(view, "require_bill_col", "[{id:'billentry.material',text:'物料'}]").contains("billentry.material"));
        // Row 1: the warehouse equals a chosen warehouse (compare type A picks base data).
        view.selectRows("rule_entry", 1);
        // Compare type A turns the click into a bd_warehouse base-data list, and its close
        // callback uses the key "baseData".
        model.setValue("compare_type", "A", 1);
        view.click("require_bill_col");
        assertEquals("bd_warehouse", ((ListShowParameter) view.getShownForms().get(view.getShownForms().size() - 1)).getBillFormId());
        ListSelectedRow warehouse = new ListSelectedRow(501L);
        warehouse.setName("一号仓");
        view.closedCallBack("baseData", new ListSelectedRowCollection(Arrays.asList(warehouse)));
        // The shown column holds the caption path of the bill field, or the name of the chosen
        // record; the column ending in _no keeps the field key or the record id 501.
        assertEquals("物料明细.物料|一号仓", column(model, "rule_entry", "require_bill_col"));
        assertEquals("billentry.material|501", column(model, "rule_entry", "require_bill_col_no"));

        model.createNewEntryRow("sort_entry");
        pick(view, "sort_field", "[{id:'producedate',text:'生产日期'}]");
        model.setValue("number", "R-001");
        model.setValue("rule_desc", "物料相同、一号仓");

        // A successful save returns the rule to the strategy row and closes the editor.
        assertTrue(view.invokeOperation("save").isSuccess());
        JSONObject back = (JSONObject) view.getReturnData();
        Long ruleId = back.getLong("rule_id");
        assertEquals(2, back.getIntValue("selectRowIndex"));
        assertEquals("物料相同、一号仓", back.getString("rule_desc"));
        assertTrue(view.isClosed());
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, RULE);
        assertEquals("producedate", rule.getDynamicObjectCollection("sort_entry").get(0).getString("sort_field_no"));
        // The saved rule keeps both condition rows and the sort field picked above.
        assertEquals(2, rule.getDynamicObjectCollection("rule_entry").size());
    }

    @Test
    void compareTypesDecideWhichDemandColumnIsEntered() {
        FormView view = open();
        IDataModel model = view.getModel();
        model.createNewEntryRow("rule_entry");
        pick(view, "std_inv_col", "[{id:'producedate',text:'生产日期'},{id:'lotnum',text:'批号'}]");
        // A date field compared by value (A) takes a date formula, not a demand field.
        view.selectRows("rule_entry", 0);
        // For a date field, compare type A takes a date formula rather than a demand field; ">"
        // switches the two columns back.
        model.setValue("compare_type", "A", 0);
        assertTrue(view.isEnabled("require_bill_date", 0));
        assertFalse(view.isEnabled("require_bill_col", 0));
        model.setValue("compare_type", ">", 0);
        assertFalse(view.isEnabled("require_bill_date", 0));
        assertTrue(view.isEnabled("require_bill_col", 0));

        // "is empty" takes no value; a typed value of a text field is kept for value compare types only.
        view.selectRows("rule_entry", 1);
        // Compare type F takes no value, so the demand column is disabled.
        model.setValue("compare_type", "F", 1);
        assertFalse(view.isEnabled("require_bill_col", 1));
        model.setValue("compare_type", "A", 1);
        // Under A, typed text is copied into require_bill_col_no. Under "=", which expects a
        // demand field, the same typed text is cleared to null.
        model.setValue("require_bill_col", "LOT-9", 1);
        assertEquals("LOT-9", model.getValue("require_bill_col_no", 1));
        model.setValue("compare_type", "=", 1);
        model.setValue("require_bill_col", "LOT-9", 1);
        assertEquals(null, model.getValue("require_bill_col", 1));

        // The supply source decides whether the rule reserves predicted inbound.
        model.setValue("supsrcobj", "pm_purorderbill");
        assertEquals(true, model.getValue("ispredict"));
        model.setValue("supsrcobj", "im_inv_realbalance");
        assertEquals(false, model.getValue("ispredict"));
    }

    @Test
    void aRulePluginMustLoadBeforeSave() {
        FormView view = open();
        IDataModel model = view.getModel();
        model.setValue("number", "R-002");
        model.setValue("use_plugin", true);
        assertTrue(view.isVisible("rule_plugin"));
        // With plug-in mode on, saving fails first because the plug-in is empty and then because
        // the named class cannot be loaded. Only a loadable class lets the save succeed.
        assertEquals("已启用插件模式，规则插件不能为空。",
                assertThrows(KDBizException.class, () -> view.invokeOperation("save")).getMessage());
        model.setValue("rule_plugin", "kd.mpscmm.msbd.reserve.NoSuchPlugin");
        assertTrue(assertThrows(KDBizException.class, () -> view.invokeOperation("save")).getMessage()
                .startsWith("规则插件kd.mpscmm.msbd.reserve.NoSuchPlugin加载失败"));
        model.setValue("rule_plugin", KeepResultPlugin.class.getName());
        assertTrue(view.invokeOperation("save").isSuccess());
        assertNotNull(((JSONObject) view.getReturnData()).getLong("rule_id"));
    }

    @Test
    void aStoredRuleIsShownTranslatedAndAnotherCanBeChosen() {
        // Rule 9 is stored with field keys only, such as materiel and billentry.material; the
        // editor shows them as captions.
        save(RULE, "{id:9,number:'R-9',demandsrcobj:'t001_reqbill',rule_desc:'按物料',rule_entry:[{std_inv_col_no:'materiel',"
                + "compare_type:'=',require_bill_col_no:'billentry.material'}],sort_entry:[{sort_field_no:'producedate'}]}");
        BillShowParameter p = new BillShowParameter();
        p.setPkId(9L);
        FormView view = open(p);
        IDataModel model = view.getModel();
        assertEquals("物料", model.getValue("std_inv_col", 0));
        assertEquals("物料明细.物料", model.getValue("require_bill_col", 0));
        assertEquals("=", model.getValue("compare_type", 0));
        assertEquals("生产日期", model.getValue("sort_field", 0));

        // "Select" lists the rules of the same demand bill and returns the chosen one to the strategy row.
        view.click("btnselect");
        // The select list shows rules of this entity, filtered to the same demand bill.
        ListShowParameter list = (ListShowParameter) view.getShownForms().get(0);
        assertEquals(RULE, list.getBillFormId());
        assertTrue(list.getListFilterParameter().getFilter().toString().contains("t001_reqbill"));
        view.closedCallBack("btnselect", new ListSelectedRowCollection(Arrays.asList(new ListSelectedRow(9L))));
        JSONObject back = (JSONObject) view.getReturnData();
        // Copying into a TreeMap sorts the keys, so the JSON string can be compared no matter what
        // order the map keeps.
        assertEquals("{\"rule_desc\":\"按物料\",\"rule_id\":9,\"selectRowIndex\":2}", new JSONObject(new java.util.TreeMap<>(back)).toJSONString());
        assertTrue(view.isClosed());
    }
}
