// Stand-in for the host platform: application and bill-type parameters from the store. Application parameters
// are bos_sysparameter objects (paramid = the app id, orgid, viewtype, fdata = the values as JSON text); a bill
// type's parameters are the object of the parameter form's entity whose billtype is that bill type; a bill's
// parameters are the bos_billparameter object of its form (formid, fdata = the values as JSON text).
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class SystemParamServiceHelper {

    /** One parameter value of an app for an org (null when not set). */
    public static Object loadAppParameterFromCache(AppParam appParam, String key) {
        Map<String, Object> params = load(appParam.getAppId(), appParam.getOrgId());
        return params == null ? null : params.get(key);
    }

    /** All parameter values of an app per org (key: the org id as text); orgs without parameters are left out. */
    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrgFromCache(AppParam appParam,
            List<Long> orgIds) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (Long orgId : orgIds) {
            Map<String, Object> params = load(appParam.getAppId(), orgId);
            if (params != null) {
                result.put(String.valueOf(orgId), params);
            }
        }
        return result;
    }

    public static Object getBillTypeParameter(String formId, String paramFormId, long billTypeId) {
        List<DynamicObject> params = Store.load(paramFormId, new QFilter("billtype", "=", billTypeId).toArray(), null);
        return params.isEmpty() ? null : params.get(0);
    }

    /** One parameter value of a bill form (null when not set). */
    public static Object getBillParameter(String formId, String key) {
        List<DynamicObject> rows = Store.load("bos_billparameter", new QFilter("formid", "=", formId).toArray(), null);
        if (rows.isEmpty() || rows.get(0).getString("fdata") == null) {
            return null;
        }
        return JSON.parseObject(rows.get(0).getString("fdata")).get(key);
    }

    private static Map<String, Object> load(String appId, Long orgId) {
        List<DynamicObject> rows = Store.load("bos_sysparameter",
                new QFilter("paramid", "=", appId).and("orgid", "=", orgId).toArray(), null);
        if (rows.isEmpty() || rows.get(0).getString("fdata") == null) {
            return null;
        }
        return JSON.parseObject(rows.get(0).getString("fdata"));
    }
}
