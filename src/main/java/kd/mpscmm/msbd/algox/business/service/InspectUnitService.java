package kd.mpscmm.msbd.algox.business.service;

import java.util.ArrayList;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.algox.business.logicsexecutor.IIuUnitLogic;
import kd.mpscmm.msbd.algox.business.logicsexecutor.IuPluginExecutor;
import kd.mpscmm.msbd.algox.business.logicsexecutor.IuValidExecutor;
import kd.mpscmm.msbd.algox.common.info.InspectExtExecutorInfo;
import kd.mpscmm.msbd.algox.common.info.InspectUnitResultInfo;
import kd.mpscmm.msbd.algox.common.util.InspectUnitContext;

/**
 * 巡检单元执行服务：按巡检单元的配置选择执行器并执行
 */
public class InspectUnitService {

    private final InspectUnitContext inspectUnitContext;

    public InspectUnitService(InspectUnitContext inspectUnitContext) {
        this.inspectUnitContext = inspectUnitContext;
    }

    /**
     * A unit with plugin rows runs the plugin executor, any other unit its validation rules. Each
     * unit gets a fresh filter list, because the executors add the plan filters to it. A failure
     * comes back as a stack-trace result instead of being thrown.
     */
    public InspectUnitResultInfo executeInspectUnit(DynamicObject inspectUnit) {
        // The cast is outside the try, so a key that is not a Long is thrown to the caller and not
        // returned as a result.
        Long inspectUnitId = (Long) inspectUnit.getPkValue();
        try {
            // Even one plugin row sends the whole unit to the plugin executor. Only an empty
            // pluginentry uses the validation rules.
            IIuUnitLogic unitLogic = inspectUnit.getDynamicObjectCollection("pluginentry").isEmpty()
                    ? new IuValidExecutor(inspectUnitContext) : new IuPluginExecutor(inspectUnitContext);
            InspectExtExecutorInfo executorInfo = unitLogic.executeUnitLogic(inspectUnit, new ArrayList<>(16));
            return InspectUnitResultInfo.acceptInsResult(inspectUnitId, executorInfo);
        } catch (Exception e) {
            // The text is toString followed by this exception's own frames in brackets. Causes are
            // not included.
            return InspectUnitResultInfo.acceptExceptionStackTrace(e.toString().concat(Arrays.toString(e.getStackTrace())), inspectUnitId);
        }
    }
}
