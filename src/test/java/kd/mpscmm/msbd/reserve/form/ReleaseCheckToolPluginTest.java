/*
 * Checks the outbound-release check tool form, which explains how auditing an outbound bill would
 * release reserve records. The setup reserves demand bill 501 against stock row 1001, adds
 * outbound OUT-1 for 5, and saves a release rule that maps material. check fills in bill object,
 * operation, bill number and service name, then clicks bt_check. The tests read result texts and
 * entry rows, and records() staying at the full reserve shows the check writes nothing.
 */
package kd.mpscmm.msbd.reserve.form;

import static kd.mpscmm.msbd.reserve.ReserveData.save;
import static kd.mpscmm.msbd.reserve.ReserveWorld.records;
import static kd.mpscmm.msbd.reserve.ReserveWorld.stock;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.reserve.ReserveWorld;
import kd.mpscmm.msbd.reserve.business.ReserveHelper;
import standin.FormView;
import standin.Host;

/** J6: the outbound-release check tool explains how an outbound bill would release reserve records, writing nothing. */
class ReleaseCheckToolPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
        ReserveWorld.demandAndOutbound();
        // Stock row 1001 holds 10 of material 9001, and reserving bill 501 is expected to give the
        // record 5011:1001:8 (entry, stock row, quantity).
        stock(1001, "K1", 9001, 10, 0);
        ReserveHelper.reserveBill(BusinessDataServiceHelper.loadSingle(501L, "t001_reqbill"));
        ReserveWorld.outbound(601, "OUT-1", 5, true);
        // The rule maps the standard inventory column materiel to the outbound's
        // billentry.material.
        save("msmod_release_rule", "{id:61,number:'RR-1',name:'按物料释放',release_bill:'t001_outbill',enable:'1',"
            + "rule_entry:[{std_inv_col_no:'materiel',release_col_no:'billentry.material'}]}");
    }

    private static FormView check(String billNo) {
        FormView view = Host.openForm("msmod_releasechecktool");
        IDataModel model = view.getModel();
        model.setValue("billobject", "t001_outbill");
        model.setValue("billoperation", "audit");
        model.setValue("billno", billNo);
        model.setValue("servicename", "ReleaseReserved");
        // The four fields are set before the click, which runs the check on them.
        view.click("bt_check");
        return view;
    }

    @Test
    void showsTheMappingRuleRecordsAndTheMatchedRelease() {
        FormView view = check("OUT-1");
        IDataModel model = view.getModel();
        assertTrue(((String) model.getValue("finalresult")).startsWith("出库预留释放检查完成。"), (String) model.getValue("finalresult"));
        assertEquals("MAP-42", model.getValue("mapnumber"));
        assertEquals("RR-1", model.getValue("rulenumber"));
        assertEquals(1, model.getEntryRowCount("entryentity"));
        assertEquals(1, model.getEntryRowCount("matchentry"));
        // The matched release quantity is 5, the outbound quantity, not the 8 reserved.
        assertEquals(0, new java.math.BigDecimal(5).compareTo((java.math.BigDecimal) model.getValue("base_qty1", 0)));
        assertTrue(view.isVisible("releaseflex"));
        // The reserve record is still 8 after the check.
        assertEquals("5011:1001:8", records());
    }

    @Test
    void aBillWithoutServiceOrAlreadyReleasedStopsWithItsReason() {
        kd.mpscmm.msbd.reserve.ReserveData.save("t001_outbill", "{id:603,billno:'OUT-3',billentry:[{id:6031,material:9001,"
            + "qty:1,baseqty:1,qty2nd:0}]}");
        // With every service config deleted, the first check reports that no release service
        // matched; the config is then saved again and a real audit release is run, so the second
        // check reports the bill as already released.
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete("msmod_reserve_service_cfg", null);
        FormView view = check("OUT-1");
        assertTrue(((String) view.getModel().getValue("sinfo")).contains("没有匹配到可用的出库预留释放服务"));
        ReserveWorld.serviceCfg(51, "ReleaseReserved", "t001_outbill", "audit");
        kd.mpscmm.msbd.reserve.mservice.ReserveService.doAuditReleaseReserve("t001_outbill", "[601]");
        view = check("OUT-1");
        assertEquals("该单据已成功释放预留记录并出库。", view.getModel().getValue("finalresult"));
    }

    @Test
    void withoutAReleaseRuleTheRecordsOfTheLinkedEntriesAreStillMatched() {
        // Even with every release rule deleted, the linked entry's record is still matched, and
        // the rule result explains that no rule was available.
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete("msmod_release_rule", null);
        FormView view = check("OUT-1");
        IDataModel model = view.getModel();
        assertTrue(((String) model.getValue("ruleresult")).contains("没有可用的预留释放规则"));
        assertTrue(((String) model.getValue("finalresult")).startsWith("出库预留释放检查完成。"), (String) model.getValue("finalresult"));
        assertEquals(1, model.getEntryRowCount("matchentry"));
    }
}
