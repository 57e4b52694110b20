/*
 * Runs a plan's inspect units one at a time. Each unit is submitted to the inspection thread pool
 * and its result is awaited with a timeout before the next one is submitted, so the pool serves to
 * bound each unit's running time. The shared unit context and service are built once, and the log
 * entry is initialised before the loop. Successful and failed units both end in the same reporting
 * branch on the log counter, and the method always returns an empty list.
 */
package kd.mpscmm.msbd.algox.business.service;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.scmc.threadpool.SCMCTaskType;
import kd.bos.ext.scmc.threadpool.SCMCThread;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ShardingUtil;
import kd.mpscmm.msbd.algox.common.info.InspectLogToolsInfo;
import kd.mpscmm.msbd.algox.common.info.InspectUnitResultInfo;
import kd.mpscmm.msbd.algox.common.util.DataInspectContext;
import kd.mpscmm.msbd.algox.common.util.InspectUnitContext;

/**
 * 串行执行巡检类
 */
public class SerialInspectPlanService extends AbstractInspectPlanService {

    private static final Log logger = LogFactory.getLog(SerialInspectPlanService.class);

    @Override
    public List<InspectUnitResultInfo> executeInspectUnits(DynamicObject[] enableInspectUnitList, List<QFilter> inspectPlanQFilter, long timeOut, long batchMaxNum, ShardingUtil.BroadcastVO broadcast) {
        logger.info("SerialInspectPlanService开始串行执行{}个巡检模型，超时时间是：{}", enableInspectUnitList.length, timeOut);
        // 获取上下文
        DataInspectContext dataInspectContext = DataInspectContext.get();
        //日志计数器
        InspectLogToolsInfo inspectLogToolsInfo = dataInspectContext.getInspectLogToolsInfo();
        //最大单据巡检量
        long maxInspectNum = dataInspectContext.getMaxInspectNum();

        // timeOut is in minutes, with 0 meaning 30: 0 gives 1800 seconds and 10 gives 600.
        long timeOutSeconds = timeOut == 0 ? 30 * 60 : timeOut * 60;

        InspectUnitContext inspectUnitContext = new InspectUnitContext(inspectPlanQFilter, maxInspectNum, batchMaxNum, timeOutSeconds, broadcast, new HashMap<>(16));

        //初始化日志类
        initLogToolsEntry(inspectLogToolsInfo, inspectUnitContext);

        // 单元执行服务类
        InspectUnitService inspectUnitService = new InspectUnitService(inspectUnitContext);

        //获取巡检类型对应的线程池
        SCMCThread inspectionThread = SCMCThread.get(SCMCTaskType.SCMC_INSPECTION);
        // Only the final array element sets this flag, so the log counter is told which unit
        // closes the run. With an empty array the loop never runs and nothing is reported after
        // initialisation.
        boolean isLastInspectUnitFlag = false;
        for (int i = 0; i < enableInspectUnitList.length; i++) {
            DynamicObject inspectUnit = enableInspectUnitList[i];
            Long inspectUnitId = (Long) inspectUnit.getPkValue();
            //开始串行执行巡检模型
            inspectLogToolsInfo.beginRun(inspectUnitId);
            Future<InspectUnitResultInfo> unitResult = inspectionThread.submit(new InspectUnitCallable(inspectUnitService, inspectUnit));
            InspectUnitResultInfo inspectUnitResultInfo = null;
            if (i == enableInspectUnitList.length - 1) {
                isLastInspectUnitFlag = true;
            }
            try {
                //做超时控制，收取巡检结果
                inspectUnitResultInfo = unitResult.get(timeOutSeconds, TimeUnit.SECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                // cancel(true) asks the pool to interrupt the still-running task before the next
                // unit is submitted.
                unitResult.cancel(true);
                logger.error("exists  TimeoutException:{}", e.toString().concat(Arrays.toString(e.getStackTrace())));
                //执行异常或超时，记录其异常堆栈，提供给后续收集分析使用
                String expMsg = String.format(
                        ResManager.loadKDString("子线程执行超时%s", "SerialInspectPlanService_0", "mpscmm-msbd-datamanage", new Object[0]),
                        e.toString().concat(Arrays.toString(e.getStackTrace())));
                //回传的异常信息
                inspectUnitResultInfo = InspectUnitResultInfo.acceptExceptionStackTrace(expMsg, inspectUnitId);
            }

            // On failure a result carrying the formatted message is built, so timeouts and task
            // errors both reach the exception branch below.
            String exceptionStackTrace = inspectUnitResultInfo.getExceptionStackTrace();
            if (exceptionStackTrace != null) {
                inspectLogToolsInfo.collectExtExcpMsg(inspectUnitId, exceptionStackTrace, isLastInspectUnitFlag);
            } else {
                // Only results without a stack trace count as finished runs, and they pass the
                // bill and entry totals.
                inspectLogToolsInfo.endRun(inspectUnitId, inspectUnitResultInfo.getTotalBillNum(), inspectUnitResultInfo.getTotalBillEntryNum(), isLastInspectUnitFlag, inspectUnitResultInfo.getIsAlgoX());
            }
        }
        //这些对象不再使用，置空它们
        enableInspectUnitList = null;
        inspectUnitContext = null;
        inspectUnitService = null;
        inspectPlanQFilter = null;
        return Collections.emptyList();
    }
}
