/*
 * Sets the frowcancel column on change plans for the pm_purorderbill source bill with change type
 * B, during an upgrade step that runs before SQL scripts. The value comes from the stored
 * parameter JSON of pm_xspurorderbill. A failed query or update returns early with the error text
 * in both the error info and the log. Rows are updated in a single batch on the scm route.
 */
package kd.mpscmm.msbd.changemodel.mservice.upgrade;

import com.alibaba.fastjson.JSONObject;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.dataentity.SingleORM;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.StringUtils;
import kd.sdk.kingscript.util.JsonUtil;

/**
 * 升级命名类 ChangeModelRowcancelUpgradeServiceImpl
 **/
public class ChangeModelRowcancelUpgradeServiceImpl implements IUpgradeService {

	private static final Log log = LogFactory.getLog(ChangeModelRowcancelUpgradeServiceImpl.class);

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		// Stays "0" unless the stored parameter holds rowcancel exactly false. A missing parameter
		// row, empty FDATA, absent key or non-Boolean value all keep "0".
		String rowcancel = "0";
		String data = "";
		String parmSql = " SELECT FDATA FROM T_BAS_BILLPARAMETER WHERE FFORMID=? ";
		List<SqlParameter> params = new ArrayList<>();
		params.add(new SqlParameter("FFORMID", Types.VARCHAR, "pm_xspurorderbill"));
		// If several parameter rows exist, only the first row's first column is used.
		DynamicObjectCollection existData = SingleORM.query(null, parmSql, params.toArray(new SqlParameter[params.size()]));
		if (existData != null && !existData.isEmpty()) {
			data = existData.get(0).getString(0);
		} else {
			data = "";
		}
		if (StringUtils.isNotEmpty(data)) {
			JSONObject sd = JsonUtil.parseObject(data);
			// The instanceof test also rejects a missing key, because get returns null and null is
			// not a Boolean.
			if (sd.get("rowcancel") instanceof Boolean) {
				boolean isEnable = (Boolean) sd.get("rowcancel");
				if (!isEnable) {
					rowcancel = "1";
				}
			}
		}
		String sql = "select fid,frowcancel,fchangetype from t_plat_changemodel where  fsrcbillid = 'pm_purorderbill' and fchangetype in ('B')";
		UpgradeResult result = new UpgradeResult();
		List<Object[]> insertParams = new ArrayList<>();
		DBRoute dbRoute = new DBRoute("scm");
		// try-with-resources closes the DataSet. Any Throwable while reading ends the upgrade with
		// success false before anything is updated.
		try (DataSet ds = DB.queryDataSet("ChangeModelRowcancelUpgradeServiceImpl.beforeExecuteSqlWithResult", dbRoute, sql, null)) {
			Object[] insertParam = null;
			while (ds.hasNext()) {
				Row row = ds.next();
				// Rows whose fid is null are skipped, so the batch never binds a null key.
				if (row.getLong("fid") != null) {
					insertParam = new Object[2];
					insertParam[0] = new SqlParameter("frowcancel", Types.VARCHAR, rowcancel);
					insertParam[1] = new SqlParameter("fid", Types.BIGINT, row.getLong("fid"));
					insertParams.add(insertParam);
				}
			}
		} catch (Throwable e) {
			result.setSuccess(false);
			String queryErr = "query data field failed,errorMsgInfo：" + e.getMessage();
			log.error(queryErr);
			result.setErrorInfo(queryErr);
			result.setLog(queryErr);
			return result;
		}
		// When no plan matches, no update is issued and the step still reports success.
		if (insertParams.size() > 0) {
			String sql_update = "UPDATE t_plat_changemodel SET frowcancel = ? WHERE fid = ?";
			try {
				DB.executeBatch(dbRoute, sql_update, insertParams);
			} catch (Exception e) {
				String insertErr = "update data fail.errorMsgInfo:" + e.getMessage();
				log.error(insertErr);
				result.setErrorInfo(insertErr);
				result.setLog(insertErr);
				return result;
			}
		}
		result.setSuccess(true);
		result.setLog("changeModel multiData update successful.");
		return result;
	}
}
