/*
 * Holds one calculation formula row: quote sign, formula text, process factor and the formula
 * entry it came from. All four are fixed at construction and only read through getters.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 计算策略的一行计算公式（calformula）
 */
public class QuoteCalcFormulaInfo {

	private String quotesign;

	private String formula;

	private DynamicObject processfactor;

	/**
	 * Kept as passed, not copied, so later changes to the entry show through getFormulaEntry.
	 */
	private DynamicObject formulaEntry;

	public QuoteCalcFormulaInfo(String quotesign, String formula, DynamicObject processfactor, DynamicObject formulaEntry) {
		this.quotesign = quotesign;
		this.formula = formula;
		this.processfactor = processfactor;
		this.formulaEntry = formulaEntry;
	}

	public String getQuotesign() {
		return quotesign;
	}

	public String getFormula() {
		return formula;
	}

	public DynamicObject getProcessfactor() {
		return processfactor;
	}

	public DynamicObject getFormulaEntry() {
		return formulaEntry;
	}
}
