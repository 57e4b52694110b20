/*
 * Processes a batch of API subtasks as a fixed sequence. The input is checked and copied,
 * beforeBuildBill may record early results or change the working list, buildBill turns tasks into
 * bills keyed by task id, and doBizOperation runs the business step. All hooks share one result
 * map keyed by subtask id.
 */
package kd.mpscmm.msbd.mservice.invbillscene;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.mpscmm.msbd.mservice.ApiProxyService;

/**
 * 库存单据通用处理基类，具体单据处理在子类完成。
 */
public class InvBillApiServiceImpl implements ApiProxyService {

    /**
     * 依次执行前置处理、构建单据和业务操作
     * @param tasks 子任务
     * @return 各子任务的处理结果
     */
    @Override
    public Map<Long, ApiResult> invoke(List<DynamicObject> tasks) {
        // A null or empty input throws a localized business exception instead of returning an
        // empty map.
        if (tasks == null || tasks.isEmpty())
            throw new KDBizException(ResManager.loadKDString("传入的子任务不能为空。", "InvBillApiServiceImpl_0", "mpscmm-msbd-scmcapi"));
        // The copy lets the hooks add or remove tasks without changing the caller's list.
        List<DynamicObject> execTasks = new ArrayList<>(tasks);
        Map<Long, ApiResult> resultMap = new HashMap<>(execTasks.size());
        beforeBuildBill(execTasks, resultMap);
        Map<Long, List<DynamicObject>> taskIdToBillMap = buildBill(execTasks, resultMap);
        Map<Long, ApiResult> bizOpResult = doBizOperation(taskIdToBillMap);
        // Results from the business step overwrite earlier entries for the same task id. A null
        // return adds nothing.
        if (bizOpResult != null)
            resultMap.putAll(bizOpResult);
        return resultMap;
    }

    /**
     * 对构建的单据执行业务操作，由子类实现
     */
    protected Map<Long, ApiResult> doBizOperation(Map<Long, List<DynamicObject>> taskIdToBillMap) {
        // The base versions throw, so a subclass must override doBizOperation and buildBill.
        // beforeBuildBill is optional.
        throw new UnsupportedOperationException();
    }

    /**
     * 生成单据，由子类实现
     */
    protected Map<Long, List<DynamicObject>> buildBill(List<DynamicObject> tasks, Map<Long, ApiResult> resultMap) {
        throw new UnsupportedOperationException();
    }

    /**
     * 前置处理
     */
    protected void beforeBuildBill(List<DynamicObject> tasks, Map<Long, ApiResult> resultMap) {
    }
}
