// Stand-in for the host platform: an entry property (TreeEntryProp).
package kd.bos.entity.property;

public class TreeEntryProp extends EntryProp {
}
