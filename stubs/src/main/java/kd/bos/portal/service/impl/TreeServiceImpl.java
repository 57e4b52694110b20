// Stand-in for the host platform: builds the cloud/app tree from nodes {id, parentid, text} (a node whose parentid
// is empty hangs under the root, whose id is ""; others under their parent) and clicks the current app: the app node
// of the view's app id (FormShowParameter.getAppId), else the first app node, gets the focus in the tree control and
// the listener gets treeNodeClick.
package kd.bos.portal.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.portal.service.TreeService;

public class TreeServiceImpl implements TreeService {

    @Override
    public TreeNode buildTree(JSONArray nodes) {
        TreeNode root = new TreeNode("", "", "root");
        Map<String, TreeNode> byId = new LinkedHashMap<>();
        for (int i = 0; i < nodes.size(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            byId.put(node.getString("id"), new TreeNode(node.getString("parentid"), node.getString("id"),
                    node.getString("text")));
        }
        for (TreeNode node : byId.values()) {
            String parentId = node.getParentid();
            TreeNode parent = parentId == null || parentId.isEmpty() ? root : byId.get(parentId);
            (parent == null ? root : parent).addChild(node);
        }
        return root;
    }

    @Override
    public void clickCurrentAppNode(IFormView view, String treeKey, TreeNode root, TreeNodeClickListener listener) {
        String appId = view.getFormShowParameter().getAppId();
        TreeNode first = null;
        TreeNode current = null;
        for (TreeNode cloud : root.getChildren() == null ? new ArrayList<TreeNode>() : root.getChildren()) {
            for (TreeNode app : cloud.getChildren() == null ? new ArrayList<TreeNode>() : cloud.getChildren()) {
                first = first == null ? app : first;
                current = app.getId().equals(appId) ? app : current;
            }
        }
        current = current == null ? first : current;
        if (current == null) {
            return;
        }
        TreeView tree = view.getControl(treeKey);
        tree.focusNode(current);
        listener.treeNodeClick(new TreeNodeEvent(tree, current.getParentid(), current.getId()));
    }
}
