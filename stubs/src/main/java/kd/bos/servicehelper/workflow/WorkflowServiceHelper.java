// Stand-in for the host platform: workflow task counts from the store's wf_task objects (handler and starter: user
// ids; handled: the handler has dealt with it; ended: the process has ended). Types: toHandle (the user's tasks not yet
// handled), handled (the user's handled tasks), toApply (processes the user started that run), applyed (processes the
// user started that ended); any other type counts 0.
package kd.bos.servicehelper.workflow;

import kd.bos.orm.query.QFilter;
import standin.Store;

public class WorkflowServiceHelper {

    public static Long getTaskCountByType(String userId, String type) {
        QFilter filter;
        if ("toHandle".equals(type) || "handled".equals(type)) {
            filter = new QFilter("handler", "=", userId).and("handled", "=", "handled".equals(type));
        } else if ("toApply".equals(type) || "applyed".equals(type)) {
            filter = new QFilter("starter", "=", userId).and("ended", "=", "applyed".equals(type));
        } else {
            return 0L;
        }
        return (long) Store.load("wf_task", filter.toArray(), null).size();
    }
}
