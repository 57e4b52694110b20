/*
 * Writes track logs through the asynchronous writer for a service whose log-management entry,
 * keyed by this test class, switches on info and warn for app msbd. Each write waits for the host
 * pool before the next step. The test then checks that only the info write became a row, and which
 * fields that row carries.
 */
package kd.mpscmm.msbd.serviceflow.business.log;

import static org.junit.jupiter.api.Assertions.assertEquals;


import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.serviceflow.common.logwrite.TrackLogInfo;
import standin.Host;
import standin.Store;

/** C4: the async track-log writer writes only levels that log management switches on for the service. */
class AbstractLogServiceTest {

    @BeforeEach
    void reset() {
        Host.reset();
        // The mskey is this class's name, which is also the class handed to the writer, so its
        // levels apply.
        Store.save(new DynamicObject[] {Store.fromJson(EntityMetadataCache.getDataEntityType("msbd_logmanage"),
                JSON.parseObject("{appnumber:'msbd',entry:[{mskey:'" + getClass().getName() + "',logwritelevel:',info,warn,'}]}"))});
    }

    private void write(String level, String text) {
        TrackLogInfo info = new TrackLogInfo(getClass(), "msbd");
        info.setType(AbstractLogService.MID);
        info.setLevel(level);
        info.setTrackLog(text);
        // An empty anonymous subclass is enough to create the writer for this class, app and log
        // entity.
        new AbstractLogService(getClass(), "msbd", "msbd_tracklog") {
        }.saveTrackLog(info);
        // Waits on the pool so the asynchronous save has landed before anything is read.
        Host.awaitPool();
    }

    @Test
    void enabledLevelsAreSavedAsTrackLogRows() {
        write(AbstractLogService.INFO, "quote done");
        write(AbstractLogService.ERROR, "not switched on");

        DynamicObject[] rows = BusinessDataServiceHelper.load("msbd_tracklog", "id", null);
        assertEquals(1, rows.length);
        DynamicObject row = rows[0];
        assertEquals("quote done", row.getString("tracklog"));
        assertEquals("msbd", row.getString("appid"));
        assertEquals(getClass().getName(), row.getString("classname"));
        // The method name recorded is write, the helper that built the log info, not the test
        // method.
        assertEquals("write", row.getString("methodname"));
        assertEquals("info", row.getString("level"));
    }
}
