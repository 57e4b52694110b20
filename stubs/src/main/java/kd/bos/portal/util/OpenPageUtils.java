// Stand-in for the host platform: opens an app on the portal: its home page (params "appmainnumber") is shown from
// the view, with the app number as app id and the other params (not "view") as custom parameters.
package kd.bos.portal.util;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class OpenPageUtils {

    public static void openApp(String appNumber, String appId, Map<String, Object> params, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId((String) params.get("appmainnumber"));
        parameter.setAppId(appNumber);
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (!"view".equals(param.getKey())) {
                parameter.getCustomParams().put(param.getKey(), param.getValue());
            }
        }
        view.showForm(parameter);
    }
}
