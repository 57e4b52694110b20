/*
 * Processes a batch of sub-tasks in a fixed order. First the beforeBuildBill hook runs, then
 * buildBill turns the tasks into TileDynamicObject lists keyed by task id, then doBizOperation
 * acts on those lists. All results go into one map keyed by task id. The hook is a no-op here, and
 * the other two steps throw UnsupportedOperationException unless a subclass overrides them.
 */
package kd.mpscmm.msbd.mservice.scmcbillapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.mpscmm.msbd.mservice.ApiProxyService;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.TileDynamicObject;

/**
 * 供应链核心通用处理基类，具体单据处理在子类完成。
 */
public class SCMCBillApiServiceImpl implements ApiProxyService {

    /**
     * 依次执行前置处理、构建单据和业务操作，不实现重试逻辑
     * @param tasks 子任务
     * @return 各子任务的处理结果
     */
    @Override
    public Map<Long,ApiResult> invoke(List<DynamicObject> tasks){
        // A null or empty list is rejected before any step runs.
        if(tasks == null || tasks.isEmpty())
            throw new KDBizException(ResManager.loadKDString("传入的子任务不能为空。", "InvBillApiServiceImpl_0", "mpscmm-msbd-scmcapi"));
        // The steps get a copy, so adding or removing tasks there leaves the caller's list
        // unchanged.
        List<DynamicObject> execTasks = new ArrayList<>(tasks);
        Map<Long,ApiResult> resultMap = new HashMap<>(execTasks.size());
        beforeBuildBill(execTasks, resultMap);
        Map<Long, List<TileDynamicObject>> taskIdToBillMap = buildBill(execTasks, resultMap);

        // Only tasks that buildBill placed in the map reach the business operation.
        Map<Long,ApiResult> bizOpResult = doBizOperation(taskIdToBillMap);
        // A null result is allowed. When a task id already holds a result from an earlier step,
        // the business operation's result replaces it.
        if(bizOpResult != null)
            resultMap.putAll(bizOpResult);

        return resultMap;
    }

    /**
     * 对构建的单据执行业务操作，由子类实现
     * @param taskIdToBillMap key：子任务id，value：构建的单据数据结构对象集合
     * @return 各任务的处理结果
     */
    protected Map<Long,ApiResult> doBizOperation(Map<Long, List<TileDynamicObject>> taskIdToBillMap) {
        throw new UnsupportedOperationException();
    }

    /**
     * 生成单据数据结构，由子类实现
     * @param tasks 子任务
     * @param resultMap 子任务处理结果
     * @return 构建的单据数据结构，key：子任务id，value：构建的单据数据结构对象集合
     */
    protected Map<Long, List<TileDynamicObject>> buildBill(List<DynamicObject> tasks, Map<Long,ApiResult> resultMap) {
        throw new UnsupportedOperationException();
    }

    /**
     * 前置处理, 针对该包数据进行前置处理工作如：关联取数等
     * @param tasks 子任务
     * @param resultMap 该参数用于返回某些子任务结果
     */
    protected void beforeBuildBill(List<DynamicObject> tasks, Map<Long,ApiResult> resultMap) {
    }
}
