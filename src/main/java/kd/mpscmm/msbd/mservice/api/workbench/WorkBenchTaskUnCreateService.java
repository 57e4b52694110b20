/*
 * Declares one operation that removes the workbench tasks for bills given by id.
 */
package kd.mpscmm.msbd.mservice.api.workbench;

import java.util.List;

/**
 * 按任务服务配置删除单据的工作台任务
 */
public interface WorkBenchTaskUnCreateService {

    void removeWbTask(List<Object> billIds, String billType, String operationKey);
}
