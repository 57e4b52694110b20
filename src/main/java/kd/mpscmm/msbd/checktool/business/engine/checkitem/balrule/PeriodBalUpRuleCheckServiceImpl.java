/*
 * Runs the balance update rule consistency check for the im_inv_periodbalance table.
 */
package kd.mpscmm.msbd.checktool.business.engine.checkitem.balrule;

/**
 * 期末余额更新规则检查
 *
 */
public class PeriodBalUpRuleCheckServiceImpl extends BalUpdateRuleCheckServiceImpl {

    @Override
    protected String getBalanceTableNumber() {
        return "im_inv_periodbalance";
    }
}
