// Stand-in for the host platform: the list a user picks bills from for a push or draw.
package kd.bos.entity.botp;

import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;

public class PushAndDrawUtil {
    public static ListShowParameter tryCreateShowListForm(String entityNumber, String billFormId) {
        ListShowParameter parameter = ShowFormHelper.createShowListForm(entityNumber, true);
        parameter.setBillFormId(billFormId);
        return parameter;
    }
}
