/*
 * Covers creating, removing and completing workbench tasks after a configured bill operation.
 * Setup stores one sales order with a row of qty 3 and a row of qty 1, plus two audit configs:
 * config 81 makes one task per bill, with a subject built from a constant and the bill number;
 * config 82 makes one task per row that passes QTY_OVER_ONE. create() runs the create service as
 * an audit of the bill would, while remove and complete run through the dispatcher. Tasks are
 * loaded by srcid and ordered by id, so index 0 is the bill task and index 1 the row task.
 */
package kd.mpscmm.msbd.mservice.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.msbd.pricemodel.PriceData;
import standin.Host;

/** Workbench tasks made, removed and completed after a configured operation (002 A3, A4, A5). */
class WorkBenchTaskServiceTest {

    /**
     * Every config, task lookup and service call in these tests refers to this order id.
     */
    static final long BILL = 1900000000001L;
    static final long CREATE_GROUP = 1931298209213604864L;
    /**
     * Filter with one row, qty > 1; of the order's rows, only 1900000000011 (qty 3) passes it.
     */
    static final String QTY_OVER_ONE = "{\"filterRow\":[{\"fieldName\":\"billentry.qty\",\"compareType\":\">\","
            + "\"value\":[{\"value\":\"1\"}]}]}";

    @BeforeEach
    void setUp() {
        Host.reset();
        PriceData.salOrderEntity();
        PriceData.save("msbd_wb_domain", "{id:1,number:'SCM'}");
        PriceData.save("msbd_wb_taskservicegroup", "{id:71,number:'T-AUDIT',domain:1}");
        PriceData.save("msbd_wb_taskservicegroup", "{id:72,number:'T-ROW',domain:1}");
        PriceData.save("sm_salorder", "{id:" + BILL + ",billno:'SO-1',org:100,billentry:[{id:1900000000011,seq:1,qty:3},"
                + "{id:1900000000012,seq:2,qty:1}]}");
        // The subject joins the constant and billno with "-", which gives the subject asserted in
        // the first test.
        PriceData.save("msbd_task_service_conf", "{id:81,billobj:'sm_salorder',enable:true,billoperation:'audit',"
                + "group:" + CREATE_GROUP + ",bizorg:'org',taskservicegroup:71,"
                + "tasksubjectcfg:'{\"config\":[{\"const\":\"订单\"},{\"billfield\":\"billno\"}],\"split\":\"-\"}'}");
        // With gentaskbyentry and entrykey billentry, this config makes one task per row that
        // passes the filter, of task type 72.
        PriceData.save("msbd_task_service_conf", "{id:82,billobj:'sm_salorder',enable:true,billoperation:'audit',"
                + "group:" + CREATE_GROUP + ",bizorg:'org',taskservicegroup:72,gentaskbyentry:true,entrykey:'billentry',"
                + "filterjson_tag:'" + QTY_OVER_ONE + "'}");
    }

    /**
     * Ordering by id puts the tasks in creation order, which the index-based asserts rely on.
     */
    static DynamicObject[] tasks() {
        return BusinessDataServiceHelper.load("msbd_wb_task_manage", "id,subject,srcentryid,tasktype",
                new QFilter[] {new QFilter("srcid", "=", BILL)}, "id");
    }

    static void create() throws Exception {
        CommonParam param = new CommonParam();
        param.put("entitytype", "sm_salorder");
        param.put("operationKey", "audit");
        // ids is passed as the text of a JSON array of bill ids.
        param.put("ids", "[" + BILL + "]");
        new WorkBenchTaskCreateServiceImpl().execute(param, null);
    }

    @Test
    void anAuditMakesOneTaskPerBillAndOnePerMatchingRow() throws Exception {
        create();

        DynamicObject[] tasks = tasks();
        assertEquals(2, tasks.length);
        assertEquals("订单-SO-1", tasks[0].getString("subject"));
        // The bill-level task has srcentryid 0, while the row task carries its row id.
        assertEquals(0L, tasks[0].getLong("srcentryid"));
        assertEquals(1900000000011L, tasks[1].getLong("srcentryid"));
        assertEquals(72L, tasks[1].getLong("tasktype_id"));
    }

    @Test
    void rowTasksAreMadeWithoutAConfiguredOrgField() throws Exception {
        DynamicObject conf = PriceData.load("msbd_task_service_conf", 82L);
        // With bizorg cleared, the row task is still made for row 1900000000011.
        conf.set("bizorg", null);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {conf});

        create();

        DynamicObject[] tasks = tasks();
        assertEquals(2, tasks.length);
        assertEquals(1900000000011L, tasks[1].getLong("srcentryid"));
    }

    @Test
    void removeDeletesOnlyTheTasksOfTheConfiguredTaskType() throws Exception {
        create();
        // Config 83 ties the unaudit operation to service group 71 only.
        PriceData.save("msbd_task_service_conf", "{id:83,billobj:'sm_salorder',enable:true,billoperation:'unaudit',"
                + "group:1931298413610316800,taskservicegroup:71}");

        // The remove deletes only tasks of type 71; the row task of type 72 stays.
        DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "WorkBenchTaskUnCreateService", "removeWbTask",
                Collections.singletonList((Object) BILL), "sm_salorder", "unaudit");

        DynamicObject[] tasks = tasks();
        assertEquals(1, tasks.length);
        assertEquals(72L, tasks[0].getLong("tasktype_id"));
    }

    @Test
    void removeByALaterConfigurationKeepsTheTasksOfBillsFailingItsFilter() throws Exception {
        PriceData.save("sm_salorder", "{id:1900000000002,billno:'SO-2',org:100,billentry:[{id:1900000000021,seq:1,qty:1}]}");
        // A stored task of type 72 for SO-2, whose only row has qty 1.
        PriceData.save("msbd_wb_task_manage", "{srcid:1900000000002,tasktype:72}");
        PriceData.save("msbd_task_service_conf", "{id:83,billobj:'sm_salorder',enable:true,billoperation:'unaudit',"
                + "group:1931298413610316800,taskservicegroup:71}");
        // Config 84 removes type 72 tasks only for bills that pass QTY_OVER_ONE; SO-2 fails the
        // filter, so its task is kept.
        PriceData.save("msbd_task_service_conf", "{id:84,billobj:'sm_salorder',enable:true,billoperation:'unaudit',"
                + "group:1931298413610316800,taskservicegroup:72,filterjson_tag:'" + QTY_OVER_ONE + "'}");

        DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "WorkBenchTaskUnCreateService", "removeWbTask",
                Arrays.asList((Object) BILL, 1900000000002L), "sm_salorder", "unaudit");

        assertEquals(1, BusinessDataServiceHelper.load("msbd_wb_task_manage", "id",
                new QFilter[] {new QFilter("srcid", "=", 1900000000002L)}).length);
    }

    @SuppressWarnings("unchecked")
    @Test
    void completeClosesTheTasksOfRowsThatNoLongerMatch() throws Exception {
        create();
        DynamicObject order = PriceData.load("sm_salorder", BILL);
        // Row 1 drops to qty 1, so it no longer passes the filter of config 82.
        order.getDynamicObjectCollection("billentry").get(0).set("qty", 1);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {order});
        Map<String, String> row = new HashMap<>();
        row.put("id", String.valueOf(BILL));
        // rowid names the row whose task of type 72 is checked for completion.
        row.put("rowid", "1900000000011");
        List<Map<String, String>> rows = Arrays.asList(row);

        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("mpscmm", "msbd",
                "WorkBenchTaskCompleteService", "completeWbTask", rows, "sm_salorder", 72L);

        // num counts the tasks closed, and the closed row task gets status B.
        assertEquals(1, result.get("num"));
        assertEquals("true", result.get("success"));
        assertEquals("B", PriceData.load("msbd_wb_task_manage", tasks()[1].getPkValue()).getString("taskstatus"));
        // A second call finds nothing left to close, so num is 0.
        assertEquals(0, ((Map<String, Object>) DispatchServiceHelper.invokeBizService("mpscmm", "msbd",
                "WorkBenchTaskCompleteService", "completeWbTask", rows, "sm_salorder", 72L)).get("num"));
    }
}
