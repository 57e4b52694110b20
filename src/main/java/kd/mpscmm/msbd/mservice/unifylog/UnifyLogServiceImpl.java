/*
 * Reports whether any unified log data exists by running an unfiltered existence check against
 * each of three log entities and returning true if at least one has rows.
 */
package kd.mpscmm.msbd.mservice.unifylog;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.mservice.api.unifylog.IUnifyLogService;

/**
 * kd.mpscmm.msbd.mservice.unifylog.UnifyLogServiceImpl
 * 
 *        业务对象统一日志管理数据 服务
 */
public class UnifyLogServiceImpl implements IUnifyLogService {

    /**
     * 统一日志管理是否存在数据，3个日志表中任一表存在数据即视为存在数据
     */
    @Override
    public boolean haveUnifyLogData() {
        // All three checks run before the results are combined, so every entity is queried even
        // when an earlier one already has data.
        boolean hasTrackLog = QueryServiceHelper.exists("msbd_tracklog", null);
        boolean hasQuoteLog = QueryServiceHelper.exists("plat_quotelog", null);
        boolean hasVmiSettleLog = QueryServiceHelper.exists("pm_vmisettlelog", null);
        return hasTrackLog || hasQuoteLog || hasVmiSettleLog;
    }

}
