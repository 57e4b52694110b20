// Stand-in for the host platform: an attachment's stored file (its path on the file server).
package kd.bos.servicehelper;

public class AttachmentDto {
    private String resourcePath;

    public AttachmentDto(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public String getResourcePath() {
        return resourcePath;
    }
}
