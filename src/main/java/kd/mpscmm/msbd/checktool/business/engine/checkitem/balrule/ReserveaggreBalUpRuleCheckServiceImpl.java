/*
 * Runs the balance update rule consistency check for the msmod_reserveaggre table.
 */
package kd.mpscmm.msbd.checktool.business.engine.checkitem.balrule;

/**
 * 预留余额更新规则检查
 *
 */
public class ReserveaggreBalUpRuleCheckServiceImpl extends BalUpdateRuleCheckServiceImpl {

    @Override
    protected String getBalanceTableNumber() {
        return "msmod_reserveaggre";
    }
}
