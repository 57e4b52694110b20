/*
 * Runs asynchronous price fetching for a bill form when fields that serve as price basis change,
 * then writes the fetched prices back into the bill. On load, the active price-factor settings for
 * this bill are turned into a page-cache string that maps each price position to its basis fields.
 * A field change is matched against that string to find the affected positions. The positions are
 * then checked for completeness and given ids, the progress bar is started, and the positions are
 * handed to the async handler. The handler calls quote, which clones the bill, asks the price
 * service and stores a flattened JSON result in the page cache. onProgress polls for that result
 * on each tick and writes it back with updateView. Polling stops after 60 empty polls, or when the
 * form is no longer editable. The page cache is the state shared across requests, while
 * listenFieldsMap and priceMapKey are per-instance copies of what it holds.
 */
package kd.mpscmm.msbd.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.mpscmm.msbd.business.helper.FetchPriceHelper;
import kd.mpscmm.msbd.business.helper.SysParamHelper;
import kd.mpscmm.msbd.business.service.AbstractMServiceAsyncHandler;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 以此插件为基类的业务单据，可触发 自动取价服务,并更新单据。
 * 参考方式：
 * 1、业务单据继承此插件
 * 2、若需特殊监听某个字段的变动来触发取价，则重写 addSpecialListenFields(Set<String> specialListenKeys)方法
 * 3、业务单据如若某些条件下的单据禁止自动取价，则重写 cancelAutoQuote() 方法
 * 4、业务若需要自动取价后触发更新，则可在afterUpdateView()方法里面自行实现
 * 5、重写isCloseListener方法，非必要情况，尽量不要关闭
 */
@SdkDeprecated
public class AbstractAutoQuotePlugin extends AbstractBillPlugIn implements ProgresssListener {

	private static final Log log = LogFactory.getLog(AbstractAutoQuotePlugin.class);

	/**
	 * Page-cache key for the listen string, shaped like
	 * "billentry:material,qty$$headposition:customer": segments are joined by "$$" and each maps a
	 * position to its comma-separated basis fields.
	 */
	private static final String LISTEN_KEY = "AUTO_QUOTE_LISTEN";
	private static final String SEPARATOR = ",";
	/**
	 * String.split takes a regex, so "$" must be escaped here, while REGEX_SPLIT is the literal
	 * form used by String.join when the same string is built.
	 */
	public static final String RESULT_SPLIT = "\\$\\$";
	public static final String REGEX_SPLIT = "$$";
	private static final String QUOTE_FACTOR_NAME = "plat_quotefactor";
	private static final String QUOTE_FACTOR_PROPERTIES = "id,quotebill,priceposition,status,enable,entryentity.quotefactornumber";
	private static final String PROGRESS_START_KEY = "PROGRESS_START";
	private static final String PROGRESS_START = "start";
	/**
	 * Prefix of the page-cache key for price-condition maps; the full key is "PRICE_MAP," followed
	 * by the markKey built in getPriceMapKeyFromCache.
	 */
	private static final String PRICE_MAP_KEY = "PRICE_MAP";
	private static final String QUOTE_RESULT_CACHE_KEY = "QUOTE_RESULT";
	private static final String QUOTE_RESULT_SEPARATOR = "\\$\\$";
	/**
	 * Counts consecutive polls that found no result; after INVALID_POLLING_MAX_NUM of them the
	 * progress bar is stopped.
	 */
	private static final String INVALID_POLLING_NUM_KEY = "INVALID_POLLING_NUM";
	private static final int INVALID_POLLING_MAX_NUM = 60;

	private static final String ORG_ID_KEY = "orgId";
	private static final String BILL_ID_KEY = "billId";
	private static final String HEAD_IS_COVER_KEY = "headIsCover";
	private static final String QUOTE_ENTRY_MAP_KEY = "entryMap";
	private static final String QUOTE_HEAD_MAP_KEY = "headMap";
	private static final String ENTRY_IS_COVER_KEY = "entryIsCover";
	private static final String PRICEPOSITION = "priceposition";
	/**
	 * Fixed keys of a flattened result map. Any other top-level key in a cached result is treated
	 * by updateView as a nested result for a further position.
	 */
	private static final String[] RESULT_KEYS = new String[]{ORG_ID_KEY, BILL_ID_KEY, HEAD_IS_COVER_KEY, QUOTE_ENTRY_MAP_KEY, QUOTE_HEAD_MAP_KEY, ENTRY_IS_COVER_KEY, PRICEPOSITION};

	/**
	 * While this key holds "true", propertyChanged ignores changes, so that values written back
	 * from a result do not start another fetch; it is only set when isCloseListener returns true.
	 */
	private static final String STOP_CHANGE_KEY = "stopChange";
	private static final String STOP_CHANGE = "true";

	/**
	 * 监听字段,由业务实现
	 */
	private final Set<String> specialListenFields = initSpecialListenFields();


	/**
	 * 内存中缓存的监听字段，单据每次加载时初始化，不持久化
	 */
	private Map<String, Set<String>> listenFieldsMap = null;


	/**
	 * 内存中缓存的取价依据的字段，单据每次加载时初始化，不持久化
	 */
	private Map<String, Map<Long, Map<String, Object>>> priceMapKey;

	/**
	 * 单据默认取价方案缓存
	 */
	private static final String DEFAULTPOSITION = "defaultposition";

	@Override
	public void registerListener(EventObject e) {
		// Without the progress bar control nothing is polled, and startProgress later returns
		// false, which stops propertyChanged before any fetch.
		ProgressBar progressBar = getProgressBar();
		if (progressBar != null) {
			progressBar.addProgressListener(this);
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		// Loads or clears the listen configuration before data binding, so propertyChanged can
		// find positions in the page cache.
		if (canEditStatus() || !cancelAutoQuote()) {
			initAutoQuoteListenField();
		}
	}

	/**
	 * 特殊字段或不为空字段值变化时，发起异步线程取价
	 * @param e
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// 回填取价结果期间不再触发取价
		String stopChange = (String) getPageCache().get(STOP_CHANGE_KEY);
		// Set by updateViewByPosition for the time it writes entry values back.
		if (STOP_CHANGE.equals(stopChange)) {
			return;
		}
		// 取消自动取价时
		if (cancelAutoQuote()) {
			return;
		}
		IDataEntityProperty property = e.getProperty();
		String name = property.getName();
		// Positions whose cached field list contains this field name; empty when no listen string
		// is cached.
		Set<String> pricePostions = getPricePositonsByProperty(name);
		//找到特殊字段非空发起的取价方案
		if (pricePostions.size() == 0) {
			// A field that belongs to no position only starts a fetch when a subclass listed it in
			// addSpecialListenFields.
			if (specialListenFields.isEmpty() || !specialListenFields.contains(name)) {
				return;
			}
		} else {//找到关联的取价方案
			// 特殊字段不作为非空字段处理
			if (!specialListenFields.contains(name) && isChangeNull(e.getChangeSet())) {
				// A basis field that was cleared (null, blank string, zero amount or zero id) does
				// not start a fetch, unless it is also a special field.
				return;
			}
		}
		// A special field with no configured position falls back to the bill's default position.
		if (pricePostions.size() == 0) {
			//默认取价方案从缓存取，缓存中没有时再设置缓存
			String defaultPosition = getQuoteBillEntryNumber();
			if(StringUtils.isEmpty(defaultPosition)){
				log.info("auto quote fail,defaultPosition is not exists");
				return;
			}
			pricePostions.add(defaultPosition);
		}

		List<String> finalPositions = new ArrayList<>(pricePostions.size());
		for(String position:pricePostions){
			//触发字段和依据字段校验
			if (isFieldsInvalid(null, position)) {
				continue;
			}
			// 触发了取价依据，则补充PK，确保后续取价服务生成的数据能更新回去
			addPkValue(position);
			finalPositions.add(position);
		}
		// Starts polling if it is not already running; with no progress bar the fetch is
		// abandoned, though ids added above stay on the bill.
		if (!isOnProgress() && !startProgress()) {
			return;
		}
		if(finalPositions.size()>0) {
			// otherParam starts empty here and is filled in quote with the appointed positions and
			// per-position inputs.
			asyncQuoteHandler.propertyChanged(e, getPageCache(), finalPositions, new HashMap<>());
		}
	}

	/**
	 * 拓展业务取价异步handler，指向取价的方案有不同的取价入参
	 */
	private final AbstractMServiceAsyncHandler asyncQuoteHandler = new AbstractMServiceAsyncHandler() {
		@Override
		public String getResultCacheKey() {
			return QUOTE_RESULT_CACHE_KEY;
		}

		@Override
		public String serviceResult2PageCache(Object mServiceResult) {
			// Service result keyed by org id; inner keys are "$$"-joined strings of bill id, row
			// id, position and field, or bill id and field for header values.
			Map<Long, Map<String, Object>> result = (Map<Long, Map<String, Object>>) mServiceResult;
			if (result.isEmpty()) {
				return null;
			}
			//Map<单据ID$单据体ID$取价方案$字段名称,价格>
			//mapheadValue<单据ID$字段名称,字段值>
			Map<String, Object> pageCacheMap = new HashMap<>(8);
			String billEntityType = getQuoteBillNumber();
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(billEntityType);
			// A true return means no org, no bill id or no field values, so nothing is cached for
			// onProgress to pick up.
			if(buildResultMap(result,pageCacheMap,entityType)){
				return null;
			}
			return SerializationUtils.toJsonString(pageCacheMap);
		}

		// Flattens one org-keyed service result into pageCacheMap under the RESULT_KEYS names,
		// recursing for nested per-position results; returns true when the result is incomplete.
		private boolean buildResultMap(Map<Long, Map<String, Object>> result,Map<String, Object> pageCacheMap,MainEntityType entityType){
			String orgId = null;
			String billId = null;
			// A:更新空值，B:全部更新（覆盖）
			String isCover = "A";

			// Row id string to field-to-value map; entryIsCoverMap holds each row's A/B cover flag
			// separately.
			Map<String, Map<String, Object>> entryMap = new HashMap<>();
			Map<String, String> entryIsCoverMap = new HashMap<>();

			Map<String, Object> headMap = new HashMap<>();

			for (Map.Entry<Long, Map<String, Object>> entry : result.entrySet()) {
				Map<String, Object> value = entry.getValue();
				if (value == null) {
					continue;
				}
				// With several orgs in the result, the values from the last org iterated are kept.
				orgId = entry.getKey().toString();
				for (Map.Entry<String, Object> subEntry : value.entrySet()) {
					String key = subEntry.getKey();
					String[] split = key.split(RESULT_SPLIT);
					// For example "1001$$2002$$billentry$$price" splits into four parts: bill
					// 1001, row 2002, field price. The position part is not used here.
					if (split.length == 4) {
						billId = split[0];
						String entryId = split[1];
						String field = split[3];
						// "iscover" is a pseudo-field carrying the row's cover flag rather than a
						// value to write.
						if ("iscover".equals(field)) {
							entryIsCoverMap.put(entryId, (String)subEntry.getValue());
							continue;
						}
						Map<String, Object> fieldMap = entryMap.get(entryId);
						if (fieldMap == null) {
							fieldMap = new HashMap<>();
						}
						fieldMap.put(field, subEntry.getValue());
						entryMap.put(entryId, fieldMap);
						continue;
					}
					// Two parts, such as "1001$$amount", address a header field of bill 1001.
					if (split.length == 2) {
						billId = split[0];
						String field = split[1];
						if ("iscover".equals(field)) {
							isCover = (String)subEntry.getValue();
							continue;
						}
						headMap.put(field, subEntry.getValue());
						continue;
					}
					//特殊场景多定价服务：一单据多取价方案
					if (split.length == 1){
						//若是多取价方案，则递归
						if(("headposition".equals(split[0]) || entityType.getAllEntities().containsKey(split[0]))
								&& subEntry.getValue() != null && subEntry.getValue() instanceof Map){
							// The nested map is stored under its position name before recursion
							// and stays there whatever the recursive call returns; updateView
							// later finds it as a non-RESULT_KEYS key.
							Map<String, Object> subPageCacheMap = new HashMap<>(8);
							pageCacheMap.put(split[0],subPageCacheMap);
							Map<String, Object> subResultDetail = (Map<String, Object>)subEntry.getValue();
							Map<Long,Map<String, Object>> subResult = Collections.singletonMap(entry.getKey(),subResultDetail);
							buildResultMap(subResult,subPageCacheMap,entityType);
						}
						// Tells updateViewByPosition which position this map belongs to.
						if("priceposition".equals(split[0])){
							pageCacheMap.put("priceposition",subEntry.getValue());
						}
					}
				}
			}
			// headIsCover stays "A" (fill blanks only) unless the result carried a header
			// "iscover" value.
			if (orgId == null || billId == null || (entryMap.isEmpty() && headMap.isEmpty())) {
				return true;
			}
			pageCacheMap.put(ORG_ID_KEY, orgId);
			pageCacheMap.put(BILL_ID_KEY, billId);
			pageCacheMap.put(HEAD_IS_COVER_KEY, isCover);
			pageCacheMap.put(QUOTE_ENTRY_MAP_KEY, entryMap);
			pageCacheMap.put(QUOTE_HEAD_MAP_KEY, headMap);
			pageCacheMap.put(ENTRY_IS_COVER_KEY, entryIsCoverMap);
			return false;
		}

		@Override
		public Object invokeService() {
			// With an empty position list, quote finds no confirmed positions and returns null.
			return quote(new ArrayList<>(),new HashMap<>());
		}

		@Override
		public Object invokeService(List<String> positions, Map<String, Object> otherParam) {
			return quote(positions,otherParam);
		}

		@Override
		public void dualException(Exception mServiceException) {
		}
	};

	/**
	 * 进度条执行监听，可获取异步线程的取价结果并将结果更新回单据
	 *
	 * @param progressEvent
	 */
	@Override
	public void onProgress(ProgressEvent progressEvent) {
		ProgressBar source = (ProgressBar) progressEvent.getSource();
		// Several progress bars may share a form; only ticks from this plugin's bar are handled.
		if (!source.getKey().equals(getProgressBarKey())) {
			return;
		}
		// Polling continues only while the bill is editable and auto quote is not cancelled;
		// otherwise the bar is stopped below.
		if (canEditStatus() && !cancelAutoQuote()) {
			String quoteResult = getAutoQuoteResult();
			if (!StringUtils.isEmpty(quoteResult)) {
				long startTime = System.currentTimeMillis();
				// A result resets the empty-poll counter, so the limit counts only consecutive
				// empty polls.
				putCache(INVALID_POLLING_NUM_KEY, "0");
				// 拓展取价服务后的更新单据
				Set<String> pricePositons = updateView(quoteResult);
				// Callbacks run whenever at least one price position was updated.
				if (pricePositons != null && pricePositons.size() > 0) {
					// The general callback runs once, then the per-position callback runs once for
					// each position that was written.
					afterUpdateView();
					for (String position : pricePositons) {
						afterUpdateView(position);
					}
					log.info("【自动取价】刷新页面完成，pageId=" + getPageCache().getPageId() + "，耗时：" + (System.currentTimeMillis() - startTime));
				}
			} else {
				// startProgress sets the counter to "0", so each empty poll adds one and the 60th
				// stops the bar. When the key is absent the counter becomes 1 without a limit
				// check.
				String invalidNumStr = getCache(INVALID_POLLING_NUM_KEY);
				int newInvalidNum = 1;
				if (invalidNumStr != null) {
					newInvalidNum = Integer.parseInt(invalidNumStr) + 1;
					if (newInvalidNum >= getInvalidPollingMaxNum()) {
						stopProgress();
						return;
					}
				}
				putCache(INVALID_POLLING_NUM_KEY, String.valueOf(newInvalidNum));
			}
			return;
		}
		// View mode or cancelled auto quote ends polling.
		stopProgress();
	}

	/**
	 * 放入页面缓存
	 *
	 * @param key
	 * @param value
	 */
	public void putCache(String key, String value) {
		IPageCache pageCache = getPageCache();
		// With no page cache the value is silently dropped; getCache then returns null.
		if (pageCache != null) {
			pageCache.put(key, value);
		}
	}

	/**
	 * 获取页面缓存
	 *
	 * @param key
	 * @return
	 */
	public String getCache(String key) {
		IPageCache pageCache = getPageCache();
		if (pageCache == null) {
			return null;
		}
		return pageCache.get(key);
	}

	/**
	 * 移除页面缓存
	 *
	 * @param key
	 */
	public void removeCache(String key) {
		IPageCache pageCache = getPageCache();
		if (pageCache == null) {
			return;
		}
		pageCache.remove(key);
	}

	/**
	 * 获取主单组织字段的标识，若组织字段不是该标识则重写
	 *
	 * @return
	 */
	protected String getMainOrgKey() {
		// The returned key is used to read the org in isAutoQuote, getQuoteParam and updateView.
		return null;
	}

	/**
	 * 获取单据默认取价方案，优先从页面缓存读取
	 *
	 * @return
	 */
	protected String getQuoteBillEntryNumber() {
		// Only a non-empty cached value is reused; an empty default is cached but fetched again on
		// the next call.
		if (StringUtils.isNotEmpty(getPageCache().get(DEFAULTPOSITION))) {
			return getPageCache().get(DEFAULTPOSITION);
		}
		// The empty map passes no extra conditions to the default-position lookup.
		String defaultPosition = FetchPriceHelper.fetchDefaultPricePosition(getQuoteBillNumber(), new HashMap<>());
		getPageCache().put(DEFAULTPOSITION, defaultPosition);
		return defaultPosition;
	}

	/**
	 * 根据销售域、采购域的系统参数判断是否开启自动取价
	 *
	 * @return
	 */
	protected boolean isAutoQuote() {
		String quoteOrgProperty = getMainOrgKey();
		DynamicObject org = (DynamicObject) getModel().getValue(quoteOrgProperty);
		// A bill with no org never auto-quotes.
		if (org == null) {
			return false;
		}
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(getQuoteBillNumber());
		// The app of the bill's entity type decides which system parameter is read; bills of any
		// other app always auto-quote.
		if ("sm".equals(dataEntityType.getAppId())) {
			Boolean isautoquote = (Boolean) SysParamHelper.getSysParam4sm((Long) org.getPkValue(), "isautoquote");
			// A missing parameter counts as switched off.
			if (isautoquote == null) {
				return false;
			}
			return isautoquote.booleanValue();
		}
		if ("pm".equals(dataEntityType.getAppId())) {
			Boolean isautoquote = (Boolean) SysParamHelper.getSysParam4pm((Long) org.getPkValue(), "isautoquote");
			if (isautoquote == null) {
				return false;
			}
			return isautoquote.booleanValue();
		}
		return true;
	}

	/**
	 * 是否关闭监听器，默认不关闭
	 *
	 * @return
	 */
	protected boolean isCloseListener() {
		return false;
	}

	/**
	 * 单据标识
	 *
	 * @return
	 */
	protected String getQuoteBillNumber() {
		// The model's entity name serves as the bill number in factor queries, metadata lookups
		// and price calls.
		String name = getModel().getDataEntityType().getName();
		return name;
	}

	/**
	 * 由业务实现，添加特殊非空的字段列表
	 *
	 * @param specialListenKeys
	 */
	protected void addSpecialListenFields(Set<String> specialListenKeys) {
	}

	/**
	 * 业务实现，禁用自动取价逻辑。若某些条件下的单据禁止取价，则重写此方法 ，默认关闭！
	 *
	 * @return true 关闭 ,false 开启(默认)
	 */
	protected boolean cancelAutoQuote() {
		return false;
	}

	/**
	 * 取价更新后回调方法，比如业务单据更新完金额之后，保存等操作都可以写在这个方法里
	 */
	protected void afterUpdateView() {
	}

	protected void afterUpdateView(String pricePostion) {
	}

	/**
	 * Key of the form's progress bar control used for polling.
	 */
	protected String getProgressBarKey() {
		return "autoquotebar";
	}

	/**
	 * 初始化监听字段的值，包含业务监听字段、取价依据字段
	 */
	private void initAutoQuoteListenField() {
		if (isAutoQuote()) {
			// Config is queried only once per page while neither the memory map nor the page cache
			// holds it.
			if (listenFieldsMap == null && getCache(LISTEN_KEY) == null) {
				cacheListenFields();
			}
		} else {
			// Clearing both copies makes getPricePositonsByProperty return nothing, so later
			// changes start no fetch.
			this.listenFieldsMap = null;
			removeCache(LISTEN_KEY);
		}
	}

	private boolean isLongBlank(Long rowId) {
		// Null or 0 means an id has not been assigned yet.
		return rowId == null || 0 == rowId;
	}

	private boolean isChangeNull(ChangeData[] changeSet) {
		// True as soon as any change in the set has a blank new value.
		for (ChangeData data : changeSet) {
			Object newValue = data.getNewValue();
			if (isFieldBlank(newValue)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param  otherParam   取价入参,若需要传指定取价方案，则另外传
	 * @param  positions   调用的取价服务的取价方案，即取某个取价方案的价格
	 * @return 取价结果，无法取价时为null
	 */
	private Object quote(List<String> positions,Map<String, Object> otherParam) {
		//有效可使用取价方案
		List<String> confirmPositions= new ArrayList<>();
		Map<Long, List<DynamicObject>> param = new HashMap<>();
		// Each position gets its own cloned parameters; positions whose fields are incomplete or
		// whose org is missing yield an empty map and are dropped.
		for(String position:positions){
			param = getQuoteParam(true,position);
			if(!param.isEmpty()){
				confirmPositions.add(position);
			}
		}
		if(confirmPositions.isEmpty()){
			return null;
		}
		if(otherParam == null) {
			otherParam = new HashMap<>();
		}
		// For confirmed ["billentry","headposition"], the appointed default is "billentry" and the
		// others string is "billentry,headposition".
		otherParam.put("appoint_default_priceposition",confirmPositions.get(0));
		//指定取价方案
		otherParam.put("appoint_other_priceposition",String.join(",",confirmPositions));
		// The cache key is built from the requested positions, not only the confirmed ones.
		Map<Long, Map<String, Object>> priceMapKeyFromCache = getPriceMapKeyFromCache(param.keySet(),otherParam,positions);
		if(priceMapKeyFromCache == null){
			log.info("【自动取价】取价服务queryMapKeyIgnoreExp获取数据失败");
			return null;
		}

		// getQuoteParam puts a single org key into the map, so this takes that org.
		Long orgID = param.keySet().iterator().next();
		// The service-side default may differ from the first confirmed position; an empty answer
		// means no price can be fetched.
		String defaultPosition = FetchPriceHelper.confirmDefaultPostion(priceMapKeyFromCache.get(orgID),otherParam);

		if (kd.bos.util.StringUtils.isEmpty(defaultPosition)) {
			return null;
		}

		// The default position's inputs go in as the main properties map; every other confirmed
		// position's inputs are placed in otherParam under the position name.
		Map<Long, List<Map<String, Object>>> propertiesMap = FetchPriceHelper.buildMap4EntryByPosition(priceMapKeyFromCache, param, defaultPosition);
		Map<Long, List<Map<String, Object>>> propertiesMap_o;
		//首先将其放到一个默认的位置，其它的再补足
		for(String otherPosition :confirmPositions) {
			if(otherPosition.equals(defaultPosition))
				continue;
			propertiesMap_o = FetchPriceHelper.buildMap4EntryByPosition(priceMapKeyFromCache, param, otherPosition);
			otherParam.put(otherPosition,propertiesMap_o);
		}
		otherParam.put("auto","1");
		return FetchPriceHelper.fetchPrice(getQuoteBillNumber(), propertiesMap, otherParam);
	}

	/**
	 * Gives the bill and every new row of an entry position an id, so service result keys can be
	 * matched back to them.
	 */
	private void addPkValue(String position) {
		// 给新增行添加主键
		long startTime = System.currentTimeMillis();
		List<DynamicObject> todoEntryList = new ArrayList<>();
		IDataModel model = getModel();
		DynamicObject bill = model.getDataEntity(true);
		Long billId = (Long) bill.getPkValue();
		if (isLongBlank(billId)) {
			// The bill id is set through the model, while row ids below are set directly on the
			// row objects.
			model.setValue("id", DBServiceHelper.genGlobalLongId());
		}
		// Header positions only need the bill id.
		if (FetchPriceHelper.isEntryPosition(position)) {
			DynamicObjectCollection entry = bill.getDynamicObjectCollection(position);
			if (entry != null) {
				for (DynamicObject row : entry) {
					Long entryId = (Long) row.getPkValue();
					if (isLongBlank(entryId)) {
						todoEntryList.add(row);
					}
				}
			}
			int idCount = todoEntryList.size();
			if (idCount == 0) {
				// No new rows: returns before logging.
				return;
			}
			// One batch of ids, assigned to the blank rows in their entry order.
			long[] longIds = DBServiceHelper.genLongIds(null, todoEntryList.size());
			for (int i = 0; i < todoEntryList.size(); i++) {
				DynamicObject row = todoEntryList.get(i);
				row.set("id", longIds[i]);
			}
		}
		log.info("【自动取价】pageId=" + getPageCache().getPageId() + "，补充ID耗时：" + (System.currentTimeMillis() - startTime));
	}

	/**
	 * 构建取价入参
	 *
	 * @param isNeedClone
	 * @return key 为 orgId 组织ID
	 */
	protected Map<Long, List<DynamicObject>> getQuoteParam(boolean isNeedClone) {
		// Uses the bill's default position.
		return getQuoteParam(isNeedClone, getQuoteBillEntryNumber());
	}

	/**
	 * 构建指定取价方案的取价入参
	 *
	 * @param isNeedClone
	 * @return key 为 orgId 组织ID
	 */
	private Map<Long, List<DynamicObject>> getQuoteParam(boolean isNeedClone,String position) {
		IDataModel model = getModel();
		DynamicObject bill = model.getDataEntity(true);
		DynamicObject cloneBill = bill;
		if (isNeedClone) {
			cloneBill = (DynamicObject) OrmUtils.clone(bill, true, false);// 复制一份数据供异步线程或者接口使用，避免与当前页面model共用同一份
		}
		// Completeness is checked on the clone, the same data the async call will use.
		if (isFieldsInvalid(cloneBill,position)) {
			log.info("【自动取价】异步线程字段完备性校验不通过");
			return Collections.emptyMap();
		}
		// One org key mapped to a single-element list holding the clone.
		Map<Long, List<DynamicObject>> param = new HashMap(4);
		List<DynamicObject> list = new ArrayList<>(1);
		list.add(cloneBill);
		DynamicObject org = cloneBill.getDynamicObject(getMainOrgKey());
		if (org == null) {
			log.info("【自动取价】获取取价组织失败");
			return Collections.emptyMap();
		}
		param.put((Long) org.getPkValue(), list);
		return param;
	}

	/**
	 * 缓存priceMapKey，目的是一定程度上减轻取价服务的访问压力
	 *
	 * @param orgIds
	 * @param otherParam 其它参数
	 * @param positions 取价方案（可多个）
	 * @return map，result里的<取价依据，值> 代表根据这个key去取主数据价格维护的价格，为null代表无法取价
	 */
	private Map<Long, Map<String, Object>> getPriceMapKeyFromCache(Set<Long> orgIds,Map<String, Object> otherParam,List<String> positions) {
		// For orgIds {100} and positions [a, b], markKey is "100,a,b"; joining a single string
		// returns it unchanged.
		String positionKey = String.join(",",positions);
		StringBuilder markKeyBuilder = new StringBuilder();
		orgIds.forEach(e -> markKeyBuilder.append(e).append(","));
		String markKey = markKeyBuilder.append(String.join(",", positionKey)).toString();

		// Lookup order: instance map, then page-cache JSON, then the price service.
		if (priceMapKey != null) {
			if (priceMapKey.containsKey(markKey)) {
				return priceMapKey.get(markKey);
			}
		} else {
			priceMapKey = new HashMap<>();
		}
		String priceMapStrKey = new StringBuilder(PRICE_MAP_KEY).append(SEPARATOR).append(markKey).toString();
		String priceMapStr = getCache(priceMapStrKey);
		if (priceMapStr != null) {
			// JSON object keys come back as strings and are turned back into Long org ids.
			Map<String, Map<String, Object>> temp = (Map) SerializationUtils.fromJsonString(priceMapStr, Map.class);
			Map<Long, Map<String, Object>> priceMapResultKey = new HashMap<>(temp.size() << 1);
			for (Map.Entry<String, Map<String, Object>> mapEntry : temp.entrySet()) {
				priceMapResultKey.put(Long.parseLong(mapEntry.getKey()), mapEntry.getValue());
			}
			priceMapKey.put(markKey, priceMapResultKey);
			return priceMapResultKey;
		}
		Map<Long, Map<String, Object>> map = FetchPriceHelper.fetchPriceConditonKey(orgIds, getQuoteBillNumber(), otherParam);
		// A null answer is not cached, so the next call asks the service again.
		if (map == null) {
			return null;
		}
		putCache(priceMapStrKey, SerializationUtils.toJsonString(map));
		priceMapKey.put(markKey, map);
		return map;
	}

	/**
	 * 缓存priceMapKey，目的是一定程度上减轻取价服务的访问压力
	 *
	 * @param orgIds
	 * @return map，result里的<取价依据，值> 代表根据这个key去取主数据价格维护的价格，为null代表无法取价
	 */
	protected Map<Long, Map<String, Object>> getPriceMapKeyFromCache(Set<Long> orgIds) {
		// Empty parameters and positions give a markKey of just the org ids followed by commas.
		return getPriceMapKeyFromCache(orgIds,new HashMap(),new ArrayList());
	}

	/**
	 * 获取异步线程取回的取价结果，一般情况下，当前页面都会有异步线程异步调用取价服务后出来的数据。
	 *
	 * @return
	 */
	private String getAutoQuoteResult() {
		return asyncQuoteHandler.getResultFromCache(getPageCache());
	}

	/**
	 * 刷新页面值，重点
	 *
	 * @param quoteResult
	 */
	private Set<String> updateView(String quoteResult) {
		log.info("获取自动取价服务数据，pageId=" + getPageCache().getPageId() + "，quoteResult=" + quoteResult);
		IDataModel model = getModel();
		// Parses the JSON written by serviceResult2PageCache.
		Map<String, Object> result = (Map) SerializationUtils.fromJsonString(quoteResult, Map.class);
		Set<String> keySet = result.keySet();
		// 其它取价位置的key
		Set<String> otherPositonResultSet = new HashSet<>();
		// Non-fixed keys hold nested results for further positions, such as "headposition" or an
		// entry name.
		keySet.forEach(key -> {
			if (Arrays.stream(RESULT_KEYS).noneMatch(k -> key.equals(k))) {
				otherPositonResultSet.add(key);
			}
		});

		DynamicObject org = (DynamicObject) model.getValue(getMainOrgKey());
		if (org == null) {
			return null;
		}
		Long orgId = (Long) org.getPkValue();
		String quoteOrgId = (String) result.get(ORG_ID_KEY);
		// A result fetched before the org was changed no longer matches and is discarded entirely.
		if (!orgId.toString().equals(quoteOrgId)) {
			return null;
		}
		Set<String> positions = new HashSet<>();
		// 先更新主取价方案的结果，再更新其它取价方案的结果
		String position = updateViewByPosition(result);
		if (StringUtils.isNotEmpty(position)) {
			positions.add(position);
		}
		for (String otherPosition : otherPositonResultSet) {
			// Nested keys whose value is not a map are skipped.
			if(result.get(otherPosition) instanceof Map) {
				Map<String, Object> otherPostionResult = (Map<String, Object>)result.get(otherPosition);
				String position_s = updateViewByPosition(otherPostionResult);
				positions.add(position_s);
			}
		}
		log.info("自动取价服务页面刷新完成。");
		return positions;
	}

	/**
	 * 按取价方案将取价结果回填到单据
	 *
	 * @param result
	 */
	private String updateViewByPosition(Map<String, Object> result) {
		// 取价方案
		String pricePosition = (String)result.get(PRICEPOSITION);
		// A map without a position writes nothing and returns null.
		if (StringUtils.isEmpty(pricePosition)) {
			return null;
		}
		String quoteBillId = (String)result.get(BILL_ID_KEY);
		DynamicObject bill = getModel().getDataEntity(true);
		Long billId = (Long) bill.getPkValue();
		// A result built for another bill id is ignored.
		if (billId == null || !billId.toString().equals(quoteBillId)) {
			return null;
		}
		// "B" overwrites header fields; anything else fills only fields that are blank by
		// isFieldBlank.
		boolean headIsCover = "B".equals(result.get(HEAD_IS_COVER_KEY));
		Map<String, Object> quoteHeadMap = (Map<String, Object>)result.get(QUOTE_HEAD_MAP_KEY);
		if (quoteHeadMap != null) {
			for (Map.Entry<String, Object> quoteHeadField : quoteHeadMap.entrySet()) {
				String key = quoteHeadField.getKey();
				Object oldValue = getModel().getValue(key);
				if(headIsCover || isFieldBlank(oldValue)) {
					Object newValue = quoteHeadField.getValue();
					// For a reference field, a numeric zero from the service is written as null
					// rather than as an id of zero.
					if (oldValue instanceof DynamicObject && isZero(newValue)) {
						newValue = null;
					}
					getModel().setValue(key, newValue);
				}
			}
		}
		// The flag is set after the header values are written, so header writes still pass through
		// propertyChanged.
		if (isCloseListener()) {
			putCache(STOP_CHANGE_KEY, STOP_CHANGE);
		}
		// 分录位置的取价方案取价
		if (FetchPriceHelper.isEntryPosition(pricePosition)) {
			// For entry positions the position name is the entry collection's property name.
			DynamicObjectCollection entry = bill.getDynamicObjectCollection(pricePosition);
			if (entry == null) {
				return null;
			}
			Map<String, Map<String, Object>> quoteEntryMap = (Map<String, Map<String, Object>>)result.get(QUOTE_ENTRY_MAP_KEY);
			Map<String, String> entryIsCoverMap = (Map<String, String>)result.get(ENTRY_IS_COVER_KEY);
			if (quoteEntryMap != null && !quoteEntryMap.isEmpty()) {
				// Rows are matched by id; the index i addresses the row in the model's setValue.
				for (int i = 0; i < entry.size(); i++) {
					DynamicObject row = (DynamicObject) entry.get(i);
					Long rowId = (Long) row.getPkValue();
					if (isLongBlank(rowId)) {
						continue;
					}
					Map<String, Object> quoteFieldMap = quoteEntryMap.get(rowId.toString());
					if (quoteFieldMap == null) {
						continue;
					}
					// Each row's own cover flag decides whether its filled fields are overwritten.
					boolean rowIsCover = "B".equals(entryIsCoverMap.get(rowId.toString()));
					for (Map.Entry<String, Object> quoteEntryField : quoteFieldMap.entrySet()) {
						String key = quoteEntryField.getKey();
						Object oldValue = getModel().getValue(key, i);
						if (rowIsCover || isFieldBlank(oldValue)) {
							Object newValue = quoteEntryField.getValue();
							if (oldValue instanceof DynamicObject && isZero(newValue)) {
								newValue = null;
							}
							getModel().setValue(key, newValue, i);
						}
					}
				}
			}
		}
		if (isCloseListener()) {
			removeCache(STOP_CHANGE_KEY);
		}
		return pricePosition;
	}

	private boolean isZero(Object newValue) {
		// Only Integer, Long and BigDecimal can be zero here; any other type returns false.
		if (newValue instanceof Integer) {
			return 0 == (int) newValue;
		} else if (newValue instanceof Long) {
			return 0 == (long) newValue;
		} else if (newValue instanceof BigDecimal) {
			return BigDecimalUtil.isZero((BigDecimal) newValue);
		} else {
			return false;
		}
	}

	private void stopProgress() {
		// Clearing both keys lets the next qualifying change start a fresh polling run.
		removeCache(PROGRESS_START_KEY);
		removeCache(INVALID_POLLING_NUM_KEY);
		getProgressBar().stop();
	}

	private boolean startProgress() {
		ProgressBar progressBar = getProgressBar();
		if (progressBar == null) {
			return false;
		}
		// Marks polling as running and resets the empty-poll counter before the bar starts
		// ticking.
		putCache(PROGRESS_START_KEY, PROGRESS_START);
		putCache(INVALID_POLLING_NUM_KEY, "0");
		progressBar.start();
		return true;
	}

	private boolean isOnProgress() {
		return PROGRESS_START.equals(getCache(PROGRESS_START_KEY));
	}

	private boolean isFieldsInvalid(DynamicObject bill,String position) {
		// With no listen config for the position, it counts as complete.
		Set<String> listenFields = getListenFieldsFromCache(position);
		if (listenFields == null) {
			return false;
		}
		IDataModel model = getModel();
		if (bill == null) {
			bill = model.getDataEntity(true);
		}
		// For fields "material,qty", a row whose qty is a zero BigDecimal makes the position
		// invalid; a field unknown to the model does too.
		for (String field : listenFields) {
			IDataEntityProperty property = model.getProperty(field);
			if (property == null) {
				return true;
			}
			IDataEntityType parent = property.getParent();
			if (parent instanceof BillEntityType) {// 主字段
				if (isFieldBlank(bill.get(field))) {
					return true;
				}
				continue;
			}
			if (parent instanceof EntryType) {// 分录字段
				DynamicObjectCollection entry = bill.getDynamicObjectCollection(parent.getName());
				// An entry with no rows passes the check.
				if (entry != null) {
					for (DynamicObject row : entry) {
						if (isFieldBlank(row.get(field))) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	private boolean isFieldBlank(Object value) {
		// Blank means null, a blank string, a zero BigDecimal, or a null or 0 Long; other types
		// such as DynamicObject or Integer are never blank.
		if (value == null) {
			return true;
		}
		if (value instanceof String) {
			return StringUtils.isBlank(value);
		}
		if (value instanceof BigDecimal) {
			return BigDecimalUtil.isZero((BigDecimal) value);
		}
		if (value instanceof Long) {
			return isLongBlank((Long) value);
		}
		return false;
	}

	private Set<String> getListenFieldsFromCache(String position) {
		// Parsed field sets are kept per position for later calls.
		if(listenFieldsMap != null && listenFieldsMap.containsKey(position)) {
			return listenFieldsMap.get(position);
		}
		String listenFieldValue = getCache(LISTEN_KEY);
		if (StringUtils.isEmpty(listenFieldValue)) {
			return null;
		}
		String[] listenFieldArray = listenFieldValue.split(RESULT_SPLIT);
		for(String listenFieldStr:listenFieldArray) {
			// Matching on "position:" keeps "billentry" from matching a segment for "billentry2".
			if(listenFieldStr.startsWith(new StringBuilder(position).append(":").toString())) {
				String listenFieldStr_s = listenFieldStr.substring(listenFieldStr.indexOf(":") + 1);
				String[] listenFieldSet = listenFieldStr_s.split(SEPARATOR);
				Set<String> listenFields = new HashSet<>(Arrays.asList(listenFieldSet));
				if (listenFieldsMap == null) {
					listenFieldsMap = new HashMap<>();
				}
				listenFieldsMap.put(position, listenFields);
				return listenFields;
			}
		}
		return null;
	}

	/**
	 * Scans every segment, so one field may map to several positions; for
	 * "billentry:material,qty$$headposition:customer", qty gives {billentry}.
	 */
	private Set<String> getPricePositonsByProperty(String property) {
		String listenFieldValue = getCache(LISTEN_KEY);
		Set<String> positions = new HashSet<>();
		if (StringUtils.isEmpty(listenFieldValue)) {
			return positions;
		}
		String[] listenFieldArray = listenFieldValue.split(RESULT_SPLIT);
		for(String listenFieldStr:listenFieldArray){
			int positionIndex = listenFieldStr.indexOf(":");
			// Each segment built by queryListenFields holds one colon between position and fields.
			String pricePostion = listenFieldStr.substring(0,positionIndex);
			String fieldStr = listenFieldStr.substring(positionIndex+1);
			String[] listenFieldSet = fieldStr.split(SEPARATOR);
			for(String listenField:listenFieldSet){
				if(property.equals(listenField)){
					positions.add(pricePostion);
					break;
				}
			}
		}
		return positions;
	}

	private void cacheListenFields() {
		String listenFieldStr = queryListenFields();
		// An empty config is not cached, so the next load queries again.
		if (StringUtils.isEmpty(listenFieldStr)) {
			return;
		}
		log.info("【自动取价】页面初始化缓存监听字段：" + listenFieldStr);
		putCache(LISTEN_KEY, listenFieldStr);
	}

	private Set<String> initSpecialListenFields() {
		// Runs from a field initializer during construction, so an override of
		// addSpecialListenFields runs before the subclass's own field initializers.
		Set<String> fields = new HashSet<>();
		addSpecialListenFields(fields);
		return fields;
	}

	private String queryListenFields() {
		QFilter qFilter = new QFilter("quotebill", "=", getQuoteBillNumber());
		// Only factors for this bill matching these status and enable values are loaded.
		qFilter.and("status", "=", "C").and("enable", "=", "1");
		DynamicObject[] activeFactors = BusinessDataServiceHelper.load(QUOTE_FACTOR_NAME, QUOTE_FACTOR_PROPERTIES,
				qFilter.toArray());
		// 当前单据未配置取价依据时，返回空
		if (activeFactors == null || activeFactors.length <= 0) {
			return "";
		}
		// 取价依据未指定取价方案时，使用单据默认取价方案
		if (StringUtils.isEmpty(activeFactors[0].getString("priceposition"))) {
			// When the first factor has no position, only that factor is used, under the bill's
			// default position.
			StringBuilder listenFiledJoiner = new StringBuilder();
			String initPosition = getQuoteBillEntryNumber();
			if (StringUtils.isEmpty(initPosition)) {
				// 未配置单据默认取价方案时直接返回空
				return "";
			}
			listenFiledJoiner.append(initPosition).append(":");
			DynamicObjectCollection entrys = activeFactors[0].getDynamicObjectCollection("entryentity");
			// Factor numbers are joined with commas and no trailing separator, e.g.
			// "billentry:material,qty".
			for (int i = 0; i < entrys.size(); i++) {
				// 拼接分割符
				if (i != entrys.size() - 1) {
					listenFiledJoiner.append(((DynamicObject) entrys.get(i)).get("quotefactornumber")).append(SEPARATOR);
				} else {
					listenFiledJoiner.append(((DynamicObject) entrys.get(i)).get("quotefactornumber"));
				}
			}
			return listenFiledJoiner.toString();
		}
		// Each factor becomes one "position:fields" segment; the segments are joined with "$$".
		List<String> allPricePosition = new ArrayList<>(activeFactors.length);
		for(DynamicObject factor:activeFactors){
			StringBuilder listenFiledJoiner = new StringBuilder();
			listenFiledJoiner.append(factor.getString("priceposition")).append(":");
			DynamicObjectCollection entrys = factor.getDynamicObjectCollection("entryentity");
			for (int i = 0; i < entrys.size(); i++) {
				// 拼接分割符
				if (i != entrys.size() - 1) {
					listenFiledJoiner.append(((DynamicObject) entrys.get(i)).get("quotefactornumber")).append(SEPARATOR);
				} else {
					listenFiledJoiner.append(((DynamicObject) entrys.get(i)).get("quotefactornumber"));
				}
			}
			allPricePosition.add(listenFiledJoiner.toString());
		}
		return String.join(REGEX_SPLIT,allPricePosition);
	}

	private boolean canEditStatus() {
		BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
		OperationStatus status = billShowParameter.getStatus();
		//查看页面
		if (OperationStatus.VIEW.equals(status)) {
			return false;
		}
		BillOperationStatus billStatus = billShowParameter.getBillStatus();
		return BillOperationStatus.ADDNEW.equals(billStatus) || BillOperationStatus.EDIT.equals(billStatus);
	}

	private ProgressBar getProgressBar() {
		return (ProgressBar) getControl(getProgressBarKey());
	}

	/**
	 * 连续未取到结果的轮询最大次数，超过后停止进度条
	 *
	 * @return
	 */
	private int getInvalidPollingMaxNum() {
		return INVALID_POLLING_MAX_NUM;
	}
}
