// Stand-in for the host platform: base-data control; the stand-in has no control model, so no entity is under
// control, the org filter lets every row pass, and a query is a plain query of the entity.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataService {
    public QFilter getBaseDataFilter(String entityName, Long orgId) {
        return QFilter.of("1=1");
    }

    public boolean checkBaseDataCtrl(String entityName) {
        return false;
    }

    public DynamicObjectCollection queryBaseData(String entityName, Long orgId, QFilter filter, String fields) {
        return QueryServiceHelper.query(entityName, fields, filter == null ? null : filter.toArray());
    }
}
