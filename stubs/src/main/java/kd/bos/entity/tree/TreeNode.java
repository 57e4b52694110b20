// Stand-in for the host platform: a node of a tree control (id, parent id, text, children).
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TreeNode implements Serializable {
    private static final long serialVersionUID = 1L;
    private String parentid;
    private String id;
    private String text;
    private boolean isOpened;
    private boolean expend;
    private boolean enabled = true;
    private String type;
    private String description;
    private List<TreeNode> children;
    private Object data;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, String text, boolean isOpened) {
        this(parentid, id, text);
        this.isOpened = isOpened;
    }

    public TreeNode(String parentid, String id, String text, Object data) {
        this(parentid, id, text);
        this.data = data;
    }

    public Object getData() { return data; }
    public void setData(Object data) { this.data = data; }
    public String getParentid() { return parentid; }
    public void setParentid(String parentid) { this.parentid = parentid; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public boolean isIsOpened() { return isOpened; }
    public void setIsOpened(boolean isOpened) { this.isOpened = isOpened; }
    public boolean isExpend() { return expend; }
    public void setExpend(boolean expend) { this.expend = expend; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public List<TreeNode> getChildren() { return children; }
    public void setChildren(List<TreeNode> children) { this.children = children; }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        child.setParentid(id);
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        for (TreeNode n : nodes) {
            addChild(n);
        }
    }

    /** Removes the child (at any depth) with this id. */
    public void deleteChildNode(String childId) {
        if (children == null) {
            return;
        }
        for (Iterator<TreeNode> it = children.iterator(); it.hasNext();) {
            TreeNode c = it.next();
            if (c.getId() != null && c.getId().equals(childId)) {
                it.remove();
            } else {
                c.deleteChildNode(childId);
            }
        }
    }

    /** The first node below this one, down to the given depth (1: children only), with this text. */
    public TreeNode getTreeNodeByText(String nodeText, int depth) {
        if (children == null || depth <= 0) {
            return null;
        }
        for (TreeNode c : children) {
            if (nodeText != null && nodeText.equals(c.getText())) {
                return c;
            }
        }
        for (TreeNode c : children) {
            TreeNode found = c.getTreeNodeByText(nodeText, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The node (this one or any below) with this id. */
    public TreeNode getTreeNode(String nodeId) {
        if (nodeId != null && nodeId.equals(id)) {
            return this;
        }
        if (children != null) {
            for (TreeNode c : children) {
                TreeNode found = c.getTreeNode(nodeId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return text;
    }
}
