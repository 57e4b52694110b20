/*
 * Supplies the formulas for bills whose unit price excludes tax, under the key simplenotaxbill;
 * the bill entity argument is ignored. For example, price 100 with taxrate 13 gives priceandtax
 * 113, and qty 2 gives amount 200 and taxamount 26.
 */
package kd.mpscmm.msbd.algorithm.model.expr.provider;

import java.util.ArrayList;
import java.util.List;

import kd.mpscmm.msbd.algorithm.model.expr.impl.FormulaCalculateExpr;
import kd.sdk.mpscmm.msbd.algorithm.entity.ICalculateExpr;

/**
 * 简单不含税模式的单据主要实体公式
 * 
 *
 */
public class SimpleNoTaxModelBillExprProvider extends AbstractModelExprProvider {

	@Override
	public String getKey() {
		
		return "simplenotaxbill";
	}

	@Override
	public List<ICalculateExpr> provide(String billentity, String changedProp) {

		List<ICalculateExpr> cals = new ArrayList<ICalculateExpr>(16);
		cals.add(FormulaCalculateExpr.create("priceandtax", "price * (1 + taxrate / 100)"));
		cals.add(FormulaCalculateExpr.create("amount", "qty * price"));
		cals.add(FormulaCalculateExpr.create("amountandtax", "amount + taxamount"));
		cals.add(FormulaCalculateExpr.create("taxamount", "amount * taxrate/100"));
		
		// When amount is the changed field, price is back-computed and appended last, so it
		// follows the other formulas; for example, amount 250 with qty 2 gives 125.
		if("amount".equals(changedProp)) {
			cals.add(FormulaCalculateExpr.create("price", "amount / qty"));
		}
		
		return cals;
	}

}
