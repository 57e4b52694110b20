package kd.mpscmm.msbd.reserve.business.strategy.result.handler.billresult;

/**
 * 预留规则插件：预留规则启用插件模式时，规则执行后由插件处理结果（StrategyEngine 调用 handle）
 */
public interface IRuleResultHandlerPlugin {
}
