/*
 * Wraps one inspect unit and a shared InspectUnitService so a thread pool can run it. Every
 * callable built from the same service reads the same InspectUnitContext.
 */
package kd.mpscmm.msbd.algox.business.service;

import java.util.concurrent.Callable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.algox.common.info.InspectUnitResultInfo;

/**
 * 在巡检线程池中执行一个巡检单元
 */
public class InspectUnitCallable implements Callable<InspectUnitResultInfo> {

    private final InspectUnitService inspectUnitService;

    private final DynamicObject inspectUnit;

    public InspectUnitCallable(InspectUnitService inspectUnitService, DynamicObject inspectUnit) {
        this.inspectUnitService = inspectUnitService;
        this.inspectUnit = inspectUnit;
    }

    @Override
    public InspectUnitResultInfo call() {
        // executeInspectUnit catches Exception and returns it as a stack-trace result, so an
        // ordinary failure arrives through the Future as a value and not as an ExecutionException.
        return inspectUnitService.executeInspectUnit(inspectUnit);
    }
}
