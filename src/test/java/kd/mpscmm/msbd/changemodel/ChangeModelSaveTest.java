/*
 * Tests the save validations of plat_changemodel through Host.runOperation. Only one enabled model
 * is allowed per source bill and change type, and target fields in the mapping must be unique. A
 * batch model needs its key fields mapped. Mapped fields are checked against the source bill's
 * white list, as an error or a warning depending on its force flag. model builds an unsaved,
 * enabled model with no mapping rows, and map appends self-mapped rows.
 */
package kd.mpscmm.msbd.changemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Host;

class ChangeModelSaveTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * The number includes the type, so models of different types get different numbers. batchxbill
     * is set for every type; the type C case checks the batch key mappings.
     */
    private static DynamicObject model(String changeType) {
        DynamicObject m = BusinessDataServiceHelper.newDynamicObject("plat_changemodel");
        m.set("number", "CM-" + changeType);
        m.set("changetype", changeType);
        m.set("srcbill", ChangeFixture.SRC);
        m.set("xbill", ChangeFixture.XBILL);
        m.set("batchxbill", ChangeFixture.XBILL);
        m.set("enable", "1");
        return m;
    }

    /**
     * Maps the field onto itself with the same caption on both sides and canenable on.
     */
    private static DynamicObject map(DynamicObject m, String field, String caption) {
        DynamicObject row = m.getDynamicObjectCollection("mappingentity").addNew();
        row.set("sourcefield", field);
        row.set("sourcefieldname", caption);
        row.set("targetfield", field);
        row.set("targetfieldname", caption);
        row.set("canenable", true);
        return row;
    }

    private static List<String> messages(OperationResult r) {
        List<String> out = new ArrayList<>();
        for (IOperateInfo i : r.getAllErrorOrValidateInfo()) {
            out.add(i.getMessage());
        }
        return out;
    }

    /** J2: a second enabled change model of the same bill and type is refused. */
    @Test
    void secondEnabledModelIsRefused() {
        // The fixture saves an enabled type B model for pm_purorderbill, so a second enabled B
        // model for that bill clashes, and the message names the bill key.
        ChangeFixture.changeModel("manual", "bizvalid");

        OperationResult r = Host.runOperation("plat_changemodel", "save", model("B"));

        assertFalse(r.isSuccess());
        assertEquals("[“pm_purorderbill”已存在可用的变更方案，请修改。]", messages(r).toString());
    }

    /** A disabled model is not checked for uniqueness; a repeated target field is; a batch model needs its keys. */
    @Test
    void entryAndBatchRules() {
        ChangeFixture.changeModel("manual", "bizvalid");
        DynamicObject disabled = model("B");
        // With enable "0" the uniqueness check is skipped, so this save succeeds despite the
        // fixture's enabled B model.
        disabled.set("enable", "0");
        assertTrue(Host.runOperation("plat_changemodel", "save", disabled).isSuccess());

        // Type A differs from the fixture's B, so only the duplicate qty target field is reported.
        DynamicObject dup = model("A");
        map(dup, "qty", "物料明细.数量");
        map(dup, "qty", "物料明细.数量");
        assertEquals("[字段映射分录的变更单字段“qty”存在重复，请修改。]",
                messages(Host.runOperation("plat_changemodel", "save", dup)).toString());

        // A type C model that maps xsbillno and xsbillid still lacks xsbillentryseq and
        // xsbillentryid. Both missing keys come back comma-joined in one message.
        DynamicObject batch = model("C");
        map(batch, "xsbillno", "单据头.销售单号");
        map(batch, "xsbillid", "单据头.销售单id");
        assertEquals("[请在字段映射中维护变更单字段“xsbillentryseq,xsbillentryid”的映射关系。]",
                messages(Host.runOperation("plat_changemodel", "save", batch)).toString());
    }

    /** The whitelist of the source bill: a mapped field not on it is an error when forced, else a warning. */
    @Test
    void whiteListCheckForcedOrWarned() {
        ChangeFixture.entities(ChangeFixture.SRC);
        DynamicObject white = BusinessDataServiceHelper.newDynamicObject("msbd_changewhitelist");
        white.set("changebill", ChangeFixture.SRC);
        white.set("type", "A");
        // With fieldforcecheck on, a mapped field that is not on the white list fails the save.
        white.set("fieldforcecheck", true);
        DynamicObject w = white.getDynamicObjectCollection("entryentity").addNew();
        w.set("fieldid", "qty");
        w.set("canchange", true);
        SaveServiceHelper.save(new DynamicObject[] {white});

        DynamicObject m = model("B");
        map(m, "qty", "物料明细.数量");
        map(m, "price", "物料明细.单价");
        OperationResult forced = Host.runOperation("plat_changemodel", "save", m);
        assertFalse(forced.isSuccess());
        // qty is on the list, while price on row 2 is not; the message names it by caption.
        assertEquals("[“字段映射”第2行的“物料明细.单价”不是变更白名单的可变更字段。]", messages(forced).toString());

        // With the force flag off and the list saved again, the same model saves successfully and
        // one message remains as a warning.
        white.set("fieldforcecheck", false);
        SaveServiceHelper.save(new DynamicObject[] {white});
        OperationResult warned = Host.runOperation("plat_changemodel", "save", m);
        assertTrue(warned.isSuccess());
        assertEquals(1, messages(warned).size());
    }
}
