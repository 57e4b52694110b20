/*
 * Upgrade step for the sales control entry table. It runs the inherited doUpdate on the scm
 * database route, taking material sales info as the source table.
 */
package kd.mpscmm.msbd.basedata.mservice.upgrade;

import kd.bos.db.DBRoute;
import kd.bos.ext.scmc.threadpool.SCMCThread;
import kd.bos.service.upgrade.UpgradeResult;
import kd.mpscmm.msbd.basedata.mservice.upgrade.base.EntryMaterialMasteridUpgradeService;

/**
 * 升级脚本，更新可销明细的物料MASTERID为与可销清单体关联的物料信息（物料档案）时的MASTERID
 *
 */
public class SalcTrlMaterialMasteridUpgradeServiceImpl extends EntryMaterialMasteridUpgradeService {
    /**
     * Entry table whose material MASTERID is updated.
     */
    private static final String sourcelistentryTable = "t_msbd_salopmatctrlentry";
    /**
     * Holds the material sales info table, which doUpdate uses as the source of the MASTERID.
     */
    private static final String materialpurinfoTable = "t_bd_materialsalinfo";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // 升级执行
        DBRoute dbRoute = new DBRoute("scm");
        SCMCThread defaultThread = SCMCThread.getDefault();
        // The update is handed to the default SCMC thread through execute. doUpdate receives the
        // same UpgradeResult object that this method returns.
        defaultThread.execute(() -> {
            // 更新可销明细的物料MASTERID
            doUpdate(dbRoute, sourcelistentryTable, materialpurinfoTable, result);
        });
        return result;
    }
}
