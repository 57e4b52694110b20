/*
 * Exposes an OpenAPI POST endpoint that routes an external request to a configured scenario, with
 * idempotency on a unique key. A stored result for the key is returned at once. Otherwise the
 * scenario config is read from msbd_tree_apiproxycfg, or a default one is created and saved, and a
 * disabled config is rejected. A main task record is then added and run either asynchronously or
 * synchronously, depending on the config's "async" flag. Any Throwable becomes a failure result
 * with code 999.
 */
package kd.mpscmm.msbd.mservice;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mpscmm.msbd.helper.ApiIdempotentAction;
import kd.mpscmm.msbd.helper.ApiServiceHelper;

@ApiController(value = "msbd", desc = "供应链OpenApi接口")
public class ScmcOpenApiService implements Serializable
{
   private static final Log logger = LogFactory.getLog(ScmcOpenApiService.class);
   private static final String ERR_CODE_SYS_EX = "999";

   @ApiPostMapping("invokeScmcOpenApi")
   public CustomApiResult<String> invokeScmcOpenApi(@ApiParam("幂等因子") String uniquekey,
                                                     @ApiParam("场景编码") String scenescode,
                                                     @ApiParam("子任务批处理标识,标识相同类型数据可以同时处理, 如：im_purinbill") String batchid,
                                                     @ApiParam("代理接口报文配置") Map<String, Object> params,
                                                     String scenesPlugin)
   {
      CustomApiResult<String> result = null;
      String invokeResult = "";
      try
      {
         // A non-empty result means this unique key was already handled, and its stored result is
         // returned without starting a new task. The return value must not be null, since isEmpty
         // is called on it.
         String queryResult = ApiIdempotentAction.idempotentInvoke(uniquekey);
         if (!queryResult.isEmpty()){
            return CustomApiResult.success(queryResult);
         }

         //获取场景编码配置信息
         DynamicObject conf = QueryServiceHelper.queryOne("msbd_tree_apiproxycfg",
                 "id, async, scenesplugin,enable",
                 new QFilter("number", "=", scenescode).toArray());

         //如果不存在场景配置信息，生成默认数据
         if (conf == null)
         {
            // An empty scene code is rejected only when no config was found; otherwise the query
            // result decides.
            if (scenescode == null || scenescode.isEmpty())
            {
                throw new KDBizException(ResManager.loadKDString("场景编码不能为空，请确认参数信息。",
                        "ApiIdempotentAction_1", "mpscmm-msbd-scmcapi", new Object[]{scenescode}));
            }
            else
            {
               //生成默认配置参数
               conf = generateConfScenesPlugin(scenescode, scenesPlugin);
            }
         }

         String enable = conf.getString("enable");
         // Only the string "1" counts as enabled; any other value, including null, raises a
         // business error.
         if (!"1".equals(enable))
            throw new KDBizException(ResManager.loadKDString("场景编码为{0}的外部集成配置已禁用，请启用后重试。",
                    "ApiIdempotentAction_2", "mpscmm-msbd-scmcapi", new Object[]{scenescode}));

         Long confId = conf.getLong("id");
         // The task record has to exist first, because both invocation paths receive only its id.
         Long mainTaskId  = ApiIdempotentAction.addMainTaskRecord(uniquekey, scenescode, confId, batchid, params);

         //如果配置信息中，异步执行需要执行此功能
         if (conf.getBoolean("async")){
            // The asynchronous path returns a message telling the caller to query by the unique
            // key later. The synchronous path returns the ApiResult's error code as the success
            // data.
            ApiServiceHelper.asyncInvoke(mainTaskId);
            invokeResult = ResManager.loadKDString("已接收请求，正在处理中。请稍候，可以通过幂等因子“{0}”查询结果。", "ScmcOpenApiService_2", "mpscmm-msbd-scmcapi", new Object[]{uniquekey});
         }else {
            ApiResult apiResult = ApiServiceHelper.syncInvoke(mainTaskId);
            invokeResult = apiResult.getErrorCode();
         }

         result = CustomApiResult.success(invokeResult);
      }
      catch (Throwable e)
      {
         // Catching Throwable turns errors as well as exceptions into a failure result. The
         // exception message becomes both the error message and the data.
         logger.error("invokeScmcOpenApi exception", e);
         result = CustomApiResult.fail(ERR_CODE_SYS_EX, e.getMessage());
         result.setData(e.getMessage());
      }
      return result;
   }

   /**
    * 生成默认配置参数
    * @param scenescode 场景编码
    * @param scenesPlugin 场景插件
    * @return 保存后的配置
    */
   private DynamicObject  generateConfScenesPlugin(String scenescode, String scenesPlugin) {
      // The default config is enabled and asynchronous, with a job limit of 10000, and the current
      // user is set as creator and modifier. A failed save throws KDBizException, which the
      // caller's catch turns into a 999 failure.
      MainEntityType entityType = EntityMetadataCache.getDataEntityType("msbd_tree_apiproxycfg");

      DynamicObject config = new DynamicObject(entityType);
      RequestContext requestContext = RequestContext.getOrCreate();
      long userId = requestContext.getCurrUserId();

      config.set("number", scenescode);
      config.set("name", scenescode);
      config.set("scenesplugin", scenesPlugin);
      config.set("joblimit", 10000L);
      config.set("async", true);
      config.set("bizscenes", "CREBILL");
      config.set("billstatus", "C");
      config.set("enable", 1);
      config.set("status", "C");
      config.set("ispreset", 0);
      config.set("creator", userId);
      config.set("createtime", new Date());
      config.set("modifier", userId);
      config.set("modifytime", new Date());

      OperationResult savePlanResult = OperationServiceHelper.executeOperate("save", "msbd_tree_apiproxycfg",
              new DynamicObject[]{config}, OperateOption.create());
      if (!savePlanResult.isSuccess())
      {
         throw new KDBizException(savePlanResult.getMessage());
      }


      // The caller reads id, enable and async straight from this object after the save operation.
      return  config;
   }



}
