/*
 * Gives a subclass one entry point, doExpose, that sends a request to ScmcOpenApiService along
 * with the subclass's scene code and scene plugin class name.
 */
package kd.mpscmm.msbd.mservice;

import java.io.Serializable;
import java.util.Map;

import kd.bos.openapi.common.result.CustomApiResult;

/**
 * 供应链API框架的对外接口基类：子类给出场景编码和处理子任务的场景插件类名，
 * 请求按通用代理接口（幂等、场景配置、主任务、同步/异步执行）处理。
 */
public abstract class ApiExposeService implements Serializable {

    /**
     * A new ScmcOpenApiService is created on every call, so no service state carries over between
     * requests.
     */
    protected CustomApiResult<String> doExpose(String uniquekey, String batchid, Map<String, Object> params) {
        return new ScmcOpenApiService().invokeScmcOpenApi(uniquekey, getScenesCode(), batchid, params,
                getExcuteClassName());
    }

    /**
     * @return 处理子任务的场景插件类名
     */
    protected abstract String getExcuteClassName();

    /**
     * @return 场景编码（外部集成配置的编码）
     */
    protected abstract String getScenesCode();
}
