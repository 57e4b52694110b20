/*
 * Removes workbench task records for bills, as a distributed-transaction service that declares its
 * own idempotency properties. doExecute unpacks the entity type, operation key and a JSON array of
 * bill ids from the CommonParam, makes sure the request context has a user id, and hands off to
 * removeWbTask. removeWbTask loads the enabled task service configurations for that bill type and
 * operation. For each configuration it narrows the ids with that configuration's saved filter
 * through getTaskServiceConfigFilter and filterBySql. It then deletes the msbd_wb_task_manage rows
 * whose srcid is among those ids and whose task type is the configuration's task service group.
 */
package kd.mpscmm.msbd.mservice.workbench;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mpscmm.msbd.business.helper.DefaultEcServiceIdempotentPropHelper;
import kd.mpscmm.msbd.mservice.api.workbench.WorkBenchTaskUnCreateService;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 单据删除删除任务中台消息服务实现类
 */
public class WorkBenchTaskUnCreateServiceImpl extends BaseECService implements WorkBenchTaskUnCreateService, IdempotentService {
    private static final Log logger = LogFactory.getLog(WorkBenchTaskUnCreateServiceImpl.class);

    @Override
    public IdempotentProperties getIdempotentProperties(Object param,Object extra) {
        // The idempotency properties are built from this class's name, the incoming parameter and
        // the current time in milliseconds, taken at the moment of the call.
        long startTime = System.currentTimeMillis();
        return DefaultEcServiceIdempotentPropHelper.generate(this.getClass().getName(), param, startTime);
    }

    @Override
    protected DtxResponse doExecute(Object param,Object extra) throws Exception {
        logger.info("WorkBenchTaskListServiceImpl.doExecute()开始工作台任务流程服务:");
        // The parameter must be a CommonParam holding the keys entitytype, operationKey and ids.
        // ids is a JSON array string such as [101,102], parsed into a list of plain objects whose
        // types follow the JSON values.
        CommonParam commonParam = (CommonParam) param;
        String entityType = (String) commonParam.get("entitytype");
        String operationKey = (String) commonParam.get("operationKey");
        String ids = (String) commonParam.get("ids");
        List<Object> idList = JSON.parseArray(ids, Object.class);
        RequestContext requestContext = RequestContext.get();
        // A request context without a user id is given the fixed id "1" before the removal runs.
        if(requestContext.getUserId() == null){
            requestContext.setUserId("1");
        }
        this.removeWbTask(idList,entityType,operationKey);
        // The result is null on every path that returns. A failed delete inside removeWbTask is
        // logged there rather than thrown.
        return null;
    }

    @Override
    public void removeWbTask(List<Object> billIds,String billType, String operationKey) {
        DynamicObject[] workBenchConfig = loadTaskServiceConfigs(billType,operationKey);
        // With no matching configuration there is no task group to clear, so the request is logged
        // and nothing is deleted.
        if(workBenchConfig==null || workBenchConfig.length==0) {
            logger.info("查询任务服务配置为空，请求参数，单据类型:" + billType + "，操作：" + operationKey);
            return;
        }
        // One list serves every configuration below and is emptied at the start of each one, so
        // a delete only sees the ids that passed its own configuration's filter.
        List<Object> srcIdList = new ArrayList<>(billIds.size());
        for(DynamicObject workBenchCf:workBenchConfig){
            srcIdList.clear();
            //1.过滤满足配置单据
            QFilter qFilter = getTaskServiceConfigFilter(workBenchCf);
            // A configuration without saved filter JSON yields a null QFilter. filterBySql then
            // returns billIds unchanged, so every id passes.
            List<Object> filterBillIds = filterBySql(billType,billIds,qFilter);
            if(CollectionUtils.isEmpty(filterBillIds)) {
                continue;
            }
            // Walking billIds rather than filterBillIds keeps the caller's order and any repeated
            // ids it contains.
            for(Object billId:billIds){
                if(!filterBillIds.contains(billId)) {
                    continue;
                }
                srcIdList.add(billId);
            }
            if(srcIdList.isEmpty()) {
                continue;
            }
            // 2.删除操作
            long taskTypeId = workBenchCf.getLong("taskservicegroup.id");
            QFilter delFilter = new QFilter("srcid","in",srcIdList);
            delFilter.and("tasktype.id","=",taskTypeId);
            try {
                DeleteServiceHelper.delete("msbd_wb_task_manage", delFilter.toArray());
            } catch (Exception e) {
                logger.error("删除任务，单据类型:" + billType + "，id：" + JSON.toJSONString(srcIdList) +
                        "任务分类id：" + taskTypeId + "失败",e);
            }
        }
    }

    /**
     * 加载任务服务配置项
     * @param billNumber :单据标识
     * @return 配置
     */
    private DynamicObject[] loadTaskServiceConfigs(String billNumber,String operationKey) {
        // Only enabled configurations for this bill type and operation within one fixed group are
        // loaded, with just the listed fields. Later steps read taskservicegroup for the task type
        // id and filterjson_tag for the filter.
        QFilter filter = new QFilter("billobj.number", "=", billNumber);
        filter.and("enable", "=", "1");
        filter.and("billoperation", "=", operationKey);
        filter.and("group","=",1931298413610316800L);
        return BusinessDataServiceHelper.load("msbd_task_service_conf",
                "gentaskbyentry,entrykey,bizorg,billobj,billoperation,filterjson_tag,filterformula_tag,taskservicegroup",
                filter.toArray());
    }

    /**
     * 获取配置中设置过滤条件
     *
     * @param configObject ：配置单据对象
     * @return 过滤条件
     */
    private QFilter getTaskServiceConfigFilter(DynamicObject configObject) {
        //1.获取配置单据实体标识
        String billEntityNumber = configObject.getDynamicObject("billobj").getString("number");
        //2.从配置单据获取页面过滤条件对象json
        String filterJson = configObject.getString("filterjson_tag");
        // Stays null when the configuration has no filter JSON, which filterBySql treats as no
        // restriction.
        QFilter qFilter = null;
        if (StringUtils.isNotBlank(filterJson)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
            // The saved condition is rebuilt against the bill entity's metadata, so its field
            // references can be turned into a query filter.
            FilterBuilder filterBuilder = new FilterBuilder(MetadataServiceHelper.getDataEntityType(billEntityNumber), filterCondition);
            filterBuilder.buildFilter(false);
            qFilter = filterBuilder.getQFilter();
        }
        return qFilter;
    }

    /**
     * Returns the ids from billIds whose rows meet the filter, found by querying the entity for id
     * in the list combined with the filter. For ids [1,2,3] where only bill 2 meets the filter,
     * the result is [2]. With a null filter it returns the same list object and runs no query.
     */
    public static List<Object> filterBySql(String entityNumber,List<Object> billIds,QFilter filter){
        if(filter==null) {
            return billIds;
        }
        QFilter qFilter = new QFilter("id","in",billIds);
        qFilter.and(filter);
        DynamicObjectCollection collection = QueryServiceHelper.query(entityNumber,"id", qFilter.toArray(), null);
        return collection.stream().map(item->item.get("id")).collect(Collectors.toList());
    }
}
