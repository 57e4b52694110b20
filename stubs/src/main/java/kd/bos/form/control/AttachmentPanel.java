// Stand-in for the host platform: an attachment panel; keeps the attachments on it (each a map: name, url, size…).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> attachmentData = new ArrayList<>();

    public List<Map<String, Object>> getAttachmentData() { return attachmentData; }

    /** Stand-in: the user uploads an attachment. */
    public void upload(Map<String, Object> attachment) { attachmentData.add(attachment); }
}
