/*
 * Wraps the organization service so callers get empty results instead of null. The company lookup
 * returns an empty map when nothing is found. The relation lookup between two org views returns a
 * list of related org ids. Both methods return early on a null org id without calling the service.
 */
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.org.model.OrgRelationParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组织工具类
 */
public class OrgHelper {

    /**
     * 组织所属的公司（核算主体），键 "id" 为公司id；找不到时返回空 map，不返回 null
     */
    public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean isBizUnit, Boolean searchUpward) {
        Map<String, Object> company = null;
        if (orgId != null) {
            company = OrgUnitServiceHelper.getCompanyByOrg(orgId, isBizUnit, searchUpward);
        }
        return company == null ? new HashMap<>(4) : company;
    }

    /**
     * 组织在两个组织视图之间的全部关联组织：isToOrg 为 true 时取下级（toorg），否则取上级（fromorg）；
     * 返回可修改的列表，不含组织本身
     */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean isToOrg) {
        List<Long> orgIds = new ArrayList<>(16);
        if (orgId == null) {
            return orgIds;
        }
        OrgRelationParam param = new OrgRelationParam();
        param.setOrgId(orgId);
        param.setFromViewType(fromViewType);
        param.setToViewType(toViewType);
        param.setDirectViewType(isToOrg ? "toorg" : "fromorg");
        Map<String, Object> relation = OrgUnitServiceHelper.getOrgRelation(param);
        // A missing "orgId" entry, or any value that is not a List, leaves the result empty.
        if (relation != null && relation.get("orgId") instanceof List) {
            for (Object id : (List<?>) relation.get("orgId")) {
                // Ids are parsed from their string form, so numeric or string ids all compare
                // correctly against orgId. The org itself and repeated ids are dropped, and
                // first-seen order is kept.
                Long relOrgId = Long.valueOf(id.toString());
                if (!relOrgId.equals(orgId) && !orgIds.contains(relOrgId)) {
                    orgIds.add(relOrgId);
                }
            }
        }
        return orgIds;
    }
}
