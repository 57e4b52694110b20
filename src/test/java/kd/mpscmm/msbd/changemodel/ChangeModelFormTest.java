/*
 * Drives the plat_changemodel form. After the change type, source bill and X-bill are set, the
 * auto-match button fills the mapping entry from the X-bill's fields, pairing each with the source
 * field of the same key. The form also ends up with defaults for validoptype and updatetype.
 */
package kd.mpscmm.msbd.changemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.FormView;
import standin.Host;

class ChangeModelFormTest {

    @BeforeEach
    void reset() {
        Host.reset();
        // All three entities, including the log entity, must exist as entity objects for the form
        // to resolve the bills.
        ChangeFixture.entities(ChangeFixture.SRC, ChangeFixture.XBILL, "plat_xbilllog");
    }

    /** J1: choosing the source bill and the X-bill fills the field mapping from the X-bill and matches sources. */
    @Test
    void choosingBillsBuildsFieldMapping() {
        FormView view = Host.openForm("plat_changemodel");
        view.getModel().setValue("changetype", "B");
        view.getModel().setValue("srcbill", ChangeFixture.SRC);
        view.getModel().setValue("xbill", ChangeFixture.XBILL);
        view.itemClick("tbar_mappingentity", "btn_automatchfield");

        DynamicObjectCollection rows = view.getModel().getEntryEntity("mappingentity");
        List<String> targets = new ArrayList<>();
        for (DynamicObject row : rows) {
            // Each row is rendered as target<-source:caption, so one contains check covers both
            // the key match and the caption.
            targets.add(row.getString("targetfield") + "<-" + row.getString("sourcefield") + ":" + row.getString("targetfieldname"));
        }
        assertTrue(targets.contains("remark<-remark:单据头.备注"), targets.toString());
        assertTrue(targets.contains("qty<-qty:物料明细.数量"), targets.toString());
        // The defaults bizvalid and manual are the same values that ChangeFixture passes to
        // changeModel.
        assertEquals("bizvalid", view.getModel().getValue("validoptype"));
        assertEquals("manual", view.getModel().getValue("updatetype"));
    }
}
