/*
 * Opens API-related forms in a new main tab: openBaseForm shows one record read-only by its
 * primary key, and openListForm shows a form's records as a list filtered by a QFilter.
 */
package kd.mpscmm.msbd.helper;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 用于api相关表单显示ui的方法
 */
public class ApiShowFormHelper {

    public static void openBaseForm(IFormView view,String formId,Object pkValue){
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(formId);
        showParameter.setPkId(pkValue);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        view.showForm(showParameter);
    }

    public static void openListForm(IFormView view,String formId,QFilter filter){
        ListShowParameter showParameter = new ListShowParameter();
        // The list view itself is the bos_list form; formId only names the bill whose data it
        // lists.
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId(formId);
        ListFilterParameter filterParameter = new ListFilterParameter();
        filterParameter.setFilter(filter);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setListFilterParameter(filterParameter);
        // Passes isFromMainTask as the string 1 for the opened list to read.
        showParameter.setCustomParam("isFromMainTask", "1");
        view.showForm(showParameter);
    }
}
