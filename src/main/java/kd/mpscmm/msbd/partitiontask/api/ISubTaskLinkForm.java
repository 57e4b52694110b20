package kd.mpscmm.msbd.partitiontask.api;

import java.util.Map;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 子任务联查单据，由定制方实现
 */
@SdkDeprecated
public interface ISubTaskLinkForm {
    /**
     * 按子任务参数打开联查的单据
     * @param subTaskParams 子任务参数
     */
    void openForm(Map<String, Object> subTaskParams);

}
