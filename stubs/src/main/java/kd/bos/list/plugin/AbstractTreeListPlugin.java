// Stand-in for the host platform: base of list plug-ins with a tree beside the list.
package kd.bos.list.plugin;

public class AbstractTreeListPlugin extends AbstractListPlugin {
}
