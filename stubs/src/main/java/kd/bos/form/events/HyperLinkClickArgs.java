// Stand-in for the host platform: a hyperlink click in a bill list; a plug-in may cancel the default opening.
package kd.bos.form.events;

public class HyperLinkClickArgs {
    private final HyperLinkClickEvent hyperLinkClickEvent;
    private boolean cancel;

    public HyperLinkClickArgs(HyperLinkClickEvent hyperLinkClickEvent) {
        this.hyperLinkClickEvent = hyperLinkClickEvent;
    }

    public String getFieldName() { return hyperLinkClickEvent.getFieldName(); }
    public int getRowIndex() { return hyperLinkClickEvent.getRowIndex(); }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
