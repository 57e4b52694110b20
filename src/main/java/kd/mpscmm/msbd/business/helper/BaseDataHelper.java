/*
 * Wraps the platform org-control filter for a single organisation.
 */
package kd.mpscmm.msbd.business.helper;

import java.util.Collections;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 基础资料工具类
 */
public class BaseDataHelper {

    /**
     * 组织可使用的基础资料的过滤条件（基础资料的组织管控）
     */
    public static QFilter getBaseDataFilterByOrg(String entity, Long orgId, boolean isFilterByAll) {
        // The one org id is passed as a one-element list. isFilterByAll is handed to the platform
        // unchanged.
        return BaseDataServiceHelper.getBaseDataFilter(entity, Collections.singletonList(orgId), isFilterByAll);
    }
}
