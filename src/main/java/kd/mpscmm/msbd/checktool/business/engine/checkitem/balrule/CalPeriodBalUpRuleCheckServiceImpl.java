/*
 * Runs the balance update rule consistency check for the im_cal_periodbalance table.
 */
package kd.mpscmm.msbd.checktool.business.engine.checkitem.balrule;

/**
 * 成本结账余额更新规则检查
 *
 */
public class CalPeriodBalUpRuleCheckServiceImpl extends BalUpdateRuleCheckServiceImpl {

    @Override
    protected String getBalanceTableNumber() {
        return "im_cal_periodbalance";
    }
}
