/*
 * Exposes a POST endpoint for generating linked documents and passes each request to the inherited
 * doExpose. The request's scene code is stored on the instance so that getScenesCode can report
 * it. The base class is pointed at SCMCBotpApiServiceImpl as the class that runs the work.
 */
package kd.mpscmm.msbd.mservice.exposeapi;

import java.util.Map;

import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.mpscmm.msbd.mservice.ApiExposeService;
import kd.mpscmm.msbd.mservice.scmcbillapi.SCMCBotpApiServiceImpl;

/**
 * 关联生成API
 */
@ApiController(value = "msbd", desc = "供应链API框架_关联生成")
public class SCMCBotpApiService extends ApiExposeService {
    /**
     * This is only the endpoint mapping; the scene code the base class sees comes from the
     * request.
     */
    private static final String SCENESCODE = "doScmcBillBotpApi";
    protected String scene = "";

    @ApiPostMapping(SCENESCODE)
    public CustomApiResult<String> doExposeWithScene(@ApiParam(value = "幂等因子", required = true)String uniquekey,
        @ApiParam(value = "场景编码", example = "im_purinbill", required = true)String scene, 
        @ApiParam("子任务批处理标识,标识相同类型数据可以同时处理, 如：im_purinbill")String batchid,
        @ApiParam("代理接口报文配置") Map<String,Object> params){
            // Must be set before doExpose runs, because getScenesCode returns this field.
            this.scene = scene;
            return doExpose(uniquekey, batchid, params);
    }

    @Override
    protected String getExcuteClassName() {
        return SCMCBotpApiServiceImpl.class.getCanonicalName();
    }

    @Override
    protected String getScenesCode() {
        return scene;
    }

}
