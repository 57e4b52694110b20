/*
 * Before upgrade SQL runs, asks the permission service to carry authorization for the
 * plat_changemodel entity over between the two permission items given, and marks the upgrade
 * successful only when the service answers with code 0.
 */
package kd.mpscmm.msbd.changemodel.mservice.upgrade;

import java.util.Arrays;
import java.util.List;

import kd.bos.permission.model.PermResult;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 升级命名类 ChangeModelPermissionUpgradeServiceImpl
 **/
public class ChangeModelPermissionUpgradeServiceImpl implements IUpgradeService {

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		// The mapping list holds one row of entity, item, entity, item and an empty Long array,
		// followed by an empty row; the service call receives it as built.
		List<Object[]> oldEntPerItem2NewMapList = Arrays
				.asList(new Object[][] { { "plat_changemodel", "47156aff000000ac", "plat_changemodel", "47150e89000000ac", new Long[] {} }, new Object[] {} });
		PermResult permResult = PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, null);
		// Any non-zero code makes the result unsuccessful.
		boolean updateResult = permResult.getCode() == 0;
		result.setSuccess(updateResult);
		result.setLog("plat_changemodel permission update successful.");
		return result;
	}
}
