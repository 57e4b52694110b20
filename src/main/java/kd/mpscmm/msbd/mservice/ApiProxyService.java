package kd.mpscmm.msbd.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;

/**
 * 代理接口场景插件：执行一批子任务，返回各子任务的处理结果。
 * 实现类由配置的场景插件类名反射创建，需有公共无参构造。
 */
public interface ApiProxyService {

    /**
     * @param tasks 子任务
     * @return key：子任务id，value：处理结果
     */
    Map<Long, ApiResult> invoke(List<DynamicObject> tasks);
}
