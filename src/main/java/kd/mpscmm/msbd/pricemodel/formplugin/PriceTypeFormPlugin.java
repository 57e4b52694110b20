/*
 * Form plugin for a price list type. It limits the tax rate F7 to rates in effect at the moment of
 * selection. Choosing the expense price category forces the tax-included flag on. Once a saved
 * type is referenced elsewhere, its category, calculation type and tax flag are locked.
 * registerListener must run first so that beforeF7Select is called for the taxrate control.
 */
package kd.mpscmm.msbd.pricemodel.formplugin;

import java.util.Date;
import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.mpscmm.msbd.pricemodel.common.enums.PriceCategoryEnum;

/**
 * @desc  价格表类型
 */
public class PriceTypeFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        IFormView view = this.getView();
        BasedataEdit taxRateEdit = view.getControl("taxrate");
        if (taxRateEdit != null) {
            taxRateEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("pricecategory".equals(e.getProperty().getName())) {
            // Only a change to the expense category sets istax; switching to another category
            // leaves the flag as it was.
            if (PriceCategoryEnum.EXPENSE.getValue().equalsIgnoreCase(e.getChangeSet()[0].getNewValue().toString())) {
                this.getModel().setValue("istax", true);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Long pkId = (Long)getView().getModel().getDataEntity().getPkValue();
        //若价格表类型被引用时，不能修改价格种类与计价方式
        if(!pkId.equals(0L)) {
            boolean isRefferd = BaseDataRefrenceHelper.isRefrenced("bd_pricelisttype",pkId);
            if(isRefferd) {
                getView().setEnable(false, new String[]{"pricecategory","calctype","istax"});
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            case "taxrate":
                Date now = new Date();
                QFilter startQfilter = new QFilter("activedate", "<=", now);
                QFilter endQfilter = new QFilter("expdate", ">", now);
                // The resulting condition is activedate <= now and (expdate empty or expdate >
                // now). For example, a rate active since January with no expiry date passes, and
                // one that expired yesterday does not.
                endQfilter = QFilter.isNull("expdate").or(endQfilter);
                QFilter qFilter = endQfilter.and(startQfilter);
                // The condition is added to the list's existing filters instead of replacing them.
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
                break;
            default:
                break;
        }
    }
}
