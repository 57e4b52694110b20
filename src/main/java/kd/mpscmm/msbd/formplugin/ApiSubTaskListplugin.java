/*
 * Adds two behaviours to the subtask list. When the list is opened from a main task, the default
 * on the createdate filter is cleared. The retry operation re-runs every selected subtask that has
 * not succeeded through ApiServiceHelper.doInvoke, then refreshes the list. If all selected rows
 * already succeeded, nothing runs and an error tip is shown.
 */
package kd.mpscmm.msbd.formplugin;

import static kd.mpscmm.msbd.constants.ApiConstants.MSBD_APISUBTASK;
import static kd.mpscmm.msbd.constants.ApiConstants.STATUS_SUC;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.helper.ApiServiceHelper;

/**
 *  @description  子任务
 */
public class ApiSubTaskListplugin extends AbstractListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String isFromMainTask = (String) formShowParameter.getCustomParam("isFromMainTask");
        // Only the custom parameter value "1" counts, and in that case the createdate filter
        // starts without a preset value.
        if (!StringUtils.isEmpty(isFromMainTask) && "1".equals(isFromMainTask)) {
            FilterColumn filterColumn = args.getFilterColumn("createdate");
            filterColumn.setDefaultValue(null);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate obj = (AbstractOperate) args.getSource();
        String key = obj.getOperateKey();
        // The selection is read for every operation, though only retry uses it.
        ListSelectedRowCollection rows = getSelectedRows();
        if ("retry".equals(key)) {
            List<Object> ids = (List) rows.stream().map(v -> {
                return v.getPrimaryKeyValue();
            }).collect(Collectors.toList());
            // Loads the subtask fields handed to doInvoke, including the proxy's id and
            // scenesplugin through the apiproxy reference.
            DynamicObject[] subTasks = BusinessDataServiceHelper.load(MSBD_APISUBTASK, "id,ptask,param_tag,status,apiproxy.id,apiproxy.scenesplugin", (new QFilter("id", "in", ids)).toArray());
            List<DynamicObject> taskList = new ArrayList<>();
            int retryNum = 0;
            for (int i = 0; i < subTasks.length; i++) {
                DynamicObject task = subTasks[i];
                // Any status other than SUC is retried, including WAIT, EXEC and FAIL. For
                // example, selecting one SUC row and two FAIL rows retries the two.
                if (!STATUS_SUC.equals(task.getString("status"))) {
                    taskList.add(task);
                    retryNum++;
                }
            }
            // retryNum equals the size of taskList. Zero means every loaded row succeeded or no
            // subtask was loaded.
            if (retryNum == 0) {
                getView().showErrorNotification(ResManager.loadKDString("执行状态为执行成功的子任务，不允许重试。", "ApiSubTaskListplugin_0", "mpscmm-msbd-scmcapi",  new Object[0]));
                return;
            }
            DynamicObject[] retryTasks = taskList.toArray(new DynamicObject[retryNum]);
            // doInvoke returns before the success tip is shown, and the refresh then reloads the
            // list.
            ApiServiceHelper.doInvoke(retryTasks);
            getView().showSuccessNotification(ResManager.loadKDString("重试完成。", "ApiSubTaskListplugin_1", "mpscmm-msbd-scmcapi",  new Object[0]));
            getView().invokeOperation("refresh");
        }
    }


}
