package kd.mpscmm.msbd;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import standin.Store;

/** Input for the 003 tests: objects saved into the stand-in store from JSON. */
public final class ApiData {

    private ApiData() {
    }

    /**
     * Builds the object from JSON by the entity's metadata, saves it, and returns the same
     * instance that was saved.
     */
    public static DynamicObject save(String entityId, String json) {
        DynamicObject obj = Store.fromJson(EntityMetadataCache.getDataEntityType(entityId), JSON.parseObject(json));
        Store.save(new DynamicObject[] {obj});
        return obj;
    }
}
