/*
 * Dispatches waiting API subtasks to a thread pool. A run finds each proxy with WAIT subtasks and
 * asks ApiServiceHelper.getTaskSlot how many tasks it may take. It marks up to that many as EXEC
 * in their own transaction, groups them by batch and hands chunks of ids to workers. Each worker
 * loads and invokes its tasks, then calls start again, so dispatching repeats until no proxy has
 * both waiting tasks and a free slot. The singleton and its isRun flag keep a single run going at
 * a time.
 */
package kd.mpscmm.msbd.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.scmc.threadpool.SCMCThread;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ApiDispatchedTrigger {
    private static final Log logger = LogFactory.getLog(ApiDispatchedTrigger.class);

    private static ApiDispatchedTrigger instance = null;
    /**
     * Set while start runs; a start call that finds it set returns without doing anything.
     */
    private boolean isRun = false;

    private ApiDispatchedTrigger() {
    }

    public static synchronized ApiDispatchedTrigger getInstance() {
        if (instance == null) {
            instance = new ApiDispatchedTrigger();
        }
        return instance;
    }

    public synchronized void start() {
        if (isRun) {
            return;
        }
        isRun = true;
        try {
            invoke();
        } catch (Exception e) {
            throw e;
        } finally {
            // Clearing the flag in finally lets the next start call run even after an exception.
            stop();
        }
    }

    private void invoke() {
        // Grouping yields one row per proxy that has waiting subtasks.
        String sql = "select fapiproxy from t_msbd_apisubtask where fstatus = 'WAIT' group by fapiproxy ";
        DataSet subTaskDatas = DB.queryDataSet(this.getClass().getName() + "queryApiSubTask", new DBRoute("scm"), sql);
        Map<Long,Integer> fapiProxyIdMap = new HashMap<>(16);
        while (subTaskDatas.hasNext()) {
            Row row = subTaskDatas.next();
            Long apiProxy = row.getLong("fapiproxy");
            int slot = ApiServiceHelper.getTaskSlot(apiProxy);
            // A proxy with no free slot is left for a later run.
            if(slot <= 0 ){
                continue;
            }
            fapiProxyIdMap.put(apiProxy,slot);
        }
        // The dataset is closed here because the close at the end of the method is not reached on
        // this path.
        if(fapiProxyIdMap.isEmpty()){
            subTaskDatas.close();
            this.stop();
            return;
        }

        for (Map.Entry<Long, Integer> fapiProxyEntry : fapiProxyIdMap.entrySet()) {
            Long apiProxy = fapiProxyEntry.getKey();
            Integer top = fapiProxyEntry.getValue();

            // At most the slot count of rows is read, ordered by batchid so that tasks of one
            // batch arrive together.
            DynamicObjectCollection subTasks = QueryServiceHelper.query("msbd_apisubtask",
                    "id,batchid,ptask",
                    new QFilter[]{new QFilter("status", QCP.equals, "WAIT"),new QFilter("apiproxy", QCP.equals, apiProxy)},
                    "batchid",top);
            if (subTasks.isEmpty()) {
                continue;
            }
            int batchSize = getBatchSize();

            // The status change commits in a new transaction before any worker starts. If it
            // fails, it is rolled back and logged, and the proxy is skipped, so its tasks stay
            // WAIT.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    String updSql = "update t_msbd_apisubtask set fstatus = 'EXEC' where fid = ?";
                    List<Object[]> params = new ArrayList<>(16);
                    subTasks.forEach(v -> params.add(new Object[]{v.get("id")}));
                    DB.executeBatch(new DBRoute("scm"), updSql, params);
                } catch (Exception e) {
                    tx.markRollback();
                    logger.error(e);
                    continue;
                }
            }
            Map<String, List<Long>> batchMap = new HashMap<>(16);
            for (DynamicObject subTask : subTasks) {
                String batchId = subTask.getString("batchid");
                // Tasks without a batch id are grouped by their parent task.
                if (StringUtils.isBlank(batchId)) {
                    batchId = subTask.get("ptask").toString();
                }
                List<Long> subIds = batchMap.get(batchId);
                if (subIds == null) {
                    subIds = new ArrayList<>(16);
                    batchMap.put(batchId, subIds);
                }
                subIds.add(subTask.getLong("id"));
                // With a batch size of 1000, 2500 tasks of one batch go out here as 1000 and 1000,
                // and the last 500 go out in the loop below.
                if (subIds.size() >= batchSize) {
                    // 异步执行，传入副本，避免随后的清空影响执行线程
                    this.execute(new ArrayList<>(subIds));
                    subIds.clear();
                }
            }
            for (List<Long> subIds : batchMap.values()) {
                if (subIds.isEmpty()) {
                    continue;
                }
                // Remainders are passed without a copy because nothing clears these lists
                // afterwards.
                this.execute(subIds);
            }
        }
        subTaskDatas.close();
    }

    private void execute(List<Long> subIds) {
        SCMCThread scmThread = SCMCThread.getDefault();
        scmThread.execute(new Runnable() {
            @Override
            public void run() {
                DynamicObject[] subTasks = BusinessDataServiceHelper.load("msbd_apisubtask",
                        "id,ptask.id,param_tag,apiproxy.id,apiproxy.scenesplugin",
                        new QFilter("id", QCP.in, subIds).toArray());
                ApiServiceHelper.doInvoke(subTasks);
                // start is synchronized, so this call waits for any run in progress and then looks
                // for further WAIT tasks.
                ApiDispatchedTrigger.this.start();
            }
        });
    }

    private static int getBatchSize() {
        // The batch size comes from the scmcOpenApiBatchSize parameter. A missing or blank value
        // falls back to 1000, and a non-numeric value throws NumberFormatException.
        DynamicObject queryOne = QueryServiceHelper.queryOne("im_invdbparam", "value", new QFilter("key", QCP.equals, "scmcOpenApiBatchSize").toArray());
        if (queryOne != null) {
            String val = queryOne.getString("value");
            if (StringUtils.isNotBlank(val)) {
                return Integer.parseInt(val);
            }
        }
        return 1000;
    }


    public void stop() {
        isRun = false;
    }

}
