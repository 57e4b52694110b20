/*
 * Reads change schemes (records of "plat_changemodel") and uses their field-mapping rows to build
 * a new, unsaved type-dynamic bill from a source bill. It also lists which mapped target fields
 * may be logged, written back or enabled. The lookups query enabled schemes through the cached
 * loader, keyed on the source, xbill or batchxbill entity and usually on a change type, and take
 * the first value of the returned map. generateXBilll copies header, entry, tree-entry and
 * sub-entry values row by row, using getXBillEntryAndOp to learn each entry's change-type and
 * source-id field names. Plugin class names from the scheme are loaded by reflection both to run
 * hook methods and to supply those entry maps. Date-range keys from runtime form metadata are
 * appended to a property list whenever their start or end field is already in it.
 */
package kd.mpscmm.msbd.changemodel.business.helper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.validation.ConditionValidation;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.business.helper.BillTypeHelper;
import kd.mpscmm.msbd.changemodel.common.consts.ChangeTypeEnum;
import kd.mpscmm.msbd.changemodel.common.enums.BillChangeTypeEnum;
import kd.mpscmm.msbd.changemodel.common.enums.BizCancelStatusEnum;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeStatusEnum;
import kd.mpscmm.msbd.changemodel.common.enums.BizValidStatusEnum;
import kd.mpscmm.msbd.common.enums.EnableStatusEnum;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Stateless holder of static helpers: the logger is the only field, so calls share no state of
 * their own beyond the platform caches read through loadFromCache, loadSingleFromCache and the
 * metadata services.
 */
@SdkDeprecated
public class ChangeModelHelper {

	/**
	 * Receives warnings swallowed while copying fields and errors from metadata reads and
	 * reflective plugin calls; none of these failures reach the caller.
	 */
	private static final Log logger = LogFactory.getLog(ChangeModelHelper.class);

	/**
	 * 获取现行有效的、增量修改/升版的变更方案
	 * 
	 * 
	 * @param srcBillEntiyId
	 *            源单的表名
	 * @return dyn DynamicObject 的变更方案
	 */
	public static DynamicObject getChangeModel4SrcBill(String srcBillEntiyId) {
		// The three conditions (source entity, enabled, change type CHANGE) are passed together as
		// one filter array; schemes of any other change type for the same source entity are not
		// returned here.
		QFilter qf1 = new QFilter("srcbill", "=", srcBillEntiyId);
		QFilter qf2 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
		QFilter qf3 = new QFilter("changetype", "=", BillChangeTypeEnum.CHANGE.getValue());
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("plat_changemodel",
				new QFilter[] { qf1, qf2, qf3 });
		// When several enabled schemes match, the first value the map yields is returned, so the
		// map's iteration order decides between duplicates; an empty result gives null.
		if (!CommonUtils.isNull(map)) {
			ArrayList<DynamicObject> list = new ArrayList<DynamicObject>(map.values());
			DynamicObject changeModel = list.get(0);
			return changeModel;
		}
		return null;
	}

	/**
	 * 获取现行有效的、增量修改的变更方案
	 * 
	 * 
	 * @param xBillEntiyId
	 *            型态动态表类型表名
	 * @return dyn DynamicObject 的变更方案
	 */
	public static DynamicObject getChangeModel4XBill(String xBillEntiyId) {
		// Same lookup keyed on the xbill reference instead of the source bill, still restricted to
		// the CHANGE type, so batch or revise schemes for that entity are not found.
		QFilter qf1 = new QFilter("xbill", "=", xBillEntiyId);
		QFilter qf2 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
		QFilter qf3 = new QFilter("changetype", "=", BillChangeTypeEnum.CHANGE.getValue());
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("plat_changemodel",
				new QFilter[] { qf1, qf2, qf3 });
		if (!CommonUtils.isNull(map)) {
			ArrayList<DynamicObject> list = new ArrayList<DynamicObject>(map.values());
			DynamicObject changeModel = list.get(0);
			return changeModel;
		}
		return null;
	}

	/**
	 * 获取现行有效的、批量增量修改的变更方案
	 * 
	 * 
	 * @param batchXBillEntiyId
	 *            型态动态表类型表名
	 * @return dyn DynamicObject 的变更方案
	 */
	public static DynamicObject getChangeModel4BatchXBill(String batchXBillEntiyId) {
		// Keyed on the batchxbill reference and the BATCHANGE type; a scheme stored only as CHANGE
		// does not match.
		QFilter qf1 = new QFilter("batchxbill", "=", batchXBillEntiyId);
		QFilter qf2 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
		QFilter qf3 = new QFilter("changetype", "=", BillChangeTypeEnum.BATCHANGE.getValue());
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("plat_changemodel",
				new QFilter[] { qf1, qf2, qf3 });
		if (!CommonUtils.isNull(map)) {
			ArrayList<DynamicObject> list = new ArrayList<DynamicObject>(map.values());
			DynamicObject changeModel = list.get(0);
			return changeModel;
		}
		return null;
	}

	/**
	 * 获取现行有效的、批量增量修改/升版的变更方案
	 * 
	 * 
	 * @param srcBillEntiyId
	 *            型态动态表对应的源单表名
	 * @return dyn DynamicObject 的变更方案
	 */
	public static DynamicObject getChangeModel4BatchSrcBill(String srcBillEntiyId) {
		// Same source-bill key as getChangeModel4SrcBill but with the BATCHANGE type, so the two
		// methods can return different schemes for one source entity.
		QFilter qf1 = new QFilter("srcbill", "=", srcBillEntiyId);
		QFilter qf2 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
		QFilter qf3 = new QFilter("changetype", "=", BillChangeTypeEnum.BATCHANGE.getValue());
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("plat_changemodel",
				new QFilter[] { qf1, qf2, qf3 });
		if (!CommonUtils.isNull(map)) {
			ArrayList<DynamicObject> list = new ArrayList<DynamicObject>(map.values());
			DynamicObject changeModel = list.get(0);
			return changeModel;
		}
		return null;
	}

	/**
	 * 获取现行有效的、修订变更的变更方案
	 * 
	 * 
	 * @param entityId
	 *            源单的表名
	 * @return dyn DynamicObject 的变更方案
	 */
	public static DynamicObject getChangeModel4Revise(String entityId) {
		// Keyed on the source bill with the REVISE change type.
		QFilter qf1 = new QFilter("srcbill", "=", entityId);
		QFilter qf2 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
		QFilter qf3 = new QFilter("changetype", "=", BillChangeTypeEnum.REVISE.getValue());
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("plat_changemodel",
				new QFilter[] { qf1, qf2, qf3 });
		if (!CommonUtils.isNull(map)) {
			ArrayList<DynamicObject> list = new ArrayList<DynamicObject>(map.values());
			DynamicObject changeModel = list.get(0);
			return changeModel;
		}
		return null;
	}

	/**
	 * 获取现行有效的变更方案
	 * 
	 * 
	 * @param entityId
	 *            源单的表名
	 * @return dyn DynamicObject 的变更方案
	 */
	public static DynamicObject getChangeModel(String entityId) {
		// Only the source entity and the enabled flag are filtered, so a scheme of any change type
		// can be returned, whichever comes first in the map.
		QFilter qf1 = new QFilter("srcbill", "=", entityId);
		QFilter qf2 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("plat_changemodel",
				new QFilter[] { qf1, qf2 });
		if (!CommonUtils.isNull(map)) {
			ArrayList<DynamicObject> list = new ArrayList<DynamicObject>(map.values());
			DynamicObject changeModel = list.get(0);
			return changeModel;
		}
		return null;
	}

	/**
	 * 根据变更方案获取型态动态表的变更日志表id
	 * 
	 * 
	 * @param changeModel
	 *            的变更方案
	 * @return 默认的变更日志表id:plat_xbilllog
	 */
	public static String getXlogEntityId(DynamicObject changeModel) {
		// Falls back to "plat_xbilllog" when no scheme is given or it has no xbilllog reference;
		// the reference's primary key is cast to String, so that key must be the log entity's
		// number.
		String xLogEntity = "plat_xbilllog";
		if (changeModel != null && changeModel.getDynamicObject("xbilllog") != null) {
			xLogEntity = (String) changeModel.getDynamicObject("xbilllog").getPkValue();
		}
		return xLogEntity;
	}

	/**
	 * 根据源单表名获取型态动态表的变更日志表id
	 * 
	 * 
	 * @param entityId
	 *            源单表名
	 * @return 默认的变更日志表id:plat_xbilllog
	 */
	public static String getXlogEntityId(String entityId) {
		// Resolves the scheme through getChangeModel, which ignores change type, so any enabled
		// scheme for the source entity may supply the log entity.
		DynamicObject changeModel = getChangeModel(entityId);
		String xLogEntity = "plat_xbilllog";
		if (changeModel != null && changeModel.getDynamicObject("xbilllog") != null) {
			xLogEntity = (String) changeModel.getDynamicObject("xbilllog").getPkValue();
		}
		return xLogEntity;
	}

	/**
	 * 通过型态动态表表名获取变更日志表名
	 * 
	 * @param entityId 型态动态表表名
	 * @return 变更日志表名
	 */
	public static String getXlogEntityId4XBill(String entityId) {
		// Resolves the scheme by the type-dynamic bill's own entity name through
		// getChangeModel4XBill, so only CHANGE-type schemes are considered.
		DynamicObject changeModel = getChangeModel4XBill(entityId);
		String xLogEntity = "plat_xbilllog";
		if (changeModel != null && changeModel.getDynamicObject("xbilllog") != null) {
			xLogEntity = (String) changeModel.getDynamicObject("xbilllog").getPkValue();
		}
		return xLogEntity;
	}

	/**
	 * 根据源单生成型态动态表
	 * 
	 * @param srcBillEntiy
	 *            源单表名
	 * @param srcBillId
	 *            源单id
	 * @return 型态动态表单据对象，新增但未保存到数据库
	 */
	public static DynamicObject generateXBilll(String srcBillEntiy, long srcBillId) {
		// Returns null in three cases: no CHANGE scheme for the source entity, no source bill for
		// the id, or a scheme without an xbill reference.
		long start = System.currentTimeMillis();
		DynamicObject changeModel = getChangeModel4SrcBill(srcBillEntiy);
		if (changeModel == null) {
			return null;
		}
		// Read before the source bill is loaded; keys are entry entity names of the type-dynamic
		// bill and each inner map names that entry's "changetype" and "srcid" fields, which the
		// entry branches below need to create rows.
		Map<String, Map<String, String>> entryAndOp = getXBillEntryAndOp(changeModel);

		long time1 = System.currentTimeMillis();
		// Loads the full source bill by id; a missing bill returns null before any plugin hook
		// runs.
		DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(srcBillId, srcBillEntiy);
		if (CommonUtils.isNull(srcBill)) {
			return null;
		}
		// Hook runs before any mapping is applied; excutePluginMethod only logs plugin failures,
		// so a failing hook does not stop the build.
		ChangeModelHelper.excutePluginMethod(changeModel, "beforeSrcBillChange", srcBill);
		long time2 = System.currentTimeMillis();
		String xbilldtstr = "";
		if (changeModel.getDynamicObject("xbill") != null && changeModel.getDynamicObject("xbill").getPkValue() != null) {
			xbilldtstr = (String) changeModel.getDynamicObject("xbill").getPkValue();
			// The new bill's type comes from the runtime metadata of the xbill entity, and both
			// bills' child entity lists are gathered recursively so entries can later be found by
			// display name.
			EntityType xBillDt = (EntityType) MetadataServiceHelper.getDataEntityType(xbilldtstr);
			List<EntityType> xBillentryEntitys = ChangeModelHelper.getChildEntities(xBillDt);
			IDataEntityType srcBillET = srcBill.getDataEntityType();
			List<EntityType> srcBillentryEntitys = ChangeModelHelper.getChildEntities(srcBillET);
			DynamicObject xBill = new DynamicObject(xBillDt);
			// Each mapping row carries entity keys in "targetfield"/"sourcefield" and dotted
			// display paths in "targetfieldname"/"sourcefieldname"; the loop handles one row at a
			// time across all entries.
			DynamicObjectCollection mapplingEntitys = changeModel.getDynamicObjectCollection("mappingentity");
			long time3 = System.currentTimeMillis();
			Set<String> notRegistedEntryInfoSet = new HashSet<String>();
			// The localized header caption; a target path whose first segment equals any of its
			// localized values is treated as a header field.
			LocaleString headTitle = ResManager.getLocaleString("单据头", "ChangeModelHelper_0",
					"mpscmm-msbd-changemodel");
			DataEntityPropertyCollection headProps = xBill.getDynamicObjectType().getProperties();
			for (DynamicObject mapplingEntity : mapplingEntitys) {
				// Each mapping row has its own try, so a row that throws is logged and the
				// remaining rows are still applied.
				try {
					String targetFieldName = mapplingEntity.getString("targetfieldname");
					String sourceFieldName = mapplingEntity.getString("sourcefieldname");
					// Rows without a source field name are skipped entirely, leaving the target
					// field at its default.
					if (!CommonUtils.isNull(sourceFieldName)) {
						// Split on a literal dot: a path like "Entry1.Qty" becomes two items, and
						// a three-part path adds one more level; the first item is always the
						// header caption or an entry's display name.
						String[] targetItems = targetFieldName.split("\\.");
						String[] sourceItems = sourceFieldName.split("\\.");
						// Header fields are copied key to key between the two bills without regard
						// to entries.
						if (headTitle != null && headTitle.containsValue(targetItems[0]) == true) {
							xBill.set(mapplingEntity.getString("targetfield"),
									srcBill.get(mapplingEntity.getString("sourcefield")));
							IDataEntityProperty prop = headProps
									.get(mapplingEntity.getString("targetfield"));
							// Large-text fields keep their full text in a companion property with
							// the "_tag" suffix, which must be copied separately or the long text
							// would be lost.
							if (prop instanceof LargeTextProp) {
								xBill.set(mapplingEntity.getString("targetfield") + "_tag",
										srcBill.get(mapplingEntity.getString("sourcefield")
												+ "_tag"));
							}
							// Replaces the source collection set just above with new rows from
							// copyNewMulBaseData, so the new bill holds its own row objects that
							// point at the same basedata.
							if (prop instanceof MulBasedataProp) {
								DynamicObjectCollection rows = (DynamicObjectCollection) srcBill.get(mapplingEntity.getString("sourcefield"));
								DynamicObjectCollection xRows = copyNewMulBaseData(rows);
								xBill.set(mapplingEntity.getString("targetfield"), xRows);
							}
						} else {
							// Entry fields need source and target paths of equal depth, two or
							// three; a two-part target mapped from a three-part source, for
							// instance, is ignored.
							if ((targetItems.length == 3 && sourceItems.length == 3)
									|| (targetItems.length == 2 && sourceItems.length == 2)) {
								if (headTitle == null || headTitle.containsValue(targetItems[0]) != true) {
									// Both entry types are found by matching the first path
									// segment against entity display names, so renaming an entry's
									// caption changes which entity a mapping row reaches.
									EntityType xBillEntryType = getChildEntitiesByAlias(xBillentryEntitys,
											targetItems[0]);
									EntityType srcBillEntryType = getChildEntitiesByAlias(srcBillentryEntitys,
											sourceItems[0]);
									if (xBillEntryType != null && srcBillEntryType != null) {
										// 三级字段只处理普通分录或子分录上的日期字段
										if (targetItems.length == 3 && sourceItems.length == 3) {
											// continue moves to the next mapping row, so a
											// three-part path on a tree entry or on a non-date
											// field copies nothing.
											if (xBillEntryType.getClass() != EntryType.class
													&& xBillEntryType.getClass() != SubEntryType.class) {
												continue;
											}
											DataEntityPropertyCollection entryProps = xBillEntryType.getProperties();
											IDataEntityProperty targetProp = entryProps
													.get(mapplingEntity.getString("targetfield"));
											if (!(targetProp instanceof DateProp)
													&& !(targetProp instanceof DateTimeProp)) {
												continue;
											}
										}
										String entryTypeName = xBillEntryType.getName();
										// Entries with no map from getXBillEntryAndOp are skipped,
										// because without the change-type and source-id field
										// names their rows cannot be created.
										if (entryAndOp.get(entryTypeName) == null) {
											notRegistedEntryInfoSet.add(entryTypeName);
										} else {

											// Field names on the new bill's entry that record the
											// row's change type and the id of the source row it
											// came from.
											String entrychangetype = entryAndOp.get(xBillEntryType.getName()).get("changetype");
											String entrysrcid = entryAndOp.get(xBillEntryType.getName()).get("srcid");
											// Exact class comparison, so a subclass of EntryType
											// does not take this branch.
											if (xBillEntryType.getClass() == EntryType.class) {
												DynamicObjectCollection xBillEntrys = xBill.getDynamicObjectCollection(xBillEntryType.getName());
												DynamicObjectCollection srcBillEntrys = srcBill.getDynamicObjectCollection(srcBillEntryType.getName());
												if (entryAndOp.get(xBillEntryType.getName()) == null) {

												} else {

													// Rows are created only by the first mapping row
													// that reaches this entry, while the new collection
													// is still empty: one row per source row with its
													// seq, source id and UPDATE type. Later mapping rows
													// reuse them, which keeps source and new rows
													// aligned by index.
													if (srcBillEntrys.size() > 0 && xBillEntrys.size() == 0) {
														for (int i = 0; i < srcBillEntrys.size(); i++) {
															DynamicObject xBillEntry = xBillEntrys.addNew();
															try {
																xBillEntry.set("seq",
																		((DynamicObject) srcBillEntrys.get(i))
																				.get("seq"));
																xBillEntry.set(entrysrcid,
																		((DynamicObject) srcBillEntrys.get(i))
																				.getPkValue());
																xBillEntry.set(entrychangetype,
																		ChangeTypeEnum.UPDATE.getValue());
															} catch (KDException e) {
																// A failed set on one row is logged and the row
																// stays in the collection with whatever values were
																// set.
																logger.warn(e);
															}
														}
													}
													DataEntityPropertyCollection entryProps = xBillEntryType
															.getProperties();
													for (int i = 0; i < srcBillEntrys.size(); i++) {
														DynamicObject srcBillEntry = (DynamicObject) srcBillEntrys
																.get(i);
														// Rows are paired by position; this get sits outside
														// the inner try, so a shorter target collection
														// makes the exception reach the outer catch and
														// abandons the rest of this mapping row.
														DynamicObject xBillEntry = (DynamicObject) xBillEntrys.get(i);
														try {
															// Mapping rows that target the change-type or
															// source-id fields are ignored so the values set
															// when the rows were created are not overwritten.
															if (mapplingEntity.getString("targetfield").equals(entrychangetype)|| mapplingEntity.getString("targetfield").equals(entrysrcid)) {
																// 排除entity 的字段

															} else {
																xBillEntry.set(
																		mapplingEntity
																				.getString("targetfield"),
																		srcBillEntry.get(mapplingEntity
																				.getString("sourcefield")));
																// The property is looked up on the target entry type
																// to decide whether the "_tag" companion or a fresh
																// multi-select copy is needed.
																IDataEntityProperty prop = entryProps
																		.get(mapplingEntity
																				.getString("targetfield"));
																if (prop instanceof LargeTextProp) {
																	xBillEntry.set(
																			mapplingEntity.getString(
																					"targetfield")
																					+ "_tag",
																			srcBillEntry.get(
																					mapplingEntity.getString(
																							"sourcefield")
																							+ "_tag"));
																}
																if (prop instanceof MulBasedataProp) {
																	DynamicObjectCollection rows = (DynamicObjectCollection) srcBillEntry.get(mapplingEntity.getString("sourcefield"));
																	DynamicObjectCollection xRows = copyNewMulBaseData(rows);
																	xBillEntry.set(
																			mapplingEntity.getString(
																					"targetfield"),
																			xRows);
																}
															}
														} catch (Exception e) {
															logger.warn(e);
														}

													}

												}
											} else if (xBillEntryType.getClass() == TreeEntryType.class) {
												// Tree entries need new row ids and parent links
												// rebuilt, so rows are created in two passes instead
												// of the single pass used for plain entries.
												DynamicObjectCollection xBillEntrys = xBill.getDynamicObjectCollection(xBillEntryType.getName());
												DynamicObjectCollection srcBillEntrys = srcBill.getDynamicObjectCollection(srcBillEntryType.getName());
												if (entryAndOp.get(xBillEntryType.getName()) == null) {

												} else {

													if (srcBillEntrys.size() > 0 && xBillEntrys.size() == 0) {
														Map<Object, Object> srcIdAndPid = new HashMap<Object, Object>();
														Map<Object, Object> srcIdAndXbillId = new HashMap<Object, Object>();
														// One global id is reserved per source row and the
														// ids are sorted ascending; each new row takes the
														// id at index seq - 1. Example: seqs 1, 2, 3 with
														// reserved ids sorted as a < b < c give seq 1 id a
														// and seq 3 id c. Source seq values must run from 1
														// to the row count.
														long[] entryIds=DB.genGlobalLongIds(srcBillEntrys.size());
														entryIds = Arrays.stream(entryIds).sorted().toArray();
														for (int i = 0; i < srcBillEntrys.size(); i++) {
															DynamicObject xBillEntry = xBillEntrys.addNew();
															try {
																// Records each source row's parent id, and below
																// each source row's new id, so parent links can be
																// resolved once every row has its new id.
																srcIdAndPid.put(
																		((DynamicObject) srcBillEntrys.get(i))
																				.getPkValue(),
																		((DynamicObject) srcBillEntrys.get(i))
																				.get("pid"));
																long entryId = entryIds[((DynamicObject) srcBillEntrys
																		.get(i)).getInt("seq") - 1];
																xBillEntry.set("id", entryId);
																xBillEntry.set(entrysrcid,
																		((DynamicObject) srcBillEntrys.get(i))
																				.getPkValue());
																xBillEntry.set(entrychangetype,
																		ChangeTypeEnum.UPDATE.getValue());
																srcIdAndXbillId
																		.put(((DynamicObject) srcBillEntrys.get(i))
																				.getPkValue(), entryId);
															} catch (KDException e) {
																logger.warn(e);
															}
														}
														// Second pass translates parents: source pid becomes
														// the new id of that parent. A parent id not among
														// the copied rows finds no entry, so the row's pid
														// becomes null.
														for (DynamicObject xBillEntry : xBillEntrys) {
															try {
																xBillEntry.set("pid",
																		srcIdAndXbillId.get(srcIdAndPid
																				.getOrDefault(xBillEntry.get(entrysrcid),0)));
																// Seq is found by comparing each source row's "id"
																// as a string with the row's source id, a linear
																// search per row, so cost grows with the square of
																// the row count.
																xBillEntry.set("seq",
																		srcBillEntrys
																				.stream()
																				.filter(v -> v.getString("id").equals(
																						xBillEntry.getString(entrysrcid)))
																				.findFirst().map(v -> v.get("seq"))
																				.orElse(null));
															} catch (KDException e) {
																logger.warn(e);
															}
														}
													}
													// Tree rows receive only the plain value; this
													// branch does not copy "_tag" companions or rebuild
													// multi-select rows.
													for (int i = 0; i < srcBillEntrys.size(); i++) {
														DynamicObject srcBillEntry = (DynamicObject) srcBillEntrys
																.get(i);
														DynamicObject xBillEntry = (DynamicObject) xBillEntrys.get(i);
														try {
															if (mapplingEntity.getString("targetfield").equals(entrychangetype)|| mapplingEntity.getString("targetfield").equals(entrysrcid)) {
																// 排除entity 的字段

															} else {
																xBillEntry.set(
																		mapplingEntity
																				.getString("targetfield"),
																		srcBillEntry.get(mapplingEntity
																				.getString("sourcefield")));
															}
														} catch (Exception e) {
															logger.warn(e);
														}

													}

												}
											} else if (xBillEntryType.getClass() == SubEntryType.class) {
												// Both bills' parent collections are read with the
												// source sub-entry's parent name, so the parent
												// entry must have the same name in both bills;
												// parent rows are then paired by index.
												DynamicObjectCollection xBillEntrys = xBill.getDynamicObjectCollection(
														((EntryType) srcBillEntryType.getParent()).getName());
												DynamicObjectCollection srcBillEntrys = srcBill.getDynamicObjectCollection(
														((EntryType) srcBillEntryType.getParent()).getName());
												for (int i = 0; i < srcBillEntrys.size(); i++) {
													DynamicObject srcBillEntry = (DynamicObject) srcBillEntrys.get(i);
													DynamicObject xBillEntry = (DynamicObject) xBillEntrys.get(i);
													DynamicObjectCollection subSrcBillEntrys = srcBillEntry.getDynamicObjectCollection(srcBillEntryType.getName());
													DynamicObjectCollection subXBillEntrys = xBillEntry.getDynamicObjectCollection(xBillEntryType.getName());
													// Sub-rows are created lazily per parent row, as for
													// plain entries, with seq, source id and UPDATE
													// type.
													if (subSrcBillEntrys.size() > 0 && subXBillEntrys.size() == 0) {
														for (int j = 0; j < subSrcBillEntrys.size(); j++) {
															DynamicObject subXBillEntry = subXBillEntrys.addNew();
															try {
																subXBillEntry.set("seq",
																		((DynamicObject) subSrcBillEntrys.get(j)).get("seq"));
																subXBillEntry.set(entrysrcid,
																		((DynamicObject) subSrcBillEntrys.get(j)).getPkValue());
																subXBillEntry.set(entrychangetype, ChangeTypeEnum.UPDATE.getValue());
															} catch (Exception e) {
																logger.warn(e);
															}
														}
													}
													// Property kinds are read from the source sub-entry
													// row type using the target key, so the "_tag" and
													// multi-select handling applies only when the source
													// has a property of that key and kind.
													DataEntityPropertyCollection subEntryProps = subSrcBillEntrys.getDynamicObjectType().getProperties();
													for (int j = 0; j < subSrcBillEntrys.size(); j++) {
														DynamicObject subSrcBillEntry = (DynamicObject) subSrcBillEntrys.get(j);
														DynamicObject subXBillEntry = (DynamicObject) subXBillEntrys.get(j);
														try {
															if (mapplingEntity.getString("targetfield").equals(entrychangetype)|| mapplingEntity.getString("targetfield").equals(entrysrcid)) {
																// 排除entity 的字段

															} else {
																subXBillEntry.set(
																		mapplingEntity
																				.getString("targetfield"),
																		subSrcBillEntry.get(mapplingEntity
																				.getString("sourcefield")));
																IDataEntityProperty prop = subEntryProps
																		.get(mapplingEntity
																				.getString("targetfield"));
																if (prop instanceof LargeTextProp) {
																	subXBillEntry.set(
																			mapplingEntity.getString(
																					"targetfield")
																					+ "_tag",
																			subSrcBillEntry.get(
																					mapplingEntity.getString(
																							"sourcefield")
																							+ "_tag"));
																}
																if (prop instanceof MulBasedataProp) {
																	DynamicObjectCollection rows = (DynamicObjectCollection) subSrcBillEntry.get(mapplingEntity.getString("sourcefield"));
																	DynamicObjectCollection xRows = copyNewMulBaseData(rows);
																	subXBillEntry.set(
																			mapplingEntity.getString(
																					"targetfield"),
																			xRows);
																}
															}
														} catch (Exception e) {
															logger.warn(e);
														}

													}

												}
											}
										}

									}
								}
							}

						}
					}

				} catch (Exception ee) {
					// Any failure inside one mapping row, including index errors from mismatched
					// row counts, is logged and the loop continues with the next row.
					logger.warn(ee);
				}
			}
			// The bill type is only set when the source bill has a billtype property.
			if (srcBill.containsProperty("billtype")) {
				DynamicObject srcBillTypeDO = srcBill.getDynamicObject("billtype"); // 查看源单据单据类型
				Long xBillTypeID = ChangeModelHelper.getXBillTypeIDFromChangeModel(changeModel,
						srcBillTypeDO != null ? (Long) srcBillTypeDO.getPkValue() : 0);
				// A value of 0 or less means no mapping row matched, so the default bill type of
				// the new bill's entity is used.
				if (xBillTypeID <= 0) {// 若目标单据类型未找到则设值为目标单默认单据类型
					xBill.set("billtype", BillTypeHelper.getBillTypeByEntity(xBill.getDataEntityType().getName()));
				} else {// 若找到则设置为目标单据类型
					xBill.set("billtype", xBillTypeID);
				}
			}
			// Example: billno "PO-001", version 2, subversion 1 gives "PO-001_2_1" when
			// isnotupdateversion is set and "PO-001_2" otherwise.
			if (changeModel.getBoolean("isnotupdateversion")) {
				xBill.set("changebillno",
						srcBill.get("billno") + "_" + srcBill.get("version") + "_" + srcBill.get("subversion"));
			} else {
				xBill.set("changebillno", srcBill.get("billno") + "_" + srcBill.get("version"));
			}
			// The new bill starts saved but not effective, not changed and with no valider or
			// valid date, whatever the source bill's statuses are.
			xBill.set("billstatus", StatusEnum.SAVE.getValue());

			xBill.set("changebizdate", new Date(System.currentTimeMillis()));
			xBill.set("sourcebillid", srcBill.getPkValue());
			xBill.set("sourcebillentity", srcBill.getDataEntityType().getName());
			xBill.set("validstatus", BizValidStatusEnum.UNVALID.getValue());
			xBill.set("valider", null);
			xBill.set("validdate", null);
			// Only set when the new bill's type defines the property, so entities without it still
			// build.
			if (xBill.getDynamicObjectType().getProperty("changecancelstatus") != null) {
				xBill.set("changecancelstatus", BizCancelStatusEnum.UNCANCEL.getValue());
			}
			xBill.set("changestatus", BizChangeStatusEnum.UNCHANGE.getValue());
			xBill.set("validstatus", BizValidStatusEnum.UNVALID.getValue());

			// The current user, read from cache, fills creator, modifier and last updater; each
			// timestamp reads the clock separately, so they can differ by milliseconds.
			DynamicObject currentUserDO = BusinessDataServiceHelper.loadSingleFromCache(UserServiceHelper.getCurrentUserId(), "bos_user");
			xBill.set("creator", currentUserDO);
			xBill.set("createtime", new Date(System.currentTimeMillis()));
			xBill.set("modifier", currentUserDO);
			xBill.set("modifytime", new Date(System.currentTimeMillis()));
			xBill.set("lastupdateuser", currentUserDO);
			xBill.set("lastupdatetime", new Date(System.currentTimeMillis()));
			// Two after-hooks run, the first given the source bill and the second the new bill;
			// the bill is then returned without being saved.
			ChangeModelHelper.excutePluginMethod(changeModel, "afterSrcBillChange", srcBill);
			ChangeModelHelper.excutePluginMethod(changeModel, "afterSrcBillChange4X", xBill);
			return xBill;
		}
		return null;
	}

	/**
	 * 复制多选字段的数据
	 * 
	 * @param oldRows
	 *            多选字段的数据
	 * @return 复制后的多选字段数据
	 */
	public static DynamicObjectCollection copyNewMulBaseData(DynamicObjectCollection oldRows) {
		// Returns an empty collection for null, empty or non-multi-select input; otherwise builds
		// one new row of the same row type per source row, carrying only the "fbasedataid"
		// reference.
		DynamicObjectCollection xRows = new DynamicObjectCollection();
		if (oldRows != null && !oldRows.isEmpty() && oldRows instanceof MulBasedataDynamicObjectCollection) {
			DynamicObjectType type = oldRows.getDynamicObjectType();
			for (DynamicObject row : oldRows) {
				DynamicObject value = row.getDynamicObject("fbasedataid");
				DynamicObject xRow = new DynamicObject(type);
				xRow.set("fbasedataid", value);
				xRows.add(xRow);
			}
			return xRows;
		} else {
			return xRows;
		}

	}

	/**
	 * 根据源单生成型态动态表
	 * 
	 * @param srcBills
	 *            源单数据包
	 * @return 型态动态表单据对象，新增但未保存到数据库
	 */
	public static DynamicObject[] generateXBilll(DynamicObject[] srcBills) {
		// Each source bill is handled alone through generateXBilll; its primary key is cast to
		// long, so it must be a Long.
		List<DynamicObject> xBills = new ArrayList<DynamicObject>();
		for (DynamicObject srcBill : srcBills) {
			DynamicObject xBill = generateXBilll(srcBill.getDataEntityType().getName(), (long) srcBill.getPkValue());
			if (!CommonUtils.isNull(xBill)) {
				xBills.add(xBill);
			}
		}
		// Returns null rather than an empty array when no bill could be built, for example when no
		// source entity has a CHANGE scheme.
		if (xBills.size() == 0) {
			return null;
		} else {
			return xBills.toArray(new DynamicObject[xBills.size()]);
		}
	}

	/**
	 * 根据表单表名获取表单上单据头及某个分录上的所有字段。
	 * 
	 * @param dt
	 * @param entryName
	 *            分录表名
	 * @return 表单上单据头及某个分录上的所有字段
	 */
	public static String[] getProperty4Entry(IDataEntityType dt, String entryName) {
		// Only properties of the matching entry are collected: a top-level entry with that name,
		// or a sub-entry with that name under any top-level entry; header properties are not
		// added, and nested collection properties are left out.
		DynamicPropertyCollection dynPropColl = (DynamicPropertyCollection) dt.getProperties();
		Iterator<IDataEntityProperty> it = dynPropColl.iterator();
		ArrayList<String> arPropName = new ArrayList<String>();
		while (it.hasNext()) {
			IDataEntityProperty dataEntityProp = it.next();
			// A top-level entry and a sub-entry sharing the name would both contribute, giving a
			// combined list.
			if (dataEntityProp instanceof EntryProp && dataEntityProp.getName().equals(entryName)) {
				DataEntityPropertyCollection entry = ((EntryProp) dataEntityProp)
						.getDynamicCollectionItemPropertyType().getProperties();
				Iterator<IDataEntityProperty> itEntry = entry.iterator();
				while (itEntry.hasNext()) {
					IDataEntityProperty dataEntityPropEntry = itEntry.next();
					if (!(dataEntityPropEntry instanceof EntryProp)) {
						arPropName.add(dataEntityPropEntry.getName());
					}
				}
			} else if (dataEntityProp instanceof EntryProp) {
				DataEntityPropertyCollection entry = ((EntryProp) dataEntityProp)
						.getDynamicCollectionItemPropertyType().getProperties();
				Iterator<IDataEntityProperty> itEntry = entry.iterator();
				while (itEntry.hasNext()) {
					IDataEntityProperty dataEntityPropEntry = itEntry.next();
					if (dataEntityPropEntry instanceof EntryProp && dataEntityPropEntry.getName().equals(entryName)) {
						DataEntityPropertyCollection subEntry = ((EntryProp) dataEntityPropEntry)
								.getDynamicCollectionItemPropertyType().getProperties();
						Iterator<IDataEntityProperty> itSubEntry = subEntry.iterator();
						while (itSubEntry.hasNext()) {
							IDataEntityProperty dataEntityPropSubEntry = itSubEntry.next();
							if (!(dataEntityPropSubEntry instanceof EntryProp)) {
								arPropName.add(dataEntityPropSubEntry.getName());
							}
						}
					}
				}
			}
		}
		return arPropName.toArray(new String[0]);
	}

	/**
	 * 获取可记录日志的字段 根据型态动态表表实体DT获取可记录日志的字段id
	 * 
	 * @param xbillDt，型态动态表表实体DT
	 * @return 型态动态表表上可记录日志的字段id
	 */
	public static String[] getCanLogProperty(IDataEntityType xbillDt) {
		// Returns null when the entity has no CHANGE scheme or no mapping rows, and an empty array
		// when none qualify.
		DynamicObjectCollection mappingEntitys = getMappingColFromXBillDT(xbillDt);
		if (mappingEntitys == null || mappingEntitys.size() < 1) {
			return null;
		}
		ArrayList<String> arPropName = new ArrayList<String>();
		String targetField;
		String targetFieldname;
		Boolean canLog;
		LocaleString headTitle = ResManager.getLocaleString("单据头", "ChangeModelHelper_0", "mpscmm-msbd-changemodel");
		for (DynamicObject mappingEntity : mappingEntitys) {
			targetField = mappingEntity.getString("targetfield");
			targetFieldname = mappingEntity.getString("targetfieldname");
			canLog = mappingEntity.getBoolean("canlog");
			String[] targetItems = targetFieldname.split("\\.");
			// Only header fields count here: the first path segment must match the header caption
			// and the canlog flag must be set.
			if (headTitle != null && headTitle.containsValue(targetItems[0]) == true && canLog) {
				arPropName.add(targetField);
			}
		}
		return arPropName.toArray(new String[0]);
	}

	/**
	 * 获取可记录日志的字段
	 * 
	 * @param changeModel
	 * @return 型态动态表表上可记录日志的字段id
	 */
	public static String[] getAllCanLogProperty(DynamicObject changeModel) {
		// Unlike getCanLogProperty there is no header test, so header and entry fields with canlog
		// set are all returned.
		if (changeModel == null) {
			return null;
		}
		DynamicObjectCollection mappingEntitys = changeModel.getDynamicObjectCollection("mappingentity");

		if (mappingEntitys == null || mappingEntitys.size() < 1) {
			return null;
		}
		ArrayList<String> arPropName = new ArrayList<String>();
		String targetField;
		Boolean canLog;
		for (DynamicObject mappingEntity : mappingEntitys) {
			targetField = mappingEntity.getString("targetfield");
			canLog = mappingEntity.getBoolean("canlog");
			if (canLog) {
				arPropName.add(targetField);
			}
		}
		return arPropName.toArray(new String[0]);
	}

	/**
	 * 获取可更新源单的字段 根据型态动态表表实体DT获取可更新源单的字段id
	 * 
	 * @param xbillDt，型态动态表表实体DT
	 * @return 型态动态表表上可更新源单的字段id
	 */
	public static String[] getCanWritebackProperty(IDataEntityType xbillDt) {
		// Same header filter as getCanLogProperty, but the flag read is "canwriteback", even
		// though the local variable is named canLog.
		DynamicObjectCollection mappingEntitys = getMappingColFromXBillDT(xbillDt);
		if (mappingEntitys == null || mappingEntitys.size() < 1) {
			return null;
		}
		ArrayList<String> arPropName = new ArrayList<String>();
		String targetField;
		String targetFieldname;
		Boolean canLog;
		LocaleString headTitle = ResManager.getLocaleString("单据头", "ChangeModelHelper_0", "mpscmm-msbd-changemodel");
		for (DynamicObject mappingEntity : mappingEntitys) {
			targetField = mappingEntity.getString("targetfield");
			targetFieldname = mappingEntity.getString("targetfieldname");
			canLog = mappingEntity.getBoolean("canwriteback");
			String[] targetItems = targetFieldname.split("\\.");
			if (headTitle != null && headTitle.containsValue(targetItems[0]) == true && canLog) {
				arPropName.add(targetField);
			}
		}
		return arPropName.toArray(new String[0]);
	}

	/**
	 * 获取可激活的字段 根据型态动态表表实体DT获取可激活的字段id
	 * 
	 * @param xbillDt，型态动态表表实体DT
	 * @return 型态动态表表上可激活的字段id
	 */
	public static String[] getEnableProperty(IDataEntityType xbillDt) {
		// Date ranges come from the header of the form whose number equals the entity name;
		// passing null as entry selects header-level ranges.
		Map<String, List<String>> dateRangeItems = getAllDateRangeItemsMap(xbillDt.getName(), null);
		return getEnableProperty(xbillDt, dateRangeItems);

	}

	/**
	 * 获取可激活的字段 根据型态动态表表实体DT获取可激活的字段id
	 * 
	 * @param xbillDt，型态动态表表实体DT
	 * @return 型态动态表表上可激活的字段id
	 */
	public static String[] getEnableProperty(IDataEntityType xbillDt, Map<String, List<String>> dateRangeItems) {
		// Header fields flagged "canenable" are collected first, then date-range keys are added
		// according to their start and end fields.
		DynamicObjectCollection mappingEntitys = getMappingColFromXBillDT(xbillDt);
		if (mappingEntitys == null || mappingEntitys.size() < 1) {
			return null;
		}
		ArrayList<String> arPropName = new ArrayList<String>();
		String targetField;
		String targetFieldname;
		Boolean canEnable;
		LocaleString headTitle = ResManager.getLocaleString("单据头", "ChangeModelHelper_0", "mpscmm-msbd-changemodel");
		for (DynamicObject mappingEntity : mappingEntitys) {
			targetField = mappingEntity.getString("targetfield");
			targetFieldname = mappingEntity.getString("targetfieldname");
			canEnable = mappingEntity.getBoolean("canenable");
			String[] targetItems = targetFieldname.split("\\.");
			if (headTitle != null && headTitle.containsValue(targetItems[0]) == true && canEnable) {
				arPropName.add(targetField);
			}
		}
		// A range key is added when its start or its end field is already listed. Example: range
		// "daterange" with start "startdate" and end "enddate"; if only "startdate" is enabled,
		// "daterange" is appended as well.
		if (dateRangeItems != null) {
			for (Entry<String, List<String>> item : dateRangeItems.entrySet()) {
				String dateRange = item.getKey();
				if (item.getValue() != null && item.getValue().size() == 2) {
				  String dateRangeStart = item.getValue().get(0);
				  String dateRangeEnd = item.getValue().get(1);
				    if (arPropName.contains(dateRangeStart) ||  arPropName.contains(dateRangeEnd))
				  {
				  		arPropName.add(dateRange);
				  }
				}
			   
			}
			
		}
		return arPropName.toArray(new String[0]);
	}

	/**
	 * 根据型态动态表表实体DT获取不可激活的字段id
	 * 
	 * @param xbillDt，型态动态表表实体DT
	 * @return 型态动态表表上不可激活的字段id
	 */
	public static String[] getUnEnableProperty(IDataEntityType xbillDt) {
		// Reads header-level date ranges of the form named after the entity before delegating.
		Map<String, List<String>> dateRangeItems = getAllDateRangeItemsMap(xbillDt.getName(), null);
		return getUnEnableProperty(xbillDt, dateRangeItems);
	}

	/**
	 * 根据型态动态表表实体DT获取不可激活的字段id
	 * 
	 * @param xbillDt，型态动态表表实体DT
	 * @return 型态动态表表上不可激活的字段id
	 */
	public static String[] getUnEnableProperty(IDataEntityType xbillDt, Map<String, List<String>> dateRangeItems) {
		DynamicObjectCollection mappingEntitys = getMappingColFromXBillDT(xbillDt);
		if (mappingEntitys == null || mappingEntitys.size() < 1) {
			return null;
		}
		ArrayList<String> arPropName = new ArrayList<String>();
		String targetField;
		Boolean canEnable;
		String targetFieldname;
		LocaleString headTitle = ResManager.getLocaleString("单据头", "ChangeModelHelper_0", "mpscmm-msbd-changemodel");
		for (DynamicObject mappingEntity : mappingEntitys) {
			targetField = mappingEntity.getString("targetfield");
			targetFieldname = mappingEntity.getString("targetfieldname");
			canEnable = mappingEntity.getBoolean("canenable");
			String[] targetItems = targetFieldname.split("\\.");
			// Header fields whose canenable flag is false; the Boolean is unboxed for the
			// comparison.
			if (headTitle != null && headTitle.containsValue(targetItems[0]) == true && canEnable != true) {
				arPropName.add(targetField);
			}
		}
		if (dateRangeItems != null) {
			for (Entry<String, List<String>> item : dateRangeItems.entrySet()) {
				String dateRange = item.getKey();
				if (item.getValue() != null && item.getValue().size() == 2) {
					  String dateRangeStart = item.getValue().get(0);
					  String dateRangeEnd = item.getValue().get(1);
					    // A range is listed as not enabled when either its start or end field is
					    // not enabled, so one range can show up in both the enabled and
					    // not-enabled lists.
					    if (arPropName.contains(dateRangeStart) ||  arPropName.contains(dateRangeEnd))
					  {
					    arPropName.add(dateRange);
					  }
					}
			}
			
		}
		return arPropName.toArray(new String[0]);
	}

	/**
	 * 获取某分录上可记录日志的字段
	 * 
	 * @param xBillDt 型态动态表表实体DT
	 * @param entryEntity 分录标识
	 * @return 型态动态表表上可记录日志的字段id
	 */
	public static String[] getCanLogProperty(IDataEntityType xBillDt, String entryEntity) {
		// Entry variant: the target path's first segment must name an entry (not the header) whose
		// entity name equals entryEntity ignoring case.
		DynamicObjectCollection mappingEntitys = getMappingColFromXBillDT(xBillDt);
		if (mappingEntitys == null || mappingEntitys.size() < 1) {
			return null;
		}
		ArrayList<String> arPropName = new ArrayList<String>();
		String targetField;
		String targetFieldname;
		Boolean canLog;
		LocaleString headTitle = ResManager.getLocaleString("单据头", "ChangeModelHelper_0", "mpscmm-msbd-changemodel");
		for (DynamicObject mappingEntity : mappingEntitys) {
			targetField = mappingEntity.getString("targetfield");
			targetFieldname = mappingEntity.getString("targetfieldname");
			canLog = mappingEntity.getBoolean("canlog");
			String[] targetItems = targetFieldname.split("\\.");
			// The child entity list is rebuilt for every mapping row, so cost grows with mapping
			// rows times entry count.
			List<EntityType> xBillentryEntitys = getChildEntities(xBillDt);
			EntityType xBillEntryType = getChildEntitiesByAlias(xBillentryEntitys, targetItems[0]);
			if (xBillEntryType != null && (targetItems.length == 2 || targetItems.length == 3)
					&& (headTitle == null || headTitle.containsValue(targetItems[0]) != true)
					&& (entryEntity.equalsIgnoreCase(xBillEntryType.getName()))) {
				// Three-part paths count only for date or datetime fields on plain or sub entries,
				// the same filter generateXBilll applies when copying.
				if (targetItems.length == 3) {
					if (xBillEntryType.getClass() == EntryType.class
							|| xBillEntryType.getClass() == SubEntryType.class) {
						DataEntityPropertyCollection entryProps = xBillEntryType.getProperties();
						IDataEntityProperty targetProp = entryProps
								.get(mappingEntity.getString("targetfield"));
						if (targetProp instanceof DateProp || targetProp instanceof DateTimeProp) {

						} else {
							continue;
						}
					} else {
						continue;
					}
				}
				if (canLog) {
					arPropName.add(targetField);
				}
			}
		}
		return arPropName.toArray(new String[0]);
	}

	/**
	 * 获取某分录上可更新源单的字段
	 * 
	 * @param xBillDt 型态动态表表实体DT
	 * @param entryEntity 分录标识
	 * @return 型态动态表表上可更新源单的字段id
	 */
	public static String[] getCanWritebackProperty(IDataEntityType xBillDt, String entryEntity) {
		// Same entry filter as the entry-level getCanLogProperty, reading the "canwriteback" flag
		// instead.
		DynamicObjectCollection mappingEntitys = getMappingColFromXBillDT(xBillDt);

		if (mappingEntitys == null || mappingEntitys.size() < 1) {
			return null;
		}
		ArrayList<String> arPropName = new ArrayList<String>();
		String targetField;
		String targetFieldname;
		Boolean canLog;
		LocaleString headTitle = ResManager.getLocaleString("单据头", "ChangeModelHelper_0", "mpscmm-msbd-changemodel");
		for (DynamicObject mappingEntity : mappingEntitys) {
			targetField = mappingEntity.getString("targetfield");
			targetFieldname = mappingEntity.getString("targetfieldname");
			canLog = mappingEntity.getBoolean("canwriteback");
			String[] targetItems = targetFieldname.split("\\.");
			List<EntityType> xBillentryEntitys = getChildEntities(xBillDt);
			EntityType xBillEntryType = getChildEntitiesByAlias(xBillentryEntitys, targetItems[0]);
			if (xBillEntryType != null && (targetItems.length == 2 || targetItems.length == 3)
					&& (headTitle == null || headTitle.containsValue(targetItems[0]) != true)
					&& (entryEntity.equalsIgnoreCase(xBillEntryType.getName()))) {
				if (targetItems.length == 3) {
					if (xBillEntryType.getClass() == EntryType.class
							|| xBillEntryType.getClass() == SubEntryType.class) {
						DataEntityPropertyCollection entryProps = xBillEntryType.getProperties();
						IDataEntityProperty targetProp = entryProps
								.get(mappingEntity.getString("targetfield"));
						if (targetProp instanceof DateProp || targetProp instanceof DateTimeProp) {

						} else {
							continue;
						}
					} else {
						continue;
					}
				}
				if (canLog) {
					arPropName.add(targetField);
				}
			}
		}
		return arPropName.toArray(new String[0]);
	}

	/**
	 * 获取某分录上可激活的字段
	 * 
	 * @param xBillDt 型态动态表表实体DT
	 * @param entryEntity 分录标识
	 * @return 型态动态表表上可激活的字段id
	 */
	public static String[] getEnableProperty(IDataEntityType xBillDt, String entryEntity) {
		// Ranges are read from the direct items of the named entry in the form metadata.
		Map<String, List<String>> dateRangeItems = getAllDateRangeItemsMap(xBillDt.getName(), entryEntity);
		return getEnableProperty(xBillDt, entryEntity, dateRangeItems);
	}

	/**
	 * 获取某分录上可激活的字段
	 * 
	 * @param xBillDt 型态动态表表实体DT
	 * @param entryEntity 分录标识
	 * @param dateRangeItems 日期范围字段及其起止字段
	 * @return 型态动态表表上可激活的字段id
	 */
	public static String[] getEnableProperty(IDataEntityType xBillDt, String entryEntity,
			Map<String, List<String>> dateRangeItems) {
		// Same entry and three-part date filter as the other entry variants, reading "canenable";
		// date-range keys are then added from the supplied map.
		DynamicObjectCollection mappingEntitys = getMappingColFromXBillDT(xBillDt);
		if (mappingEntitys == null || mappingEntitys.size() < 1) {
			return null;
		}
		ArrayList<String> arPropName = new ArrayList<String>();
		String targetField;
		String targetFieldname;
		Boolean canEnable;
		LocaleString headTitle = ResManager.getLocaleString("单据头", "ChangeModelHelper_0", "mpscmm-msbd-changemodel");
		for (DynamicObject mappingEntity : mappingEntitys) {
			targetField = mappingEntity.getString("targetfield");
			targetFieldname = mappingEntity.getString("targetfieldname");
			canEnable = mappingEntity.getBoolean("canenable");
			String[] targetItems = targetFieldname.split("\\.");
			List<EntityType> xBillentryEntitys = getChildEntities(xBillDt);
			EntityType xBillEntryType = getChildEntitiesByAlias(xBillentryEntitys, targetItems[0]);
			if (xBillEntryType != null && (targetItems.length == 2 || targetItems.length == 3)
					&& (headTitle == null || headTitle.containsValue(targetItems[0]) != true)
					&& (entryEntity.equalsIgnoreCase(xBillEntryType.getName()))) {
				if (targetItems.length == 3) {
					if (xBillEntryType.getClass() == EntryType.class
							|| xBillEntryType.getClass() == SubEntryType.class) {
						DataEntityPropertyCollection entryProps = xBillEntryType.getProperties();
						IDataEntityProperty targetProp = entryProps
								.get(mappingEntity.getString("targetfield"));
						if (targetProp instanceof DateProp || targetProp instanceof DateTimeProp) {

						} else {
							continue;
						}
					} else {
						continue;
					}
				}
				if (canEnable) {
					arPropName.add(targetField);
				}
			}
		}
		if (dateRangeItems != null) {
			for (Entry<String, List<String>> item : dateRangeItems.entrySet()) {
				String dateRange = item.getKey();
				if (item.getValue() != null && item.getValue().size() == 2) {
				  String dateRangeStart = item.getValue().get(0);
				  String dateRangeEnd = item.getValue().get(1);
				    if (arPropName.contains(dateRangeStart) ||  arPropName.contains(dateRangeEnd))
				  {
				  		arPropName.add(dateRange);
				  }
				}
			   
			}
			
		}

		return arPropName.toArray(new String[0]);
	}

	/**
	 * 获取某分录上不可激活的字段
	 * 
	 * @param xBillDt 型态动态表表实体DT
	 * @param entryEntity 分录标识
	 * @return 型态动态表表上不可激活的字段id
	 */
	public static String[] getUnEnableProperty(IDataEntityType xBillDt, String entryEntity) {
		// Reads the entry's date ranges before delegating.
		Map<String, List<String>> dateRangeItems = getAllDateRangeItemsMap(xBillDt.getName(), entryEntity);
		return getUnEnableProperty(xBillDt, entryEntity,dateRangeItems);
	}
	
	/**
	 * 获取某分录上不可激活的字段
	 * 
	 * @param xBillDt 型态动态表表实体DT
	 * @param entryEntity 分录标识
	 * @param dateRangeItems 日期范围字段及其起止字段
	 * @return 型态动态表表上不可激活的字段id
	 */
	public static String[] getUnEnableProperty(IDataEntityType xBillDt, String entryEntity,Map<String, List<String>> dateRangeItems) {
		// Mirror of the entry-level getEnableProperty: collects fields whose canenable is false,
		// then adds range keys whose start or end is among them.
		DynamicObjectCollection mappingEntitys = getMappingColFromXBillDT(xBillDt);
		if (mappingEntitys == null || mappingEntitys.size() < 1) {
			return null;
		}
		ArrayList<String> arPropName = new ArrayList<String>();
		String targetField;
		String targetFieldname;
		Boolean canEnable;
		LocaleString headTitle = ResManager.getLocaleString("单据头", "ChangeModelHelper_0", "mpscmm-msbd-changemodel");
		for (DynamicObject mappingEntity : mappingEntitys) {
			targetField = mappingEntity.getString("targetfield");
			targetFieldname = mappingEntity.getString("targetfieldname");
			canEnable = mappingEntity.getBoolean("canenable");
			String[] targetItems = targetFieldname.split("\\.");
			List<EntityType> xBillentryEntitys = getChildEntities(xBillDt);
			EntityType xBillEntryType = getChildEntitiesByAlias(xBillentryEntitys, targetItems[0]);
			if (xBillEntryType != null && (targetItems.length == 2 || targetItems.length == 3)
					&& (headTitle == null || headTitle.containsValue(targetItems[0]) != true)
					&& (entryEntity.equalsIgnoreCase(xBillEntryType.getName()))) {
				if (targetItems.length == 3) {
					if (xBillEntryType.getClass() == EntryType.class
							|| xBillEntryType.getClass() == SubEntryType.class) {
						DataEntityPropertyCollection entryProps = xBillEntryType.getProperties();
						IDataEntityProperty targetProp = entryProps
								.get(mappingEntity.getString("targetfield"));
						if (targetProp instanceof DateProp || targetProp instanceof DateTimeProp) {

						} else {
							continue;
						}
					} else {
						continue;
					}
				}
				if (canEnable != true) {
					arPropName.add(targetField);
				}
			}
		}
		if (dateRangeItems != null) {
			for (Entry<String, List<String>> item : dateRangeItems.entrySet()) {
				String dateRange = item.getKey();
				if (item.getValue() != null && item.getValue().size() == 2) {
				  String dateRangeStart = item.getValue().get(0);
				  String dateRangeEnd = item.getValue().get(1);
				    if (arPropName.contains(dateRangeStart) ||  arPropName.contains(dateRangeEnd))
				  {
				    arPropName.add(dateRange);
				  }
				}
			   
			}
			
		}
		return arPropName.toArray(new String[0]);
	}

	/**
	 * 递归获取所有的子分录 子子分录 孙子分录
	 * 
	 * @param entityType 要获取子分录的实体类型对象
	 * @return 子分录，子子分录，。。。的实体类型集合
	 */
	public static List<EntityType> getChildEntities(IDataEntityType entityType) {
		// Depth-first, pre-order: each collection property whose item type is an EntityType is
		// added, followed at once by its own descendants. Example: entry E holding sub-entry S,
		// then entry F, gives [E, S, F].
		List<EntityType> childEntities = new ArrayList<EntityType>();

		for (IDataEntityProperty property : entityType.getProperties()) {
			if (property instanceof ICollectionProperty) {
				ICollectionProperty collProp = (ICollectionProperty) property;
				if (collProp.getItemType() instanceof EntityType) {
					EntityType childEntity = (EntityType) collProp.getItemType();
					childEntities.add(childEntity);
					childEntities.addAll(getChildEntities(childEntity));
				}
			}
		}
		return childEntities;
	}

	/**
	 * 根据别名获取实体类型
	 * 
	 * @param childEntities
	 * @param alias         实体别名
	 * @return 存在：别名所标识的实体类型 不存在：null
	 */
	public static EntityType getChildEntitiesByAlias(List<EntityType> childEntities, String alias) {
		// Returns the first entity in list order whose display name contains the alias as any
		// localized value; a null alias or no match gives null.
		for (EntityType childEntity : childEntities) {
			LocaleString childEntityDisName = childEntity.getDisplayName();
			if (alias != null && childEntityDisName != null && childEntityDisName.containsValue(alias)) {
				return childEntity;
			}
		}
		return null;
	}

	/**
	 * 获取表单上的日期间字段
	 * 
	 * @param formId
	 * @return List<DateRangeField>
	 */
	public static List<DateRangeField> getAllDateRangeItems(String formId, String entryEntity) {
		// A blank form number returns an empty list; metadata read failures are logged and
		// whatever was collected so far is returned.
		List<DateRangeField> dateRangeItems = new ArrayList<DateRangeField>(16);
		if (StringUtils.isBlank(formId)) {
			return dateRangeItems;
		}
		try {
			// The form number is resolved to its runtime form metadata, whose entity id then gives
			// the entity metadata that holds the fields.
			FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form),
					MetaCategory.Form);
			String entityId = formMetadata.getEntityId();
			EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId,
					MetaCategory.Entity);
			if (entryEntity == null) {
				for (EntityItem item : entityMetadata.getItems()) {
					// With no entry given, only date ranges with a blank parent id, meaning header
					// fields, are taken.
					if (item instanceof DateRangeField && StringUtils.isBlank(item.getParentId())) {
						dateRangeItems.add((DateRangeField) item);
					}
				}
			} else {
				for (EntityItem item : entityMetadata.getItems()) {
					if (item instanceof EntryEntity) {
						// With an entry given, only the direct items of the entry whose key equals
						// entryEntity exactly (case-sensitive) are searched.
						if (entryEntity.equals(item.getKey())) {
							for (EntityItem entryItem : ((EntryEntity) item).getItems()) {
								if (entryItem instanceof DateRangeField) {
									dateRangeItems.add((DateRangeField) entryItem);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error(e);
		}

		return dateRangeItems;
	}

	/**
	 * 获取表单上的日期间字段
	 * 
	 * @param formId
	 * @return Map
	 */
	public static Map<String, List<String>> getAllDateRangeItemsMap(String formId, String entryEntity) {
		// Same selection as the list version, but each range key maps to a two-item list [start
		// field key, end field key], the shape the property methods expect.
		Map<String, List<String>> dateRangeItems = new HashMap<String, List<String>>(8);
		if (StringUtils.isBlank(formId)) {
			return dateRangeItems;
		}
		try {
			FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form),
					MetaCategory.Form);
			String entityId = formMetadata.getEntityId();
			EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId,
					MetaCategory.Entity);
			if (entryEntity == null) {
				for (EntityItem item : entityMetadata.getItems()) {
					if (item instanceof DateRangeField && StringUtils.isBlank(item.getParentId())) {
						DateRangeField dateRangeField = (DateRangeField) item;
						List<String> list = new ArrayList<String>();
						list.add(dateRangeField.getStartDateFieldKey());
						list.add(dateRangeField.getEndDateFieldKey());
						dateRangeItems.put(dateRangeField.getKey(), list);
					}
				}
			} else {
				for (EntityItem item : entityMetadata.getItems()) {
					if (item instanceof EntryEntity) {
						if (entryEntity.equals(item.getKey())) {
							for (EntityItem entryItem : ((EntryEntity) item).getItems()) {
								if (entryItem instanceof DateRangeField) {
									DateRangeField dateRangeField = (DateRangeField) entryItem;
									List<String> list = new ArrayList<String>();
									list.add(dateRangeField.getStartDateFieldKey());
									list.add(dateRangeField.getEndDateFieldKey());
									dateRangeItems.put(dateRangeField.getKey(), list);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error(e);
		}

		return dateRangeItems;
	}

	/**
	 * 获取表单上的日期间字段
	 * 
	 * @param formId
	 * @return Map
	 */
	public static Map<String, List<String>> getAllDateRangeItems(String formId) {
		// Collects header ranges plus ranges in every entry's direct items into one map; a key
		// that appears twice keeps the later entry.
		Map<String, List<String>> dateRangeItems = new HashMap<String, List<String>>(8);
		if (StringUtils.isBlank(formId)) {
			return dateRangeItems;
		}
		try {
			FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form),
					MetaCategory.Form);
			String entityId = formMetadata.getEntityId();
			EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId,
					MetaCategory.Entity);
			for (EntityItem item : entityMetadata.getItems()) {
				if (item instanceof DateRangeField) {
					if (StringUtils.isBlank(item.getParentId())) {
						DateRangeField dateRangeField = (DateRangeField) item;
						List<String> list = new ArrayList<String>();
						list.add(dateRangeField.getStartDateFieldKey());
						list.add(dateRangeField.getEndDateFieldKey());
						dateRangeItems.put(dateRangeField.getKey(), list);
					}
				} else if (item instanceof EntryEntity) {
					for (EntityItem entryItem : ((EntryEntity) item).getItems()) {
						if (entryItem instanceof DateRangeField) {
							DateRangeField dateRangeField = (DateRangeField) entryItem;
							List<String> list = new ArrayList<String>();
							list.add(dateRangeField.getStartDateFieldKey());
							list.add(dateRangeField.getEndDateFieldKey());
							dateRangeItems.put(dateRangeField.getKey(), list);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error(e);
		}

		return dateRangeItems;
	}

	/**
	 * 获取各个变更插件ID
	 * 
	 * @param changeModel
	 * @return 插件ID(类名)
	 */
	public static String[] getChangeService(DynamicObject changeModel) {
		// Null scheme, null plugin rows, or no enabled row with a class name all give null rather
		// than an empty array.
		if (CommonUtils.isNull(changeModel)) {
			return null;
		}
		DynamicObjectCollection plugins = changeModel.getDynamicObjectCollection("pluginentity");
		if (CommonUtils.isNull(plugins)) {
			return null;
		}
		ArrayList<String> res = new ArrayList<String>();
		for (DynamicObject plugin : plugins) {
			Boolean pluginenable = plugin.getBoolean("pluginenable");
			String classname = plugin.getString("classname");
			// A row counts only when "pluginenable" is set and a class name is present; order
			// follows the plugin rows.
			if (pluginenable && !CommonUtils.isNull(classname)) {
				res.add(classname);
			}
		}
		if (res.size() != 0) {
			return res.toArray(new String[res.size()]);
		}
		return null;
	}

	/**
	 * 获取可更新源单的字段 根据型态动态表表实体DT获取可更新源单的字段id
	 * 
	 * @param xbillDt，型态动态表表实体DT
	 * @return 型态动态表表上可更新源单的字段id
	 */
	public static String[] getAllWritebackProperty(IDataEntityType xbillDt) {
		// Enabled fields first, then writeback fields; duplicates are kept, and null is returned
		// when both lists are empty or null.
		String[] enablePropertys = getEnableProperty(xbillDt);
		String[] canwritebackPropertys = getCanWritebackProperty(xbillDt);
		ArrayList<String> allwritebackPropertys = new ArrayList<String>();
		if (enablePropertys != null && enablePropertys.length > 0) {
			Collections.addAll(allwritebackPropertys, enablePropertys);
		}
		if (canwritebackPropertys != null && canwritebackPropertys.length > 0) {
			Collections.addAll(allwritebackPropertys, canwritebackPropertys);
		}
		if (allwritebackPropertys != null && allwritebackPropertys.size() > 0) {
			return allwritebackPropertys.toArray(new String[0]);
		}
		return null;
	}

	/**
	 * 获取某分录上可更新源单的字段
	 * 
	 * @param xBillDt 型态动态表表实体DT
	 * @param entryEntity 分录标识
	 * @return 型态动态表表上可更新源单的字段id
	 */
	public static String[] getAllWritebackProperty(IDataEntityType xBillDt, String entryEntity) {
		// Entry-level union, built the same way from the entry variants.
		String[] enablePropertys = getEnableProperty(xBillDt, entryEntity);
		String[] canwritebackPropertys = getCanWritebackProperty(xBillDt, entryEntity);
		ArrayList<String> allwritebackPropertys = new ArrayList<String>();
		if (enablePropertys != null && enablePropertys.length > 0) {
			Collections.addAll(allwritebackPropertys, enablePropertys);
		}
		if (canwritebackPropertys != null && canwritebackPropertys.length > 0) {
			Collections.addAll(allwritebackPropertys, canwritebackPropertys);
		}
		if (allwritebackPropertys != null && allwritebackPropertys.size() > 0) {
			return allwritebackPropertys.toArray(new String[0]);
		}
		return null;
	}

	/** 获取插件中型态表分录变更类型和源单变更行的对应关系 */
	public static Map<String, Map<String, String>> getXBillEntryAndOp(DynamicObject changeModel) {
		// Without plugins, maps come from the custom parameter JSON, then from a built-in plugin
		// chosen by xbill id, then from hard-coded defaults, each used only when the earlier
		// source gives nothing.
		Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>(4);

		if (changeModel == null) {
			return result;
		}
		String[] plugins = getChangeService(changeModel);
		if (plugins == null || plugins.length == 0) {
			// This can throw KDBizException when the custom parameter JSON is malformed.
			result = getXBillEntryAndOpFromCustpama(changeModel);
			if (result == null || result.size() == 0) {
				String xBillEntiyId = "";
				if (changeModel.getDynamicObject("xbill") != null
						&& changeModel.getDynamicObject("xbill").getPkValue() != null) {
					xBillEntiyId = (String) changeModel.getDynamicObject("xbill").getPkValue();
				}
				result = getXBillEntryAndOpByDefaultPlugin(xBillEntiyId);
				if (result == null || result.isEmpty()) {
					result = getXBillEntryAndOpDefault(xBillEntiyId);
				}

			}

			return result;
		}
		// With plugins, each one is instantiated through its no-argument constructor and asked for
		// its map; maps are merged with putAll, so a later plugin replaces an earlier one's map
		// for the same entry name.
		for (String plugin : plugins) {
			Class<?> c;
			try {
				c = Class.forName(plugin);
				Method m = c.getMethod("getXBillEntryAndOp");
				Object r = m.invoke(c.newInstance());
				if (r instanceof Map) {
					result.putAll((Map<String, Map<String, String>>) r);
				}

			} catch (Exception e) {
				// Any reflective failure, such as an unknown class or a missing method, aborts the
				// whole call with a configuration error rather than skipping the plugin.
				String errMsg = ResManager.loadKDString("变更方案“插件”配置不正确，请检查。", "ChangeModelHelper_1",
						"mpscmm-msbd-changemodel");
				throw new KDBizException(errMsg);
			}
		}

		return result;
	}

	/**
	 * 默认的插件类设置
	 * 
	 * @param xBillEntiyId
	 * @return 对应的插件
	 */
	private static Map<String, Map<String, String>> getXBillEntryAndOpByDefaultPlugin(String xBillEntiyId) {
		Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>(4);
		String plugin = "";
		// Known xbill entity ids map to a built-in plugin class name; any other id leaves the name
		// empty and an empty map is returned.
		switch (xBillEntiyId) {
		case "conm_xpurcontract":
			plugin = "kd.scmc.conm.business.service.XPurContractChangeService";
			break;
		case "pm_xpurplanbill":
			plugin = "kd.scmc.pm.business.service.XPurPlanBillChangeService";
			break;
		case "sctm_xscpo":
			plugin = "kd.scmc.sctm.business.service.XScPoChangeService";
			break;
		case "mscon_xperformplanin":
			plugin = "kd.conc.conp.business.service.XInPerformBillChangeService";
			break;
		case "sm_xssalorder":
			plugin = "kd.scmc.sm.business.service.XSalOrderBillChangeService";
			break;
		case "pm_xspurorderbill":
			plugin = "kd.scmc.pm.business.service.XPurOrderBillChangeService";
			break;
		case "mscon_xperformplanout":
			plugin = "kd.conc.conp.business.service.XOutPerformBillChangeService";
			break;

		case "conm_xsalcontract":
			plugin = "kd.scmc.conm.business.service.XSalContractChangeService";
			break;
		case "pm_xpurapplybill":
			plugin = "kd.scmc.pm.business.service.XPurApplyBillChangeService";
			break;

		default:
			break;
		}
		// Failures while loading or calling the built-in plugin are only logged, so the caller
		// falls back to getXBillEntryAndOpDefault.
		if (StringUtils.isNotEmpty(plugin)) {
			Class<?> c;
			try {
				c = Class.forName(plugin);
				Method m = c.getMethod("getXBillEntryAndOp");
				Object r = m.invoke(c.newInstance());
				if (r instanceof Map) {
					result = (Map<String, Map<String, String>>) r;
				}

			} catch (Exception e) {
				logger.error(e);
			}

		}
		return result;
	}

	/**
	 * 其它表单默认分录名替换
	 * 
	 * @param xBillEntiyId
	 * @return 对应的插件
	 */
	private static Map<String, Map<String, String>> getXBillEntryAndOpDefault(String xBillEntiyId) {

		Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>(4);
		Map<String, String> value = new HashMap<String, String>(4);
		// Three fixed groups of field names. Example: "pm_xpurplanbill" yields entry "billentry"
		// with changetype "entrychangetype" and srcid "entrysrcid", while an unlisted id yields
		// "billentrychangetype" and "billentrysrcid".
		if ("pm_xpurplanbill".equals(xBillEntiyId) || "sctm_xscpo".equals(xBillEntiyId)
				|| "pm_xspurorderbill".equals(xBillEntiyId) || "pm_xpurapplybill".equals(xBillEntiyId)) {
			value.put("entity", "billentry");
			value.put("entry_toolbar", "tbmainentry");
			value.put("btn_add", "addrow");
			value.put("btn_delete", "deleterow");
			value.put("btn_modify", "modifyrow");
			value.put("changetype", "entrychangetype");
			value.put("srcid", "entrysrcid");
		} else if ("mscon_xperformplanin".equals(xBillEntiyId) || "mscon_xperformplanout".equals(xBillEntiyId)) {
			value.put("entity", "objectentry");
			value.put("entry_toolbar", "advcontoolbarap3");
			value.put("btn_add", "advconbaritemap4");
			value.put("btn_delete", "advconbaritemap5");
			value.put("btn_modify", "modifyrow");
			value.put("changetype", "objectentrychangetype");
			value.put("srcid", "objectentrysrcid");
		} else {
			value.put("entity", "billentry");
			value.put("entry_toolbar", "tbmainentry");
			value.put("btn_add", "addrow");
			value.put("btn_delete", "deleterow");
			value.put("btn_modify", "modifyrow");
			value.put("changetype", "billentrychangetype");
			value.put("srcid", "billentrysrcid");
		}
		// The single inner map is keyed by its own "entity" value, so the result always holds
		// exactly one entry.
		result.put(value.get("entity"), value);

		return result;
	}

	/** 获取插件中型态表分录变更类型和源单变更行的对应关系 */
	public static Map<String, Map<String, String>> getAllXBillInfoMapping(DynamicObject changeModel) {
		// Plugin-derived maps take priority: a custom parameter value is copied only where the
		// plugin map has no value for that key, and entries present only in the custom parameters
		// are not added.
		if (changeModel == null) {
			return null;
		}

		// getXBillEntryAndOp may itself have read the custom parameters when no plugin exists; the
		// merge below then leaves those maps unchanged.
		Map<String, Map<String, String>> entryAndOp = getXBillEntryAndOp(changeModel);
		Map<String, Map<String, String>> entryAndOpCusparam = getXBillEntryAndOpFromCustpama(changeModel);
		// 这里合并两边的数据，按插件优先的原则
		Iterator<Entry<String, Map<String, String>>> entryAndOpIt = entryAndOp.entrySet().iterator();
		if (entryAndOpCusparam != null) {
			while (entryAndOpIt.hasNext()) {
				Entry<String, Map<String, String>> pluginMapRow = entryAndOpIt.next();
				if (pluginMapRow != null) {
					// The inner maps of entryAndOp are changed in place, so callers holding them
					// see the added keys.
					Map<String, String> pluginMap = pluginMapRow.getValue();
					Map<String, String> cusParamMap = entryAndOpCusparam.get(pluginMapRow.getKey());
					if (cusParamMap != null) {
						Iterator<Entry<String, String>> cusParamMapIt = cusParamMap.entrySet().iterator();
						while (cusParamMapIt.hasNext()) {
							Entry<String, String> cusParamRow = cusParamMapIt.next();
							if (cusParamRow != null) {
								if (pluginMap.get(cusParamRow.getKey()) == null) {
									if (cusParamRow.getValue() != null) {
										pluginMap.put(cusParamRow.getKey(), cusParamRow.getValue());
									}
								}
							}
						}
					}
				}
			}
		}

		return entryAndOp;

	}

	/** 获取配置中型态表分录变更类型和源单变更行的对应关系 */
	public static Map<String, Map<String, String>> getXBillEntryAndOpFromCustpama(DynamicObject changeModel) {

		// Expects a JSON list of objects, each with "name" (an entry name) and "val" (a JSON
		// string mapping keys such as "changetype" and "srcid" to field names); a null or empty
		// value returns null, not an empty map.
		String customparameter = changeModel.getString("customparameter_tag");
		if (customparameter == null || customparameter.isEmpty()) {
			return null;
		}
		String xbilldtstr = "";
		if (changeModel.getDynamicObject("xbill") != null
				&& changeModel.getDynamicObject("xbill").getPkValue() != null) {
			xbilldtstr = (String) changeModel.getDynamicObject("xbill").getPkValue();
		}
		// The xbill entity's child entities are loaded so that only names of real entries are
		// accepted.
		EntityType xBillDt = (EntityType) MetadataServiceHelper.getDataEntityType(xbilldtstr);
		List<EntityType> xBillentryEntitys = ChangeModelHelper.getChildEntities(xBillDt);
		List<Map<String, String>> customparameters = new ArrayList<Map<String, String>>(16);
		try {
			customparameters = (List<Map<String, String>>) SerializationUtils.fromJsonString(customparameter, customparameters.getClass());
			Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
			for (Map<String, String> map : customparameters) {
				for (EntityType xBillentryEntity : xBillentryEntitys) {
					// Names match case-insensitively, but the result is keyed by the name exactly
					// as written in the JSON.
					if (xBillentryEntity.getName().equalsIgnoreCase(map.get("name"))) {
						try {
							Map<String, String> propertymapping = (Map<String, String>) SerializationUtils.fromJsonString(map.get("val"), Map.class);
							// Blank values are removed first; the map is kept if two or more keys
							// remain, or one key other than "entity". Example:
							// {"entity":"billentry","changetype":""} shrinks to
							// {"entity":"billentry"} and is dropped.
							propertymapping.entrySet().removeIf(entry->StringUtils.isEmpty(entry.getValue()));
							if (propertymapping.size() > 1 || (propertymapping.size() == 1 && !propertymapping.containsKey("entity"))) {
								result.put(map.get("name"), propertymapping);
							}
						} catch (Exception ee) {
							String errMsg = ResManager.loadKDString("变更方案“自定义参数”配置不正确，请检查。", "ChangeModelHelper_2",
									"mpscmm-msbd-changemodel");
							throw new KDBizException(errMsg);
						}
					}
				}
			}
			return result;
		} catch (Exception ee) {
			// Any failure while parsing the outer list, including the inner rethrow, surfaces as
			// the same configuration error.
			String errMsg = ResManager.loadKDString("变更方案“自定义参数”配置不正确，请检查。", "ChangeModelHelper_2", "mpscmm-msbd-changemodel");
			throw new KDBizException(errMsg);
		}

	}

	/** 执行插件 */
	public static void excutePluginMethod(DynamicObject changeModel, String methodName, DynamicObject arg) {
		// Enabled plugins run in row order, each through a fresh instance, calling the named
		// method with one DynamicObject argument; a missing method or an exception is logged and
		// the next plugin still runs.
		String[] plugins = getChangeService(changeModel);
		if (plugins == null || plugins.length == 0) {
			return;
		}
		for (String plugin : plugins) {
			Class<?> c;
			try {
				c = Class.forName(plugin);
				Method m = c.getMethod(methodName, DynamicObject.class);
				m.invoke(c.newInstance(), arg);
			} catch (Exception e) {
				logger.error(e);
			}
		}
	}

	/**
	 * 根据【变更方案】的【单据类型映射】页签，获取【源单类型】对应的【形态单据类型】。
	 * 
	 * @param changeModelDO 变更方案数据包
	 * @param srcBillTypeID 源单类型id
	 * @return 形态单据类型id，未找到时为0
	 */
	public static Long getXBillTypeIDFromChangeModel(DynamicObject changeModelDO, Long srcBillTypeID) {
		// Returns 0L for a null scheme, a null or non-positive source type, or no matching row;
		// otherwise the xbilltype of the first billtypeentity row whose srcbilltype id equals the
		// given id.
		Long targetXBillTypeID = 0L;
		if (changeModelDO == null || srcBillTypeID == null || srcBillTypeID <= 0) {
			return targetXBillTypeID;
		}
		DynamicObjectCollection billTypeEntryCol = changeModelDO
				.getDynamicObjectCollection("billtypeentity");
		if (billTypeEntryCol != null && billTypeEntryCol.size() > 0) {
			for (DynamicObject billTypeEntryDO : billTypeEntryCol) {
				if (billTypeEntryDO.getDynamicObject("srcbilltype") != null) {
					// Both primary keys are cast to Long, so the bill type references must use
					// Long keys.
					Long entrySrcBillTypeID = (Long) billTypeEntryDO.getDynamicObject("srcbilltype").getPkValue();
					if (srcBillTypeID.longValue() == entrySrcBillTypeID.longValue()
							&& billTypeEntryDO.getDynamicObject("xbilltype") != null) {
						targetXBillTypeID = (Long) billTypeEntryDO.getDynamicObject("xbilltype").getPkValue();
						break;
					}
				}
			}
		}

		return targetXBillTypeID;
	}

	/**
	 * 根据字符串转逻辑类条件 返回查询过滤类
	 * 
	 */
	public static FilterBuilder convertStringToQFilter(String runcondition, String srcType) {
		// Parses the JSON into a FilterCondition, prepares its metadata, then builds the filter
		// against the srcType entity; the builder itself is returned, and empty input gives null.
		if (kd.bos.util.StringUtils.isNotEmpty(runcondition)) {
			FilterCondition condition = (FilterCondition) SerializationUtils.fromJsonString(runcondition,
					FilterCondition.class);
			condition.createMetaData();
			FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(srcType), condition);
			fb.buildFilter();
			return fb;
		}
		return null;
	}

	/**
	 * 获取所生效的变更方案剩余过滤条件和描述
	 * 
	 * @param changeModel 变更方案
	 * @return 所生效的变更方案剩余过滤条件和描述
	 */
	public static Map<Long, List<Object>> getAreaConditionArray(Long changeModel,String srcType) {
		// Loads the scheme by id from cache; null is returned when it is missing.
		DynamicObject changemodel = (DynamicObject) BusinessDataServiceHelper.loadSingleFromCache(changeModel, "plat_changemodel");
		String runcondition = "";
		String runconditionDesc = "";
		Map<Long, List<Object>> areaFilterMap = new HashMap<Long, List<Object>>();
		if (changemodel != null) {
			runcondition = changemodel.getString("areaconditionjson");
			// The description is taken in the current language; the condition JSON and description
			// go into one list.
			runconditionDesc = changemodel.getLocaleString("mul_areaconditiondesc").getItem(Lang.get().toString());
			FilterBuilder fb = convertStringToQFilter(runcondition,srcType);
			List<Object> filterlist = new ArrayList<Object>(2);
			// The map always has the scheme id as its only key; its value is [builder,
			// description] when a condition exists and null when the condition is empty.
			if (fb != null) {
				filterlist.add(fb);
				filterlist.add(runconditionDesc);
				areaFilterMap.put(changeModel, filterlist);
			} else {
				areaFilterMap.put(changeModel, null);
			}
			return areaFilterMap;
		}
		return null;
	}

	/**
	 * 把string转ConditionValidation对象
	 * 
	 */
	public static ConditionValidation convertStringToValidate(String validconditionjson) {
		// The JSON must be an object; it is deserialized into a ConditionValidation through a
		// binder registered for that class, with full locale values enabled.
		if (kd.bos.util.StringUtils.isNotEmpty(validconditionjson)) {
			List<IDataEntityType> dTypes = new ArrayList<>();
			dTypes.add(DataEntityType.getDataEntityType(ConditionValidation.class));
			ListDcxmlBinder binder = new ListDcxmlBinder(false, dTypes);
			Map<String, Object> parameter = (Map<String, Object>) SerializationUtils.fromJsonString(validconditionjson,
					Map.class);
			DcJsonSerializer ds = new DcJsonSerializer(binder);
			ds.setIsLocaleValueFull(true);
			ConditionValidation validation = (ConditionValidation) ds.deserializeFromMap(parameter, null);
			// When the deserializer leaves Description or Message null but the raw map holds a
			// plain non-blank string, that string is wrapped as a LocaleString.
			if (validation.getDescription() == null
					&& StringUtils.isNotBlank(parameter.get("Description"))
					&& parameter.get("Description") instanceof String) {
				validation.setDescription(new LocaleString((String) parameter.get("Description")));
			}
			if (validation.getMessage() == null
					&& StringUtils.isNotBlank(parameter.get("Message"))
					&& parameter.get("Message") instanceof String) {
				validation.setMessage(new LocaleString((String) parameter.get("Message")));
			}
			return validation;
		}
		return null;
	}

	/**
	 * 获取关联变更单据保存规则的参数
	 * 
	 * @param xBillEntiyId 型态单据表名
	 * @return List<ConditionValidation>
	 */
	public static List<ConditionValidation> getValidConditionList(String xBillEntiyId) {
		// Returns null when the xbill entity has no CHANGE scheme; otherwise a list, possibly
		// empty, of validations whose enabled flag is set, in row order.
		Object changmodel = getChangeModel4XBill(xBillEntiyId);
		if (changmodel != null) {
			DynamicObjectCollection validcol = ((DynamicObject) changmodel)
					.getDynamicObjectCollection("validentity");
			List<ConditionValidation> vallist = new ArrayList<ConditionValidation>();
			for (DynamicObject valid : validcol) {
				ConditionValidation validation = ChangeModelHelper
						.convertStringToValidate(valid.getString("validconditionjson_tag"));
				if (validation != null && validation.getEnabled()) {
					vallist.add(validation);
				}
			}
			return vallist;
		}
		return null;
	}

	/**
	 * 获取关联变更单据保存规则的参数
	 * 
	 * @param xBillEntiyId 型态单据表名
	 * @param opkey        操作key模糊匹配
	 * @return List<ConditionValidation>
	 */
	public static List<ConditionValidation> getValidConditionList(String xBillEntiyId,String opkey) {
		Object changmodel = getChangeModel4XBill(xBillEntiyId);
		if (changmodel != null) {
			DynamicObject changemodelDO = (DynamicObject) changmodel;
			String validoptype = changemodelDO.getString("validoptype");
			// opkey is matched as a substring of validoptype. Example: validoptype "save,submit"
			// matches "save" and also "sub"; a missing or non-matching value returns null.
			if(StringUtils.isNotEmpty(validoptype) && validoptype.contains(opkey)) {
				DynamicObjectCollection validcol = ((DynamicObject) changmodel)
						.getDynamicObjectCollection("validentity");
				List<ConditionValidation> vallist = new ArrayList<ConditionValidation>();
				for (DynamicObject valid : validcol) {
					ConditionValidation validation = ChangeModelHelper
							.convertStringToValidate(valid.getString("validconditionjson_tag"));
					if (validation != null && validation.getEnabled()) {
						vallist.add(validation);
					}
				}
				return vallist;
			}
			
		}
		return null;
	}
	
	/**
	 * Finds the CHANGE scheme by the entity's own name through the xbill reference and returns its
	 * mapping rows; a null type or no scheme gives null, and batch schemes are not consulted.
	 */
	private static DynamicObjectCollection getMappingColFromXBillDT(IDataEntityType xBillDt) {
		if (xBillDt == null) {
			return null;
		}
		DynamicObject changeModel = getChangeModel4XBill(xBillDt.getName());
		if (changeModel == null) {
			return null;
		}
		DynamicObjectCollection mappingEntitys = changeModel.getDynamicObjectCollection("mappingentity");
		return mappingEntitys;
	}
}
