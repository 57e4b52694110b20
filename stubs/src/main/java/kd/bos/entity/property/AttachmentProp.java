// Stand-in for the host platform: an attachment field (rows referencing attachments).
package kd.bos.entity.property;

public class AttachmentProp extends MulBasedataProp {
}
