// Stand-in for the host platform: an entry property (LinkEntryProp).
package kd.bos.entity.property;

public class LinkEntryProp extends EntryProp {
}
