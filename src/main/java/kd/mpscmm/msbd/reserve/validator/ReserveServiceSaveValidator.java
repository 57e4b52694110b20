/*
 * Allows at most one enabled configuration of the ReserveReplace group per bill object, counting
 * both stored records and the records being saved. getEntityAndIdSet collects the bill numbers and
 * ids of the enabled ReserveReplace records in the batch. getDbEnableReserveReplaceService then
 * finds which of those bills already have another enabled record in the database. After that,
 * checkBatchDataCanEnable or the loop in checkReserveReplace flags records that clash with the
 * database or with an earlier record in the batch. Records of other groups, and disabled records,
 * are not checked.
 */
package kd.mpscmm.msbd.reserve.validator;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 校验，同一单据实体，一种适配服务类型只能存在一种具体服务处理服务
 */
public class ReserveServiceSaveValidator extends AbstractValidator {

	@Override
	public Set<String> preparePropertys() {
		Set<String> fieldSet = super.preparePropertys();
		// Both fields are added to the prepared properties so that the entities reaching validate
		// carry these numbers.
		fieldSet.add("group.number");
		fieldSet.add("billobject.number");
		return fieldSet;
	}

	@Override
	public void validate() {
		checkReserveReplace();
	}

	private void checkReserveReplace() {
		ExtendedDataEntity[] dataEntities = getDataEntities();
		if (dataEntities == null || dataEntities.length == 0) {
			return;
		}
		Set<String> entitySet = new HashSet<>(16);
		Set<Long> idSet = new HashSet<>(16);
		getEntityAndIdSet(entitySet, idSet);
		// If the batch has no enabled ReserveReplace record, nothing can clash, so the database is
		// not queried.
		if (entitySet.isEmpty()) {
			return;
		}
		//排除本次保存的配置，得到数据库中已启用的单据集合
		Set<String> dbEnableEntitySet = getDbEnableReserveReplaceService(entitySet, idSet);
		// With no clash in the database, only clashes inside the batch are left to check.
		if (dbEnableEntitySet.isEmpty()) {
			//数据库中没有重复的，再判断本次启用的单据是否是重复的
			checkBatchDataCanEnable();
			return;
		}

		//本次需要启用的
		Set<Object> needEnableServiceSet = new HashSet<>(8);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bizData = dataEntity.getDataEntity();
			DynamicObject group = bizData.getDynamicObject("group");
			String groupNumber = group.getString("number");
			boolean enable = bizData.getBoolean("enable");
			if ("ReserveReplace".equalsIgnoreCase(groupNumber) && enable) {
				//预留服务并且启用配置
				DynamicObject billObject = bizData.getDynamicObject("billobject");
				String entityNumber = billObject.getString("number");
				String entityName = billObject.getString("name");

				// A bill already enabled in the database fails for every batch record of that
				// bill. Otherwise the first batch record of a bill is accepted and later ones
				// fail. For example, with R1 and R2 both for bill B and B not stored, R1 is added
				// to the set and R2 gets the message.
				if (dbEnableEntitySet.contains(entityNumber)) {
					addMessage(dataEntity, ResManager.loadKDString("{0}已配置可用的预留转移服务，不允许重复配置。",
							"MSCOMMON-W-067302", "mpscmm-mscommon-reserve", entityName));
				} else if (needEnableServiceSet.contains(entityNumber)) {
					addMessage(dataEntity, ResManager.loadKDString("{0}已配置可用的预留转移服务，不允许重复配置。",
							"MSCOMMON-W-067302", "mpscmm-mscommon-reserve", entityName));
				} else {
					needEnableServiceSet.add(entityNumber);
				}
			}
		}
	}

	private void getEntityAndIdSet(Set<String> entitySet, Set<Long> idSet) {
		ExtendedDataEntity[] dataEntities = getDataEntities();
		//本次需要启用的
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bizData = dataEntity.getDataEntity();
			DynamicObject group = bizData.getDynamicObject("group");
			String groupNumber = group.getString("number");
			DynamicObject billObject = bizData.getDynamicObject("billobject");
			String entityNumber = billObject.getString("number");
			boolean enable = bizData.getBoolean("enable");
			if ("ReserveReplace".equalsIgnoreCase(groupNumber) && enable) {
				//预留服务并且是启用配置
				long id = bizData.getLong("id");
				// New records have no id yet, so only stored ids are collected. Excluding them
				// from the query lets a record save again without clashing with its own stored
				// row.
				if (id > 0) {
					idSet.add(id);
				}
				entitySet.add(entityNumber);
			}
		}
	}

	/**
	 * 从数据库中获取已经启用的单据实体
	 */
	private Set<String> getDbEnableReserveReplaceService(Set<String> billObjectSet, Set<Long> idSet){
		QFilter allCfgFilter = new QFilter("enable", "=", "1");
		allCfgFilter = allCfgFilter.and("group.number", "=", "ReserveReplace");
		allCfgFilter = allCfgFilter.and("billobject", "in", billObjectSet);
		if (!idSet.isEmpty()){
			// Batch records already in the database are left out, because their new values are
			// checked from the batch itself.
			allCfgFilter = allCfgFilter.and("id", "not in", idSet);
		}
		String entityKey = getEntityKey();
		DynamicObjectCollection query = QueryServiceHelper.query(entityKey, "id,billobject.number as entitynumber,enable", allCfgFilter.toArray());
		if (query.isEmpty()){
			// An empty result means no bill in the batch is already enabled in the database.
			return Collections.emptySet();
		}
		return query.stream().map(p -> p.getString("entitynumber")).collect(Collectors.toSet());
	}

	/**
	 * 校验本次启用的单据实体在本次中是否重复
	 */
	private void checkBatchDataCanEnable(){
		ExtendedDataEntity[] dataEntities = getDataEntities();
		// A single record cannot clash with itself, so the in-batch check is skipped.
		if (dataEntities.length == 1){
			return;
		}

		Set<Object> needEnableServiceSet = new HashSet<>(8);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject bizData = dataEntity.getDataEntity();
			DynamicObject group = bizData.getDynamicObject("group");
			String groupNumber = group.getString("number");
			boolean enable = bizData.getBoolean("enable");
			if ("ReserveReplace".equalsIgnoreCase(groupNumber) && enable) {
				//预留服务并且是启用配置
				DynamicObject billObject = bizData.getDynamicObject("billobject");
				String entityNumber = billObject.getString("number");
				String entityName = billObject.getString("name");

				// Same first-wins rule as in checkReserveReplace, without the database lookup.
				if (needEnableServiceSet.contains(entityNumber)) {
					addMessage(dataEntity, ResManager.loadKDString("{0}已配置可用的预留转移服务，不允许重复配置。",
							"MSCOMMON-W-067302", "mpscmm-mscommon-reserve", entityName));
				} else {
					needEnableServiceSet.add(entityNumber);
				}
			}
		}
	}

}
