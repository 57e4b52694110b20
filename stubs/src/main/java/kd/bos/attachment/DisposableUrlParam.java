// Stand-in for the host platform: what a one-time download url is made of.
package kd.bos.attachment;

public class DisposableUrlParam {
    private Object pkId;
    private String path;
    private String entityNum;
    private String permItem;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public void setPermItem(String permItem) {
        this.permItem = permItem;
    }
}
