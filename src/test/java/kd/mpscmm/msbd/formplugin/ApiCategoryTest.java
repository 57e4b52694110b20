/*
 * Tests category maintenance (msbd_apigroup) and the config tree list. reset stores a non-leaf
 * root category 1 and a leaf category 2 beneath it. Saving a category through the form must leave
 * it audited, and a category under a parent that already holds configs is refused. On the list,
 * the new operation is allowed only once a leaf node is selected.
 */
package kd.mpscmm.msbd.formplugin;

import static kd.mpscmm.msbd.ApiData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.FormView;
import standin.Host;

/** J1 category maintenance and J2 the config tree list. */
class ApiCategoryTest {

    @BeforeEach
    void reset() {
        Host.reset();
        save("msbd_apigroup", "{id:1,number:'ROOT',name:'全部',isleaf:false,status:'C'}");
        save("msbd_apigroup", "{id:2,number:'SCM',name:'供应链',parent:1,isleaf:true,status:'C'}");
    }

    @Test
    void savingACategoryAuditsIt() {
        FormView form = Host.openForm("msbd_apigroup");
        form.getModel().setValue("number", "PUR");
        form.getModel().setValue("name", "采购");
        form.getModel().setValue("parent", 1L);
        OperationResult result = form.invokeOperation("save");
        assertTrue(result.isSuccess());
        Object pk = form.getModel().getDataEntity().getPkValue();
        // Reloading from the store shows that status C was persisted by the save, not just set on
        // the form.
        assertEquals("C", BusinessDataServiceHelper.loadSingle(pk, "msbd_apigroup").getString("status"));
    }

    @Test
    void aCategoryUnderOneThatHoldsConfigsIsNotSaved() {
        // Config 11 sits under category 2, so category 2 may not gain children.
        save("msbd_tree_apiproxycfg", "{id:11,number:'CFG1',name:'配置1',group:2,enable:'1'}");
        FormView form = Host.openForm("msbd_apigroup");
        form.getModel().setValue("number", "SUB");
        form.getModel().setValue("parent", 2L);
        OperationResult result = form.invokeOperation("save");
        assertFalse(result.isSuccess());
        // The refusal names the parent by its number, SCM.
        assertEquals("上级分类“SCM”已关联对应外部集成配置，禁止保存。", result.getMessage());
    }

    @Test
    void newConfigsOnlyUnderALeafCategory() {
        FormView list = Host.openList("msbd_tree_apiproxycfg_list");
        assertTrue(list.isVisible("iscontainlower"));
        // The root, then category 1, then leaf 2 are clicked, each followed by new. The first two
        // attempts are cancelled with a tip and the third goes through, which gives two tips in
        // all.
        list.treeNodeClick("treeview", null, ApiCategoryListPlugin.ROOT_NODEID);
        
        list.invokeOperation("new");
        list.treeNodeClick("treeview", ApiCategoryListPlugin.ROOT_NODEID, "1");
        list.invokeOperation("new");
        list.treeNodeClick("treeview", "1", "2");
        list.invokeOperation("new");
        assertTrue(list.getOperations().get(0).cancelled);
        assertTrue(list.getOperations().get(1).cancelled);
        assertFalse(list.getOperations().get(2).cancelled);
        assertEquals(2, list.getTipNotifications().size());
        assertEquals("请先选择叶子级节点的分类。", list.getTipNotifications().get(0));

        // the scene filter of the list offers only the visible scenes
        List<String> scenes = new ArrayList<>();
        list.getFilterItems("bizscenes").forEach(item -> scenes.add(item.getValue()));
        // The scene filter offers only CREBILL and BOTP, in this order.
        assertEquals("[CREBILL, BOTP]", scenes.toString());
    }
}
