/*
 * Builds QFilter conditions that hide rows of operator groups the current user does not belong to,
 * in orgs whose app parameter turns operator group isolation on. The getQFilter overloads find the
 * user's permitted orgs, batch-read each org's app parameters to pick the isolated ones, and
 * return "org not in isolated orgs" OR'd with one "org = X and group in user's groups" branch per
 * isolated org. getQFilterForShare reads stored org parameter JSON instead, and ORs flat group-id
 * and operator-entry-id lists. Permitted orgs and groups are kept in a shared static app cache
 * keyed by user and context. With no permitted org the result matches nothing; with no isolated
 * org, or unreadable parameters, it matches everything.
 */
package kd.mpscmm.msbd.business.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.common.enums.EnableStatusEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 *业务组隔离过滤助手
 * 采用依次查询组织，和业务组操作员来汇总条件的方式
 * 来实现隔离业务组
 */
public class OperatorGroupFilterHelper {
    /**
     * Shared by all callers; keys start with "permissionOrgs_" or "permissionOperatorGrp_" and
     * embed the user id, so entries are per user.
     */
    private static IAppCache cache = AppCache.get("msbd_operator");
    /**
     * Limit on isolated orgs; because the checks use ">", 500 is accepted and the 501st isolated
     * org throws KDBizException.
     */
    private final static int MAX_ISOLATE_ORG = 500;
    private static final Log log = LogFactory.getLog(OperatorGroupFilterHelper.class);

    /**
     * Resolves the permitted orgs first, then delegates through the overload that defaults the
     * group field to "operatorgroup".
     */
    public static QFilter getQFilter(String appId, String entityId, String appParamerKey
            , String operGrpType, String viewType, Long userId) {
        List<Long> orgs = getHasPermissionOrgs(entityId, viewType, userId);
        if (orgs == null || orgs.isEmpty()) {//没有有操作权限的组织，过滤掉所有数据
            // "1 != 1" is never true, so a query with this filter returns no rows.
            return new QFilter("1", "!=", 1);
        }
        return getQFilter(appId, entityId, appParamerKey, operGrpType, viewType, userId, orgs);
    }

    /**
     * Same as the first overload, but the caller names the row field that holds the group id.
     */
    public static QFilter getQFilter(String appId, String entityId, String appParamerKey
            , String operGrpType, String viewType, Long userId, String operatorgroupKey) {
        List<Long> orgs = getHasPermissionOrgs(entityId, viewType, userId);
        if (orgs == null || orgs.isEmpty()) {//没有有操作权限的组织，过滤掉所有数据
            return new QFilter("1", "!=", 1);
        }
        return getQFilter(appId, entityId, appParamerKey, operGrpType, viewType
                , userId, orgs, operatorgroupKey);
    }

    public static QFilter getQFilter(String appId, String entityId, String appParamerKey
        , String operGrpType, String viewType, Long userId, List<Long> orgs){
        return getQFilter(appId,entityId,appParamerKey,operGrpType,viewType,
                userId,orgs,"operatorgroup");
    }
    /**
     * 获取过滤条件
     *
     * @param appId             appId
     * @param entityId          实体标识
     * @param appParamerKey     参数key
     * @param operGrpType       业务组类型
     * @param viewType          业务单元
     * @param userId            用户id
     * @param orgs              组织id
     * @param operatorgroupKey  过滤条件key
     * @return 过滤条件
     */
    public static QFilter getQFilter(String appId, String entityId, String appParamerKey
            , String operGrpType, String viewType, Long userId, List<Long> orgs,String operatorgroupKey) {
        QFilter qFilter = null;
        long start = System.currentTimeMillis();
        log.info("开始进行业务组隔离相关逻辑，准备查询用户有权限的组织，nowTime:" + start);
        // Callers may pass null or empty orgs; they are then looked up here, so the cache lookup
        // can run twice when reached from the first two overloads.
        if (orgs == null || orgs.isEmpty()) {
            orgs = getHasPermissionOrgs(entityId, viewType, userId);
            if (orgs == null || orgs.isEmpty()) {//没有有操作权限的组织，过滤掉所有数据
                return new QFilter("1", "!=", 1);
            }
        }
        log.info("查询组织完毕，组织数：" + orgs.size() + "，准备查询组织的系统参数，nowTime:" + System.currentTimeMillis()
                + "，目前耗时：" + (System.currentTimeMillis() - start) + "ms");
        //查询启用业务组隔离的组织
        AppParam appParamer = new AppParam(appId, viewType, null, 0L);
        Map<String, Map<String, Object>> appParams = null;
        try {
            // One batch call returns parameters for all orgs, keyed by org id as a string; on any
            // exception only the message is logged and a match-all filter is returned, so no
            // isolation is applied.
            appParams = SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(appParamer, orgs);
        } catch (Exception e) {
            log.error(e.getMessage());
            return new QFilter("1", "=", 1);
        }
        if (appParams == null || appParams.isEmpty()) {
            return new QFilter("1", "=", 1);
        }

        log.info("查询组织的系统参数完毕，准备循环获取所有隔离的组织，nowTime:" + System.currentTimeMillis()
                + "，目前耗时：" + (System.currentTimeMillis() - start) + "ms");
        List<Long> solatedOrgs = new ArrayList<>();
        for (Long orgId : orgs) {
            // Keys are String.valueOf(orgId), e.g. org 100 is looked up as "100"; a Long key would
            // never match.
            Map<String, Object> appParam = appParams.get(String.valueOf(orgId));
            if (appParam == null) {//无系统参数时continue
                continue;
            }
            Object operatorGroupIsolate = appParam.get(appParamerKey);//启用业务组隔离
            // Only a real Boolean true counts; a missing key, null or the string "true" leaves the
            // org unisolated.
            if (operatorGroupIsolate instanceof Boolean
                    && (boolean) operatorGroupIsolate) {
                solatedOrgs.add(orgId);
            }
            // Checked inside the loop, so the exception is raised as soon as the 501st isolated
            // org is added, before the remaining orgs are scanned.
            if (solatedOrgs.size() > MAX_ISOLATE_ORG) {
                throw new KDBizException(ResManager.loadKDString(
                        "启用业务组隔离的组织数过多，将不进行业务组过滤。如需使用业务组过滤，请减少启用业务组隔离的组织。", "GrpFilterHelper_0", "mpscmm-msbd-common", new Object[0]));
            }
        }
        if (solatedOrgs.isEmpty()) {//没有有业务组隔离的组织
            return new QFilter("1", "=", 1);
        }
        log.info("获取所有隔离的组织完毕，准备获取所有隔离组织可用的业务组，拼接sql，隔离的组织数："
                + solatedOrgs.size() + "，nowTime:" + System.currentTimeMillis()
                + "，目前耗时：" + (System.currentTimeMillis() - start) + "ms");
        // Rows of non-isolated orgs pass unconditionally; rows of isolated orgs pass only through
        // the per-org branches OR'd on below.
        qFilter = new QFilter("org", "not in", solatedOrgs);
        log.info("OperatorGroupFilterHelper , cacheAcctId:" + CacheKeyUtil.getAcctId());
        // Example: isolated orgs [1, 2], user groups [10, 11] in org 1 and none in org 2 give org
        // not in (1,2) OR (org = 1 AND operatorgroup in (10,11)), so every row of org 2 is hidden.
        for (Long orgId : solatedOrgs) {
            // find operator group
            List<Long> allGroups = getHasPermissionOperatorGrp(orgId, operGrpType, userId);
            // Skipping the org adds no branch, which hides all of that org's rows rather than
            // showing them.
            if (allGroups == null || allGroups.isEmpty()) {//该组织没有权限的业务组
                continue;
            }
            //追加该组织下用户有权限的业务组条件
            qFilter.or(new QFilter("org", "=", orgId).and(new QFilter(operatorgroupKey, "in", allGroups)));
        }
        log.info("查询所有隔离组织可用的业务组，拼接sql完毕，nowTime:" + System.currentTimeMillis()
                + "，总耗时：" + (System.currentTimeMillis() - start) + "ms");
        return qFilter;
    }

    /**
     * The cache key combines user, form and view type. On a miss the org list comes from
     * OrgViewServiceHelper.getAllPermissionOrgs for the form and view type and is cached with a
     * timeout argument of 3600.
     */
    private static List<Long> getHasPermissionOrgs(String formId, String orgViewType, Long userId) {
        List<Long> orgs = new ArrayList<>();
        Object temp = cache.get("permissionOrgs_" + userId + "_" +
                formId + "_" + orgViewType, List.class);
        if (!(temp instanceof List)) {
            List<Map<String, String>> hasPermissionOrgs =
                    OrgViewServiceHelper.getAllPermissionOrgs(formId, orgViewType);
            // An empty lookup is returned without being cached, so the next call queries again.
            if (CommonUtils.isNull(hasPermissionOrgs)) {
                return orgs;
            }
            for (Map<String, String> tempOrg : hasPermissionOrgs) {
                // Each "id" string is parsed to a Long; a non-numeric id throws
                // NumberFormatException.
                Long tempOrgId = Long.valueOf(tempOrg.get("id"));
                orgs.add(tempOrgId);
            }
            cache.put("permissionOrgs_" + userId + "_" + formId + "_" + orgViewType,
                    orgs, 3600);
        } else {
            // A cached value is copied through changeToLongList, since elements may come back as
            // Integer instead of Long.
            orgs = changeToLongList(temp);
        }
        return orgs;
    }

    @SuppressWarnings("unchecked")
    private static List<Long> getHasPermissionOperatorGrp(Long orgId, String operGrpType, Long userId) {
        List<Long> groups = new ArrayList<>();
        Object temp = cache.get("permissionOperatorGrp_" + userId + "_" + orgId +
                "_" + operGrpType, List.class);
        if (!(temp instanceof List) || (temp == null)) {
            QFilter qf1 = BaseDataHelper.getBaseDataFilterByOrg("bd_operatorgroup", orgId, false);
            QFilter qf2 = new QFilter("entryentity.operator.id", "=", userId);
            QFilter qf3 = new QFilter("operatorgrouptype", "=", operGrpType);
            QFilter qf4 = new QFilter("entryentity.invalid", "=", Boolean.FALSE);
            Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",
                    "id", new QFilter[]{qf1, qf2, qf3, qf4});
            if (!CommonUtils.isNull(map)) {
                // Only ids are read, because loadFromCache was asked for the "id" property alone.
                groups = map.values().stream()
                        .map(dym -> dym.getLong("id")).collect(Collectors.toList());
            }
            cache.put("permissionOperatorGrp_" + userId + "_" + orgId
                    + "_" + operGrpType, groups, 3600);
        } else {
            groups = changeToLongList(temp);
        }
        return groups;
    }

    /**
     * Integers are widened and Longs kept, and any other element is dropped; e.g. [5, 7L, "x"]
     * becomes [5L, 7L].
     */
    private static List<Long> changeToLongList(Object temp) {
        List<Long> list = new ArrayList<>();
        List<Object> changeList = (List<Object>) temp;
        for (Object o : changeList) {
            if (o instanceof Integer) {
                list.add(Long.valueOf((int) o));
            } else if (o instanceof Long) {
                list.add((Long) o);
            }
        }
        return list;
    }

    /**
     * Returns org not in isolated orgs OR group in the user's groups OR operator in the user's
     * entries, without tying groups to their org as getQFilter does.
     */
    public static QFilter getQFilterForShare(String appId, String entityId, String appParamerKey
            , String operGrpType, String viewType, Long userId, List<Long> orgs, String operatorgroupKey, String operatorKey) {
        QFilter qFilter = null;
        long start = System.currentTimeMillis();
        log.info("开始进行业务组隔离相关逻辑，准备查询用户有权限的组织，nowTime:" + start);
        // The viewType argument is overwritten by the app's own org view, so the caller's value
        // has no effect here.
        viewType = getOrgViewType(appId);
        if (orgs == null || orgs.isEmpty()) {
            orgs = getHasPermissionOrgs(entityId, viewType, userId);
            if (orgs == null || orgs.isEmpty()) {//没有有操作权限的组织，过滤掉所有数据
                return new QFilter("1", "!=", 1);
            }
        }
        log.info("查询组织完毕，组织数：" + orgs.size() + "，准备查询组织的系统参数，nowTime:" + System.currentTimeMillis()
                + "，目前耗时：" + (System.currentTimeMillis() - start) + "ms");
        //查询启用业务组隔离的组织
        List<Long> solatedOrgs = new ArrayList<>(8);
        // If no parameter object is found for the app, no org counts as isolated and a match-all
        // filter is returned.
        ParamPublishObject param = ParameterReader.getParameterObject(null, appId);
        if (param != null) {
            DynamicObjectCollection sysParams = ParameterHelper.queryAllOrgParams(orgs, viewType, param.getId());
            if (sysParams != null) {
                for (DynamicObject sysParam : sysParams) {
                    if (sysParam.get("fdata") != null) {
                        // "fdata" holds the parameter JSON as text; rows with null data or
                        // unparsable-to-null JSON are skipped.
                        JSONObject sysParamJson = JSONObject.parseObject(sysParam.get("fdata").toString());
                        if (sysParamJson == null) {
                            continue;
                        }
                        String operatorGroupIsolate = sysParamJson.getString(appParamerKey);//启用业务组隔离
                        // parseBoolean is true only for "true" in any case; a missing key gives
                        // null and so false.
                        if (Boolean.parseBoolean(operatorGroupIsolate)) {
                            solatedOrgs.add(sysParam.getLong("forgid"));
                        }
                    }
                }
                // Unlike getQFilter, the limit is checked after all rows are read.
                if (solatedOrgs.size() > MAX_ISOLATE_ORG) {
                    throw new KDBizException(ResManager.loadKDString(
                            "启用业务组隔离的组织数过多，将不进行业务组过滤。如需使用业务组过滤，请减少启用业务组隔离的组织。", "GrpFilterHelper_0", "mpscmm-msbd-common", new Object[0]));
                }

            }
        }
        if (solatedOrgs.isEmpty()) {//没有有业务组隔离的组织
            return new QFilter("1", "=", 1);
        }
        log.info("获取所有隔离的组织完毕，准备获取所有隔离组织可用的业务组，拼接sql，隔离的组织数："
                + solatedOrgs.size() + "，nowTime:" + System.currentTimeMillis()
                + "，目前耗时：" + (System.currentTimeMillis() - start) + "ms");
        qFilter = new QFilter("org", "not in", solatedOrgs);
        List<Long> userGrpList = new ArrayList<>();
        List<Long> userOperList = new ArrayList<>();
        // Fills both lists in place from the isolated orgs; when the user matches nothing they
        // hold all such groups of that type in those orgs.
        getOperatorGroupByUserForList(solatedOrgs, userId, userGrpList, userOperList, operGrpType);
        // A 0L entry keeps both IN lists non-empty even when no group or entry was found.
        userOperList.add(0L);
        userGrpList.add(0L);
        qFilter.or(new QFilter(operatorgroupKey, "in", userGrpList));
        qFilter.or(new QFilter(operatorKey, "in", userOperList));
        log.info("查询所有隔离组织可用的业务组，拼接sql完毕，SQL：" + qFilter + "，nowTime:" + System.currentTimeMillis()
                + "，总耗时：" + (System.currentTimeMillis() - start) + "ms");
        return qFilter;
    }

    /**
     * 获取应用使用的组织视图
     * @param appId 应用ID
     * @return 组织视图类型
     */
    private static String getOrgViewType(String appId) {
        // Uses the app metadata cache first, then reads "orgfunc" from the bos_devportal_bizapp
        // entity.
        String appViewType = null;
        if (StringUtils.isNotEmpty(appId)) {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
            if (appInfo != null) {
                appViewType = appInfo.getOrgFunc();
            } else {
                List<String> fieldKeys = new ArrayList<>(2);
                fieldKeys.add("orgfunc");
                DynamicObjectType bizAppType = EntityMetadataCache.getSubDataEntityType("bos_devportal_bizapp", fieldKeys);
                Map<Object, DynamicObject> objs = BusinessDataReader.loadFromCache(new Object[]{appId}, bizAppType);
                DynamicObject object = objs.get(appId);
                if (!ObjectUtils.isEmpty(object)) {
                    appViewType = object.getString("orgfunc");
                }
            }
        }
        if (StringUtils.isEmpty(appViewType)) {
            // Fallback when appId is empty or no view is configured for the app.
            appViewType = "15";
        }
        return appViewType;
    }

    /**
     * 所有业务组隔离过滤条件
     *
     * @param userId            用户Id
     * @param org               组织
     * @param operatorGroupType 业务组类型
     * @return 过滤条件
     */
    public static QFilter getOperatorGroupByUserForAll(long userId, DynamicObject org, String operatorGroupType) {
        // Builds a filter for one org: operatorgrpid in the user's groups OR id in the user's
        // operator entries.
        List<Long> userGrpList = new ArrayList<>(8);
        List<Long> userOperList = new ArrayList<>(8);
        List<Long> orgList = new ArrayList<>(8);
        orgList.add(org.getLong("id"));
        getOperatorGroupByUser(orgList, userId, userGrpList, userOperList, operatorGroupType);
        QFilter qFilter = new QFilter("operatorgrpid", "in", userGrpList);
        qFilter.or(new QFilter("id", "in", userOperList));
        // Both lists stay empty only after an early return or when the org has no enabled group of
        // the type; the filter then matches all rows.
        if (userGrpList.isEmpty() && userOperList.isEmpty()) {
            qFilter = new QFilter("1", "=", 1);
        }
        return qFilter;
    }

    /**
     * 获取用户可查看的业务组及业务组操作员
     *
     * @param orgIds            组织Ids
     * @param userId            用户Id
     * @param userGrpList       存储用户可查看的业务组
     * @param userOperList      存储用户可查看的所属业务组的业务组操作员
     * @param operatorGroupType 业务组类型
     */
    public static void getOperatorGroupByUser(List<Long> orgIds, long userId, List<Long> userGrpList, List<Long> userOperList, String operatorGroupType) {
        // Any null list or org list, or an empty group type, returns without adding anything.
        if (userGrpList == null || userOperList == null || orgIds == null || StringUtils.isEmpty(operatorGroupType)) return;
        QFilter orgQFilter = getOrgQFilter(orgIds, operatorGroupType);
        QFilter q1 = new QFilter("entryentity.operator.id", "=", userId);
        q1.and("entryentity.invalid", "=", Boolean.FALSE);
        // One row per group entry that names the user and is not invalid, so a group can add its
        // id once per such entry.
        DynamicObjectCollection operatorCollection =
                QueryServiceHelper.query("bd_operatorgroup", "id,groupdatashare,entryentity.charge charge,entryentity.id entryid", new QFilter[]{orgQFilter, q1});
        if (operatorCollection != null && operatorCollection.size() > 0) {
            for (DynamicObject operator : operatorCollection) {
                if (operator != null) {
                    //组可共享或负责人时按业务组过滤
                    if (operator.getBoolean("groupdatashare") || operator.getBoolean("charge")) {
                        // A shared group, or an entry where the user is in charge, adds the whole
                        // group id; otherwise only the user's own entry id is added. Example:
                        // unshared group 10 with entry 501 for the user adds 501 to userOperList.
                        userGrpList.add(operator.getLong("id"));
                    } else {//组无共享、非负责人
                        userOperList.add(operator.getLong("entryid"));
                    }
                }
            }
        }
        //如果查询不到，就把所有的作为可过滤的SQL
        if (CollectionUtils.isEmpty(userGrpList) && CollectionUtils.isEmpty(userOperList)) {
            // When nothing matched the user, every enabled group of the type in these orgs is
            // added, so the result is not narrowed to the user.
            DynamicObjectCollection grpList = QueryServiceHelper.query("bd_operatorgroup", "id", new QFilter[]{orgQFilter});
            for (DynamicObject grp : grpList) {
                userGrpList.add(grp.getLong("id"));
            }
        }
    }

    /**
     * 业务组隔离过滤条件
     *
     * @param orgIds            组织id
     * @param operatorGroupType 业务组类型
     * @return 过滤条件
     */
    private static QFilter getOrgQFilter(List<Long> orgIds, String operatorGroupType) {
        // The Boolean.TRUE argument is passed to the platform's base data filter for the org list;
        // the type and enabled conditions are then ANDed on.
        QFilter orgQ = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgIds, Boolean.TRUE);
        QFilter qFilterType = new QFilter("operatorgrouptype", "=", operatorGroupType);
        QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        return orgQ.and(qFilterType).and(enableFilter);
    }

    /**
     * 所有业务组隔离过滤条件
     *
     * @param orgIds            组织Ids
     * @param userId            用户Id
     * @param userGrpList       存储用户可查看的业务组
     * @param userOperList      存储用户可查看的所属业务组的业务组操作员
     * @param operatorGroupType 业务组类型
     */
    private static void getOperatorGroupByUserForList(List<Long> orgIds, long userId, List<Long> userGrpList, List<Long> userOperList, String operatorGroupType) {
        // Same result shape as getOperatorGroupByUser, but the enabled condition is kept outside
        // orgQFilter.
        if (userGrpList == null || userOperList == null || orgIds == null || StringUtils.isEmpty(operatorGroupType)) return;
        QFilter orgQ = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgIds, Boolean.TRUE);
        QFilter qFilterType = new QFilter("operatorgrouptype", "=", operatorGroupType);
        QFilter orgQFilter = orgQ.and(qFilterType);
        QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        QFilter q1 = new QFilter("entryentity.operator.id", "=", userId);
        q1.and("entryentity.invalid", "=", Boolean.FALSE);
        DynamicObjectCollection operatorCollection =
                QueryServiceHelper.query("bd_operatorgroup", "id,groupdatashare,entryentity.charge charge,entryentity.id entryid", new QFilter[]{orgQFilter, enableFilter, q1});
        if (operatorCollection != null && operatorCollection.size() > 0) {
            for (DynamicObject operator : operatorCollection) {
                if (operator != null) {
                    //组可共享或负责人时按业务组过滤
                    if (operator.getBoolean("groupdatashare") || operator.getBoolean("charge")) {
                        userGrpList.add(operator.getLong("id"));
                    } else {
                        //组无共享、非负责人
                        userOperList.add(operator.getLong("entryid"));
                    }
                }
            }
        }
        //如果查询不到，就把所有的作为可过滤的SQL
        if (CollectionUtils.isEmpty(userGrpList) && CollectionUtils.isEmpty(userOperList)) {
            // The fallback reuses orgQFilter without enableFilter, so disabled groups of the type
            // in these orgs are added as well.
            DynamicObjectCollection grpList = QueryServiceHelper.query("bd_operatorgroup", "id", new QFilter[]{orgQFilter});
            for (DynamicObject grp : grpList) {
                userGrpList.add(grp.getLong("id"));
            }
        }
    }
}
