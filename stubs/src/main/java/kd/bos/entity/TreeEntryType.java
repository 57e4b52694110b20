// Stand-in for the host platform: an entry type (TreeEntryType).
package kd.bos.entity;

public class TreeEntryType extends EntryType {
    public TreeEntryType() {
    }

    public TreeEntryType(String name) {
        super(name);
    }
}
