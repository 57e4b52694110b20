/*
 * Declares one operation that creates workbench tasks for bills named by id.
 */
package kd.mpscmm.msbd.mservice.api.workbench;

import java.util.List;

/**
 * 按任务服务配置为单据生成工作台任务
 */
public interface WorkBenchTaskCreateService {

    void addWbTask(List<Object> billIds, String billType, String operationKey);
}
