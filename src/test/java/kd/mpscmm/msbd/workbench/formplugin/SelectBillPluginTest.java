/*
 * Opens the menu picker on app im. Its cloud and app tree lists only apps in which the user, not
 * an admin, holds a permission item on some menu form, and a second tree lists that app's bill
 * menus under their groups. Choosing a bill menu and pressing OK returns the app id, app number,
 * form number and menu id under cache_sel_ keys; choosing a group, app or cloud node gives an
 * error notification instead.
 */
package kd.mpscmm.msbd.workbench.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.mpscmm.msbd.workbench.WorkbenchData;
import standin.FormView;
import standin.Host;

class SelectBillPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
        WorkbenchData.declareEntities();
        WorkbenchData.save("bos_user", "{id:100001,isadmin:false}");
        WorkbenchData.save("bos_devportal_bizcloud", "{id:'SCM',name:'Supply chain'}");
        // App im has group m1 with two forms and a menu m2. App pm has only an orders menu, which
        // no permission covers, so pm is left out.
        WorkbenchData.save("bos_devportal_bizapp", "{id:'im',number:'im',name:'Inventory',cloud:'SCM',menus:["
                + "{menuid:'m1',parentid:'im',name:'Documents',formid:''},"
                + "{menuid:'m11',parentid:'m1',name:'Receipts',formid:'im_purreceivebill'},"
                + "{menuid:'m12',parentid:'m1',name:'Materials',formid:'bd_material'},"
                + "{menuid:'m2',parentid:'im',name:'Super user',formid:'perm_superusercard'}]}");
        WorkbenchData.save("bos_devportal_bizapp", "{id:'pm',number:'pm',name:'Purchase',cloud:'SCM',menus:["
                + "{menuid:'p1',parentid:'pm',name:'Orders',formid:'pm_purorderbill'}]}");
        for (String entity : new String[] {"im_purreceivebill", "bd_material", "perm_superusercard"}) {
            WorkbenchData.save("perm_useritem", "{user:100001,entity:'" + entity + "',permitem:'view'}");
        }
    }

    private static FormView open() {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("msbd_selectbill");
        parameter.setAppId("im");
        return Host.openForm(parameter);
    }

    /**
     * Flattens a tree to ids, each followed by its children's ids in brackets; for example,
     * SCM[im] or m1[m11].
     */
    private static List<String> ids(List<TreeNode> nodes) {
        List<String> ids = new ArrayList<>();
        for (TreeNode node : nodes == null ? new ArrayList<TreeNode>() : nodes) {
            ids.add(node.getId() + (node.getChildren() == null ? "" : ids(node.getChildren()).toString()));
        }
        return ids;
    }

    @Test
    void aBillMenuOfAPermittedAppIsChosen() {
        FormView view = open();
        // only the app with a permitted menu; its bill menus under their group, opened on the current app
        assertEquals(Arrays.asList("SCM[im]"), ids(((TreeView) view.getControl("tree_cloudappmenu")).getNodes()));
        // m12 and m2 are permitted but not listed; only m11 appears, under its group m1.
        assertEquals(Arrays.asList("m1[m11]"), ids(((TreeView) view.getControl("tree_menu1")).getNodes()));

        // The arguments are the tree, the parent id and the clicked node id.
        view.treeNodeClick("tree_menu1", "m1", "m11");
        view.click("btnok");
        Map<String, String> expected = new HashMap<>();
        expected.put("cache_sel_appId", "im");
        expected.put("cache_sel_appNum", "im");
        expected.put("cache_sel_formnum", "im_purreceivebill");
        expected.put("cache_sel_menuid", "m11");
        assertEquals(expected, view.getReturnData());
        assertTrue(view.isClosed());
    }

    @Test
    void aGroupAnAppOrACloudNodeIsRefused() {
        FormView view = open();
        view.treeNodeClick("tree_menu1", "", "m1");
        view.click("btnok");
        view.treeNodeClick("tree_cloudappmenu", "SCM", "im");
        view.click("btnok");
        // Clicking the cloud node empties the menu tree, and OK then refuses the cloud node.
        view.treeNodeClick("tree_cloudappmenu", "", "SCM");
        assertTrue(((TreeView) view.getControl("tree_menu1")).getNodes().isEmpty());
        view.click("btnok");
        // Each refused OK adds one error notification in order, and the form stays open without
        // return data.
        assertEquals(Arrays.asList("请选择明细菜单项。", "不能添加应用节点， 请选择菜单节点。", "不能添加云节点， 请选择菜单节点。"),
                view.getErrorNotifications());
        assertFalse(view.isClosed());
        assertNull(view.getReturnData());
    }
}
