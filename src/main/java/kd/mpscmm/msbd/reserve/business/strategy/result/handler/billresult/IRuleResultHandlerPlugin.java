package kd.mpscmm.msbd.reserve.business.strategy.result.handler.billresult;

import java.util.List;

import kd.mpscmm.msbd.reserve.business.ReserveContext;
import kd.mpscmm.msbd.reserve.business.record.RequestBillEntryParam;

/**
 * 预留规则插件：预留规则启用插件模式时，规则执行后由插件处理结果（StrategyEngine 调用 handle）
 */
public interface IRuleResultHandlerPlugin {

    /** 规则的标准结果处理之后调整各分录的结果 */
    void handle(ReserveContext context, List<RequestBillEntryParam> entryParams);
}
