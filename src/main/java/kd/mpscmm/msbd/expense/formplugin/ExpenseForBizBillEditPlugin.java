/*
 * Edit plugin for a business bill that links it to expense bills and payables. Before data binds,
 * it shows or hides the expense and push-payable toolbar buttons according to the expense
 * parameter. The editexpense operation asks ExpenseService whether an expense bill can be opened,
 * then opens it in a modal window in edit or add-new mode. After a successful pushap on a bill
 * whose billstatus is "C", it creates business payables through ExpenseService and opens a list of
 * the created ones.
 */
package kd.mpscmm.msbd.expense.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.expense.business.helper.ExpenseBillHelper;
import kd.mpscmm.msbd.expense.business.helper.botp.ReturnResultInfo;
import kd.mpscmm.msbd.expense.business.service.ExpenseService;
import kd.mpscmm.msbd.expense.common.consts.ExpenseBillConst;

public class ExpenseForBizBillEditPlugin extends AbstractBillPlugIn {

    
    @Override
    public void beforeBindData(EventObject e) {
        // This runs inside beforeBindData and calls the parent's beforeBindData.
        super.beforeBindData(e);
        // Both buttons follow one flag, so they are either both shown or both hidden.
        boolean expsScmParam = ExpenseBillHelper.getExpenseScmParam();
        if(!expsScmParam) {
            this.getView().setVisible(Boolean.FALSE, "bar_expense");
            this.getView().setVisible(Boolean.FALSE, "bar_pushap");

        } else {
            this.getView().setVisible(Boolean.TRUE, "bar_expense");
            this.getView().setVisible(Boolean.TRUE, "bar_pushap");
        }
        
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        FormOperate operate = (FormOperate) e.getSource();
        String operateKey = operate.getOperateKey();
        if ("editexpense".equals(operateKey)) {
            DynamicObject bizBill = (DynamicObject) this.getView().getModel().getDataEntity(true);
            String billStatus = bizBill.getString("billstatus");
            // Reads the after-audit permission from the page cache; when the key is absent the
            // value stays "false", and any text other than "true" also parses to false.
            String canExpsAfterAuditStr = "false";
            if(!CommonUtils.isNull(this.getPageCache().get("canExpsAfterAudit"))) {
                canExpsAfterAuditStr = this.getPageCache().get("canExpsAfterAudit");
            }
            boolean canExpsAfterAudit = Boolean.parseBoolean(canExpsAfterAuditStr);
            // The result carries either a message or an optional expenseid; a message blocks
            // opening and is shown as a tip.
            Map<String, Object> openExpenseRslt = ExpenseService.openExpense(bizBill, canExpsAfterAudit);
            if(openExpenseRslt.get("message") != null) {
                String rsltMsg = openExpenseRslt.get("message").toString();
                this.getView().showTipNotification(rsltMsg);
            } else {
                BillShowParameter billShowParameter = new BillShowParameter();
                billShowParameter.setFormId(ExpenseBillConst.DT);
                // A non-zero expenseid opens that existing expense bill for editing, and a missing
                // or zero id opens a new one; the value must be a Long or the cast fails.
                if(openExpenseRslt.get("expenseid") != null && (Long)openExpenseRslt.get("expenseid") != 0) {
                    billShowParameter.setPkId(openExpenseRslt.get("expenseid"));
                    billShowParameter.setStatus(OperationStatus.EDIT);
                } else {
                    billShowParameter.setStatus(OperationStatus.ADDNEW);
                }
                // Hands this page's id to the expense form under the custom parameter
                // parentPageId.
                billShowParameter.setCustomParam("parentPageId", this.getView().getPageId());
                OpenStyle style = new OpenStyle();
                StyleCss cssStyle = new StyleCss();
                cssStyle.setWidth("1600");
                cssStyle.setHeight("800");
                style.setInlineStyleCss(cssStyle);
                style.setShowType(ShowType.Modal);
                billShowParameter.setOpenStyle(style);
                
                this.getView().showForm(billShowParameter);
            }
        }
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        DynamicObject bizBill = (DynamicObject) this.getView().getModel().getDataEntity(true);
        String bizBillEntity = bizBill.getDataEntityType().getName();
        String bizBillStatus = bizBill.getString("billstatus");
        // Returns early for every operation unless billstatus is "C", so pushap on a bill in any
        // other status creates no payable.
        if (!"C".equals(bizBillStatus)) {
            return;
        }
        if("pushap".equals(key) && args.getOperationResult().isSuccess()) {
            List<Long> bizBillIdLst = new ArrayList<>(2);
            Long bizBillId = (Long)bizBill.getPkValue();
            bizBillIdLst.add(bizBillId);
            // Only the current bill id is sent. On success the ids in the success list are opened;
            // otherwise the service message is shown, and a null result shows nothing.
            ReturnResultInfo resultInfo = ExpenseService.createAP(bizBillEntity, "ap_busbill", bizBillIdLst);
            if(resultInfo != null && resultInfo.isSuccess()) {
                List<Object> successList = resultInfo.getSuccessList();
                this.openApBill("ap_busbill", successList);
            } else {
                if(resultInfo != null) {
                    String message = resultInfo.getMessage();
                    this.getView().showTipNotification(message);
                }
            }
        }
    }
    
    /**
     * Opens the target entity's list in a new main tab, filtered to the given ids with an id-in
     * filter.
     */
    private void openApBill(String targetEntity, List<Object> successList) {

        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId(targetEntity);
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        QFilter qFilter = new QFilter("id", "in", successList);
        ListFilterParameter lfp = new ListFilterParameter();
        lfp.setFilter(qFilter);
        lsp.setListFilterParameter(lfp);
        this.getView().showForm(lsp);

    }

}
