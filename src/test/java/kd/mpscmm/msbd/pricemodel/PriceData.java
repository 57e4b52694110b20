package kd.mpscmm.msbd.pricemodel;

import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import standin.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Store;

/** Input for the pricing-model tests: objects made from JSON, saved into the stand-in store or not. */
public final class PriceData {

    private PriceData() {
    }

    /**
     * Builds the object without storing it.
     */
    public static DynamicObject make(String entityId, String json) {
        return Store.fromJson(EntityMetadataCache.getDataEntityType(entityId), JSON.parseObject(json));
    }

    public static DynamicObject save(String entityId, String json) {
        DynamicObject obj = make(entityId, json);
        Store.save(new DynamicObject[] {obj});
        return obj;
    }

    /** The sales order as a quote bill (entity object with its number as pk). */
    public static void salOrderEntity() {
        // Entity objects use their number string as pk, not a long.
        save("bos_entityobject", "{id:'sm_salorder',number:'sm_salorder',name:'销售订单'}");
        save("bos_entityobject", "{id:'sm_pricelist',number:'sm_pricelist',name:'销售价目表'}");
    }

    /** Runs the operation on a new object made from JSON and returns the messages of the result. */
    public static List<String> messages(String entityId, String opKey, String json) {
        // The messages of every error and validation entry of the result; empty when it reports
        // none.
        return Host.runOperation(entityId, opKey, make(entityId, json)).getAllErrorOrValidateInfo().stream()
                .map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    public static DynamicObject load(String entityId, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entityId);
    }
}
