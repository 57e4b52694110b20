/*
 * Turns a map of flex-field values sent through the API into a saved flex record for one bill. The
 * public two-argument getFlexValue reads the basedata the flex field depends on from the tiled
 * bill object and resolves the flex entity type. If the map carries an id, it returns a stub with
 * that id. Otherwise it renames number-keyed entries and hands over to the five-argument
 * getFlexValue. That method returns a cached result from the API context when one exists;
 * otherwise it resolves each item to text or basedata, checks assistant data against the main org,
 * saves the record and caches it. basePKs and the superior-org list are per-reader caches shared
 * by every call on the same instance.
 */
package kd.mpscmm.msbd.mservice.scmcbillapi.assign;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.flex.FlexService;
import kd.bos.form.operate.webapi.FlexEntityTypeReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IAssistantDataService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.basedata.BaseDataService;
import kd.mpscmm.msbd.mservice.scmcbillapi.SCMCApiContext;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.TileDynamicObject;

/**
 * 弹性域赋值类.
 */
public class ApiFlexValueReader {

	private static Log log = LogFactory.getLog(ApiFlexValueReader.class);

	public static final String CTRLSTRATEGY = "ctrlstrategy";

	public static final String BOS_ASSISTANTDATAGROUP = "bos_assistantdatagroup";

	public static final String CREATEORG = "createorg";

	/**
	 * Maps each resolved BasedataItem (entity, search key, search value, org) to the primary key
	 * found for it, so a repeated lookup skips the query; it is filled only after a successful
	 * query, never for direct "id" values.
	 */
	protected Map<BasedataItem, Object> basePKs = new HashMap<>(1000);
	protected Map<String, Map<Object, DynamicObject>> baseObjs = new HashMap<>(1000);

	public Map<String, Map<Object, DynamicObject>> getBaseObjs() {
		return baseObjs;
	}

	public Map<BasedataItem, Object> getBasePKs() {
		return basePKs;
	}

	/**
	 * Superiors of the main org under an assistant-data control view; stays null until
	 * checkAssistantData first runs for an assistant item.
	 */
	private Optional<List<Long>> mainOrgSuperiorOrgs;

	public Optional<List<Long>> getMainOrgSuperiorOrgs() {
		return mainOrgSuperiorOrgs;
	}

	public void setMainOrgSuperiorOrgs(Optional<List<Long>> mainOrgSuperiorOrgs) {
		this.mainOrgSuperiorOrgs = mainOrgSuperiorOrgs;
	}

	/**
	 * Set to true by checkAssistantData after the first superior-org lookup, so later assistant
	 * items reuse that list even if their assistant type differs.
	 */
	private boolean isCacheMainOrgSuperiorOrgs;

	public boolean isCacheMainOrgSuperiorOrgs() {
		return isCacheMainOrgSuperiorOrgs;
	}

	public void setCacheMainOrgSuperiorOrgs(boolean isCacheMainOrgSuperiorOrgs) {
		this.isCacheMainOrgSuperiorOrgs = isCacheMainOrgSuperiorOrgs;
	}

	private TileDynamicObject tileDynamicObject;

	private SCMCApiContext context;

	public ApiFlexValueReader(SCMCApiContext context, TileDynamicObject tileDynamicObject) {
		this.tileDynamicObject = tileDynamicObject;
		this.context = context;
	}

	/**
	 * 弹性域赋值<br>
	 *
	 * 弹性域对应的基础资料主字段取值应该已经赋值到了对象中，将基础资料作为弹性域的参数取得弹性域实体，<br>
	 * 传入值包含id时直接返回该弹性域数据，否则从缓存取得或保存弹性域数据。<br>
	 * @param propValue 前端传递过来的Map形式的弹性域数据
	 * @return 后台保存弹性域后的弹性域对象
	 */
	public Object getFlexValue(FlexProp flexProp, Object propValue) {

		// The flex field names a basedata field on the bill whose value must already be set;
		// without it no flex entity type can be resolved, hence the error below.
		String basePropertyKey = flexProp.getBasePropertyKey();
		IDataEntityProperty refProp = tileDynamicObject.findProperty(basePropertyKey);
		BasedataProp baseProp = (BasedataProp) refProp;
		Object baseObj = tileDynamicObject.getPropValue(baseProp.getName());
		if (!(baseObj instanceof DynamicObject)) {
			String errMsg = ResManager.loadKDString("弹性域字段{0}依赖的基础资料字段{1}未录入。", "ApiFlexValueReader_0",
					"mpscmm-msbd-scmcapi", new Object[] { flexProp.getDisplayName().toString(),
							baseProp.getDisplayName().toString() });
			throw new KDBizException(errMsg);
		}

		// The flex entity type is read for this bill entity and depends on the chosen basedata
		// object, so the same flex field can yield different item sets.
		FlexEntityTypeReader flexEntityTypeReader = new FlexEntityTypeReader(
				this.tileDynamicObject.getBillObject().getDataEntityType().getName());
		FlexEntityType flexEntityType = flexEntityTypeReader.read(flexProp, baseProp, (DynamicObject) baseObj);
		@SuppressWarnings("unchecked")
		Map<String, Object> flexVal = (Map<String, Object>) propValue;

		// An id means the record already exists: a DynamicObject holding only that id is returned,
		// with no lookup, validation or save.
		if (flexVal.containsKey("id")) {
			Object flexId = flexVal.get("id");
			DynamicObject flexDy = new DynamicObject(flexEntityType);
			flexDy.set("id", flexId);
			return flexDy;
		}

		// Renaming must happen before the cache key is built, so that keys use property names and
		// not numbers.
		preFlexValueNameByNumber(flexVal, flexEntityType);

		return getFlexValue(baseProp, flexProp, flexEntityType, flexVal, ((DynamicObject) baseObj).getPkValue());

	}

	/**
	 * Always removes the "flextype" entry, since the remove runs before the comparison, but
	 * rewrites keys only when it was "number". Example: {"flextype":"number","F01":"x"} with a
	 * property whose number is F01 and name is color becomes {"color":"x"}. Entries with no value,
	 * no name, or a name equal to the number are left as they are.
	 */
	private void preFlexValueNameByNumber(Map<String, Object> flexVal, FlexEntityType flexEntityType) {
		if (!"number".equals(flexVal.remove("flextype"))) {
			return;
		}
		for (FlexProperty prop : flexEntityType.getFlexProperties()) {
			String propNumber = prop.getNumber();
			Object value = flexVal.get(propNumber);
			if (value == null || prop.getName() == null) {
				continue;
			}
			String propName = prop.getName().toString();
			if (StringUtils.isNotEmpty(propName) && !propName.equals(propNumber)) {
				flexVal.put(propName, value);
				flexVal.remove(prop.getNumber());
			}
		}
	}

	public Object getFlexValue(BasedataProp basedataProp, FlexProp flexProp, FlexEntityType flexEntityType,
			Map<String, Object> flexValue, Object basePk) {

		// The key combines the basedata field, flex field, entity type, value map and basedata pk.
		// With no flex items, null is returned and nothing is saved.
		FlexValueCacheKey cacheKey = FlexValueCacheKey.create(basedataProp, flexProp, flexEntityType, flexValue,
				basePk);
		if (cacheKey.getFlexItems().isEmpty()) {
			return null;
		}
		// This cache lives in the API context, not in this reader, so results are shared with
		// anything else using the same context.
		Map<FlexValueCacheKey, Object> cacheFlexValues = context.getCacheFlexValues();

		// 如果已经存在该key，则直接返回结果。
		if (cacheFlexValues.containsKey(cacheKey)) {
			log.info("----find flexdata from cache--cacheFlexValues.containsKey(" + basedataProp.getName() + ", "
					+ flexProp.getName() + ", " + basePk + ")");
			return cacheFlexValues.get(cacheKey);
		}

		log.info("FlexValueReader.getFlexValue----flexdata缓存无效！！");

		// Item names and values in the key are parallel lists: entry i of getFlexItems pairs with
		// entry i of getFlexItemValues.
		DynamicObject flexObject = new DynamicObject(flexEntityType);
		Long mainOrgId = tileDynamicObject.getMainOrgId();
		for (int i = 0; i < cacheKey.getFlexItems().size(); ++i) {
			String itemPropName = (String) cacheKey.getFlexItems().get(i);
			IDataEntityProperty flexItemProp = flexEntityType.findProperty(itemPropName);
			// Text items take the value as given; items that are neither text nor basedata are
			// skipped.
			if (flexItemProp instanceof TextProp) {
				flexObject.set(flexItemProp, cacheKey.getFlexItemValues().get(i));
			} else if (flexItemProp instanceof BasedataProp) {
				// A basedata value has the form "key:=value", e.g. "number:=A01" gives search key
				// number and value A01. A null split becomes two empty strings, and a single token
				// gets an empty search value.
				String[] fv = StringUtils.split((String) cacheKey.getFlexItemValues().get(i), ":=");
				if (fv == null) {
					fv = new String[] { "", "" };
				}
				// 只有一个值时，补一个空的查询值
				if (fv != null && fv.length == 1) {
					String temp = fv[0];
					fv = new String[] { temp, "" };
				}
				BasedataProp flexItemBaseProp = (BasedataProp)flexItemProp;
				BasedataItem basedataItem = new BasedataItem(flexItemProp.getName(), flexItemBaseProp.getBaseEntityId(), (BasedataEntityType)flexItemBaseProp.getComplexType(), mainOrgId, fv[0], fv[1]);
				BasedataEntityType type = (BasedataEntityType) flexItemBaseProp.getComplexType();
				String forbidStatusKey = type.getForbidStatus();
				// 1.基础资料
				Object flexItemId = null;
				// With key "id" the value is the primary key itself, parsed as Long when the
				// entity's key is a LongProp; a non-numeric value there raises
				// NumberFormatException.
				if("id".equals(fv[0])) {
					if (type.getPrimaryKey() instanceof LongProp) {
						flexItemId = Long.parseLong(fv[1]);
					}
					else {
						flexItemId = fv[1];
					}
				}
				else {
					if(getBasePKs().containsKey(basedataItem)) {
						flexItemId = getBasePKs().get(basedataItem);
					}
					else {
						// Otherwise the pk is queried by search key = search value. When a
						// non-zero main org exists, an org filter is added: assistant props use
						// the filter for their assistant type, and other basedata use the basedata
						// filter for the entity.
						String entityName = basedataItem.getEntityNumber();
						String selectProperties = "id";
						BaseDataService baseDataService = new BaseDataService();
						List<QFilter> filters = new ArrayList<>(3);
						filters.add(new QFilter(basedataItem.getSearchKey(), "=", basedataItem.getSearchValue()));
						if (mainOrgId != null && mainOrgId != 0) {
							// 辅助资料按辅助资料过滤条件限定使用组织，其他基础资料按基础资料过滤条件
							if (flexItemProp instanceof AssistantProp) {
								AssistantProp assistantProp = (AssistantProp) flexItemProp;
								IAssistantDataService assistantDataService = (IAssistantDataService) ServiceFactory.getService(IAssistantDataService.class);
								QFilter filter = assistantDataService
										.getAssistantDataFilter(Long.parseLong(assistantProp.getAsstTypeId()), mainOrgId);
								filters.add(filter);
							} else {
								filters.add(baseDataService.getBaseDataFilter(entityName, mainOrgId));
							}
						}
						// A stored forbid-status field adds a filter excluding rows whose status
						// is "0".
						if (StringUtils.isNotBlank(forbidStatusKey) && !type.getProperty(forbidStatusKey).isDbIgnore())
							filters.add(new QFilter(forbidStatusKey, "!=", "0"));
						DynamicObject[] objectArr;
						// For org-controlled basedata with a main org, every filter is ANDed into
						// the first one, which is mutated. queryBaseData returns matching ids,
						// IDSet drops duplicates while keeping order, and the rows are then loaded
						// through a sub-type holding only id.
						if (baseDataService.checkBaseDataCtrl(entityName)) {
							if (mainOrgId == null || mainOrgId == 0) {
								objectArr = load(entityName, selectProperties, filters.toArray(new QFilter[0]));
							} else {
								QFilter filter = filters.get(0);
								for (int j = 1; j < filters.size(); ++j) {
									filter.and(filters.get(j));
								}
								DynamicObjectCollection collection = baseDataService.queryBaseData(entityName, mainOrgId, filter,
										selectProperties);
								IDSet idSet = new IDSet();
								collection.forEach((dynamicObject) -> idSet.add(dynamicObject.get("id")));
								objectArr = BusinessDataReader.load(idSet.toArray(), getSubEntityType(entityName, selectProperties), true);
							}
						} else {
							// For entities that are not org-controlled, assistant props are
							// narrowed to their assistant-type group by id.
							if (flexItemProp instanceof AssistantProp) {
								AssistantProp assistantProp = (AssistantProp) flexItemProp;
								filters.add(new QFilter("group", "=", Long.parseLong(assistantProp.getAsstTypeId())));
								basedataItem.setBizTag(assistantProp.getAsstTypeId());
							}
							objectArr = load(entityName, selectProperties, filters.toArray(new QFilter[0]));
						}

						// No match fails with the search value. Otherwise the first row's pk is
						// taken and remembered in basePKs.
						if (objectArr == null || objectArr.length == 0) {
							throw new KDBizException(ResManager.loadKDString("弹性域属性“{0}.{1}”找不到启用的数据“{2}”。",
									"ApiFlexValueReader_1", "mpscmm-msbd-scmcapi", new Object[] {
											flexProp.getDisplayName(), flexItemBaseProp.getDisplayName().toString(), fv[1] }));
						}
						
						DynamicObject idObject = (objectArr == null || objectArr.length <= 0) ? null : objectArr[0];
						if (idObject != null) {
							flexItemId = idObject.getPkValue();
							getBasePKs().put(basedataItem, flexItemId);
						}											
					}									
				}
				
                // 2.查询实体
				if(StringUtils.isNotBlank(flexItemId)) {
					Map<Object, DynamicObject> rets = BusinessDataReader.loadFromCache(new Object[] { flexItemId }, type);
					DynamicObject flexItemObj = rets.get(flexItemId);
					if (flexItemObj != null) {
						if(StringUtils.isBlank(forbidStatusKey) || !"0".equals(flexItemObj.getString(forbidStatusKey))) {
							flexObject.set(flexItemProp, flexItemObj);
							flexObject.set(flexItemProp.getName() + "_id", flexItemObj.getPkValue());
							validateAssistantPropWithOrgFilter(flexItemProp, flexItemObj,flexProp,flexItemBaseProp, fv);		
						}else {
							throw new KDBizException(ResManager.loadKDString("弹性域属性“{0}.{1}”不存在数据“{2}”。",
									"ApiFlexValueReader_3", "mpscmm-msbd-scmcapi", new Object[] {
											flexProp.getDisplayName(), flexItemBaseProp.getDisplayName().toString(), fv[1] }));
						}
					}else {
						// 按主键查不到数据，则报错
						throw new KDBizException(ResManager.loadKDString("弹性域属性“{0}.{1}”不存在数据“{2}”。",
								"ApiFlexValueReader_3", "mpscmm-msbd-scmcapi", new Object[] {
										flexProp.getDisplayName(), flexItemBaseProp.getDisplayName().toString(), fv[1] }));
					}
				}			
		 }//end BasedataProp
		}

		// The save returns the new flex id. That id is set on the object, and the object is cached
		// under the key so an identical request reuses it.
		Object flexId = FlexService.save(flexEntityType, flexObject);
		flexObject.set("id", flexId);
		cacheFlexValues.put(cacheKey, flexObject);
		log.info("----no cache found, save flexdata into db--(" + basedataProp.getName() + ", " + flexProp.getName()
				+ ", " + basePk + ")--" + flexId);

		return flexObject;
	}

	/**
	 * An empty control strategy is treated as "6". Strategies "5", "6" and "7" each pick a check,
	 * and any other value passes.
	 */
	private boolean validateAssistantPropByOrg(IDataEntityProperty flexItemProp, DynamicObject flexItemObj,
			Long mainOrgId, Optional<List<Long>> mainOrgSuperiorOrgs) {
		MainEntityType flexEntityType = (MainEntityType) ((AssistantProp) flexItemProp).getComplexType();

		boolean flag = true;

		// 控制策略为空，按缺省策略6（创建组织）处理。
		String flexItemCtrlStrategy = flexItemObj.getString(CTRLSTRATEGY);
		if (StringUtils.isEmpty(flexItemCtrlStrategy)) {
			flexItemCtrlStrategy = "6";
		}
		if (flexItemCtrlStrategy.equals("5")) {
			flag = validateAssistantPropByOrgForCLassOrg((AssistantProp) flexItemProp, mainOrgId, mainOrgSuperiorOrgs);
		}

		if (flexItemCtrlStrategy.equals("6")) {
			flag = validateAssistantPropByOrgForCreator(flexItemObj, flexEntityType, mainOrgId, mainOrgSuperiorOrgs);
		}

		if (flexItemCtrlStrategy.equals("7")) {
			flag = validateAssistantPropByOrgForPrivate(flexItemObj, flexEntityType, mainOrgId);
		}

		return flag;
	}

	private boolean validateAssistantPropByOrgForPrivate(DynamicObject flexItemObj, MainEntityType flexEntityType,
			Long mainOrgId) {
		// The item's main-org property must hold a DynamicObject; its pk must equal the bill's
		// main org exactly.
		Object value = flexEntityType.getProperty(flexEntityType.getMainOrg()).getValue(flexItemObj);
		Long flexPropOrgId = (Long) ((DynamicObject) value).getPkValue();

		return mainOrgId.equals(flexPropOrgId);
	}

	private boolean validateAssistantPropByOrgForCreator(DynamicObject flexItemObj, MainEntityType flexEntityType,
			Long mainOrgId, Optional<List<Long>> mainOrgSuperiorOrgs) {

		// Passes when the item's main org is the bill's main org or one of its cached superiors;
		// an empty Optional counts as an empty list.
		Object value = flexEntityType.getProperty(flexEntityType.getMainOrg()).getValue(flexItemObj);
		Long flexPropOrgId = (Long) ((DynamicObject) value).getPkValue();

		return mainOrgId.equals(flexPropOrgId)
				|| mainOrgSuperiorOrgs.orElseGet(() -> new ArrayList<>(0)).contains(flexPropOrgId);
	}

	private boolean validateAssistantPropByOrgForCLassOrg(AssistantProp flexItemProp, Long mainOrgId,
			Optional<List<Long>> mainOrgSuperiorOrgs) {
		// Loads the assistant-data group with only its createorg field, keyed by the prop's
		// assistant type id, and compares that org with the main org and its superiors.
		Long asstTypeId = Long.parseLong(flexItemProp.getAsstTypeId());

		DynamicObjectType type = getSubEntityType(BOS_ASSISTANTDATAGROUP, CREATEORG);
		Map<Object, DynamicObject> data = BusinessDataReader.loadFromCache(new Object[] { asstTypeId }, type);

		DynamicObject groupDynamicObject = data.get(asstTypeId);

		Long flexPropOrgId = (Long) ((DynamicObject) groupDynamicObject.get(CREATEORG)).getPkValue();

		return mainOrgId.equals(flexPropOrgId)
				|| mainOrgSuperiorOrgs.orElseGet(() -> new ArrayList<>(0)).contains(flexPropOrgId);
	}

	/**
	 * 验证弹性域属性在组织过滤下是否存在
	 * 
	 * @param flexItemProp      弹性域属性
	 * @param flexItemObj       弹性域属性对应的数据
	 * @param flexProp          弹性域字段
	 * @param flexItemBaseProp  基础资料字段
	 * @param fv                基础资料值
	 */
	public void validateAssistantPropWithOrgFilter(IDataEntityProperty flexItemProp, DynamicObject flexItemObj,
			FlexProp flexProp, BasedataProp flexItemBaseProp, String[] fv) {
		// Only assistant props are checked. A failed org check throws the same "does not exist"
		// error used when the pk is missing.
		if (flexItemProp instanceof AssistantProp) {
			boolean validated = checkAssistantData(flexItemProp, flexItemObj);
			if (!validated) {
				throw new KDBizException(ResManager.loadKDString("弹性域属性“{0}.{1}”不存在数据“{2}”。",
						"ApiFlexValueReader_3", "mpscmm-msbd-scmcapi", new Object[] { flexProp.getDisplayName(),
								flexItemBaseProp.getDisplayName().toString(), fv[1] }));
			}

		}
	}

	private boolean checkAssistantData(IDataEntityProperty flexItemProp, DynamicObject flexItemObj) {
		// No main org means no org restriction, so the check passes.
		Long mainOrgId = this.tileDynamicObject.getMainOrgId();// 主实体数据使用组织
		if (mainOrgId == null) {
			return true;
		}

		// 辅助资料按组织过滤，上级组织只查询一次并缓存
		IAssistantDataService iAssistantDataService = (IAssistantDataService) ServiceFactory
				.getService("IAssistantDataService");
		// Superiors are fetched once per reader, using the control view of the assistant type of
		// the first item checked.
		if (!isCacheMainOrgSuperiorOrgs()) {
			String viewId = iAssistantDataService
					.getAssistantDataCtrlView(Long.parseLong(((AssistantProp) flexItemProp).getAsstTypeId()));
			IOrgService orgService = (IOrgService) ServiceFactory.getService(IOrgService.class);
			List<Long> allSuperiorOrgs = orgService.getAllSuperiorOrgs(viewId, mainOrgId);

			setCacheMainOrgSuperiorOrgs(true);
			setMainOrgSuperiorOrgs(Optional.ofNullable(allSuperiorOrgs));
		}

		return validateAssistantPropByOrg(flexItemProp, flexItemObj, mainOrgId, getMainOrgSuperiorOrgs());
	}

	/**
	 * Keeps ids in first-seen order while discarding repeats, e.g. adding 5, 7, 5 yields [5, 7].
	 */
	private static class IDSet {
		private final Set<Object> sameSet = new HashSet<>(16);
		private final List<Object> idList = new ArrayList<>(10);

		void add(Object obj) {
			if (sameSet.add(obj)) {
				idList.add(obj);
			}
		}

		Object[] toArray() {
			return idList.toArray();
		}
	}

	/**
	 * Builds a partial entity type from comma-separated property names, trimming spaces: "id,
	 * name" gives {id, name}.
	 */
	private static DynamicObjectType getSubEntityType(String entityName, String selectProperties) {
		String[] properties = selectProperties.split(",");
		Set<String> select = new HashSet<>(properties.length);
		for (String prop : properties) {
			select.add(prop.trim());
		}
		return EntityMetadataCache.getSubDataEntityType(entityName, select);
	}

	/**
	 * Loads matching rows through the business data cache and returns them as an array in the
	 * map's iteration order.
	 */
	public DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		return BusinessDataReader.loadFromCache(entityName, selectProperties, filters).values()
				.toArray(new DynamicObject[0]);
	}
}
