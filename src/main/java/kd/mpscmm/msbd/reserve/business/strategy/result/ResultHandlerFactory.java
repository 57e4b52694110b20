/*
 * Maps a rule's way code to a new quantity handler on each call.
 */
package kd.mpscmm.msbd.reserve.business.strategy.result;

import kd.mpscmm.msbd.reserve.business.strategy.result.handler.IResultHandler;
import kd.mpscmm.msbd.reserve.business.strategy.result.handler.QtyResultHandler;

/**
 * 规则结果处理方式（策略规则行 rule_way）：B 只在供应能满足全部所差数量时预留，其他（A 或空）可部分预留
 */
public class ResultHandlerFactory {

    /**
     * Only this exact code disables partial reservation; any other value, including null, yields a
     * partial handler.
     */
    public static final String RULE_WAY_FULL = "B";

    private ResultHandlerFactory() {
    }

    public static IResultHandler getHandler(String ruleWay) {
        return new QtyResultHandler(!RULE_WAY_FULL.equals(ruleWay));
    }
}
