// Stand-in for the host platform: the client state of a tree: the focused node and the expanded ones.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TreeState {
    private final Map<String, Object> focusNode;
    private final List<String> expandedNodeIds;

    public TreeState(Map<String, Object> focusNode, List<String> expandedNodeIds) {
        this.focusNode = focusNode;
        this.expandedNodeIds = new ArrayList<>(expandedNodeIds);
    }

    /** The focused node as {id, parentid, text}, or null. */
    public Map<String, Object> getFocusNode() { return focusNode; }
}
