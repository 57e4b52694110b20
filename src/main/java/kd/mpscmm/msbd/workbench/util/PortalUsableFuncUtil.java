/*
 * Builds a flat tree of the clouds and apps the current user can use in the portal. Every business
 * app is read in id order, and its permitted menus are fetched through PortalMenuService using the
 * view's page cache. Apps with no permitted menus or no cloud are skipped and logged. The result
 * lists cloud nodes first, in the order their first app appeared, followed by app nodes in app
 * order.
 */
package kd.mpscmm.msbd.workbench.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppMenuInfo;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.workbench.service.PortalMenuService;

/**
 * 门户可用功能：当前用户有权限的云和应用
 */
public class PortalUsableFuncUtil {

    private final Log logger;

    private final IFormView view;

    public PortalUsableFuncUtil(Log logger, IFormView view) {
        this.logger = logger;
        this.view = view;
    }

    /**
     * 用户至少有一个菜单权限的应用及其所属云，作为树节点：云节点 {id, parentid:"", text}，应用节点 {id, parentid:云id, text}
     */
    public JSONArray getUserHasPerApp() {
        Long userId = RequestContext.get().getCurrUserId();
        PortalMenuService menuService = new PortalMenuService(view.getPageCache());
        Map<String, JSONObject> cloudNodes = new LinkedHashMap<>(8);
        JSONArray appNodes = new JSONArray();
        // The null filter reads all apps, and ordering by id keeps the node order the same between
        // calls.
        DynamicObjectCollection apps = QueryServiceHelper.query("bos_devportal_bizapp", "id,name,cloud", null, "id");
        for (DynamicObject app : apps) {
            String appId = app.getString("id");
            String cloudId = app.getString("cloud");
            // With refresh false, menus already cached on this page are reused instead of being
            // filtered again.
            List<AppMenuInfo> menus = menuService.getHasPermMenuByAppId(userId, appId, false);
            if (menus == null || menus.isEmpty() || StringUtils.isEmpty(cloudId)) {
                logger.info("应用" + appId + "没有可用的菜单或所属云，不显示。");
                continue;
            }
            // Each cloud is queried only once, on its first app; later apps of the same cloud
            // reuse that node.
            cloudNodes.computeIfAbsent(cloudId, this::buildCloudNode);
            appNodes.add(buildNode(appId, cloudId, app.getString("name")));
        }
        JSONArray nodes = new JSONArray();
        // Clouds are added before apps, so every parent node comes before its children in the
        // array.
        nodes.addAll(cloudNodes.values());
        nodes.addAll(appNodes);
        return nodes;
    }

    private JSONObject buildCloudNode(String cloudId) {
        DynamicObject cloud = QueryServiceHelper.queryOne("bos_devportal_bizcloud", "name",
                new QFilter("id", "=", cloudId).toArray());
        // If the cloud record is missing, its id becomes the node text. The empty parent id marks
        // cloud nodes as roots.
        return buildNode(cloudId, "", cloud == null ? cloudId : cloud.getString("name"));
    }

    private JSONObject buildNode(String id, String parentId, String text) {
        JSONObject node = new JSONObject();
        node.put("id", id);
        node.put("parentid", parentId);
        node.put("text", text);
        return node;
    }
}
