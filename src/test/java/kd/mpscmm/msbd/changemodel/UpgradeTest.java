/*
 * Tests the change model upgrade steps. Two upgrade services are called by name, as the host calls
 * them before upgrade SQL, and the helper that appends mapping rows for the upper-case amount
 * fields is called directly. The permission test seeds a perm_useritem grant and expects a second
 * one. The row cancel test inserts a bill parameter row straight into the scm database. The
 * mapping tests use the fixture model's five mapping rows as their baseline.
 */
package kd.mpscmm.msbd.changemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelFieldMappingUpgradeHelper;
import standin.Host;

class UpgradeTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /** The host runs an upgrade service, found by name through the app's ServiceFactory, before the upgrade SQL. */
    private static UpgradeResult upgrade(String service) {
        // Dispatches beforeExecuteSqlWithResult of the named service under app mpscmm/msbd, with
        // fixed version, route and SQL file arguments, and casts the result to UpgradeResult.
        return (UpgradeResult) DispatchServiceHelper.invokeBizService("mpscmm", "msbd", service,
                "beforeExecuteSqlWithResult", "1.0", "1", "scm", "upgrade.sql");
    }

    /** J15: whoever may use the change model's first permission item also gets the second. */
    @Test
    void permissionItemIsAppended() {
        // User 100001 is granted only the first permission item on plat_changemodel.
        DynamicObject grant = BusinessDataServiceHelper.newDynamicObject("perm_useritem");
        grant.set("user", 100001L);
        grant.set("entity", "plat_changemodel");
        grant.set("permitem", "47156aff000000ac");
        SaveServiceHelper.save(new DynamicObject[] {grant});

        assertTrue(upgrade("ChangeModelPermissionUpgradeService").isSuccess());

        // After the upgrade, the same user and entity must also hold the second item.
        assertTrue(QueryServiceHelper.exists("perm_useritem", new QFilter("user", "=", 100001L)
                .and("entity", "=", "plat_changemodel").and("permitem", "=", "47150e89000000ac").toArray()));
    }

    /** J16: the X purchase order's bill parameter rowcancel=false turns row cancel on for purchase order models. */
    @Test
    void rowCancelFollowsBillParameter() {
        DynamicObject m = ChangeFixture.changeModel("manual", "bizvalid");
        // The bill parameter is stored as JSON in fdata for the X purchase order form. Its
        // rowcancel false is what turns the model's rowcancel to true.
        DB.execute(DBRoute.of("scm"), "insert into t_bas_billparameter (fid, fformid, fdata) values (?, ?, ?)",
                new Object[] {1L, "pm_xspurorderbill", "{\"rowcancel\": false}"});

        UpgradeResult r = upgrade("ChangeModelRowcancelUpgradeService");

        assertTrue(r.isSuccess(), r.getErrorInfo());
        assertTrue(BusinessDataServiceHelper.loadSingle(m.getPkValue(), "plat_changemodel").getBoolean("rowcancel"));
    }

    /** J17: the upper-case amount fields are mapped once on change models of the given bills. */
    @Test
    void upperAmountMappingsAreAddedOnce() {
        DynamicObject m = ChangeFixture.changeModel("manual", "bizvalid");
        List<String> fields = Arrays.asList("uppertotalamount", "uppertotalallamount", "qty");

        // The helper runs twice to show that the second run adds nothing. qty is already mapped,
        // so only the two upper-case amount fields are new.
        ChangeModelFieldMappingUpgradeHelper.upgradeChangeModelFieldMappingParam(Arrays.asList(ChangeFixture.SRC), fields);
        ChangeModelFieldMappingUpgradeHelper.upgradeChangeModelFieldMappingParam(Arrays.asList(ChangeFixture.SRC), fields);

        List<String> rows = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.loadSingle(m.getPkValue(), "plat_changemodel")
                .getDynamicObjectCollection("mappingentity")) {
            // Each row is rendered as seq:targetfield:targetfieldname:canenable+canwriteback, so
            // "falsetrue" means canenable false and canwriteback true.
            rows.add(row.getInt("seq") + ":" + row.getString("targetfield") + ":" + row.getString("targetfieldname")
                    + ":" + row.getBoolean("canenable") + row.getBoolean("canwriteback"));
        }
        // The five fixture rows plus the two added fields give 7.
        assertEquals(7, rows.size(), rows.toString());
        assertEquals("6:uppertotalamount:单据头.大写金额:falsetrue", rows.get(5));
        assertEquals("7:uppertotalallamount:单据头.大写价税合计:falsetrue", rows.get(6));
        // No row numbered 8 means the second run appended no duplicates.
        assertFalse(rows.toString().contains("8:"));
    }

    /** J17: a model of the same bill with no mapping entries yet does not stop the others' upgrade. */
    @Test
    void modelWithoutMappingsDoesNotStopUpgrade() {
        DynamicObject m = ChangeFixture.changeModel("manual", "bizvalid");
        // A second model of the same source bill with no mapping entries, which the helper must
        // pass over without failing.
        DynamicObject empty = BusinessDataServiceHelper.newDynamicObject("plat_changemodel");
        empty.set("number", "CM-PO-2");
        empty.set("changetype", "B");
        empty.set("srcbill", ChangeFixture.SRC);
        SaveServiceHelper.save(new DynamicObject[] {empty});

        ChangeModelFieldMappingUpgradeHelper.upgradeChangeModelFieldMappingParam(Arrays.asList(ChangeFixture.SRC),
                Arrays.asList("uppertotalamount"));

        // The fixture model's five rows plus uppertotalamount give 6.
        assertEquals(6, BusinessDataServiceHelper.loadSingle(m.getPkValue(), "plat_changemodel")
                .getDynamicObjectCollection("mappingentity").size());
    }
}
