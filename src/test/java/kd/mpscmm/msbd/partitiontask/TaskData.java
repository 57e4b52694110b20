package kd.mpscmm.msbd.partitiontask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.partitiontask.api.IPartitionTaskExecutor;
import kd.mpscmm.msbd.partitiontask.api.ISubTaskExecutor;
import kd.mpscmm.msbd.partitiontask.api.ISubTaskLinkForm;
import standin.Store;

/** Input for the partitioned-task tests: a scheme, and the executors and link form a calling app hands in. */
public final class TaskData {

    /** Items run by {@link Run}, in order ("item@subtaskNumber" is not needed: the item says which subtask ran). */
    public static final List<String> RUNS = Collections.synchronizedList(new ArrayList<>());
    /** Items whose first run fails. */
    public static final Set<String> FAIL_ONCE = Collections.synchronizedSet(new HashSet<>());
    /** Param maps the link form was opened with. */
    public static final List<Map<String, Object>> OPENED = Collections.synchronizedList(new ArrayList<>());

    private TaskData() {
    }

    public static void clear() {
        RUNS.clear();
        FAIL_ONCE.clear();
        OPENED.clear();
    }

    /** Splits the request's "items" into one subtask each, tagged with the scheme's "region" param. */
    public static class Split implements IPartitionTaskExecutor {
        @Override
        @SuppressWarnings("unchecked")
        public List<Map<String, Object>> analyseAndPartitionParams(Map<String, Object> taskParam, Map<String, Object> customerParam) {
            List<Map<String, Object>> parts = new ArrayList<>();
            // The scheme's entryentity rows reach the executor as taskParam "schemeParams", key to
            // param; scheme() sets region to north.
            String region = ((Map<String, String>) taskParam.get("schemeParams")).get("region");
            for (Object item : (List<Object>) customerParam.get("items")) {
                // One part per item, e.g. {item:'a',region:'north'}. No items gives no parts, and
                // the main task then fails.
                parts.add(JSON.parseObject("{item:'" + item + "',region:'" + region + "'}"));
            }
            return parts;
        }
    }

    /** Runs one item; an item in FAIL_ONCE fails on its first run. */
    public static class Run implements ISubTaskExecutor {
        @Override
        public void execute(Map<String, Object> taskParam) {
            String item = (String) taskParam.get("item");
            // The run is logged before the failure check, so a failed run and its retry both show
            // in RUNS.
            RUNS.add(item);
            // remove() is true only the first time, so the retry of the same item succeeds.
            if (FAIL_ONCE.remove(item)) {
                throw new KDBizException("item " + item + " failed");
            }
        }
    }

    public static class Link implements ISubTaskLinkForm {
        @Override
        public void openForm(Map<String, Object> subTaskParams) {
            // The subtask params are kept as given, so tests can read the item back.
            OPENED.add(subTaskParams);
        }
    }

    public static DynamicObject save(String entityId, String json) {
        DynamicObject obj = Store.fromJson(EntityMetadataCache.getDataEntityType(entityId), JSON.parseObject(json));
        Store.save(new DynamicObject[] {obj});
        return obj;
    }

    /** A scheme with the test executors; extra is more JSON fields, e.g. "maxparallel:1". */
    public static DynamicObject scheme(long id, String extra) {
        // The number is "PT" + id, and extra is appended after a comma. scheme(7, "maxparallel:2")
        // gives PT7 with maxparallel 2. An empty extra adds nothing.
        return save("msbd_tasklogscheme", "{id:" + id + ",number:'PT" + id + "',name:'Batch " + id + "',taskexec:'"
                + Split.class.getName() + "',subtaskexec:'" + Run.class.getName() + "',linkbillimpl:'"
                + Link.class.getName() + "',entryentity:[{key:'region',param:'north'}]" + (extra.isEmpty() ? "" : "," + extra) + "}");
    }

    /** The subtasks of a main task, ordered by number. */
    public static List<DynamicObject> subTasks(long mainTaskId) {
        // A main task's maintasklogid is its own id, so ismaintask = false is needed to leave it
        // out. Number order is string order.
        return QueryServiceHelper.query("msbd_tasklog", "id,number,taskstatus,times,retrytimeremain,log,param_tag",
                new QFilter("maintasklogid", "=", mainTaskId).and("ismaintask", "=", false).toArray(), "number");
    }

    public static DynamicObject task(long id) {
        return QueryServiceHelper.queryOne("msbd_tasklog", "id,number,taskstatus,times,log,log_tag,ismaintask,param,param_tag,schemeid,dispatchtaskid",
                new QFilter("id", "=", id).toArray());
    }

    /** The mutex rows as "key=mainTaskId". */
    public static List<String> mutexes() {
        List<String> rows = new ArrayList<>();
        // Reads the mutex table directly on route "scm". The try block closes the DataSet.
        try (DataSet ds = DB.queryDataSet("test", DBRoute.of("scm"), "select fmutexkey,fmaintaskid from t_msbd_partitiontaskmutex order by fmutexkey")) {
            for (Row row : ds) {
                rows.add(row.getString("fmutexkey") + "=" + row.getLong("fmaintaskid"));
            }
        }
        return rows;
    }
}
