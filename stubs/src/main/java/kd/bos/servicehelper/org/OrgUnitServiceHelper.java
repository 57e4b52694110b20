// Stand-in for the host platform: organisations from the store. An org is a bos_org object (fields number, name,
// orgfunc = comma-separated function/view codes such as "01,03,05", iscompany, parent = upper org, basecurrency,
// exratetable); relations between views are bos_org_relation objects (fromorg, toorg, fromviewtype, toviewtype,
// isdefault).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import standin.Store;
import standin.Values;

public class OrgUnitServiceHelper {

    /** The company of an org: the org itself when it is a company, else (searchUpward) the first company above it;
     * keys id, number, name; null when none. */
    public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean isBizUnit, Boolean searchUpward) {
        DynamicObject org = orgId == null ? null : Store.reference("bos_org", orgId);
        while (org != null) {
            if (org.getBoolean("iscompany")) {
                Map<String, Object> company = new HashMap<>(4);
                company.put("id", org.getLong("id"));
                company.put("number", org.getString("number"));
                company.put("name", org.getString("name"));
                return company;
            }
            if (!Boolean.TRUE.equals(searchUpward) || Values.refPk(org, "parent") == null) {
                return null;
            }
            org = Store.reference("bos_org", Values.refPk(org, "parent"));
        }
        return null;
    }

    /** Whether the org has this function (a code of its orgfunc). */
    public static boolean checkOrgFunction(Long orgId, String orgFunc) {
        DynamicObject org = orgId == null ? null : Store.reference("bos_org", orgId);
        return org != null && org.getString("orgfunc") != null
                && Arrays.asList(org.getString("orgfunc").split(",")).contains(orgFunc);
    }

    /** Relations of the org between the two views: direction "toorg" gives the orgs it points to, "fromorg" those
     * pointing to it. Keys: data = [{orgId, isDefault}], orgId = the related org ids. */
    public static Map<String, Object> getOrgRelation(OrgRelationParam param) {
        boolean toOrg = !"fromorg".equals(param.getDirectViewType());
        QFilter filter = new QFilter(toOrg ? "fromorg" : "toorg", "=", param.getOrgId())
                .and("fromviewtype", "=", param.getFromViewType()).and("toviewtype", "=", param.getToViewType());
        List<Map<String, Object>> data = new ArrayList<>();
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject relation : Store.load("bos_org_relation", filter.toArray(), null)) {
            Long related = (Long) Values.refPk(relation, toOrg ? "toorg" : "fromorg");
            Map<String, Object> row = new HashMap<>(4);
            row.put("orgId", related);
            row.put("isDefault", relation.getBoolean("isdefault"));
            data.add(row);
            orgIds.add(related);
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("data", data);
        result.put("orgId", orgIds);
        return result;
    }

    /** The related org marked default, else 0. */
    public static Long getDefaultOrgRelation(OrgRelationParam param) {
        for (Object row : (List<?>) getOrgRelation(param).get("data")) {
            Map<?, ?> map = (Map<?, ?>) row;
            if (Boolean.TRUE.equals(map.get("isDefault"))) {
                return (Long) map.get("orgId");
            }
        }
        return 0L;
    }

    /** The default value of an org field from a related org: the default relation, else the only one, else 0. */
    public static Long getOrgForFormDefValue(OrgRelationParam param) {
        Long defaultOrg = getDefaultOrgRelation(param);
        if (defaultOrg != 0L) {
            return defaultOrg;
        }
        List<?> orgIds = (List<?>) getOrgRelation(param).get("orgId");
        return orgIds.size() == 1 ? (Long) orgIds.get(0) : 0L;
    }
}
