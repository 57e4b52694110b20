// Stand-in for the host platform: an entry property (SubEntryProp).
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
}
