// Stand-in for the host platform: base-data helpers (use range by organisation).
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    /** Base data an organisation may use: shared data (no create org), its own, or data assigned to it (useorg). */
    public static QFilter getBaseDataFilter(String entityId, Long orgId) {
        return QFilter.isNull("createorg").or("createorg", "=", orgId).or("useorg", "=", orgId);
    }
}
