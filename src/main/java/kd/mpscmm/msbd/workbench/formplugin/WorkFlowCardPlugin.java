/*
 * Grid card that shows how many workflow tasks of one kind the current user has, and opens the
 * workflow task app when that number is clicked. The card config's wf_status code is mapped
 * through mapTaskType to a task type. refreshCard uses that type to count tasks, and showTaskForm
 * uses it as the tab to open. initialize also sets the default localized title fields used by the
 * base card.
 */
package kd.mpscmm.msbd.workbench.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.mpscmm.msbd.workbench.util.CardUtils;

/**
 * 流程信息
 *
 */
public class WorkFlowCardPlugin extends GridCardPlugin {

    public static final String LBL_WF_STATUS = "label_wf_status";
    public static final String LBL_WF_NUM = "label_num";

    private Map<String, String> mapTaskType = null;

    @Override
    public void initialize() {
        super.initialize();
        // The map is filled once per instance; any code outside "1" to "4" maps to null.
        if (this.mapTaskType == null) {
            this.mapTaskType = new HashMap<String, String>();
            this.mapTaskType.put("1", "toHandle");
            this.mapTaskType.put("2", "handled");
            this.mapTaskType.put("3", "toApply");
            this.mapTaskType.put("4", "applyed");
        }
        // TITLE_DEFAULT and TITLE_MAPENTRYSTR_DEFAULT are both derived from this one LocaleString,
        // so they stay consistent.
        this.lstrDefaultTitle = new LocaleString(ResManager.loadKDString("流程信息",
                "WorkFlowCardPlugin_0", "mpscmm-msbd-workbench", new Object[0]));
        this.TITLE_DEFAULT = this.lstrDefaultTitle.getLocaleValue();
        this.TITLE_MAPENTRYSTR_DEFAULT = CardUtils.getMapEntryStrFromLocaleString(this.lstrDefaultTitle);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both labels get this click listener, but click reacts only to the count label.
        Label lab_num = getControl(LBL_WF_STATUS);
        lab_num.addClickListener(this);

        Label lab_fieldName = getControl(LBL_WF_NUM);
        lab_fieldName.addClickListener(this);
    }

    @Override
    protected void refreshCard(Map<String, String> allConfigMap) {
        super.refreshCard(allConfigMap);

        // wf_status selects the task type, and wf_status_name is only display text. Example:
        // status "2" maps to "handled", so the count label shows the number of handled tasks.
        String statusNum = allConfigMap.get("wf_status");
        String statusName = allConfigMap.get("wf_status_name");
        Label lblStatus = this.getControl(LBL_WF_STATUS);
        lblStatus.setText(statusName);

        Label lblNum = this.getControl(LBL_WF_NUM);
        String taskType = this.mapTaskType.get(statusNum);
        String userId = RequestContext.get().getUserId();
        Long taskCount = WorkflowServiceHelper.getTaskCountByType(userId, taskType);

        lblNum.setText(String.valueOf(taskCount));

    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        String key = "";
        Object source = e.getSource();
        if (source instanceof Control) {
            key = ((Control) source).getKey();
        }
        // Clicking the status label does nothing here beyond the base handling.
        if (key.equals(LBL_WF_NUM)) {
            this.showTaskForm();
        }
    }

    private void showTaskForm() {

        String statusNum = (String) this.getCurCardConfigMap().get("wf_status");
        String taskType = this.mapTaskType.get(statusNum);

        // If the "wftask" app is not found in the metadata cache, the user sees a tip and nothing
        // is opened.
        AppInfo app = AppMetadataCache.getAppInfo("wftask");

        if (app == null) {
            this.getView().showTipNotification(ResManager.loadKDString("跳转失败，请联系管理员。",
                    "WorkFlowCardPlugin_1", "mpscmm-msbd-workbench", new Object[0]));
            return;
        }

        // openPage carries the task type, so the app opens on the tab that matches the card's
        // status, for example "toHandle" for status "1".
        Map<String, Object> map = new HashMap<>();
        // 界面的View对象
        map.put("view", this.getView());
        // 应用首页编号
        map.put("appmainnumber", app.getHomeNum());
        // 应用名称
        map.put("appname", app.getName());
        // 任务页签
        map.put("openPage", taskType);
        OpenPageUtils.openApp(app.getNumber(), null, map, this.getView());
    }

}
