/*
 * Wraps one bill DynamicObject together with one row of a chosen entry, or the bill itself when no
 * entry is given, so each row can be read and written as a flat record. create walks the bill down
 * the path from getEntryStack and makes one wrapper per deepest row, each with a generated unique
 * key. getPropValue and setPropValue send each property to the bill, the row's parent row or the
 * row, according to the type that owns the property. copy clones rows into a new wrapper, and
 * convert2DynamicObject groups wrappers by bill pk, renumbers seq and writes the rebuilt
 * collections back into the bills.
 */
package kd.mpscmm.msbd.mservice.scmcbillapi.pojo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.formula.RowDataModel;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 组装的时候使用
 */
public class TileDynamicObject implements Cloneable {

	/**
	 * 单据的dy
	 */
	private DynamicObject billObject;
	/**
	 * 分录的dy
	 */
	private DynamicObject entryObject;
	/**
	 * 数据唯一标识
	 */
	private long uniqueKey;
	/**
	 * 单据的主组织信息
	 */
	private Long mainOrgId;

	/**
	 * The bill acts as its own row here, so getBillNumber and getEntryNumber are equal and
	 * hasEntry returns false.
	 */
	public TileDynamicObject(DynamicObject billObject, long uniqueKey) {
		this.billObject = billObject;
		this.entryObject = billObject;
		long pkValue = this.entryObject.getLong("id");
		// An id of 0 means the row has none yet, so the unique key is written into it as its id;
		// an existing id is left alone, while the key is still kept.
		if (pkValue == 0) {
			this.uniqueKey = uniqueKey;
			this.entryObject.set("id", uniqueKey);
		} else {
			this.uniqueKey = uniqueKey;
		}
	}

	/**
	 * Wraps a single entry or sub-entry row; entryObject must already have its parent set, because
	 * property routing and copy both read entryObject.getParent().
	 */
	public TileDynamicObject(DynamicObject billObject, DynamicObject entryObject, long uniqueKey) {
		this.billObject = billObject;
		this.entryObject = entryObject;
		long pkValue = this.entryObject.getLong("id");
		if (pkValue == 0) {
			this.uniqueKey = uniqueKey;
			this.entryObject.set("id", uniqueKey);
		} else {
			this.uniqueKey = uniqueKey;
		}
	}

	/**
	 * Loaded lazily and cached, but only once a value is found; with no main-org property or a
	 * null value it stays null and is looked up again on every call.
	 */
	public Long getMainOrgId() {
		if (this.mainOrgId == null) {
			MainEntityType dataEntityType = (MainEntityType) this.billObject.getDataEntityType();
			String mainOrgKey = dataEntityType.getMainOrg();
			if (!StringUtils.isBlank(mainOrgKey)) {
				DynamicObject propValue = (DynamicObject) this.getPropValue(mainOrgKey);
				if (propValue != null) {
					this.mainOrgId = (Long) propValue.getPkValue();
				}
			}
		}
		return this.mainOrgId;
	}

	public DynamicObject getBillObject() {
		return this.billObject;
	}

	public void setBillObject(DynamicObject billObject) {
		this.billObject = billObject;
	}

	public DynamicObject getEntryObject() {
		return this.entryObject;
	}

	public void setEntryObject(DynamicObject entryObject) {
		this.entryObject = entryObject;
	}

	public long getUniqueKey() {
		return this.uniqueKey;
	}

	@SuppressWarnings("unchecked")
	public <T> T getPropValue(String propName) {
		// Looked up on the bill's main entity type, so a name from any level of the bill resolves
		// here.
		IDataEntityProperty property = this.findProperty(propName);
		if (null == property) {
			return null;
		}
		// 单据属性
		if (property.getParent() instanceof BillEntityType) {
			return (T) property.getValue(this.billObject);
		}
		// 上级分录属性
		if (!StringUtils.equals(property.getParent().getName(), this.getEntryNumber())) {
			return (T) property.getValue(this.entryObject.getParent());
		}
		// 分录属性
		return (T) property.getValue(this.entryObject);
	}

	/**
	 * The default is returned both when the property is unknown and when its value is null.
	 */
	public <T> T getPropValue(String propName, T defaultVal) {
		return Optional.ofNullable(this.<T>getPropValue(propName)).orElse(defaultVal);
	}

	public void setPropValue(String propName, Object propValue) {
		IDataEntityProperty property = this.findProperty(propName);
		if (null == property) {
			return;
		}
		// 值为null时不设置
		if (null == propValue) {
			return;
		}
		// 单据属性
		if (property.getParent() instanceof BillEntityType) {
			this.billObject.set(property.getName(), propValue);
		} else {
			// 上级分录属性
			if (!StringUtils.equals(property.getParent().getName(), this.getEntryNumber())) {
				((DynamicObject) this.entryObject.getParent()).set(property.getName(), propValue);
			} else {
				// 分录属性
				this.entryObject.set(property.getName(), propValue);
			}
		}
	}

	/**
	 * 拷贝单据和分录的DynamicObject对象
	 *
	 * @param isCopyId
	 *            是否拷贝pkid
	 * @return
	 */
	public TileDynamicObject copy(boolean isCopyId) {
		// For a sub-entry row, the parent row is cloned and attached to the original bill, and the
		// cloned row hangs under that copy; the bill object itself is shared, not cloned, whenever
		// there is an entry. The new wrapper keeps this wrapper's unique key.
		boolean clearPrimaryKeyValue = !isCopyId;
		if (this.hasEntry()) {
			DynamicObject parentRow = (DynamicObject) this.entryObject.getParent();
			if (this.entryObject.getDataEntityType() instanceof SubEntryType) {
				DynamicObject newParentRow = this.copy(parentRow, clearPrimaryKeyValue);
				newParentRow.setParent(this.billObject);
				parentRow = newParentRow;
			}
			// 复制分录
			DynamicObject newSubRow = this.copy(this.getEntryObject(), clearPrimaryKeyValue);
			newSubRow.setParent(parentRow);
			return new TileDynamicObject(this.billObject, newSubRow, this.getUniqueKey());
		} else {
			// 复制单据
			DynamicObject copyBillObject = this.copy(this.getBillObject(), clearPrimaryKeyValue);
			return new TileDynamicObject(copyBillObject, this.getUniqueKey());
		}
	}

	private DynamicObject copy(final DynamicObject dym, final boolean clearPrimaryKeyValue) {
		// When the key is cleared, a fresh global id is set right away, so the constructor sees a
		// non-zero id and does not overwrite it with the unique key.
		final DynamicObject newDym = (DynamicObject) new CloneUtils(false, clearPrimaryKeyValue).clone(dym);
		if (clearPrimaryKeyValue) {
			// 重新生成一个id
			newDym.set("id", DB.genGlobalLongId());
		}
		return newDym;
	}

	public boolean hasEntry() {
		return !Objects.equals(getBillNumber(), getEntryNumber());
	}

	public Object getBillPkValue() {
		return this.billObject.getPkValue();
	}

	public String getBillNumber() {
		return billObject.getDataEntityType().getName();
	}

	public String getEntryNumber() {
		return entryObject.getDataEntityType().getName();
	}

	public static List<TileDynamicObject> create(DynamicObject billObject, String entryNumber) {
		// 构造一个基础的单据行对象列表 用来返回
		List<TileDynamicObject> integrationObjectList = new ArrayList<>();
		// 如果入参明确了可以获取某一个单据体
		if (StringUtils.isNotEmpty(entryNumber)) {
			// 获取到这个单据体的堆栈信息
			List<String> entryEntityStack = getEntryStack((MainEntityType) billObject.getDataEntityType(), entryNumber);

			// 汇总表单结构以及数据结构,准备生成一个符合规则的DynamicObject列表
			DynamicObjectCollection subEntityList = new DynamicObjectCollection();
			subEntityList.add(billObject);
			// 从单据开始逐层向下展开各级单据体的行
			// 这里 entryType为 enterentity、subentryentity
			for (String entryType : entryEntityStack) {
				// Each pass swaps the list for the union of the next entry level's rows. With the
				// stack [entryentity, subentryentity], the list goes from the bill to all its
				// entry rows, then to all their sub rows. A bill with no rows at some level yields
				// an empty result.
				DynamicObjectCollection dymList = new DynamicObjectCollection();
				for (DynamicObject dym : subEntityList) {
					DynamicObjectCollection rows = dym.getDynamicObjectCollection(entryType);
					dymList.addAll(rows);
				}
				subEntityList = dymList;
			}

			// 批量生成唯一标识
			long[] longs = DB.genGlobalLongIds(subEntityList.size());
			int i = 0;
			for (DynamicObject entryObject : subEntityList) {
				TileDynamicObject tileDynamicObject = new TileDynamicObject(billObject, entryObject, longs[i]);
				i++;
				integrationObjectList.add(tileDynamicObject);
			}
		} else {
			// 根据标识 进行数据Id填充
			long uniqueKey = DB.genGlobalLongId();
			integrationObjectList.add(new TileDynamicObject(billObject, uniqueKey));
		}
		return integrationObjectList;
	}

	/**
	 * Builds the path from the top entry down to entryKey by walking the parent chain and
	 * inserting each EntryType parent at the front; the bill type is skipped. An unknown key gives
	 * just [entryKey].
	 */
	public static List<String> getEntryStack(MainEntityType mainEntityType, String entryKey) {
		Map<String, EntityType> entityTypeMap = mainEntityType.getAllEntities();
		IDataEntityType entityType = entityTypeMap.get(entryKey);
		List<String> entityTypeList = new ArrayList<>();
		entityTypeList.add(entryKey);
		do {
			if (null != entityType && null != entityType.getParent()) {
				entityType = entityType.getParent();
				if (entityType instanceof EntryType) {
					entityTypeList.add(0, entityType.getName());
				}
			} else {
				break;
			}
		} while (true);
		return entityTypeList;
	}

	/**
	 * Bills are expanded in list order, and each bill's rows stay together.
	 */
	public static List<TileDynamicObject> create(List<DynamicObject> billObjects, String entryNumber) {
		List<TileDynamicObject> integrationObjectList = new LinkedList<>();
		for (DynamicObject billObject : billObjects) {
			integrationObjectList.addAll(create(billObject, entryNumber));
		}
		return integrationObjectList;
	}

	/**
	 * 直接在source上找相应的属性
	 *
	 * @param propName
	 * @return
	 */
	public IDataEntityProperty findProperty(String propName) {
		return RowDataModel.findProperty((MainEntityType) this.billObject.getDataEntityType(), propName);
	}

	/**
	 * Returns null when the bill type has no bill-number property configured.
	 */
	public String getBillNo() {
		BillEntityType billEntityType = (BillEntityType) this.billObject.getDataEntityType();
		String billNoPropName = billEntityType.getBillNo();
		if (StringUtils.isBlank(billNoPropName)) {
			return null;
		}

		return (String) this.getPropValue(billNoPropName);
	}

	/**
	 * The first wrapper decides the layout for the whole list, so every wrapper must share its
	 * entry type. Without an entry, the wrapped bills are returned unchanged.
	 */
	public static List<DynamicObject> convert2DynamicObject(List<TileDynamicObject> integrationObjectList) {

		if (CollectionUtils.isEmpty(integrationObjectList)) {
			return Collections.emptyList();
		}

		DynamicObjectCollection billCollection = new DynamicObjectCollection();

		TileDynamicObject integrationObject = integrationObjectList.get(0);
		if (!integrationObject.hasEntry()) {
			for (TileDynamicObject object : integrationObjectList) {
				billCollection.add(object.getEntryObject());
			}
			return billCollection;
		}

		DynamicObjectType entryType = (DynamicObjectType) integrationObject.getEntryObject().getDataEntityType();
		boolean isSubEntryEntity = entryType instanceof SubEntryType;
		// When the entry type has no seq property, rows are regrouped but not renumbered.
		IDataEntityProperty seqEntityProperty =  entryType.getProperties().get("seq");
		// 根据billPkValue分组
		Map<Object, List<TileDynamicObject>> dynamicObjectListMap = integrationObjectList.stream()
				.collect(Collectors.groupingBy(TileDynamicObject::getBillPkValue, Collectors.toList()));
		for (List<TileDynamicObject> groupList : dynamicObjectListMap.values()) {
			DynamicObject billObject = groupList.get(0).getBillObject();
			if (isSubEntryEntity) {
				// The TreeMaps order parent rows by ascending pk, while sub rows keep list order
				// within each parent. For example, three sub rows under parent 7 followed by two
				// under parent 5 give parent 5 seq 1 with subs 1 and 2, and parent 7 seq 2 with
				// subs 1, 2 and 3.
				Map<Long, DynamicObject> entryMap = new TreeMap<>();
				Map<Long, DynamicObjectCollection> subEntryMap = new TreeMap<>();
				for (TileDynamicObject entry : groupList) {
					DynamicObject subEntryEntity = entry.getEntryObject();
					DynamicObject parentEntity = (DynamicObject) subEntryEntity.getParent();
					Long parentEntryId = (Long) parentEntity.getPkValue();
					entryMap.put(parentEntryId, parentEntity);
					DynamicObjectCollection subEntryCollection = subEntryMap.computeIfAbsent(parentEntryId,
							l -> new DynamicObjectCollection(entryType, parentEntity));
					subEntryMap.put(parentEntryId, subEntryCollection);
					if (seqEntityProperty != null) {
						subEntryEntity.set(seqEntityProperty, subEntryCollection.size() + 1);
					}
					subEntryCollection.add(subEntryEntity);
				}

				DynamicObjectCollection entryCollection = new DynamicObjectCollection();
				for (Map.Entry<Long, DynamicObjectCollection> entry : subEntryMap.entrySet()) {
					DynamicObject parentEntity = entryMap.get(entry.getKey());
					IDataEntityProperty entrySeqEntityProperty = parentEntity.getDataEntityType().getProperties().get("seq");
					if (entrySeqEntityProperty != null) {
						parentEntity.set(entrySeqEntityProperty, entryCollection.size() + 1);
					}
					// Each parent row's sub-entry collection is replaced by the collected rows, so
					// sub rows that are not in the list are dropped.
					parentEntity.set(entryType.getName(), subEntryMap.get(parentEntity.getPkValue()));
					entryCollection.add(parentEntity);
				}
				// The bill's parent-entry collection is replaced by only the parent rows that have
				// at least one listed sub row.
				String parentEntryName = entryType.getParent().getName();
				billObject.set(parentEntryName, entryCollection);
			} else {
				// Rows are numbered 1 to n in list order, and the new collection replaces the
				// bill's existing entry collection.
				DynamicObjectCollection entryCollection = new DynamicObjectCollection();
				for (TileDynamicObject entry : groupList) {
					DynamicObject entryObject = entry.getEntryObject();
					if (seqEntityProperty != null) {
						entryObject.set(seqEntityProperty, entryCollection.size() + 1);
					}
					entryCollection.add(entry.getEntryObject());
				}
				billObject.set(entryType.getName(), new DynamicObjectCollection(entryType, billObject, entryCollection));
			}
			// Each bill is added once, after all of its rows are placed.
			billCollection.add(billObject);
		}

		return billCollection;
	}

}
