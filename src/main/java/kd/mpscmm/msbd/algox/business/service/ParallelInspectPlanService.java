/*
 * Runs a plan's inspect units on the inspection thread pool in batches and reports each unit's
 * outcome to the shared log counter. One InspectUnitContext and one InspectUnitService are built
 * once and handed to every submitted task. The log entry is initialised before any unit starts.
 * Each batch is submitted in full, then its futures are awaited in submission order, so the next
 * batch starts only after every unit of the current one has finished, failed or timed out.
 */
package kd.mpscmm.msbd.algox.business.service;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
import kd.mpscmm.msbd.algox.common.helper.InsExecuteHelper;
import kd.mpscmm.msbd.algox.common.info.InspectLogToolsInfo;
import kd.mpscmm.msbd.algox.common.info.InspectUnitResultInfo;
import kd.mpscmm.msbd.algox.common.util.DataInspectContext;
import kd.mpscmm.msbd.algox.common.util.InspectUnitContext;

/**
 * <p>数据智能并行执行服务类
 */
public class ParallelInspectPlanService extends AbstractInspectPlanService {

    private static final Log logger = LogFactory.getLog(ParallelInspectPlanService.class);

    /**
     * Results are reported through InspectLogToolsInfo as they arrive; the returned list is always
     * empty.
     */
    @Override
    public List<InspectUnitResultInfo> executeInspectUnits(DynamicObject[] inspectUnitList, List<QFilter> inspectPlanQFilter, long timeOut, long batchMaxNum, ShardingUtil.BroadcastVO broadcast) {

        logger.info("ParallelInspectPlanService开始并行执行{}个巡检模型，超时时间是：{}", inspectUnitList.length, timeOut);

        // 获取上下文
        DataInspectContext dataInspectContext = DataInspectContext.get();

        //日志计数器
        InspectLogToolsInfo inspectLogToolsInfo = dataInspectContext.getInspectLogToolsInfo();
        //最大单据巡检量
        long maxInspectNum = dataInspectContext.getMaxInspectNum();

        // timeOut is in minutes, with 0 meaning a 30-minute default: 0 gives 1800 seconds and 5
        // gives 300. The same limit goes into the unit context and is used for every future wait.
        long timeOutSeconds = timeOut == 0 ? 30 * 60 : timeOut * 60;

        InspectUnitContext inspectUnitContext = new InspectUnitContext(inspectPlanQFilter, maxInspectNum, batchMaxNum, timeOutSeconds, broadcast, new HashMap<>(16));

        //初始化日志类
        initLogToolsEntry(inspectLogToolsInfo, inspectUnitContext);

        // 单元执行服务类
        InspectUnitService inspectUnitService = new InspectUnitService(inspectUnitContext);

        //获取巡检类型对应的线程池
        SCMCThread inspectionThread = SCMCThread.get(SCMCTaskType.SCMC_INSPECTION);

        //最大并行巡检数
        long maxParallelNum = dataInspectContext.getMaxParallelNum();

        //计算需要分多少批
        List<List<DynamicObject>> partition = InsExecuteHelper.partition(Arrays.asList(inspectUnitList), (int) maxParallelNum);

        // The last-batch flag and the position inside the batch together mark the one unit that
        // closes the whole run, and the log counter is told about it. For 3 batches it becomes
        // true only on the final entry of batch index 2.
        boolean isLastBatchFlag = false;
        boolean isLastInspectUnitFlag;

        for (int batchIndex = 0; batchIndex < partition.size(); batchIndex++) {
            if (batchIndex == partition.size() - 1) {
                isLastBatchFlag = true;
            }

            List<DynamicObject> partitionInspectUnitList = partition.get(batchIndex);

            // Insertion order matches submission order, so results are read in the order the units
            // were started. A repeated primary key would replace the earlier future in this map,
            // and that unit would then not be awaited.
            Map<Long, Future<InspectUnitResultInfo>> inspectUnitResultCollect = new LinkedHashMap<>(16);

            for (DynamicObject inspectUnit : partitionInspectUnitList) {
                Long inspectUnitId = (Long) inspectUnit.getPkValue();
                //开始并行执行巡检模型
                inspectLogToolsInfo.beginRun(inspectUnitId);
                // Every unit of the batch is submitted before any result is awaited, which is what
                // lets the batch run concurrently.
                Future<InspectUnitResultInfo> result = inspectionThread.submit(new InspectUnitCallable(inspectUnitService, inspectUnit));
                inspectUnitResultCollect.put(inspectUnitId, result);
            }

            int i = 0;
            isLastInspectUnitFlag = false;

            for (Map.Entry<Long, Future<InspectUnitResultInfo>> entry : inspectUnitResultCollect.entrySet()) {
                Future<InspectUnitResultInfo> inspectUnitResult = entry.getValue();
                Long inspectUnitId = entry.getKey();
                if (i == inspectUnitResultCollect.size() - 1 && isLastBatchFlag) {
                    isLastInspectUnitFlag = true;
                }
                // Each wait starts only when the previous get returns. A unit later in the batch
                // may therefore have been running longer than timeOutSeconds by the time its own
                // wait ends.
                try {
                    //做超时控制，收取巡检结果
                    InspectUnitResultInfo inspectUnitResultInfo = inspectUnitResult.get(timeOutSeconds, TimeUnit.SECONDS);

                    String exceptionStackTrace = inspectUnitResultInfo.getExceptionStackTrace();
                    // A result carrying a stack trace is logged as an exception instead of as a
                    // completed run with bill and entry counts.
                    if (exceptionStackTrace != null) {
                        inspectLogToolsInfo.collectExtExcpMsg(inspectUnitId, exceptionStackTrace, isLastInspectUnitFlag);
                    } else {
                        inspectLogToolsInfo.endRun(inspectUnitId, inspectUnitResultInfo.getTotalBillNum(), inspectUnitResultInfo.getTotalBillEntryNum(), isLastInspectUnitFlag, inspectUnitResultInfo.getIsAlgoX());
                    }
                    inspectUnitResult = null;
                    inspectUnitId = null;
                    inspectUnitResultInfo = null;
                } catch (InterruptedException | ExecutionException | TimeoutException e) {
                    // cancel(true) asks the pool to interrupt the worker thread. The message then
                    // puts the exception text and its stack frames into the placeholder of the
                    // localized template.
                    inspectUnitResult.cancel(true);
                    //执行异常或超时，记录其异常堆栈，提供给后续收集分析使用
                    String expMsg = String.format(
                            ResManager.loadKDString("子线程执行超时%s", "ParallelInspectPlanService_0", "mpscmm-msbd-datamanage", new Object[0]),
                            e.toString().concat(Arrays.toString(e.getStackTrace()))
                    );
                    //回传的异常信息
                    inspectLogToolsInfo.collectExtExcpMsg(inspectUnitId, expMsg, isLastInspectUnitFlag);
                    inspectUnitResult = null;
                    inspectUnitId = null;
                }
                i++;
            }

        }
        inspectUnitContext = null;
        inspectUnitService = null;
        inspectUnitList = null;
        partition = null;
        inspectPlanQFilter = null;

        return Collections.emptyList();

    }

}
