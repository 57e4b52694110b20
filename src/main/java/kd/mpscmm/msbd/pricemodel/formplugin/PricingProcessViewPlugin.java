/*
 * Links a bill's price-fetch (quote) operation to the stored "msbd_pricingprocess" records and
 * lets the user open and apply them. Before a quote operation runs, it looks up existing records
 * for the target price positions; if any exist it cancels the operation and asks for confirmation.
 * On "Yes" it deletes them, sets a page-cache flag and invokes the quote operation again, which
 * then passes straight through. After a "viewpricing" operation it loads the one record for the
 * bill or selected entry row, backfills it from the source bill when its bill number is empty, and
 * opens it in a new tab; prices returned when that tab closes are written back into the bill. The
 * page cache carries the quote operation key, the ids to delete and the skip flag between these
 * callbacks.
 */
package kd.mpscmm.msbd.pricemodel.formplugin;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.business.helper.FetchPriceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.advanceprice.PriceProcessHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteHelper;
import kd.mpscmm.msbd.pricemodel.common.consts.advanceprice.PriceProcessConst;

public class PricingProcessViewPlugin extends AbstractFormPlugin{
	private static final Log logger = LogFactory.getLog(PricingProcessViewPlugin.class);
	
	/**
	 * 标识取价操作
	 */
	private static final String QUOTEOP="quoteop";
	/**
	 * Page-cache key for the flag that confirmCallBack sets after deleting records, so that the
	 * re-invoked quote operation skips the check exactly once.
	 */
	private static final String WHETHERQUOTEOP="_whether_quoteop_";
	/**
	 * Value stored under WHETHERQUOTEOP; any other value, or no entry, means the check runs.
	 */
	private static final String YES="yes";
	
	/**
	 * Confirm-box callback id; confirmCallBack acts only on a box closed with this id.
	 */
	private static final String DELETEPRICINGPROCESS="_delete_pricing_process_";
	/**
	 * Page-cache key for the ids to delete, stored as String.valueOf of a List<Long>, e.g. "[101,
	 * 102]", which confirmCallBack parses back as a JSON list.
	 */
	private static final String PRICINGPROCESSIDLIST="_pricing_process_id_list_";
	
	/**
	 * Operation key for viewing a pricing process; "viewpricing" alone means the billentry
	 * position, while "viewpricing_<position>" names another position (see getPricePositon).
	 */
	private static final String VIEWPRICING = "viewpricing";
	/**
	 * Close-callback id given to the opened pricing-process form and matched in closedCallBack.
	 */
	private static final String SHOWPRICINGPROCESS="_show_pricing_process_";

	//供应链单据标识
	private static List<String> SCMBILLS= Arrays.asList("sm_salorder", "sm_salesagency", "sm_quotationbill","sm_delivernotice",
			"im_purinbill","pm_purapplybill","pm_transferbill","pm_purorderbill","im_saloutbill","sctm_scpo","conm_salcontract","conm_purcontract","pm_om_purorderbill");
	
	/**
	 * Quote operations are recognised by the class name of the operation source, not by operate
	 * key, so any operate key backed by that class is intercepted. The cast on the next line
	 * assumes every operation source here is a FormOperate.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		String operateKey = ((FormOperate)e.getSource()).getOperateKey();
		//取价操作
		if("kd.bos.ext.scmc.operation.quote.QuoteOp".equals(e.getSource().getClass().getName())){
			// Read before the key is stored so the flag reflects the previous confirm/re-invoke
			// cycle.
			String whetherQuote=(String)this.getPageCache().get(WHETHERQUOTEOP);
			logger.info("quoteop key=="+operateKey);
			// Remembers the actual quote operate key so confirmCallBack can invoke the same
			// operation after deletion; getQuoteOPKey is only its fallback.
			this.getPageCache().put(QUOTEOP,operateKey);
			// When the flag is set, this run is the re-invocation after the user confirmed
			// deletion; removing it makes the next quote operation check again.
			if(YES.equals(whetherQuote)){
				//取消该标识符
				getPageCache().remove(WHETHERQUOTEOP);
			}else{
				//非生成定价过程，看当前单据中已经有定价过程用没有，有则不进入取价操作，且弹窗提示
				String defaultPosition=QuoteHelper.getDefaultPricePosition(this.getModel().getDataEntityType().getName(),true);	
				// The operation's "parameter" custom value is a JSON string whose "settingparam"
				// map holds "priceposition" as comma-separated position keys.
				FormOperate source=(FormOperate)e.getSource();
				Map<String,Object> custParamObj = source.getParameter();
				String paramValue = (String) custParamObj.get("parameter");
				Map<String,Object> mapParam = (Map<String, Object>) SerializationUtils.fromJsonString(paramValue, Map.class);
				Map<String,Object> settingParam = (Map<String, Object>) mapParam.get("settingparam");
				String pricePositionStr = (String) settingParam.get("priceposition");
				List<String> pricePositions = new ArrayList<>(4);
				// With no configured positions, the default position is used; failing that,
				// billentry if the bill has that entity; failing that, the operation runs
				// unchecked. Configured text is split on commas with empty pieces dropped, e.g.
				// "billentry,,headposition" gives [billentry, headposition]; if nothing remains,
				// the default position is used.
				if (StringUtils.isEmpty(pricePositionStr)){
					if(StringUtils.isNotEmpty(defaultPosition)){
						pricePositions.add(defaultPosition);
					}else{
						//找不到默认的价格取值位置并且不存在单据体分录,则直接返回
						Map<String, EntityType> allEntities = this.getModel().getDataEntityType().getAllEntities();
						if(!allEntities.containsKey("billentry")){
							logger.info("viewpriceing judge fail,not exist default priceposition");
							return;
						}
						pricePositions.add("billentry");
					}
				} else {
					String[] pricePositionArray = pricePositionStr.split("\\,");
					for (String p: pricePositionArray) {
						if (StringUtils.isNotEmpty(p)) {
							pricePositions.add(p);
						}
					}
					if (pricePositions.size() == 0 && StringUtils.isNotEmpty(defaultPosition)) {
						pricePositions.add(defaultPosition);
					}
				}
				
				// An empty position list means nothing is checked and the quote operation
				// continues.
				if (pricePositions.size() > 0) {
					List<String> existRecordsPosition = new ArrayList<>(pricePositions.size());
					List<Long> allProcessPks = new ArrayList<>();
					for (String position: pricePositions) {
						// Only record ids are loaded; for entry positions the lookup is narrowed
						// to the grid's selected rows, or all saved rows when none is selected.
						DynamicObject[] pricingProcessList = getPricingProcessList(position,defaultPosition);
						if(pricingProcessList !=null && pricingProcessList.length>0){
							// Labels for the confirm text: a header position gets the generic
							// header label, an entry position gets the entry's display name.
							if(!FetchPriceHelper.isEntryPosition(position))
								{
								String positionName = ResManager.loadKDString("单据头", "PricingProcessViewPlugin_9", "mpscmm-msbd-pricemodel");
								existRecordsPosition.add(positionName);
							} else{
								existRecordsPosition.add(this.getModel().getDataEntityType().getAllEntities().get(position).getDisplayName().getLocaleValue());
							}
							// Ids from every position are pooled so one confirmation covers all of
							// them.
							allProcessPks.addAll(Arrays.stream(pricingProcessList).map(row -> ((Long)row.getPkValue())).collect(Collectors.toList()));
						}
					}
					// The operation is cancelled only when records exist; it runs again only if
					// the user confirms, through confirmCallBack, so existing records are never
					// silently replaced.
					if (allProcessPks.size() > 0) {
						this.getView().showConfirm(String.format(ResManager.loadKDString("获取价格将删除现有%s的定价过程，是否确认？", "PricingProcessViewPlugin_0", "mpscmm-msbd-pricemodel"), String.join(",", existRecordsPosition)),
								MessageBoxOptions.OKCancel, ConfirmTypes.Wait,
								new ConfirmCallBackListener(DELETEPRICINGPROCESS, this));
						// The ids must be cached here because the confirm answer arrives in a
						// later request handled by confirmCallBack.
						this.getPageCache().put(PRICINGPROCESSIDLIST,String.valueOf(allProcessPks));
						e.setCancel(true);
					}
				}
			}
		}
	}
	
	/**
	 * Handles every operate key equal to or starting with "viewpricing"; other operations fall
	 * through untouched.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operateKey = ((FormOperate)e.getSource()).getOperateKey();
		//查看定价过程
		if(VIEWPRICING.equals(operateKey) || operateKey.startsWith(VIEWPRICING)){

			// Pricing-process records are keyed by saved bill and entry ids, so an unsaved bill
			// gets a tip instead of a lookup.
			DynamicObject bill = this.getModel().getDataEntity(true);
			boolean billFromDatabase = bill.getDataEntityState().getFromDatabase();
			if(!billFromDatabase){
				this.getView().showTipNotification(ResManager.loadKDString("请保存单据，再查看定价过程。", "PricingProcessViewPlugin_2", "mpscmm-msbd-pricemodel"));
				return;
			}
			// A null or zero primary key stops without any message.
			Long id = (Long)bill.getPkValue();
			if(id==null||id==0){
				return;
			}
			// Selects the union of both selector lists from PriceProcessConst so the opened record
			// and the backfill below have the fields they read.
			List<String> allSel= new ArrayList<>();
			allSel.addAll(PriceProcessConst.getSelectorList());
			allSel.addAll(PriceProcessConst.getPriceSelectorList());
			String selectFieldList = String.join(",",allSel);
			
			QFilter qFilter;
			// An operate key that maps to no known position (empty result) ends the operation
			// silently.
			String pricePosition = getPricePositon(operateKey);
			if(StringUtils.isEmpty(pricePosition)) {
				return;
			}
			// An entry position needs exactly one selected grid row whose row is saved and has a
			// nonzero id; the filter then matches bill id and entry id. A header position filters
			// by bill id only.
			if(FetchPriceHelper.isEntryPosition(pricePosition)){
				AbstractGrid factor = this.getControl(pricePosition);
				int[] selectedRows = factor.getEntryState().getSelectedRows();
				if(selectedRows.length >1){
					this.getView().showTipNotification(ResManager.loadKDString("请仅选择一行数据。", "PricingProcessViewPlugin_3", "mpscmm-msbd-pricemodel"));
					return;
				}
				if(selectedRows.length <1){
					String positionName = this.getModel().getDataEntityType().getAllEntities().get(pricePosition).getDisplayName().getLocaleValue();
					String msg = String.format(ResManager.loadKDString("请选择%1$s分录行。", "PricingProcessViewPlugin_4", "mpscmm-msbd-pricemodel"), positionName);
					this.getView().showTipNotification(msg);
					return;
				}
				logger.info("pricePosition==="+pricePosition);
				// The selected index is used on the bill's entry collection, so grid row order and
				// collection order are taken to match.
				DynamicObject entryRow = (DynamicObject)bill.getDynamicObjectCollection(pricePosition).get(selectedRows[0]);
				boolean entryFromDatabase = entryRow.getDataEntityState().getFromDatabase();
				if(!entryFromDatabase){
					this.getView().showTipNotification(ResManager.loadKDString("请保存单据，再查看定价过程。", "PricingProcessViewPlugin_2", "mpscmm-msbd-pricemodel"));
					return;
				}
				Long entryId = (Long)entryRow.getPkValue();
				if(entryId==null || entryId==0){
					return;
				}
				qFilter = new QFilter("billid", "=", id);
				qFilter.and("entryid", "=", entryId);
				logger.info("qfilter==="+qFilter.toString());
			}else{
				qFilter = new QFilter("billid", "=", id);
				logger.info("qfilter==="+qFilter.toString());
			}
			
			// For the default position the filter also accepts priceposition equal to a single
			// space, so records stored with that blank value are found; other positions must match
			// by name.
			String defaultPosition=QuoteHelper.getDefaultPricePosition(this.getModel().getDataEntityType().getName(),false);			
			if(pricePosition.equals(defaultPosition)) {
				QFilter pQfilter_x = new QFilter("priceposition", "=", " ");
				QFilter pQfilter_y = new QFilter("priceposition", "=", pricePosition);
				QFilter pQfilter = pQfilter_x.or(pQfilter_y);
				qFilter.and(pQfilter);
			} else {
				qFilter.and("priceposition", "=", pricePosition);
			}
			
			// Only one record is loaded; the filter is meant to narrow the result to a single bill
			// or entry row.
			DynamicObject pricingProcess = BusinessDataServiceHelper.loadSingle("msbd_pricingprocess", selectFieldList, qFilter.toArray());
			if(pricingProcess == null){
				if(FetchPriceHelper.isEntryPosition(pricePosition)) {
					this.getView().showTipNotification(ResManager.loadKDString("当前分录行无定价过程。", "PricingProcessViewPlugin_5", "mpscmm-msbd-pricemodel"));
				} else {
					this.getView().showTipNotification(ResManager.loadKDString("当前单据无定价过程。", "PricingProcessViewPlugin_8", "mpscmm-msbd-pricemodel"));
				}
				return;
			}
			
			// An empty bill number marks a record that has not been backfilled; once it is filled
			// and saved, later views skip this branch.
			String billNo = pricingProcess.getString("billno");
			if(StringUtils.isEmpty(billNo)){
				DynamicObject quoteEntity = pricingProcess.getDynamicObject("quoteentity");
				DynamicObject org = pricingProcess.getDynamicObject("org");				
				Long entryID = pricingProcess.getLong("entryid");
				//billno为空时，从来源单据补全定价过程数据
				if(quoteEntity!=null && org!=null){
					//查询来源单据字段
					String billtype=quoteEntity.getString("id");
					QFilter qBillFilter = new QFilter("id","=",id);
					MainEntityType billEntityType = this.getModel().getDataEntityType();
					// Each field name is resolved from the current bill's metadata; an empty name
					// means that value is not copied.
					String billNoField = getBillNoField(billEntityType);
					String currencyField = getCurrencyFieldByPosition(pricePosition, billEntityType);
					String materialField = getMaterialPropByPosition(pricePosition, billEntityType);
					String qtyField = getQtyFieldByPosition(pricePosition, billEntityType);
					String unitField = getUnitFieldByPosition(pricePosition, billEntityType);

					// Only needed fields are selected; for an entry position "<position>.id" is
					// added so rows can be compared with the record's entry id.
					List<String> selectFields = new ArrayList<>(6);
					selectFields.add("id");
					addSelector(selectFields, billNoField, materialField, qtyField, unitField, currencyField);
					if (FetchPriceHelper.isEntryPosition(pricePosition)) {
						selectFields.add(new StringBuilder(pricePosition).append('.').append("id").toString());
					}
					DynamicObject quoteBill = BusinessDataServiceHelper.loadSingle(billtype,String.join(",",selectFields),
						new QFilter[]{qBillFilter});

					if(quoteBill!=null){
						if(StringUtils.isNotEmpty(billNoField)){pricingProcess.set("billno",quoteBill.get(billNoField));}
						DynamicObject currency = null;
						
						//币别字段在单据头
						if(StringUtils.isNotEmpty(currencyField) && !(billEntityType.getAllFields().get(currencyField).getParent() instanceof EntryType)) {
							currency = quoteBill.getDynamicObject(currencyField);
							pricingProcess.set("currency",currency);
						}
						// The source bill's entry rows are scanned for the one whose id equals the
						// record's entry id; material, unit, qty and entry currency come from that
						// row.
						if (FetchPriceHelper.isEntryPosition(pricePosition)) {
							DynamicObjectCollection entrys = quoteBill.getDynamicObjectCollection(pricePosition);
							for(DynamicObject entry:entrys){
								if(entryID.equals(entry.getLong("id"))){
									if(StringUtils.isNotEmpty(materialField)){pricingProcess.set("material",getMaterialValue(materialField, entry));}
									if(StringUtils.isNotEmpty(unitField)){pricingProcess.set("unit",entry.get(unitField));}
									if(StringUtils.isNotEmpty(qtyField)){pricingProcess.set("qty",entry.get(qtyField));}
									
									if (StringUtils.isNotEmpty(currencyField) && billEntityType.getAllFields().get(currencyField).getParent() instanceof EntryType) {
										currency = entry.getDynamicObject(currencyField);
										pricingProcess.set("currency", entry.get(currencyField));
									}
								}
							}
						} else {
							// For a header position these values are read from the bill loaded in
							// the form, not from the source bill.
							if(StringUtils.isNotEmpty(materialField)) {
								pricingProcess.set("material",getMaterialValue(materialField, bill));
							}
							
							if(StringUtils.isNotEmpty(unitField)){
								pricingProcess.set("unit",bill.get(unitField));
							}
							
							if(StringUtils.isNotEmpty(qtyField)){
								pricingProcess.set("qty",bill.get(qtyField));
							}
						}
						// The price format depends on the currency found above; currency stays
						// null when no currency field resolved or none was read.
						DecimalFormat df4 = PriceProcessHelper.getPriceFormat(currency);
						DynamicObjectCollection calFactorColl = pricingProcess.getDynamicObjectCollection("factor");
						// A factor result is rewritten as the formatted price when the price is
						// nonzero, or when the result text is a numeric zero. With price 12.5 it
						// becomes df4.format(12.5); with price 0 and result "0" it becomes the
						// formatted zero; with price 0 and a non-numeric result it is left as is.
						for(int i=0;i<calFactorColl.size();i++){
							DynamicObject calFactor=(DynamicObject)calFactorColl.get(i);
							BigDecimal price = calFactor.getBigDecimal("price");
							String result = calFactor.getString("result");
							if (price.compareTo(BigDecimal.ZERO) !=0) {
								calFactor.set("result",df4.format(price));
							} else if (!StringUtils.isEmpty(result)
									&& PriceHelper.isNumeric(result)
									&& PriceHelper.canConvertToBigDecimal(result)
									&& BigDecimal.ZERO.compareTo(new BigDecimal(result)) == 0) {
								calFactor.set("result",df4.format(price));
							}
							
						}
						DynamicObjectCollection calFormulaColl = pricingProcess.getDynamicObjectCollection("calformula");
						// Formula rows with a nonempty calculation result get the formatted price
						// result; empty ones stay empty.
						for(int i=0;i<calFormulaColl.size();i++){
							DynamicObject calFormulaRow = (DynamicObject)calFormulaColl.get(i);
							BigDecimal priceResult = calFormulaRow.getBigDecimal("priceresult");
							String calRresult = calFormulaRow.getString("calresult");
							if(StringUtils.isNotEmpty(calRresult)){
								calFormulaRow.set("calresult",df4.format(priceResult));
							}
							
						}
					}
					//补完数据，直接保存
					SaveServiceHelper.save(new DynamicObject[] {pricingProcess});
					
				}	
			}
			
			// Opens the record found by the lookup, whether or not it was backfilled.
			this.showPricingProcess((Long)pricingProcess.getPkValue());
		}
		
	}
	
	/**
	 * Opens the record in edit status in a new main tab, with the record id as page id, the bill's
	 * status as the "billStatus" custom parameter, and a close callback whose returned prices
	 * closedCallBack applies.
	 */
	private void showPricingProcess(Long pricingProcessId){
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId("msbd_pricingprocess");
		showParameter.setStatus(OperationStatus.EDIT);
		showParameter.setPkId(pricingProcessId);
		if (pricingProcessId != null) {
			showParameter.setPageId(String.valueOf(pricingProcessId));
		}
		showParameter.setCustomParam("billStatus", getBillStatus());
		showParameter.setCloseCallBack(new CloseCallBack(this, SHOWPRICINGPROCESS));
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		getView().showForm(showParameter);
	}
	
	/**
	 * 获取单据状态
	 * @return 单据状态
	 */
	private String getBillStatus(){
		// Reads billstatus from the form's current data entity, so unsaved status changes are
		// included.
		DynamicObject bill = this.getModel().getDataEntity(true);
		return bill.getString("billstatus");
	}

	@SuppressWarnings("unchecked")
	private DynamicObject[] getPricingProcessList(String pricePosition,String defaultPosition){
		DynamicObject bill = this.getModel().getDataEntity(true);
		Long id = (Long)bill.getPkValue();
		QFilter qFilter = new QFilter("billid", "=", id);
		if (FetchPriceHelper.isEntryPosition(pricePosition)) {
			AbstractGrid entryGrid = this.getControl(pricePosition);
			DynamicObjectCollection billEntry = bill.getDynamicObjectCollection(pricePosition);
			int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
			List<Long> entryList= new ArrayList<>(16);
			if (selectedRows.length <= 0) {
				for (DynamicObject entry : billEntry) {
					Long entryId = (Long)entry.getPkValue();
					if(entryId==null||entryId==0){continue;}
					entryList.add(entryId);
				}
				qFilter.and("entryid", "in", entryList);
			} else {
				for (int i = 0; i < selectedRows.length; i++) {
					DynamicObject entry = billEntry.get(selectedRows[i]);
					Long entryId = (Long)entry.getPkValue();
					if(entryId==null||entryId==0){continue;}
					entryList.add(entryId);
				}
				qFilter.and("entryid", "in", entryList);
			}
		}

		if(pricePosition.equals(defaultPosition)) {
			QFilter pQfilter_x = new QFilter("priceposition", "=", " ");
			QFilter pQfilter_y = new QFilter("priceposition", "=", pricePosition);
			QFilter pQfilter = pQfilter_x.or(pQfilter_y);
			qFilter.and(pQfilter);
		} else {
			qFilter.and("priceposition", "=", pricePosition);
		}
		return BusinessDataServiceHelper.load("msbd_pricingprocess", "id", qFilter.toArray());
	}
	
	/**
	 * Acts only on the delete-confirmation box answered with Yes; any other answer leaves the
	 * records and the cancelled quote operation as they are.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		String callBackId = messageBoxClosedEvent.getCallBackId();
		IPageCache pageCache = this.getPageCache();
		if (StringUtils.equals(DELETEPRICINGPROCESS, callBackId)
				&& messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
			String pricingProcessIdListStr = pageCache.get(PRICINGPROCESSIDLIST);
			// Parses the id list cached by beforeDoOperation; the string form "[101, 102]" is
			// valid JSON for this.
			List<Long> pricingProcessIdList = (List<Long>)SerializationUtils.fromJsonStringToList(pricingProcessIdListStr,Long.class);
			//直接删数据
			QFilter qFilter= new QFilter("id","in",pricingProcessIdList);
			DeleteServiceHelper.delete("msbd_pricingprocess", qFilter.toArray());
			// The flag must be set before invokeOperation, because the re-invoked quote operation
			// passes through beforeDoOperation, which removes the flag instead of prompting again.
			this.getPageCache().put(WHETHERQUOTEOP,YES);
			// Uses the cached operate key when present, else the per-bill default from
			// getQuoteOPKey; any failure of the invocation is rethrown as a business exception
			// with a fixed message.
			try{
				String op = this.getPageCache().get(QUOTEOP);
				if(StringUtils.isEmpty(op)){
					op = getQuoteOPKey();
				}
				this.getView().invokeOperation(op);
			}catch(Exception ex){
				throw new KDBizException(ResManager.loadKDString("调用取价操作失败。", "PricingProcessViewPlugin_7", "mpscmm-msbd-pricemodel"));
			}
		}
	}

	/**
	 * Applies prices returned by the pricing-process tab: "priceresult" maps bill field keys to
	 * values and "entryid" names the entry row. A header field is set directly; an entry field is
	 * set on the row whose id equals entryid, and skipped if no row matches. For example {"price":
	 * 10} with entryid 5, where row index 2 has id 5, calls setValue("price", 10, 2).
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		String actionId = closedCallBackEvent.getActionId();
		Map<String, Object> returnDataX= (Map<String, Object>) closedCallBackEvent.getReturnData();
		IDataModel model = this.getModel();
		if(returnDataX!=null && SHOWPRICINGPROCESS.equals(actionId)){
			Map<String,BigDecimal> returnData = (Map<String,BigDecimal>)returnDataX.get("priceresult");
			Long entryID = (Long)returnDataX.get("entryid");
			for(Entry<String,BigDecimal> entry:returnData.entrySet()){
				String billEntryName = "";
				String key = entry.getKey();
				IDataEntityProperty prop = this.getModel().getDataEntityType().getAllFields().get(key);
				if(prop.getParent() instanceof EntryType) {
					billEntryName = prop.getParent().getName();
				}
				if(StringUtils.isNotEmpty(billEntryName)){
					int rowIndex=-1;
					DynamicObjectCollection colls = model.getEntryEntity(billEntryName);
					for (int i = 0; i < colls.size(); i++) {
						DynamicObject row = (DynamicObject)colls.get(i);
						if (entryID.equals(row.get("id"))) {
							rowIndex = i;
							break;
						}
					}
					if (rowIndex >= 0) {
						model.setValue(key, entry.getValue(), rowIndex);
					}
				}else{
					model.setValue(key, entry.getValue());
				}
			}
		}
	}

	/**
	 * 获取币别字段
	 * 
	 * @param pricePosition
	 * @param billEntityType
	 * @return 币别字段标识
	 */
	private String getCurrencyFieldByPosition(String pricePosition, MainEntityType billEntityType) {
		// Bills listed in SCMBILLS always use "settlecurrency" regardless of position. Otherwise
		// the first CurrencyProp in field-map order is returned if it is on the header, the
		// position is a header position, or it sits in the position's own entry; an empty string
		// means none matched.
		if (SCMBILLS.contains(billEntityType.getName())) {
			return "settlecurrency";
		}
		
		Set<Entry<String, IDataEntityProperty>> fields = billEntityType.getAllFields().entrySet();
		Iterator<Entry<String, IDataEntityProperty>> fieldIter = fields.iterator();
		while (fieldIter.hasNext()) {
			IDataEntityProperty pros = fieldIter.next().getValue();
			if (pros instanceof CurrencyProp) {
				if (!FetchPriceHelper.isEntryPosition(pricePosition) 
						|| !(pros.getParent() instanceof EntryType)
						|| pricePosition.equals(pros.getParent().getName())) {
					return pros.getName();
				}
			}
		}
		return "";
	}
	
	/**
	 * 获取数量字段 
	 * @param position
	 * @param billEntityType
	 * @return 数量字段标识
	 */
	private String getQtyFieldByPosition(String position, MainEntityType billEntityType) {
		// Bills in SCMBILLS at billentry use "qty". Otherwise the first QtyProp in field-map order
		// is taken from the position's own entry for entry positions, or from the header for
		// header positions; an empty string means none matched.
		if ("billentry".equals(position) && SCMBILLS.contains(billEntityType.getName())) {
			return "qty";
		}
		
		Set<Entry<String, IDataEntityProperty>> fields = billEntityType.getAllFields().entrySet();
		Iterator<Entry<String, IDataEntityProperty>> fieldIter = fields.iterator();
		while (fieldIter.hasNext()) {
			IDataEntityProperty pros = fieldIter.next().getValue();
			if (pros instanceof QtyProp) {
				if (FetchPriceHelper.isEntryPosition(position) 
						&& position.equals(pros.getParent().getName())){
					return pros.getName();
				} else if(!FetchPriceHelper.isEntryPosition(position) && !(pros.getParent() instanceof EntryType)) {
					return pros.getName();
				}
			}
		}
		return "";
	}

	/**
	 * 获取取价位置的单位字段
	 * @param position
	 * @param billEntityType
	 * @return 单位字段标识
	 */
	protected String getUnitFieldByPosition(String position, MainEntityType billEntityType) {
		// Same matching as getQtyFieldByPosition, but for UnitProp fields, with "unit" as the
		// shortcut for bills in SCMBILLS at billentry.
		if ("billentry".equals(position) && SCMBILLS.contains(billEntityType.getName())) {
			return "unit";
		}
		
		Set<Entry<String, IDataEntityProperty>> fields = billEntityType.getAllFields().entrySet();
		Iterator<Entry<String, IDataEntityProperty>> fieldIter = fields.iterator();
		while (fieldIter.hasNext()) {
			IDataEntityProperty pros = fieldIter.next().getValue();
			if (pros instanceof UnitProp) {
				if (FetchPriceHelper.isEntryPosition(position) 
						&& position.equals(pros.getParent().getName())){
					return pros.getName();
				} else if(!FetchPriceHelper.isEntryPosition(position) && !(pros.getParent() instanceof EntryType)) {
					return pros.getName();
				}
			}
		}
		return "";
	}
	
	/**
	 * 获取单据编号字段
	 *
	 * @param tgtMainType
	 * @return 单据编号字段标识
	 */
	protected String getBillNoField(MainEntityType tgtMainType) {
		// Prefers "billno" over "number"; an empty result makes the caller skip copying the bill
		// number.
		if (tgtMainType.getAllFields().containsKey("billno")) {
			return "billno";
		}
		if (tgtMainType.getAllFields().containsKey("number")) {
			return "number";
		}
		return "";
	}
	
	/**
	 * 采购订单的取价操作标识不同
	 * @return 取价操作标识
	 */
	protected String getQuoteOPKey() {
		// Purchase orders ("pm_purorderbill") use "gainprice"; every other bill uses "quoteop".
		// Only used when the page cache holds no operate key.
		MainEntityType type = this.getModel().getDataEntityType();
		//采购订单
		if(type != null && "pm_purorderbill".equals(type.getName())){
			return "gainprice";
		}
		return  QUOTEOP;
	}
	
	/**
	 * 获取当前选中价格取值位置
	 * @return 选中的价格位置的字段
	 */
	protected String getPricePositon(String operateKey) {
		// Worked cases: "viewpricing" gives billentry; "viewpricing_headposition" splits into two
		// parts and gives "headposition". With more parts an underscore is added only after the
		// second part, so "viewpricing_a_b_c" builds "a_bc". A key without an underscore gives an
		// empty result.
		if(VIEWPRICING.equals(operateKey)) {
			return "billentry";
		}
		
		String[] operateKey_split = operateKey.split("_");
		if(operateKey_split.length == 2) {
			String position = operateKey_split[1];
			return judgePosition(position);
		} else if (operateKey_split.length > 2) {
			StringBuilder positionBuilder = new StringBuilder(operateKey_split[1]);
			positionBuilder.append("_");
			for(int s = 2; s < operateKey_split.length; s++) {
				positionBuilder.append(operateKey_split[s]);
			}
			String position = positionBuilder.toString();
			return judgePosition(position);
		} else {
			return "";
		}
		
	}
	
	/**
	 * An entry position is accepted only if the bill has an entity of that name; the only header
	 * position accepted is "headposition"; anything else yields an empty string.
	 */
	private String judgePosition(String position) {
		if (FetchPriceHelper.isEntryPosition(position)) {
			if(this.getModel().getDataEntityType().getAllEntities().containsKey(position)) {
				return position;
			}
			return "";
		}else if("headposition".equals(position)) {
			return position;
		} else {
			return "";
		}

	}

	/**
	 * Returns the first field, in field-map order, that belongs to the position (its entry, or the
	 * header) and refers to material data. A MaterielProp gives its name, with ".masterid" added
	 * when its base entity is not "bd_material". A BasedataProp gives its name when its base
	 * entity is "bd_material", or "<name>.masterid" when the base entity id merely starts with
	 * "bd_material", e.g. "material.masterid".
	 */
	private String getMaterialPropByPosition(String pricePositon, MainEntityType billEntityType) {
		Map<String, IDataEntityProperty> allFields = billEntityType.getAllFields();
		Set<Entry<String, IDataEntityProperty>> entrySet = allFields.entrySet();
		for (Entry<String, IDataEntityProperty> valueEntry : entrySet) {
			IDataEntityProperty property = valueEntry.getValue();
			if ((FetchPriceHelper.isEntryPosition(pricePositon) && pricePositon.equals(property.getParent().getName()))
				|| (!FetchPriceHelper.isEntryPosition(pricePositon) && !(property.getParent() instanceof EntryType))) {
				if (property instanceof MaterielProp) {
					StringBuilder materialProp = new StringBuilder();
					materialProp.append(property.getName());
					String baseEntityId = ((MaterielProp) property).getBaseEntityId();
					if (!"bd_material".equals(baseEntityId)) {
						materialProp.append('.').append("masterid");
					}
					return materialProp.toString();
				} else if(property instanceof BasedataProp){
					StringBuilder materialProp = new StringBuilder();
					materialProp.append(property.getName());
					String baseEntityId = ((BasedataProp) property).getBaseEntityId();
					if ("bd_material".equals(baseEntityId)) {
						return materialProp.toString();
					} else if(baseEntityId.startsWith("bd_material")){
						materialProp.append('.').append("masterid");
						return materialProp.toString();
					}
				}
			}
		}
		return "";
	}

	/**
	 * 加入非空选择字段
	 *
	 * @param selectors
	 * @param param
	 */
	private void addSelector(List<String> selectors, String... param) {
		// Null or empty names are skipped, so fields that did not resolve never reach the select
		// list.
		for (String s : param) {
			if (StringUtils.isNotEmpty(s)) {
				selectors.add(s);
			}
		}
	}

	/**
	 * Follows a dotted path one DynamicObject at a time: "material.masterid" reads entry.material
	 * and then its masterid. A null at any step returns null.
	 */
	private Object getMaterialValue(String materialField,DynamicObject entry){
		String[] materialFields = materialField.split("\\.");
		DynamicObject materialOb = entry;
		for (String field : materialFields) {
			if (materialOb == null) {
				return null;
			}
			materialOb = materialOb.getDynamicObject(field);
		}
		return materialOb;
	}
}
