/*
 * Supplies the formulas for bills whose unit price includes tax, under the key simpletaxbill; the
 * bill entity argument is ignored.
 */
package kd.mpscmm.msbd.algorithm.model.expr.provider;

import java.util.ArrayList;
import java.util.List;

import kd.mpscmm.msbd.algorithm.model.expr.impl.FormulaCalculateExpr;
import kd.sdk.mpscmm.msbd.algorithm.entity.ICalculateExpr;

/**
 * 简单含税模式下的单据计算公式
 * 
 *
 */
public class SimpleTaxModelBillExprProvider extends AbstractModelExprProvider {

	@Override
	public String getKey() {

		return "simpletaxbill";
	}

	@Override
	public List<ICalculateExpr> provide(String billentity, String changedProp) {

		List<ICalculateExpr> cals = new ArrayList<ICalculateExpr>(16);
		// Strips tax from the unit price: priceandtax 113 with taxrate 13 gives 113 / 1.13 = 100.
		cals.add(FormulaCalculateExpr.create("price", "priceandtax / ( 1 + taxrate / 100 )"));
		cals.add(FormulaCalculateExpr.create("amount", "amountandtax - taxamount"));
		cals.add(FormulaCalculateExpr.create("amountandtax", "priceandtax * qty"));
		// Takes the tax share of the gross amount: amountandtax 226 with taxrate 13 gives 226 /
		// 113 * 13 = 26.
		cals.add(FormulaCalculateExpr.create("taxamount", "amountandtax / ( 100 + taxrate ) * taxrate"));
		
		// When amountandtax is the changed field, the gross unit price is back-computed and
		// appended last; for example, 226 / 2 = 113.
		if("amountandtax".equals(changedProp)) {
			cals.add(FormulaCalculateExpr.create("priceandtax", "amountandtax / qty"));
		}
		
		return cals;
	}

}
