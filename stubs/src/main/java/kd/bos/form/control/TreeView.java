// Stand-in for the host platform: a tree control; keeps its nodes, the focused node and expanded ids; node clicks go
// to the registered listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners2 = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final List<String> expanded = new ArrayList<>();
    private TreeNode focusNode;
    private boolean rootVisible = true;
    private boolean multi;

    public void addNode(TreeNode node) { nodes.add(node); }
    public void addNodes(List<TreeNode> list) { nodes.addAll(list); }

    public void deleteAllNodes() {
        nodes.clear();
        focusNode = null;
    }

    /** Stand-in: the top nodes added. */
    public List<TreeNode> getNodes() { return nodes; }

    /** Stand-in: the node with this id among all added nodes. */
    public TreeNode findNode(String id) {
        for (TreeNode n : nodes) {
            TreeNode found = n.getTreeNode(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void focusNode(TreeNode node) { focusNode = node; }
    public void expand(String nodeId) { expanded.add(nodeId); }
    public void setRootVisible(boolean rootVisible) { this.rootVisible = rootVisible; }
    public void setMulti(boolean multi) { this.multi = multi; }

    public TreeState getTreeState() {
        Map<String, Object> focus = null;
        if (focusNode != null) {
            focus = new HashMap<>();
            focus.put("id", focusNode.getId());
            focus.put("parentid", focusNode.getParentid());
            focus.put("text", focusNode.getText());
            focus.put("isParent", focusNode.getChildren() != null && !focusNode.getChildren().isEmpty());
        }
        return new TreeState(focus, expanded);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        if (!clickListeners2.contains(listener)) {
            clickListeners2.add(listener);
        }
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        if (!queryListeners.contains(listener)) {
            queryListeners.add(listener);
        }
    }

    /** Stand-in: the user clicks a node: it gets the focus, then treeNodeClick to the listeners. */
    public TreeNodeEvent nodeClick(Object parentNodeId, Object nodeId) {
        TreeNode n = findNode(nodeId == null ? null : String.valueOf(nodeId));
        focusNode = n != null ? n : new TreeNode(parentNodeId == null ? null : String.valueOf(parentNodeId),
                nodeId == null ? null : String.valueOf(nodeId), null);
        TreeNodeEvent e = new TreeNodeEvent(this, parentNodeId, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners2)) {
            l.treeNodeClick(e);
        }
        return e;
    }
}
