// Stand-in for the host platform: the parameter form of an application. In the stand-in an application's
// parameters are published under its app id, so the object's id is the app id.
package kd.bos.param;

import kd.bos.entity.param.ParamPublishObject;

public class ParameterReader {
    public static ParamPublishObject getParameterObject(String formId, String appId) {
        return appId == null ? null : new ParamPublishObject(appId);
    }
}
