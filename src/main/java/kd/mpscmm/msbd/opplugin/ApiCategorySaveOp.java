/*
 * Blocks saving an API category whose parent category is already the group of a stored proxy
 * config. Parent pks of all entities are gathered first, the matching configs are loaded from
 * cache in a single query, and then each entity is checked. The first match throws a
 * KDBizException naming the parent's number, which stops the whole save.
 */
package kd.mpscmm.msbd.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class ApiCategorySaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        try (TraceSpan span = Tracer.create("ApiCategorySaveOp", "beginOperationTransaction")) {
            DynamicObject[] entities = e.getDataEntities();
            // Only entities with a parent add a pk; these pks feed the "in" filter on the config's
            // group.
            List<Object> pkList = new ArrayList<>(8);
            for (DynamicObject entity : entities) {
                DynamicObject parentGroup = entity.getDynamicObject("parent");
                if (parentGroup!=null){
                    pkList.add(parentGroup.getPkValue());
                }
            }
            // Only the group field is loaded; the map is keyed by config pk, so several configs on
            // one group add the same id more than once, which does not change the contains check.
            Map<Object, DynamicObject> entityMap = BusinessDataServiceHelper.loadFromCache("msbd_tree_apiproxycfg", "group", new QFilter("group", "in", pkList).toArray());
            List<Object> existGroupList = new ArrayList<>(8);
            for (DynamicObject cfg : entityMap.values()) {
                Object groupId = cfg.getDynamicObject("group").getPkValue();
                existGroupList.add(groupId);
            }
            for (DynamicObject entity : entities) {
                DynamicObject parentGroup = entity.getDynamicObject("parent");
                if (parentGroup!=null){
                    Object pkValue = parentGroup.getPkValue();
                    boolean exists = existGroupList.contains(pkValue);
                    if (exists){
                        // The parent's number fills the {0} placeholder of the message.
                        throw new KDBizException(ResManager.loadKDString("上级分类“{0}”已关联对应外部集成配置，禁止保存。","ApiCategoryOPPlugin_1","mpscmm-msbd-scmcapi",parentGroup.get("number")));
                    }
                }
            }
        }
    }
}
