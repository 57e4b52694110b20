// Stand-in for the host platform: the README's start — does the host's part for one short run of the app.
package standin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Opens the configuration check tool, runs the query-config check (CK-ITEM-004) and prints the grid. */
public class Example {

    public static void main(String[] args) {
        Host.reset();
        FormView view = Host.openForm("msbd_checktool");
        view.selectRows("entryentity", 3);
        view.invokeOperation("begincheck");
        Host.awaitPool();
        view.invokeOperation("refresh");
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        for (DynamicObject row : rows) {
            DynamicObject item = row.getDynamicObject("checkitem");
            System.out.println(item.getString("number") + "  " + row.getString("checkstatus") + "  "
                    + row.getString("checkresult") + "  " + item.getString("name"));
        }
        System.out.println(view.getSuccessNotifications());
    }
}
