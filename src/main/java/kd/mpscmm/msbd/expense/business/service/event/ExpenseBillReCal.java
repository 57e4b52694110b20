/*
 * Handles a business event by recalculating expense lists for submitted business bills.
 * handleEvent parses the event source JSON into a list of maps. Each map names an entity under
 * "bizentity" and a JSON array of bill ids under "bizbillids", and each entity with its
 * de-duplicated id set is passed to ExpenseService.reCalExpenseForSubmit. Failures are collected
 * and rethrown after the loop; otherwise the method returns null.
 */
package kd.mpscmm.msbd.expense.business.service.event;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.expense.business.service.ExpenseService;

/**
 * 业务单据提交后费用清单重算的订阅事件处理
 *
 */
public class ExpenseBillReCal implements IEventServicePlugin {
    private static final Log logger = LogFactory.getLog(ExpenseBillReCal.class);

    public ExpenseBillReCal() {
    }

    @Override
    public Object handleEvent(KDBizEvent e) {
        String source = e.getSource();
        String eventNumber = e.getEventNumber();
        logger.info("业务单据提交，费用清单重算：事件编码==>{}，事件参数==>{}", eventNumber, source);
        List<Map<String, Object>> params = SerializationUtils.fromJsonStringToList(e.getSource(), Map.class);

        // A null or empty parse result is only logged, and the method returns null without raising
        // an error.
        if (params == null || params.size() == 0) {
            logger.info("params is null");
        } else {
            Exception failure = null;
            // Each entry has its own catch, so one bad entry does not skip the entries after it in
            // the list.
            for (Map<String, Object> param : params) {
                try {
                    String bizBillEntity = (String)param.get("bizentity");
                    List<Long> bizBillIds = SerializationUtils.fromJsonStringToList((String)param.get("bizbillids"), Long.class);
                    // The HashSet drops duplicate ids, so [5, 5, 7] is recalculated as {5, 7}. If
                    // the id list parses to null, this constructor throws and the catch below
                    // handles that entry.
                    Set<Long> billIdSet = new HashSet<>(bizBillIds);
                    ExpenseService.reCalExpenseForSubmit(bizBillEntity,billIdSet);
                } catch (Exception ex) {
                    // The exception is logged and kept, and is rethrown after all entries are
                    // processed so the event reports failure.
                    logger.error("订阅费用重算事件异常"+ex.fillInStackTrace());
                    // The first failure becomes the cause of the RuntimeException, and each later
                    // one is attached to it as a suppressed exception, so all of them reach the
                    // caller.
                    if (failure == null) {
                        failure = ex;
                    } else {
                        failure.addSuppressed(ex);
                    }
                }
            }
            if (failure != null) {
                throw new RuntimeException(failure);
            }
        }

        return null;
    }
}
