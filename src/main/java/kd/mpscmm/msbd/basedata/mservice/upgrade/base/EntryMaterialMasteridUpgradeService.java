/*
 * Base for upgrade services that fix a control-entry table. It finds entry rows whose material
 * master id is empty or differs from the master id of the material-info row they reference, then
 * batch-updates each such row with that master id. The outcome is reported through UpgradeResult,
 * and failures are logged instead of thrown.
 */
package kd.mpscmm.msbd.basedata.mservice.upgrade.base;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 升级基类：控制明细分录的物料字段引用物料信息（销售/采购信息），分录的物料 MASTERID 列（fmaterialmasterid）
 * 应等于所引用物料信息的 MASTERID（fmasterid，即物料档案）；不一致的行按物料信息更新
 */
public abstract class EntryMaterialMasteridUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog(EntryMaterialMasteridUpgradeService.class);

    protected void doUpdate(DBRoute dbRoute, String entryTable, String materialInfoTable, UpgradeResult result) {
        // The inner join drops entry rows whose fmaterialid matches no info row, so those rows are
        // never touched. Example: info fid 10 with fmasterid 7, and an entry with fmaterialid 10
        // and fmaterialmasterid 3, is selected and set to 7.
        String sql = "select e.fentryid, i.fmasterid from " + entryTable + " e inner join " + materialInfoTable
                + " i on i.fid = e.fmaterialid where (e.fmaterialmasterid is null or e.fmaterialmasterid <> i.fmasterid)";
        List<Object[]> updateParams = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet(getClass().getName() + ".doUpdate", dbRoute, sql, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // The parameter order matches the update's placeholders: new master id first, then
                // the entry id.
                updateParams.add(new Object[] { row.getLong("fmasterid"), row.getLong("fentryid") });
            }
            // With nothing to fix, no update is sent and the log reports 0 rows.
            if (updateParams.size() > 0) {
                DB.executeBatch(dbRoute, "update " + entryTable + " set fmaterialmasterid = ? where fentryid = ?",
                        updateParams);
            }
        } catch (Exception e) {
            // Any failure in the query or the update marks the result failed and returns before
            // the success path.
            String err = entryTable + " materialmasterid update failed, errorMsgInfo: " + e.getMessage();
            log.error(err);
            result.setSuccess(false);
            result.setErrorInfo(err);
            result.setLog(err);
            return;
        }
        result.setSuccess(true);
        result.setLog(entryTable + " materialmasterid updated, rows: " + updateParams.size());
    }
}
