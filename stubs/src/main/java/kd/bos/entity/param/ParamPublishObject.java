// Stand-in for the host platform: an application's published parameter form; its id is what stored parameters
// (bos_sysparameter.paramid) refer to.
package kd.bos.entity.param;

public class ParamPublishObject {
    private final String id;

    public ParamPublishObject(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
