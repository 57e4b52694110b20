/*
 * Runs the balance update rule consistency check for the im_inv_realbalance table.
 */
package kd.mpscmm.msbd.checktool.business.engine.checkitem.balrule;

/**
 * 库存余额更新规则检查
 *
 */
public class InvRealBalUpRuleCheckServiceImpl extends BalUpdateRuleCheckServiceImpl {

    @Override
    protected String getBalanceTableNumber() {
        return "im_inv_realbalance";
    }
}
