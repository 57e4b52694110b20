/*
 * Helpers for the check-tool tests. save builds a DynamicObject from a JSON string using the
 * entity's metadata and stores it. log loads the msbd_check_log row of one check item. The tests
 * pass JSON with unquoted keys and single quotes, which fastjson's parseObject accepts.
 */
package kd.mpscmm.msbd.checktool;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Store;

/** Input for the check-tool tests: objects saved into the stand-in store from JSON. */
public final class CheckData {

    private CheckData() {
    }

    public static DynamicObject save(String entityId, String json) {
        DynamicObject obj = Store.fromJson(EntityMetadataCache.getDataEntityType(entityId), JSON.parseObject(json));
        Store.save(new DynamicObject[] {obj});
        return obj;
    }

    public static DynamicObject log(long checkItemId) {
        // Loads by the checkitem filter; each item is expected to have one log row.
        return BusinessDataServiceHelper.loadSingle("msbd_check_log", new QFilter("checkitem", "=", checkItemId).toArray());
    }
}
