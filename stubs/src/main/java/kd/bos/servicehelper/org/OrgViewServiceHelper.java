// Stand-in for the host platform: orgs of a view the user may work in. The stand-in has no permissions, so these
// are all bos_org objects whose orgfunc holds the view code; each as a map with id, number, name.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class OrgViewServiceHelper {
    public static List<Map<String, String>> getAllPermissionOrgs(String formId, String viewType) {
        List<Map<String, String>> orgs = new ArrayList<>();
        for (DynamicObject org : Store.load("bos_org", null, "id")) {
            String funcs = org.getString("orgfunc");
            if (funcs != null && Arrays.asList(funcs.split(",")).contains(viewType)) {
                Map<String, String> map = new HashMap<>(4);
                map.put("id", String.valueOf(org.getPkValue()));
                map.put("number", org.getString("number"));
                map.put("name", org.getString("name"));
                orgs.add(map);
            }
        }
        return orgs;
    }
}
