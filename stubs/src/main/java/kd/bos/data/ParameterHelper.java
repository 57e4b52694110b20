// Stand-in for the host platform: stored system parameters, kept in the store as objects of entity
// bos_sysparameter (fields paramid, orgid, viewtype, fdata = the parameter values as JSON text).
package kd.bos.data;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ParameterHelper {
    public static DynamicObjectCollection queryAllOrgParams(List<Long> orgIds, String viewType, Object paramId) {
        QFilter f = new QFilter("paramid", "=", paramId).and("orgid", "in", orgIds);
        return QueryServiceHelper.query("bos_sysparameter", "id,orgid,orgid as forgid,viewtype,paramid,fdata", f.toArray());
    }
}
