/*
 * Drives a pricing-process form that has a quote-factor entry ("factor") and a formula entry
 * ("calformula"). Edits to a factor's result or price text are checked, reformatted or reverted,
 * and then start the recalculate operation. After that operation, repeatCal may first re-fetch
 * factor prices through PriceProcessHelper.simpleCalc. It then sums the factor values per group
 * and evaluates the process-factor formulas one row at a time, feeding each result into the same
 * value map. Finally it evaluates the quote-sign formulas against that map. The returndata
 * operation range-checks each result against its target field before handing the results back to
 * the parent form. A page-cache flag shared with PropertyChangeHelper stops the plugin's own
 * write-backs from re-entering propertyChanged.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.advanceprice;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.PropertyChangeHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.advanceprice.AdvancedPricingHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.advanceprice.PriceProcessHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.FeatureValueInfo;
import kd.mpscmm.msbd.pricemodel.business.service.formulaexecutor.IPriceFormulaCalculate;
import kd.mpscmm.msbd.pricemodel.business.service.formulaexecutor.PriceFormulaCalculateExpr;
import kd.mpscmm.msbd.pricemodel.business.service.formulaexecutor.PriceFormulaExecutor;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.MulPriceEnum;

/**
 * 定价过程插件
 */
public class PricingProcessPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    /**
     * Used only for info-level messages: a failed recalculation and the end of a factor refresh.
     */
    private static final Log logger = LogFactory.getLog(PricingProcessPlugin.class);

    /**
     * Toolbar key whose item clicks are registered; its items are disabled for submitted or
     * audited bills.
     */
    private final static String RECALCULATEBAR = "recalculatebar";
    private final static String RETURNDATA = "returndata";
    private final static String RECALCULATE = "recalculate";
    /**
     * Callback id that ties the close-confirmation dialog to confirmCallBack.
     */
    private final static String CLOSECONFIRMKEY = "close";
    /**
     * Toolbar item disabled together with RECALCULATE when the bill is read-only.
     */
    private final static String BAR_RETURNDATA = "bar_returndata";
    /**
     * Custom parameter key that the opening form supplies in the FormShowParameter.
     */
    private final static String BILLSTATUS = "billStatus";
    private final static String ID = "id";
    private final static String NUMBER = "number";
    /**
     * SUCCESS and MSG are keys into the map returned by PriceProcessHelper.simpleCalc.
     */
    private final static String SUCCESS = "success";
    private final static String MSG = "msg";

    @Override
    public void registerListener(EventObject e) {
        // Item clicks on the recalculate bar come to this plugin; the factor grid's hyperlink
        // clicks reach hyperLinkClick.
        this.addItemClickListeners(RECALCULATEBAR);
        // 注册报价因子分录超链接
        EntryGrid entryGrid = this.getView().getControl("factor");
        // The hyperlink listener is added only when the view actually returns a factor grid
        // control.
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        final IFormView view = getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // When the opener passes no billStatus, the value is null and nothing is disabled.
        String billStatus = (String) formShowParameter.getCustomParam(BILLSTATUS);
        // For a submitted or audited bill, the recalculate and return-data items and the whole
        // factor entry are disabled, so the process can only be viewed.
        if (StatusEnum.SUBMIT.getValue().equals(billStatus) || StatusEnum.AUDIT.getValue().equals(billStatus)) {
            view.setEnable(Boolean.FALSE, new String[]{RECALCULATE, BAR_RETURNDATA});
            view.setEnable(Boolean.FALSE, new String[] {"factor"});
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The plugin sets this flag around its own writes to "result", so those writes are not
        // validated again as if a user had typed them.
        if (PropertyChangeHelper.isStopChange(getPageCache())) {
            return;
        }
        // 获取修改字段的名称
        String fieldName = e.getProperty().getName();
        // 获取修改字段的新值
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        // Only changes that CommonUtils.isRealChanged accepts are handled; any other change is
        // ignored.
        if(CommonUtils.isRealChanged(e.getChangeSet()[0])) {
            switch (fieldName) {
                case "result":
                    // Both values are cast to String, so "result" holds text that may or may not
                    // be a number.
                    String newValueStr = (String) newValue;
                    String oldValueStr = (String) oldValue;
                    // 手工价(可录入行)
                    BigDecimal price = (BigDecimal) this.getModel().getValue("price", e.getChangeSet()[0].getRowIndex());

                    // Rules for a row with a nonzero price. The result text must stay numeric or
                    // empty.
                    if (price != null && BigDecimal.ZERO.compareTo(price) != 0) {// 手工价不为0
                        // Clearing the text clears the price, and the "price" case then starts a
                        // recalculation.
                        if (StringUtils.isEmpty(newValueStr)) {// 没有新值则清空手工价
                            this.getModel().setValue("price", null, e.getChangeSet()[0].getRowIndex());
                            break;
                        }
                        // Numeric text is rewritten with the currency's price format under the
                        // stop flag, and the cell is refreshed. The price is set last because that
                        // write starts the recalculation through the "price" case.
                        if (PriceHelper.isNumeric(newValueStr) && PriceHelper.canConvertToBigDecimal(newValueStr)) {// 新值为数值则格式化并更新手工价
                            DecimalFormat df4 = PriceProcessHelper.getPriceFormat((DynamicObject)this.getModel().getValue("currency"));
                            PropertyChangeHelper.stopChange(getPageCache());
                            this.getModel().setValue("result", df4.format(new BigDecimal(newValueStr)), e.getChangeSet()[0].getRowIndex());
                            PropertyChangeHelper.release(getPageCache());
                            this.getView().updateView("result", e.getChangeSet()[0].getRowIndex());

                            this.getModel().setValue("price", new BigDecimal(newValueStr), e.getChangeSet()[0].getRowIndex());
                            break;
                        }
                        // Non-numeric text is not allowed while a nonzero price exists, so the old
                        // text is put back silently.
                        PropertyChangeHelper.stopChange(getPageCache());
                        this.getModel().setValue("result", oldValue, e.getChangeSet()[0].getRowIndex());
                        PropertyChangeHelper.release(getPageCache());
                        break;
                    }

                    // 手工价为0，新值为空，则设置相关值为空
                    if (StringUtils.isEmpty(newValueStr)) {
                        this.getModel().setValue("price", null, e.getChangeSet()[0].getRowIndex());
                        break;
                    }
                    // 手工价为0，若填入新值type：number
                    if (PriceHelper.isNumeric(newValueStr) && PriceHelper.canConvertToBigDecimal(newValueStr)) {
                        // 旧值有可能为空，也有可能是数值，两个都要兼容
                        if (StringUtils.isEmpty(oldValueStr) || (StringUtils.isNotEmpty(oldValueStr)
                                && PriceHelper.isNumeric(oldValueStr) && PriceHelper.canConvertToBigDecimal(oldValueStr))) {
                            DecimalFormat df4 = PriceProcessHelper.getPriceFormat((DynamicObject) this.getModel().getValue("currency"));
                            PropertyChangeHelper.stopChange(getPageCache());
                            this.getModel().setValue("result", df4.format(new BigDecimal(newValueStr)), e.getChangeSet()[0].getRowIndex());
                            PropertyChangeHelper.release(getPageCache());
                            this.getView().updateView("result", e.getChangeSet()[0].getRowIndex());
                            this.getModel().setValue("price", new BigDecimal(newValueStr), e.getChangeSet()[0].getRowIndex());
                            break;
                        }

                        // When the previous text was non-numeric, the numeric entry is replaced by
                        // that old text.
                        PropertyChangeHelper.stopChange(getPageCache());
                        this.getModel().setValue("result", oldValue, e.getChangeSet()[0].getRowIndex());
                        PropertyChangeHelper.release(getPageCache());
                        break;
                    }

                    // 若填入新值type：string，即新值类型不正确，但是旧值可能是新录入时的初始值（null）也可能是原值（string）
                    if (StringUtils.isNotEmpty(oldValueStr) && !PriceHelper.isNumeric(oldValueStr)
                            && !PriceHelper.canConvertToBigDecimal(oldValueStr)) {
                        getView().invokeOperation(RECALCULATE);
                        break;
                    }

                    // Non-numeric input replacing an empty or numeric value is reverted to the old
                    // value.
                    PropertyChangeHelper.stopChange(getPageCache());
                    this.getModel().setValue("result", oldValue, e.getChangeSet()[0].getRowIndex());
                    PropertyChangeHelper.release(getPageCache());
                    break;
                case "price":
                    // Any real price change, including those written by the "result" case above,
                    // reruns the recalculate operation, which is handled in afterDoOperation.
                    getView().invokeOperation(RECALCULATE);
                    break;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String itemKey = e.getOperateKey();
        // Any exception from repeatCal is logged and rethrown as a KDBizException whose localized
        // text carries the original message.
        if (RECALCULATE.equals(itemKey)) { // 重新计算
            try {
                repeatCal();
            } catch (Exception ex) {
                String tipMsg = String.format(ResManager.loadKDString("重新计算失败：%s", "PricingProcessPlugin_1", "mpscmm-msbd-pricemodel", new Object[]{}), ex.getMessage());
                logger.info("repeatCal fail == " + tipMsg);
                throw new KDBizException(tipMsg);
            }
        } else if (RETURNDATA.equals(itemKey)) {
            // Payload for the parent form: "priceresult" maps each quote-entity field key to its
            // result, and "entryid" names the entry row.
            Map<String,Object> returnDataX = new HashMap<>(16);
            Map<String, BigDecimal> returnData = new HashMap<>(16);
            // 获取指标计算公式
            DynamicObjectCollection formulaRow = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("calformula");
            // 获取报价单据标识
            DynamicObject quoteEntity = (DynamicObject)this.getModel().getValue("quoteentity");
            // The quote entity's number names the metadata type whose fields receive the results.
            // The value is assumed to be set.
            String number = quoteEntity.getString("number");
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(number);
            boolean flag = false;
            // Rows with a blank quote sign hold process factors and are not returned. Rows whose
            // sign maps to an empty field key are also skipped.
            for (int i = 0; i < formulaRow.size(); i++) {
                DynamicObject row = (DynamicObject) formulaRow.get(i);
                String quoteSign = row.getString("quotesign");
                if (!StringUtils.isBlank(quoteSign)) {
                    quoteSign = AdvancedPricingHelper.subEntryField(quoteSign, entityType);
                    if(StringUtils.isNotEmpty(quoteSign)){
                        Map<String, IDataEntityProperty> allFieldList = entityType.getAllFields();
                        IDataEntityProperty property = allFieldList.get(quoteSign);
                        // The target field's min and max bound the result. A non-null result
                        // outside that range stops the loop.
                        BigDecimal fieldPropertyMin = AdvancedPricingHelper.getFieldPropertyMin(property);
                        BigDecimal fieldPropertyMax = AdvancedPricingHelper.getFieldPropertyMax(property);
                        BigDecimal priceResult = row.getBigDecimal("priceresult");
                        // A null result skips the range check and is returned as null.
                        if(priceResult!=null){
                            boolean checkRange = AdvancedPricingHelper.checkRange(fieldPropertyMin,
                                    fieldPropertyMax,priceResult);
                            if(!checkRange){
                                flag = true;
                                break;
                            }
                        }
                        returnData.put(quoteSign, priceResult);
                    }
                }
            }
            returnDataX.put("priceresult",returnData);
            returnDataX.put("entryid",getModel().getValue("entryid"));
            // The data is returned and the form closed only when every checked result was in
            // range. Otherwise the form stays open and nothing is returned.
            if(!flag){
                getView().returnDataToParent(returnDataX);
                getView().close();
            }
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // When the model is dirty, the close is cancelled and a Yes/No confirmation is shown; the
        // user's answer reaches confirmCallBack under CLOSECONFIRMKEY.
        if (getModel().getDataChanged()) {
            ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(CLOSECONFIRMKEY, this);
            this.getView().showConfirm(ResManager.loadKDString("定价过程进行了重新计算或者修改，是否直接退出而不返回数据？", "PricingProcessPlugin_2", "mpscmm-msbd-pricemodel", new Object[]{}),
                    MessageBoxOptions.YesNo, confirmCallBack);
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // On Yes, the dirty flag is cleared first so that the second close passes beforeClosed
        // without asking again.
        if (CLOSECONFIRMKEY.equals(evt.getCallBackId()) && "Yes".equals(evt.getResultValue())) {
            getModel().setDataChanged(false);
            this.getView().close();
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Only the "quotesuccess" column reacts. It opens the quote-log report filtered by this
        // process's org, quote bill, material, bill id, entry id and strategy, plus the clicked
        // row's factor group.
        String fieldKey = hyperLinkClickEvent.getFieldName();
        int row = hyperLinkClickEvent.getRowIndex();
        switch (fieldKey){
            case "quotesuccess":
                ReportShowParameter showParam = new ReportShowParameter();
                ReportQueryParam param = new ReportQueryParam();
                FilterInfo filterInfo = new FilterInfo();
                filterInfo.addFilterItem("quoteorgfield", getModel().getValue("org"));
                filterInfo.addFilterItem("quotebillfield", getModel().getValue("quoteentity"));
                filterInfo.addFilterItem("materialfield", getModel().getValue("material"));
                filterInfo.addFilterItem("quotebillidfield", getModel().getValue("billid"));
                filterInfo.addFilterItem("quotebillentryidfield",getModel().getValue("entryid"));
                filterInfo.addFilterItem("calstrategyfield", getModel().getValue("calstrategy"));
                filterInfo.addFilterItem("calfactorfield", getModel().getValue("quoteschemegroup", row));
                param.setFilter(filterInfo);
                showParam.setFormId("plat_quotelogview");
                showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The cast assumes the "id" field holds a Long.
                Long processID = (Long) getModel().getValue("id");
                DynamicObject calStrategy = (DynamicObject) getModel().getValue("calstrategy");
                DynamicObject calFactor = (DynamicObject) getModel().getValue("quoteschemegroup", row);
                // The page id combines the process id, the strategy id and the factor-group id.
                // For example, process 10, strategy 20 and no factor group give
                // "plat_quotelogview__10__20__"; a missing strategy or group leaves an empty
                // segment.
                StringBuilder pageID = new StringBuilder();
                pageID.append("plat_quotelogview");
                pageID.append("__").append(processID);
                pageID.append("__").append(calStrategy != null ? calStrategy.getLong("id") : "");
                pageID.append("__").append(calFactor != null ? calFactor.getLong("id") : "");
                showParam.setPageId(pageID.toString());
                showParam.setPermissionItemId(null);
                showParam.setQueryParam(param);
                getView().showForm(showParam);
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only form operations are checked, and only returndata is guarded here; recalculate does
        // its own check in repeatCal.
        if(args.getSource() instanceof FormOperate) {
            String opKey = ((FormOperate) args.getSource()).getOperateKey();
            if(RETURNDATA.equals(opKey)) {
                // 查询数据库，校验定价过程是否存在，如果不存在，直接取消操作
                Object id = this.getModel().getValue(ID);
                // The process is reloaded by id with only id and billid. If it has been deleted
                // since the form opened, a tip is shown and the return is cancelled.
                DynamicObject priceProcess = BusinessDataServiceHelper.loadSingle(id, "msbd_pricingprocess",
                        "id,billid");
                if (null == priceProcess) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("当前定价过程已不存在，请重新查看。", "PricingProcessViewPlugin_6",
                                    "mpscmm-msbd-pricemodel", new Object[] {}));
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * 重新计算
     */
    private void repeatCal() {
        // Recalculates every formula row from the current factor entry and writes the results back
        // into calformula.
        IDataModel model = this.getModel();
        // 校验定价过程是否存在
        Object id = this.getModel().getValue(ID);
        DynamicObject priceProcess = BusinessDataServiceHelper.loadSingle(id, "msbd_pricingprocess",
                "id,billid");
        // A deleted process shows a tip and ends the recalculation without throwing, so
        // afterDoOperation reports no failure.
        if (null == priceProcess) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前定价过程已不存在，请重新查看。", "PricingProcessViewPlugin_6",
                            "mpscmm-msbd-pricemodel", new Object[] {}));
            return;
        }

        //判断是否刷新报价因子
        if(refreshFactor()){
            return;
        }
        // 获取变量公式单据体
        DynamicObjectCollection formulaRow = model.getDataEntity(true).getDynamicObjectCollection("calformula");
        // 获取报价因子单据体值
        DynamicObjectCollection factorRow = model.getDataEntity(true).getDynamicObjectCollection("factor");
        // 准备指标对应的因子值
        Map<String, Object> calFactorValue = new HashMap<>(16);
        // The order is required: factor sums go in first, then process-factor results are added to
        // the same map, so the quote-sign formulas can refer to both.
        buildCalFactorValue(factorRow, calFactorValue);
        // 准备过程因子的值
        Map<String, Object> processFactorValueMap = new HashMap<>(16);
        buildProcessFactorValue(formulaRow, calFactorValue, processFactorValueMap);
        // 准备需要计算的数据指标集合并进行计算
        List<IPriceFormulaCalculate> calExprList = new ArrayList<>(16);
        buildCalFormulaList(formulaRow, calExprList);
        // All quote-sign formulas are evaluated together against the combined map; the results are
        // keyed by quote sign.
        PriceFormulaExecutor priceFormulaExecutor = PriceFormulaExecutor.create(calExprList);
        Map<String, Object> calculateResult = priceFormulaExecutor.calculate(calFactorValue);
        // 赋值给指标
        DecimalFormat df4 = PriceProcessHelper.getPriceFormat((DynamicObject)this.getModel().getValue("currency"));
        for (int i = 0; i < formulaRow.size(); i++) {
            DynamicObject rowFormula = (DynamicObject) formulaRow.get(i);
            String quoteSign = rowFormula.getString("quotesign");
            // A row with a blank quote sign takes its value from the process-factor results,
            // looked up by the process factor's number.
            if (StringUtils.isBlank(quoteSign)) {
                // 获取过程因子标识
                DynamicObject processFactor = rowFormula.getDynamicObject("processfactor");
                if (processFactor != null) {
                    String number = processFactor.getString("number");
                    Object result = processFactorValueMap.get(number);
                    // A non-null, non-numeric process-factor result aborts the whole recalculation
                    // with a localized error.
                    if ((result != null) && !(result instanceof BigDecimal)) {
                        String errorMsg = ResManager.loadKDString("定价过程中的“过程因子”未返回数值类型。", "PricingProcessPlugin_3", "mpscmm-msbd-pricemodel", new Object[]{});
                        throw new KDBizException(errorMsg);
                    }
                    // A numeric result sets priceresult and its formatted text in calresult; a
                    // null result clears both.
                    if (result instanceof BigDecimal) {
                        rowFormula.set("priceresult", result);
                        this.fillEmptyPrice(df4,rowFormula,"priceresult","calresult");
                    }else {
                        if( result == null ){
                            rowFormula.set("priceresult",null);
                            this.fillEmptyPrice(df4,rowFormula,"priceresult","calresult");
                        }else{
                            rowFormula.set("calresult", result.toString());
                        }
                    }
                }
            } else {
                // Quote-sign rows are checked the same way: a non-null, non-numeric formula result
                // aborts.
                if (calculateResult.get(quoteSign) != null
                        && !(calculateResult.get(quoteSign) instanceof BigDecimal)) {
                    String errorMsg = ResManager.loadKDString("定价过程中的“计算公式”未返回数值类型。", "PricingProcessPlugin_4",
                            "mpscmm-msbd-pricemodel", new Object[] {});
                    throw new KDBizException(errorMsg);
                }
                rowFormula.set("priceresult", calculateResult.get(quoteSign));
                if (calculateResult.get(quoteSign) instanceof BigDecimal) {
                    rowFormula.set("priceresult", calculateResult.get(quoteSign));
                    this.fillEmptyPrice(df4,rowFormula,"priceresult","calresult");
                }else {
                    if( calculateResult.get(quoteSign) == null ){
                        rowFormula.set("priceresult",null);
                        this.fillEmptyPrice(df4,rowFormula,"priceresult","calresult");
                    }else{
                        rowFormula.set("calresult", calculateResult.get(quoteSign).toString());
                    }
                }

            }
        }
        // Rows were changed directly on the data entity, so the grid is refreshed explicitly.
        getView().updateView("calformula");
    }

    /**
     * refreshFactor:[判断是否需要更新报价因子数据]. <br/>
     *
     * @return 重新取价失败时返回true
     */
    private boolean refreshFactor(){
        // Re-fetches the prices of factor rows whose group is of type CANT_MANUAL and rewrites
        // those rows; rows of any other group type are left untouched.
        DynamicObjectCollection factorList = getModel().getDataEntity(true).getDynamicObjectCollection("factor");
        // 判断单据下是否存在手工不可改报价因子分录，不存在，直接return
        boolean needRepeatFactor = this.getNeedRepeatFactor(factorList);
        if(needRepeatFactor){
            Map<String,Object> otherParam = new HashMap<>(16);
            // The form's price position is passed as the default position, together with the
            // process id, to simpleCalc.
            otherParam.put("appoint_default_priceposition",getModel().getValue("priceposition"));
            Map<String, Object> groupResult = PriceProcessHelper.simpleCalc((Long)getModel().getValue(ID),otherParam);
            // Only an explicit FALSE under "success" counts as failure. The message under "msg" is
            // shown, and true tells repeatCal to stop.
            if(Boolean.FALSE.equals(groupResult.get(SUCCESS))){
                // 重新计算失败
                String tipMsg = String.format(ResManager.loadKDString("重新计算失败：%s", "PricingProcessPlugin_1", "mpscmm-msbd-pricemodel", new Object[]{}), groupResult.get(MSG));
                getView().showTipNotification(tipMsg);
                return true;
            }
            Long billID = (Long)getModel().getValue("billid");
            Long billEntryID = (Long)getModel().getValue("entryid");
            // Keys in groupResult start with billid, plus "$$" and the entry id when that id is
            // positive. For example, billid 100 and entryid 7 give "100$$7", feature key
            // "100$$7$$featurevalue" and group key "100$$7$$G01"; with no entry id they give
            // "100", "100$$featurevalue" and "100$$G01".
            StringBuilder resultMainKey = new StringBuilder(billID+"");
            if(billEntryID!=null && billEntryID>0){
                resultMainKey.append("$$").append(billEntryID);
            }
            String featureKey = new StringBuilder(resultMainKey).append("$$").append("featurevalue").toString();
            String featureGroupNumber = "";
            DecimalFormat df4 = PriceProcessHelper.getPriceFormat((DynamicObject)this.getModel().getValue("currency"));
            // The loop walks backwards because rows are inserted after index i and row i may be
            // deleted. Those changes only shift indices above i, which have already been visited.
            for (int i = factorList.size() - 1; i >= 0; i--) {
                DynamicObject rowFactor = factorList.get(i);
                DynamicObject quoteSchemeGroup = rowFactor.getDynamicObject("quoteschemegroup");
                String featureValue  = rowFactor.getString("configuredvalue");
                if(quoteSchemeGroup!=null){
                    String mulPrice = quoteSchemeGroup.getString("mulprice");
                    String number = quoteSchemeGroup.getString(NUMBER);
                    if(MulPriceEnum.CANT_MANUAL.getValue().equals(mulPrice)){
                        // A row with a configured feature value is replaced by one row per
                        // returned FeatureValueInfo of its group.
                        if(featureValue!=null && featureValue.length()>0){
                            // featureGroupNumber holds only the last group expanded, so only the
                            // first row met of each run of same-group rows is expanded. The other
                            // rows of that run take the else branch below.
                            if (!featureGroupNumber.equals(number)) {
                                featureGroupNumber = number;
                                Map<String, List<FeatureValueInfo>> featureResultMap = new HashMap<>();
                                if(groupResult.get(featureKey)!=null){
                                    featureResultMap = (Map<String, List<FeatureValueInfo>>) groupResult.get(featureKey);
                                }
                                List<FeatureValueInfo> featureValueInfos = featureResultMap.get(number);
                                if (featureValueInfos != null && featureValueInfos.size() > 0) {
                                    // For example, with i = 2 and three infos, new rows go to
                                    // indices 3, 4 and 5 in order. Each copies the group, required
                                    // and quotesuccess, and takes its own feature value, price and
                                    // formatted result. Deleting row 2 then moves them to indices
                                    // 2 to 4.
                                    for (int j = 0; j < featureValueInfos.size(); j++) {
                                        int insertRow = this.getModel().insertEntryRow("factor", i + j+1);
                                        DynamicObject rowFactorCloneX = (DynamicObject) this.getModel().getEntryEntity("factor").get(insertRow);
                                        rowFactorCloneX.set("quoteschemegroup",rowFactor.get("quoteschemegroup"));
                                        rowFactorCloneX.set("required",rowFactor.get("required"));
                                        rowFactorCloneX.set("quotesuccess",rowFactor.get("quotesuccess"));
                                        rowFactorCloneX.set("configuredvalue",featureValueInfos.get(j).getFeatureValue());
                                        rowFactorCloneX.set("price", featureValueInfos.get(j).getValue());
                                        this.fillEmptyPrice(df4,rowFactorCloneX,"price","result");
                                    }
                                    this.getModel().deleteEntryRow("factor", i);
                                }else{
                                    // 规则时间维度配置了多个时间范围，最后一个时间范围取不到值，走这里
                                    rowFactor.set("price",null);
                                    rowFactor.set("result",null);
                                }
                            }else{
                                // 规则时间维度配置了多个时间范围，无法在factor中区分是哪个时间范围的具体数据了
                                Map<String, List<FeatureValueInfo>> featureResultMap = new HashMap<>();
                                if(groupResult.get(featureKey)!=null){
                                    featureResultMap = (Map<String, List<FeatureValueInfo>>) groupResult.get(featureKey);
                                }
                                // Further rows of the group just expanded are deleted when the
                                // group has feature data, because the expansion already covers
                                // them; otherwise they are cleared.
                                if(featureResultMap.containsKey(number)){
                                    this.getModel().deleteEntryRow("factor", i);
                                }else{
                                    rowFactor.set("price",null);
                                    rowFactor.set("result",null);
                                }

                            }
                        }else {
                            // A row without a feature value reads its group's value under the main
                            // key plus "$$" plus the group number.
                            String groupNum = quoteSchemeGroup.getString(NUMBER);
                            StringBuilder groupKey1 = new StringBuilder(resultMainKey).append("$$").append(groupNum);
                            // A numeric value sets the price and formatted result; null clears
                            // both; any other value is shown as text in result and leaves price
                            // unchanged.
                            if(groupResult.get(groupKey1.toString()) instanceof BigDecimal){
                                rowFactor.set("price", groupResult.get(groupKey1.toString()));
                                rowFactor.set("result", df4.format(groupResult.get(groupKey1.toString())));
                            }else {
                                if( groupResult.get(groupKey1.toString()) ==null ){
                                    rowFactor.set("price", null);
                                    this.fillEmptyPrice(df4,rowFactor,"price","result");
                                }else {
                                    rowFactor.set("result",groupResult.get(groupKey1.toString()).toString());
                                }
                            }
                        }
                    }
                }
            }
            logger.info("手工不可改获取到因子的值赋值完毕。");
            getView().updateView("factor");
        }
        // Also returned when no CANT_MANUAL row exists, so repeatCal carries on.
        return false;
    }

    /**
     * 将sourceField的价格按价格格式格式化后填入targetField，价格为空时targetField置空
     */
    private void fillEmptyPrice(DecimalFormat df4, DynamicObject rowFactorClone, String sourceField, String targetField) {
        // Writes sourceField's value, formatted with df4, into targetField; a null source clears
        // targetField.
        BigDecimal price = rowFactorClone.getBigDecimal(sourceField);
        if(price==null){
            rowFactorClone.set(targetField, null);
        }else{
            rowFactorClone.set(targetField, df4.format(price));
        }
    }

    /**
     * getNeedRepeatFactor:[判断是否需要更新报价因子数据]. <br/>
     *
     * @param factorList 报价因子分录
     * @return 存在手工不可改的报价因子时返回true
     */
    private boolean getNeedRepeatFactor (DynamicObjectCollection factorList){
        // Returns as soon as the first row whose group's mulprice equals CANT_MANUAL is found;
        // rows without a group are ignored.
        boolean flag = false;
        for (int i = 0; i < factorList.size(); i++) {
            DynamicObject rowFactor = factorList.get(i);
            DynamicObject quoteSchemeGroup = rowFactor.getDynamicObject("quoteschemegroup");
            if(quoteSchemeGroup!=null){
                String mulPrice = quoteSchemeGroup.getString("mulprice");
                if(MulPriceEnum.CANT_MANUAL.getValue().equals(mulPrice)){
                    flag = true;
                    return flag;
                }
            }
        }
        return flag;
    }

    /**
     * 构建需要计算的指标公式集合
     *
     * @param formulaRow  指标计算公式单据行实体
     * @param calFormulaList  指标计算公式集合
     */
    private void buildCalFormulaList(DynamicObjectCollection formulaRow, List<IPriceFormulaCalculate> calFormulaList) {
        // Only rows with a non-blank quote sign are compiled, each as an expression named by its
        // sign; the caller evaluates them together later.
        for (int i = 0; i < formulaRow.size(); i++) {
            DynamicObject rowFormula = formulaRow.get(i);
            String formula = rowFormula.getString("formula");
            String quoteSign = rowFormula.getString("quotesign");
            if (!StringUtils.isBlank(quoteSign)) {// 指标的标识需要显性，空白没法显示公式及计算结果值
                calFormulaList.add(PriceFormulaCalculateExpr.create(quoteSign, formula));
            }
        }
    }

    /**
     * 构建变量公式中过程因子相关的因子值
     *
     * @param formulaRow            指标计算公式单据行实体
     * @param calFactorValue        指标因子值集合
     * @param processFactorValueMap 过程因子实际值集合
     */
    private void buildProcessFactorValue(DynamicObjectCollection formulaRow,
                                         Map<String, Object> calFactorValue, Map<String, Object> processFactorValueMap) {
        // Each process-factor row is evaluated alone, in row order, against calFactorValue. Its
        // result is then added back, so only rows further up are visible to a row's formula. A
        // repeated number overwrites the earlier value.
        for (int i = 0; i < formulaRow.size(); i++) {
            DynamicObject rowFormula = formulaRow.get(i);
            String formula = rowFormula.getString("formula");
            // 获取过程因子标识
            DynamicObject processFactor = rowFormula.getDynamicObject("processfactor");
            if (processFactor != null) {
                String number = processFactor.getString("number");
                PriceFormulaExecutor priceFormulaExecutor = PriceFormulaExecutor
                        .create(PriceFormulaCalculateExpr.create(number, formula));
                Map<String, Object> result = priceFormulaExecutor.calculate(calFactorValue);
                // A non-null, non-numeric result aborts with a localized error before anything is
                // stored.
                if ((result.get(number) != null) && !(result.get(number) instanceof BigDecimal)) {
                    String errorMsg = ResManager.loadKDString("定价过程中的“过程因子”未返回数值类型。", "PricingProcessPlugin_3",
                            "mpscmm-msbd-pricemodel", new Object[] {});
                    throw new KDBizException(errorMsg);
                }
                calFactorValue.put(number, result.get(number));
                processFactorValueMap.put(number, result.get(number));
            }
        }
    }

    /**
     * 构建变量公式关联的指标值
     *
     * @param factorRow      报价因子明细内容
     * @param calFactorValue 指标因子
     */
    private void buildCalFactorValue(DynamicObjectCollection factorRow, Map<String, Object> calFactorValue) {
        // Fills calFactorValue with one value per factor-group number; the shape of the value
        // depends on whether the row has a configured feature value.
        for (int i = 0; i < factorRow.size(); i++) {
            DynamicObject rowFactor = factorRow.get(i);
            DynamicObject quoteSchemeGroup = rowFactor.getDynamicObject("quoteschemegroup");
            if (quoteSchemeGroup != null) {
                String number = quoteSchemeGroup.getString(NUMBER);
                String featureValue = rowFactor.getString("configuredvalue");
                // 因子指标值
                BigDecimal price = rowFactor.getBigDecimal("price");
                // 因子显示结果
                String result = rowFactor.getString("result");

                // Feature rows of the same group are summed. For example, prices 2 and 3 give 5.
                // An empty result counts as a null price, and once a group's value is null it
                // stays null even if later rows have prices.
                if (StringUtils.isNotEmpty(featureValue)) {
                    boolean existKey = calFactorValue.containsKey(number);
                    if (StringUtils.isEmpty(result)) {
                        price = null;
                    }
                    // When the stored value is already null, the branch below does nothing, which
                    // keeps the group null.
                    if (existKey) {
                        if (calFactorValue.get(number) != null) {
                            // 如果当前为空，则无论之前是否为空，则统一设置为空，防止下面price做加法泛型转换报错。
                            if (price == null) {
                                calFactorValue.put(number, null);
                            } else {
                                calFactorValue.put(number,
                                        ((BigDecimal) calFactorValue.get(number)).add(price));
                            }

                        }
                    } else {
                        calFactorValue.put(number, price);
                    }
                } else {
                    // A row without a feature value overwrites the group's value instead of adding
                    // to it.
                    if (price != null) {
                        // A nonzero price is used as it is. A zero price is resolved from the
                        // result text below.
                        if (price.compareTo(BigDecimal.ZERO) != 0) {
                            // 价格不为0则直接取价格
                            calFactorValue.put(number, price);
                        } else {
                            // 价格为0时按显示结果区分
                            if (StringUtils.isEmpty(result)) {
                                // For a zero price, empty text gives null and a numeric zero gives
                                // ZERO. Numeric text that is not zero stores nothing. Non-numeric
                                // text is stored as the String itself, so formulas may receive
                                // text.
                                calFactorValue.put(number, null);
                            } else if (PriceHelper.isNumeric(result) && PriceHelper.canConvertToBigDecimal(result)) {// 结果为数值
                                if( BigDecimal.ZERO.compareTo(new BigDecimal(result)) == 0 ){// 若是0
                                    calFactorValue.put(number, BigDecimal.ZERO);
                                }
                            } else {// 结果为非数值文本
                                calFactorValue.put(number, result);
                            }
                        }
                    } else {// price 等于null时
                        // A null price maps the group to null whatever the result text says.
                        calFactorValue.put(number, null);
                    }
                }
            }
        }
    }
}
