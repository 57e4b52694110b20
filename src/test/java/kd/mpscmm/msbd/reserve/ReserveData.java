package kd.mpscmm.msbd.reserve;

import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import standin.Store;

/** Input for the reserve tests: objects made from JSON, saved into the stand-in store or not. */
public final class ReserveData {

    private ReserveData() {
    }

    /**
     * Parsed by fastjson, which accepts the unquoted keys the tests use; the object is not saved.
     */
    public static DynamicObject obj(String entityId, String json) {
        return Store.fromJson(EntityMetadataCache.getDataEntityType(entityId), JSON.parseObject(json));
    }

    /**
     * Returns the object that was saved.
     */
    public static DynamicObject save(String entityId, String json) {
        DynamicObject obj = obj(entityId, json);
        Store.save(new DynamicObject[] {obj});
        return obj;
    }

    /** The messages of an operation's validators. */
    public static List<String> messages(OperationResult result) {
        // Errors and validation infos together, in the order the result gives them.
        return result.getAllErrorOrValidateInfo().stream().map(i -> i.getMessage()).collect(Collectors.toList());
    }
}
