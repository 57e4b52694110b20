/*
 * Checks that TrackLogService writes msbd_tracklog rows only for the levels that an msbd_logmanage
 * entry switches on for the calling class. Writing happens on a pool, so each test must wait with
 * Host.awaitPool before it loads rows.
 */
package kd.mpscmm.msbd.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.MsbdTestData;
import standin.Host;

/** A10: the track-log writer saves, on its pool, the levels log management switches on for the service. */
class TrackLogServiceTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void enabledLevelsOfARegisteredServiceAreWritten() {
        // The levels are stored comma-wrapped as ',info,error,', so warn stays off. The mskey is
        // this class's name, which TrackLogService(getClass()) matches.
        MsbdTestData.save("msbd_logmanage", "{appnumber:'msbd',entry:[{mskey:'" + getClass().getName()
                + "',logwritelevel:',info,error,'}]}");
        TrackLogService service = new TrackLogService(getClass(), "msbd");
        service.startInfo("{\"billno\":\"PO-1\"}");
        service.warn("not switched on");
        service.error("price missing");
        // Writes run on the pool, so a load done before awaitPool could find no rows.
        Host.awaitPool();

        // A TreeSet makes the comparison independent of the order in which rows were written.
        TreeSet<String> rows = new TreeSet<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("msbd_tracklog", "id", null)) {
            rows.add(row.getString("type") + "/" + row.getString("level") + "/" + row.getString("methodparam") + "/"
                    + row.getString("tracklog") + "/" + row.getString("methodname"));
        }
        // startInfo gives type start with its argument in methodparam and an empty tracklog, and
        // error gives type mid with the text in tracklog. Both carry the test method as
        // methodname, and warn leaves no row.
        assertEquals(new TreeSet<>(Arrays.asList("start/info/{\"billno\":\"PO-1\"}//enabledLevelsOfARegisteredServiceAreWritten",
                "mid/error//price missing/enabledLevelsOfARegisteredServiceAreWritten")), rows);
    }

    @Test
    void nothingIsWrittenForAnUnregisteredService() {
        // After reset no msbd_logmanage row exists, so even info is dropped.
        new TrackLogService(getClass(), "msbd").info("quote done");
        Host.awaitPool();

        assertEquals(0, BusinessDataServiceHelper.load("msbd_tracklog", "id", null).length);
    }
}
