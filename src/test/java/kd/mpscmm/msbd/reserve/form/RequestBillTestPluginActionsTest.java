/*
 * Drives the reserve test tool form msmod_reserve_testtool through its operations. The first test
 * uses demand SO-1 (8 of material 9001), stock 10 on K1 and OUT-1 of 5 linked to entry 5011. It
 * runs reserve, release and unrelease and checks the reserve records and the lock after each. The
 * second test checks the plugintest and servicetest actions, which create a class from the name
 * typed into the form and call it.
 */
package kd.mpscmm.msbd.reserve.form;

import static kd.mpscmm.msbd.reserve.ReserveWorld.lock;
import static kd.mpscmm.msbd.reserve.ReserveWorld.records;
import static kd.mpscmm.msbd.reserve.ReserveWorld.stock;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.mpscmm.msbd.reserve.ReserveWorld;
import standin.FormView;
import standin.Host;

/** J8: the test tool's actions: reserve a demand bill, release its reserve by an outbound bill linked to it, undo. */
class RequestBillTestPluginActionsTest {

    @BeforeEach
    void reset() {
        Host.reset();
        ReserveWorld.demandAndOutbound();
        stock(1001, "K1", 9001, 10, 0);
        ReserveWorld.outbound(601, "OUT-1", 5, true);
    }

    /**
     * Each operation reads the entity id and bill number from the model, so both are set before it
     * is invoked.
     */
    private static void act(FormView view, String bill, String billNo, String op) {
        view.getModel().setValue("billdata", bill);
        view.getModel().setValue("billno", billNo);
        view.invokeOperation(op);
    }

    @Test
    void reservesReleasesAndUndoesTheRelease() {
        FormView view = Host.openForm("msmod_reserve_testtool");
        // Reserving takes 8 of the 10 units, giving one record 5011:1001:8 and a lock of 8.
        act(view, "t001_reqbill", "SO-1", "reserve");
        assertTrue(view.getSuccessNotifications().get(0).startsWith("FullSuccess"), view.getSuccessNotifications().toString());
        assertEquals("5011:1001:8", records());
        assertEquals("8/8", lock(1001));

        // OUT-1 is linked to 5011, so releasing it takes away its 5: 8 - 5 = 3 on both the record
        // and the lock.
        act(view, "t001_outbill", "OUT-1", "release");
        assertEquals("5011:1001:3", records());
        assertEquals("3/3", lock(1001));

        // Unrelease gives the 5 back, so the record and the lock return to 8.
        act(view, "t001_outbill", "OUT-1", "unrelease");
        assertEquals("5011:1001:8", records());
        assertEquals("8/8", lock(1001));
    }

    /** An upgrade step the plug-in test creates by its class name. */
    public static class UpgradeProbe implements kd.bos.service.upgrade.IUpgradeService {
        /**
         * This field is static because the form creates its own instance from the class name; the
         * test can only read the value it was given through the class.
         */
        static String dbKey;

        @Override
        public kd.bos.service.upgrade.UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
                String sqlFileName) {
            UpgradeProbe.dbKey = dbKey;
            return null;
        }
    }

    @Test
    void pluginAndServiceTestsCallTheNamedClasses() {
        FormView view = Host.openForm("msmod_reserve_testtool");
        view.getModel().setValue("plugin", UpgradeProbe.class.getName());
        view.invokeOperation("plugintest");
        // The plugintest action passes the database key "scm" to the upgrade step.
        assertEquals("scm", UpgradeProbe.dbKey);

        // the reserve micro-service's batch reserve, called by class name with demand bills as JSON maps
        Host.reset();
        // Rule way A is used, and no demand bill is saved: the service receives the bill only as
        // the JSON in param.
        ReserveWorld.build("A");
        stock(1001, "K1", 9001, 10, 0);
        FormView tool = Host.openForm("msmod_reserve_testtool");
        tool.getModel().setValue("service", "kd.mpscmm.msbd.mservice.impl.ReserveServiceImpl");
        // The JSON holds one demand bill SO-8 with entry 81 asking for 4 of material 9001, so the
        // expected result is record 81:1001:4 and a lock of 4.
        tool.getModel().setValue("param", "[{\"bill_obj\":\"sm_salorder\",\"bill_id\":8,\"bill_no\":\"SO-8\","
            + "\"auto_reserve\":true,\"bill_entry\":[{\"billentry_id\":81,\"materiel\":9001,\"base_qty\":4,"
            + "\"qty\":4,\"aux_qty\":0}]}]");
        tool.invokeOperation("servicetest");
        assertEquals("81:1001:4", records());
        assertEquals("4/4", lock(1001));

        // a class that cannot be made fails the action with its reason
        tool.getModel().setValue("service", "kd.mpscmm.msbd.NoSuchService");
        // A class that cannot be created throws KDBizException. Its message starts with the class
        // name, followed by the failure text.
        kd.bos.exception.KDBizException e = org.junit.jupiter.api.Assertions.assertThrows(kd.bos.exception.KDBizException.class,
            () -> tool.invokeOperation("servicetest"));
        assertTrue(e.getMessage().startsWith("kd.mpscmm.msbd.NoSuchService执行失败，原因为"), e.getMessage());
    }
}
