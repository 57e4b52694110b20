/*
 * A plain holder for one row's pricing process: header values that name the strategies, bill,
 * entry and organization, plus lists of calculation factors and formulas. The two lists are
 * created empty with the object and have no setters, so callers fill them through the live lists
 * the getters return. CalFactor can copy its own values into a new factor, and CalFormula only
 * stores values.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 一行取价的定价过程（msbd_pricingprocess）：表头、计算因子（factor）与计算公式（calformula）
 */
public class AdvancedPricingProInfo {

	private String key;
	private Long quoteStrategy;
	private Long calStrategy;
	private String pricePosition;
	private Long billId;
	private Long entryId;
	private String quoteEntity;
	private Long org;
	/**
	 * Created with the object, so getCalFactorList never returns null and a new instance has no
	 * factors.
	 */
	private List<CalFactor> calFactorList = new ArrayList<>();
	/**
	 * Created with the object, so getCalFormulaList never returns null and a new instance has no
	 * formulas.
	 */
	private List<CalFormula> calFormulaList = new ArrayList<>();

	/**
	 * Same as the no-argument constructor: both lists start empty and every header field is null.
	 */
	public static AdvancedPricingProInfo createInstance() {
		return new AdvancedPricingProInfo();
	}

	/**
	 * A static factory: the new factor is not added to any instance's list, so callers add it to
	 * getCalFactorList themselves.
	 */
	public static CalFactor createCalFactor() {
		return new CalFactor();
	}

	/**
	 * A static factory: the new formula is not added to any instance's list, so callers add it to
	 * getCalFormulaList themselves.
	 */
	public static CalFormula createCalFormula() {
		return new CalFormula();
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Long getQuoteStrategy() {
		return quoteStrategy;
	}

	public void setQuoteStrategy(Long quoteStrategy) {
		this.quoteStrategy = quoteStrategy;
	}

	public Long getCalStrategy() {
		return calStrategy;
	}

	public void setCalStrategy(Long calStrategy) {
		this.calStrategy = calStrategy;
	}

	public String getPricePosition() {
		return pricePosition;
	}

	public void setPricePosition(String pricePosition) {
		this.pricePosition = pricePosition;
	}

	public Long getBillId() {
		return billId;
	}

	public void setBillId(Long billId) {
		this.billId = billId;
	}

	public Long getEntryId() {
		return entryId;
	}

	public void setEntryId(Long entryId) {
		this.entryId = entryId;
	}

	public String getQuoteEntity() {
		return quoteEntity;
	}

	public void setQuoteEntity(String quoteEntity) {
		this.quoteEntity = quoteEntity;
	}

	public Long getOrg() {
		return org;
	}

	public void setOrg(Long org) {
		this.org = org;
	}

	/**
	 * Returns the backing list itself, so adding or removing through it changes this object.
	 */
	public List<CalFactor> getCalFactorList() {
		return calFactorList;
	}

	/**
	 * Returns the backing list itself, so adding or removing through it changes this object.
	 */
	public List<CalFormula> getCalFormulaList() {
		return calFormulaList;
	}

	/**
	 * 计算因子：方案组的取价结果
	 */
	public static class CalFactor {
		private Long quoteSchemeGroup;
		private String quoteSuccess;
		/**
		 * A primitive, so a new factor starts as false rather than null.
		 */
		private boolean required;
		/**
		 * Stays null until setPrice is called; nothing here fills it from result.
		 */
		private BigDecimal price;
		private String result;
		private String configuredValue;

		/**
		 * Copies each field value into a new factor. Every field type here is immutable or
		 * primitive, so later setter calls on either factor do not affect the other.
		 */
		public CalFactor copy() {
			CalFactor factor = new CalFactor();
			factor.quoteSchemeGroup = quoteSchemeGroup;
			factor.quoteSuccess = quoteSuccess;
			factor.required = required;
			factor.price = price;
			factor.result = result;
			factor.configuredValue = configuredValue;
			return factor;
		}

		public Long getQuoteSchemeGroup() {
			return quoteSchemeGroup;
		}

		public void setQuoteSchemeGroup(Long quoteSchemeGroup) {
			this.quoteSchemeGroup = quoteSchemeGroup;
		}

		public String getQuoteSuccess() {
			return quoteSuccess;
		}

		public void setQuoteSuccess(String quoteSuccess) {
			this.quoteSuccess = quoteSuccess;
		}

		public boolean isRequired() {
			return required;
		}

		public void setRequired(boolean required) {
			this.required = required;
		}

		public BigDecimal getPrice() {
			return price;
		}

		public void setPrice(BigDecimal price) {
			this.price = price;
		}

		public String getResult() {
			return result;
		}

		public void setResult(String result) {
			this.result = result;
		}

		public String getConfiguredValue() {
			return configuredValue;
		}

		public void setConfiguredValue(String configuredValue) {
			this.configuredValue = configuredValue;
		}
	}

	/**
	 * 计算公式：过程因子或取价字段的公式及其结果
	 */
	public static class CalFormula {
		private String formula;
		/**
		 * Kept apart from formulaDescription; the class never derives one from the other.
		 */
		private String formulaDes;
		private Long processFactor;
		private String quoteSign;
		private String quoteSignName;
		private String formulaDescription;
		/**
		 * Numeric result held separately from the text calResult; nothing here keeps the two in
		 * step.
		 */
		private BigDecimal priceResult;
		private String calResult;

		public String getFormula() {
			return formula;
		}

		public void setFormula(String formula) {
			this.formula = formula;
		}

		public String getFormulaDes() {
			return formulaDes;
		}

		public void setFormulaDes(String formulaDes) {
			this.formulaDes = formulaDes;
		}

		public Long getProcessFactor() {
			return processFactor;
		}

		public void setProcessFactor(Long processFactor) {
			this.processFactor = processFactor;
		}

		public String getQuoteSign() {
			return quoteSign;
		}

		public void setQuoteSign(String quoteSign) {
			this.quoteSign = quoteSign;
		}

		public String getQuoteSignName() {
			return quoteSignName;
		}

		public void setQuoteSignName(String quoteSignName) {
			this.quoteSignName = quoteSignName;
		}

		public String getFormulaDescription() {
			return formulaDescription;
		}

		public void setFormulaDescription(String formulaDescription) {
			this.formulaDescription = formulaDescription;
		}

		public BigDecimal getPriceResult() {
			return priceResult;
		}

		public void setPriceResult(BigDecimal priceResult) {
			this.priceResult = priceResult;
		}

		public String getCalResult() {
			return calResult;
		}

		public void setCalResult(String calResult) {
			this.calResult = calResult;
		}
	}
}
