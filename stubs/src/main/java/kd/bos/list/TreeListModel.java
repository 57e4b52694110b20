// Stand-in for the host platform: the tree beside a list; keeps the focused node id.
package kd.bos.list;

public class TreeListModel {
    private Object currentNodeId;

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }
}
