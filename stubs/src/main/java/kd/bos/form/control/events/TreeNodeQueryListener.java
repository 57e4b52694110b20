// Stand-in for the host platform: listener asked for a tree node's children when it is expanded.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    default void queryTreeNodeChildren(TreeNodeEvent e) {
    }
}
