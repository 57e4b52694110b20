// Stand-in for the host platform: base of list plug-ins with a tree (control "treeview") beside the list; a click
// on a tree node focuses that node in the tree model.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.TreeListModel;

public class AbstractTreeListPlugin extends AbstractListPlugin {
    private final TreeListModel treeModel = new TreeListModel();

    public TreeListModel getTreeModel() {
        return treeModel;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = getView().getControl("treeview");
        treeView.addTreeNodeClickListener(this);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        treeModel.setCurrentNodeId(e.getNodeId());
        super.treeNodeClick(e);
    }
}
