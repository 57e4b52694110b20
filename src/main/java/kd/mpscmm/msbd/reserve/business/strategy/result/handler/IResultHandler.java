package kd.mpscmm.msbd.reserve.business.strategy.result.handler;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.reserve.business.ReserveContext;
import kd.mpscmm.msbd.reserve.business.record.RequestBillEntryParam;
import kd.mpscmm.msbd.reserve.business.strategy.result.EntryReserveResult;

/**
 * 规则结果处理：把规则查到的供应分给需求分录
 */
public interface IResultHandler {

    /** 一条需求分录：返回本规则的预留结果（不含策略已有结果） */
    EntryReserveResult handle(EntryReserveResult strategyResult, ReserveContext context, DataSet invDataSet,
            DynamicObject requestEntry, DynamicObject rule);

    /** 一批需求分录：结果记入各分录参数 */
    void handle(List<RequestBillEntryParam> entryParams, ReserveContext context, DataSet invDataSet, DynamicObject rule,
            Long strategyId);
}
