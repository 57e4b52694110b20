/*
 * Opens the workflow card with its config under "cardconfig" and checks what it shows: a title,
 * the status name and a count of workflow tasks for the current user. Clicking the count opens the
 * workflow app. The setup saves five tasks: two open tasks handled by user 100001, one handled and
 * ended, one started by 100001, and one involving only other users.
 */
package kd.mpscmm.msbd.workbench.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.mpscmm.msbd.workbench.WorkbenchData;
import standin.FormView;
import standin.Host;

class WorkFlowCardPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
        WorkbenchData.save("wf_task", "{handler:100001,starter:7,handled:false,ended:false}");
        WorkbenchData.save("wf_task", "{handler:100001,starter:7,handled:false,ended:false}");
        WorkbenchData.save("wf_task", "{handler:100001,starter:7,handled:true,ended:true}");
        WorkbenchData.save("wf_task", "{handler:7,starter:100001,handled:false,ended:false}");
        WorkbenchData.save("wf_task", "{handler:8,starter:9,handled:false,ended:false}");
    }

    private static FormView card(String status, String statusName, String groupName) {
        Map<String, Object> config = new HashMap<>();
        config.put("wf_status", status);
        config.put("wf_status_name", statusName);
        config.put("groupname", groupName);
        return Host.openForm("msbd_workflowcard", Collections.singletonMap("cardconfig", (Object) config));
    }

    private static String text(FormView view, String label) {
        return ((Label) view.getControl(label)).getText();
    }

    @Test
    void theCardCountsTheUsersTasksAndOpensTheWorkflowApp() {
        WorkbenchData.save("bos_devportal_bizapp", "{id:'wftask',number:'wftask',name:'Tasks',homenum:'wf_home'}");
        // A null groupname gives the default title 流程信息; status 1 counts the two open tasks that
        // 100001 handles.
        FormView view = card("1", "待处理", null);
        assertEquals("流程信息", text(view, "label_title"));
        assertEquals("待处理", text(view, "label_wf_status"));
        assertEquals("2", text(view, "label_num"));

        view.click("label_num");
        // The click opens the home form of app wftask in that app, passing openPage toHandle for
        // status 1.
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("wf_home", shown.getFormId());
        assertEquals("wftask", shown.getAppId());
        assertEquals("toHandle", shown.getCustomParam("openPage"));
    }

    @Test
    void eachStatusCountsItsOwnTasksUnderTheCardsOwnTitle() {
        String[] counts = new String[4];
        for (int status = 1; status <= 4; status++) {
            counts[status - 1] = text(card(String.valueOf(status), "s", "[zh_CN=我的流程]"), "label_num");
        }
        // Statuses 1 to 4 count 2, 1, 1 and 0 of the five tasks; the task of users 8 and 9 is
        // counted under none of them.
        assertEquals(Arrays.asList("2", "1", "1", "0"), Arrays.asList(counts));
        // A groupname in the [zh_CN=...] form sets the title.
        assertEquals("我的流程", text(card("1", "s", "[zh_CN=我的流程]"), "label_title"));

        // without the workflow app the jump is refused
        FormView view = card("2", "已处理", null);
        // Without a bos_devportal_bizapp record for wftask, the click shows a tip and opens
        // nothing.
        view.click("label_num");
        assertTrue(view.getShownForms().isEmpty());
        assertEquals(Collections.singletonList("跳转失败，请联系管理员。"), view.getTipNotifications());
    }
}
