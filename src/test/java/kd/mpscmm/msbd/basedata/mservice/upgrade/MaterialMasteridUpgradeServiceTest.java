/*
 * Runs the sales and purchase master-id upgrade services through the dispatch helper and checks
 * the stored control rows afterwards. Rows are seeded in two ways: straight SQL inserts into the
 * material info tables, and saved control bills. The masterid helper then reloads a bill and reads
 * the raw id of one entry row.
 */
package kd.mpscmm.msbd.basedata.mservice.upgrade;

import static kd.mpscmm.msbd.basedata.AllowCtrlData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import standin.Host;

class MaterialMasteridUpgradeServiceTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    private static UpgradeResult upgrade(String service) {
        // Every service is called by name with the same method, beforeExecuteSqlWithResult, and
        // the same fixed argument list.
        UpgradeResult result = (UpgradeResult) DispatchServiceHelper.invokeBizService("mpscmm", "msbd", service,
                "beforeExecuteSqlWithResult", "1.0", "1", "scm", "upgrade.sql");
        // The test waits for the host's pool before returning, so the stored rows are read only
        // after any pooled work is done.
        Host.awaitPool();
        return result;
    }

    private static long masterid(String entityId, Object pk, int row) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, entityId);
        // Only the raw id column materialmasterid_id is read, so no master record has to exist for
        // the check.
        return bill.getDynamicObjectCollection("entryentity").get(row).getLong("materialmasterid_id");
    }

    @Test
    void salesControlRowsTakeTheMasteridOfTheirSalesInfo() {
        // Sales info row 21 points to master 31; it is the only sales info row stored.
        DB.execute(new DBRoute("scm"), "insert into t_bd_materialsalinfo (fid, fmasterid) values (?, ?)", new Object[] {21L, 31L});
        // Row 801 uses material 21 and a stale master 99. Row 802 uses material 25, which has no
        // sales info row.
        save("msbd_salopermaterctrl", "{id:800,org:1,controltype:'A',entryentity:[{id:801,material:21,materialmasterid:99},"
                + "{id:802,material:25,materialmasterid:7}]}");
        UpgradeResult result = upgrade("SalcTrlMaterialMasteridUpgradeService");
        assertTrue(result.isSuccess());
        // Only row 801 is changed, so the log reports one updated row.
        assertEquals("t_msbd_salopmatctrlentry materialmasterid updated, rows: 1", result.getLog());
        assertEquals(31L, masterid("msbd_salopermaterctrl", 800L, 0));
        // Row 802 has no matching sales info, so it keeps its master 7.
        assertEquals(7L, masterid("msbd_salopermaterctrl", 800L, 1));
    }

    @Test
    void purchaseControlRowsTakeTheMasteridOfTheirPurchaseInfo() {
        DB.execute(new DBRoute("scm"), "insert into t_bd_materialpurinfo (fid, fmasterid) values (?, ?)", new Object[] {22L, 32L});
        // The purchase row has no master id at the start, and the upgrade fills in 32 from
        // purchase info row 22.
        save("msbd_puropermaterctrl", "{id:810,org:1,controltype:'A',entryentity:[{id:811,material:22}]}");
        assertTrue(upgrade("PurcTrlMaterialMasteridUpgradeService").isSuccess());
        assertEquals(32L, masterid("msbd_puropermaterctrl", 810L, 0));
    }
}
