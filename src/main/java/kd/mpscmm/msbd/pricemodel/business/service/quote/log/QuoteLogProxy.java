/*
 * Collects quote logs for one strategy run in memory and saves them on close. Logs come from
 * shootPriceCache for data sets and from logShoot for single rows, both only when logging is open.
 * Each log is built by newLog and extended by the fillLog hook. On close, unless cancelled, logs
 * are saved when open, and the pricing process records in priceProcessMap are saved whether or not
 * logging is open.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.log;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.DataSetHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteLogHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.AdvancedPricingProInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategeColl;
import kd.mpscmm.msbd.pricemodel.common.consts.log.QuoteLogConst;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.LogClassEnum;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.LogTypeEnum;

/**
 * 一个取价策略一次取价的日志：取到价格的行写入取价日志（plat_quotelog，开启日志时），
 * 计算策略的定价过程写入 msbd_pricingprocess；关闭时写入，取消时不写
 */
public class QuoteLogProxy implements AutoCloseable {

	/**
	 * Entity that pricing process records are saved as.
	 */
	public static final String PRICINGPROCESS = "msbd_pricingprocess";

	private final boolean open;

	private final Long quoteOrgID;

	private final String entityType;

	private final PriceEntityKeyInfo qccInfo;

	private final QuoteStrategeColl quoteStrategeColl;

	private final DynamicObject quoteStratege;

	private boolean auto;

	private boolean cancle;

	/**
	 * Set at construction, so every log shares one start time; the end time is when each log is
	 * built.
	 */
	private final Date startTime = new Date();

	/**
	 * Filled by callers through getPriceProcessMap; insertion order is kept when saving.
	 */
	private final Map<String, AdvancedPricingProInfo> priceProcessMap = new LinkedHashMap<>();

	/**
	 * Logs not yet saved, all written in one save call on close.
	 */
	private final List<DynamicObject> logs = new ArrayList<>();

	public QuoteLogProxy(boolean open, Long quoteOrgID, String entityType, PriceEntityKeyInfo qccInfo,
			QuoteStrategeColl quoteStrategeColl, DynamicObject quoteStratege) {
		this.open = open;
		this.quoteOrgID = quoteOrgID;
		this.entityType = entityType;
		this.qccInfo = qccInfo;
		this.quoteStrategeColl = quoteStrategeColl;
		this.quoteStratege = quoteStratege;
	}

	/**
	 * 记下某一步（取价方案或计算策略）匹配到的行，只用于日志的来源信息，不单独写日志
	 */
	public void addMatchAllPriceCache(String id, DataSet matchDataSet, boolean isScheme, LogClassEnum logClass) {
	}

	public void addShootSourceCache(DataSet shootDataSet) {
	}

	/**
	 * 取到价格的行：每行一条正常日志，来源取行上的 quotesrcbill、quotesrcno、quotesrcseq
	 */
	public void shootPriceCache(DataSet shootDataSet, String id, PriceEntityKeyInfo keyInfo, LogClassEnum logClass) {
		// With logging off, no rows are read.
		if (!open) {
			return;
		}
		List<String> keys = keyInfo.getLEFTIDFIELDS();
		// Source columns are read only when the data set has the source number column. Otherwise
		// logs carry no source.
		boolean hasSource = DataSetHelper.isIncludeField(QuoteLogConst.QUOTESRCNO, shootDataSet);
		for (Row row : shootDataSet.copy()) {
			Long billId = row.getLong(keys.get(0));
			Long entryId = keys.size() > 1 ? row.getLong(keys.get(1)) : null;
			// The sequence comes from the third id field when present and non-null, converted
			// through its text.
			Integer seq = keys.size() > 2 && row.get(keys.get(2)) != null ? Integer.valueOf(row.get(keys.get(2)).toString()) : null;
			DynamicObject log = newLog(billId, entryId, seq, LogTypeEnum.NORMAL,
					ResManager.loadKDString("取价成功。", "QuoteLogProxy_0", "mpscmm-msbd-pricemodel"));
			if (hasSource) {
				log.set(QuoteLogConst.QUOTESRCBILL, row.getString(QuoteLogConst.QUOTESRCBILL));
				log.set(QuoteLogConst.QUOTESRCNO, row.getString(QuoteLogConst.QUOTESRCNO));
				Object srcSeq = row.get(QuoteLogConst.QUOTESRCSEQ);
				log.set(QuoteLogConst.QUOTESRCSEQ, srcSeq == null ? null : Integer.valueOf(srcSeq.toString()));
			}
			if (LogClassEnum.CALSTRATEGE.equals(logClass)) {
				// For calculation strategies, the part of the id before the double underscore is
				// parsed as the strategy id.
				log.set(QuoteLogConst.CALSTRATEGY, Long.valueOf(id.split("__")[0]));
			}
			// Subclass fields are applied last and can overwrite values set above.
			fillLog(log);
			logs.add(log);
		}
	}

	/**
	 * 取价方案取到价格的一行：开启日志时记一条正常日志
	 */
	public void logShoot(Long billId, Long entryId, Integer seq, String srcBill, String srcNo, Integer srcSeq) {
		if (!open) {
			return;
		}
		DynamicObject log = newLog(billId, entryId, seq, LogTypeEnum.NORMAL,
				ResManager.loadKDString("取价成功。", "QuoteLogProxy_0", "mpscmm-msbd-pricemodel"));
		log.set(QuoteLogConst.QUOTESRCBILL, srcBill);
		log.set(QuoteLogConst.QUOTESRCNO, srcNo);
		log.set(QuoteLogConst.QUOTESRCSEQ, srcSeq);
		fillLog(log);
		logs.add(log);
	}

	/**
	 * 一条取价日志（未保存）
	 */
	protected DynamicObject newLog(Long billId, Long entryId, Integer seq, LogTypeEnum logType, String result) {
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("plat_quotelog");
		log.set(QuoteLogConst.QUOTEORG, quoteOrgID);
		log.set(QuoteLogConst.QUOTEBILL, entityType);
		// quoteStrategeColl is null for QuoteExpLogProxy, so the price position stays null there.
		log.set(QuoteLogConst.PRICEPOSITION, quoteStrategeColl == null ? null : quoteStrategeColl.getPricePosition());
		log.set(QuoteLogConst.QUOTEBILLID, billId);
		log.set(QuoteLogConst.QUOTEBILLENTRYID, entryId);
		log.set(QuoteLogConst.QUOTEBILLSEQ, seq);
		// The log key is built only when a bill id exists; exception logs have none.
		log.set(QuoteLogConst.LOGKEY, billId == null ? null : QuoteLogHelper.generateUniqueKey(billId, entryId));
		log.set(QuoteLogConst.LOGTYPE, logType.getValue());
		log.set(QuoteLogConst.LOGRESULT, result);
		log.set(QuoteLogConst.QUOTESTARTTIME, startTime);
		log.set(QuoteLogConst.QUOTEENDTIME, new Date());
		log.set(QuoteLogConst.QUOTEUSER, UserServiceHelper.getCurrentUserId());
		return log;
	}

	/**
	 * 子类补充日志字段
	 */
	protected void fillLog(DynamicObject log) {
	}

	/**
	 * Adds without checking open; close still saves logs only when open.
	 */
	protected void addLog(DynamicObject log) {
		logs.add(log);
	}

	public void setAuto(boolean auto) {
		this.auto = auto;
	}

	public boolean isAuto() {
		return auto;
	}

	public void setCancle(boolean cancle) {
		this.cancle = cancle;
	}

	public boolean isCancle() {
		return cancle;
	}

	public boolean isOpen() {
		return open;
	}

	public Long getQuoteOrgID() {
		return quoteOrgID;
	}

	public String getEntityType() {
		return entityType;
	}

	public PriceEntityKeyInfo getQccInfo() {
		return qccInfo;
	}

	public QuoteStrategeColl getQuoteStrategeColl() {
		return quoteStrategeColl;
	}

	public DynamicObject getQuoteStratege() {
		return quoteStratege;
	}

	public Map<String, AdvancedPricingProInfo> getPriceProcessMap() {
		return priceProcessMap;
	}

	@Override
	public void close() {
		// A cancelled proxy saves neither logs nor pricing process records.
		if (cancle) {
			return;
		}
		if (open && !logs.isEmpty()) {
			SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
		}
		// Runs even when logging is off.
		savePriceProcess();
	}

	private void savePriceProcess() {
		// An empty map means no save call.
		if (priceProcessMap.isEmpty()) {
			return;
		}
		List<DynamicObject> processes = new ArrayList<>(priceProcessMap.size());
		// One record per map value, with its factors and formulas added as entry rows in list
		// order. All records are saved in one call.
		for (AdvancedPricingProInfo info : priceProcessMap.values()) {
			DynamicObject process = BusinessDataServiceHelper.newDynamicObject(PRICINGPROCESS);
			process.set("key", info.getKey());
			process.set("quotestrategy", info.getQuoteStrategy());
			process.set("calstrategy", info.getCalStrategy());
			process.set("priceposition", info.getPricePosition());
			process.set("billid", info.getBillId());
			process.set("entryid", info.getEntryId());
			process.set("quoteentity", info.getQuoteEntity());
			process.set("org", info.getOrg());
			DynamicObjectCollection factors = process.getDynamicObjectCollection("factor");
			for (AdvancedPricingProInfo.CalFactor calFactor : info.getCalFactorList()) {
				DynamicObject factor = factors.addNew();
				factor.set("quoteschemegroup", calFactor.getQuoteSchemeGroup());
				factor.set("quotesuccess", calFactor.getQuoteSuccess());
				factor.set("required", calFactor.isRequired());
				factor.set("price", calFactor.getPrice());
				factor.set("result", calFactor.getResult());
				factor.set("configuredvalue", calFactor.getConfiguredValue());
			}
			DynamicObjectCollection formulas = process.getDynamicObjectCollection("calformula");
			for (AdvancedPricingProInfo.CalFormula calFormula : info.getCalFormulaList()) {
				DynamicObject formula = formulas.addNew();
				formula.set("formula", calFormula.getFormula());
				formula.set("formulades", calFormula.getFormulaDes());
				formula.set("processfactor", calFormula.getProcessFactor());
				formula.set("quotesign", calFormula.getQuoteSign());
				formula.set("quotesignname", calFormula.getQuoteSignName());
				formula.set("formuladescription", calFormula.getFormulaDescription());
				formula.set("priceresult", calFormula.getPriceResult());
				formula.set("calresult", calFormula.getCalResult());
			}
			processes.add(process);
		}
		SaveServiceHelper.save(processes.toArray(new DynamicObject[0]));
	}
}
