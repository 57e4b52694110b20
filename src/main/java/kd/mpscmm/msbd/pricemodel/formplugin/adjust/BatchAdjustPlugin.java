/*
 * Dialog opened from a price list bill to change one field across all rows or only the selected
 * rows of the parent's priceentryentity grid. On creation it copies the parent's currency and
 * builds the choice of fields from the parent's tax-included flag. After binding, it caches the
 * tax rate ids valid at the parent's creation time, and beforeF7Select reads that cache to limit
 * the basedata picker. propertyChanged checks entered amounts against each row's current value,
 * which the caller supplies in custom parameters keyed by row index. Clicking OK packs the choices
 * into a PriceBatchAdjustInfo, returns it with the scope to the parent and closes the dialog.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.adjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.pricemodel.business.pojo.adjust.PriceBatchAdjustInfo;
import kd.mpscmm.msbd.pricemodel.common.enums.adjust.PriceAdjustModelEnum;

/**
 * 批量调整
 */
public class BatchAdjustPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Page cache key shared by afterBindData, which writes the allowed tax rate ids, and
     * beforeF7Select, which reads them.
     */
    public static final String TAXRATE_FILTER = "taxrate_filter";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The F7 listener sits on the generic "basedata" field; beforeF7Select filters it only
        // when the item class is a tax rate.
        BasedataEdit taxrateid = getView().getControl("basedata");
        if (taxrateid != null) {
            taxrateid.addBeforeF7SelectListener(this);
        }

        // Routes OK button clicks to click(), where the result is assembled and returned.
        Button btn = getView().getControl("btnok");
        if (btn != null) {
            btn.addClickListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel parentModel = this.getView().getParentView().getModel();
        this.getModel().setValue("currency", parentModel.getValue("currency"));
        Boolean istax = (Boolean) parentModel.getValue("istax");
        // A null parent flag is handled like false, so the plain unit price becomes the first and
        // default choice.
        setBatchChangeField(istax);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Date bizTime = (Date) getView().getParentView().getModel().getValue("createtime");
        // Rates are evaluated at the parent bill's creation time, not at the current time.
        List taxratelist = getTaxRateFilter(bizTime);
        if (taxratelist.size() > 0) {
            // The ids are joined with "_" and stored as a JSON string, for example ids 11 and 12
            // become the quoted text "11_12". If no rate matches, nothing is cached and the picker
            // later shows an empty list.
            getPageCache().put(TAXRATE_FILTER, SerializationUtils.toJsonString(String.join("_", taxratelist)));
        }
    }

    private void setBatchChangeField(Boolean istax) {
        ComboEdit batchchangefield = (ComboEdit)this.getControl("batchchangefield");
        List<ComboItem> items = new ArrayList<>();
        // Only one price field is offered: the tax-included unit price when the parent is
        // tax-included, otherwise the plain unit price. The other five fields are always listed.
        if (istax != null && istax) {
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("含税单价", "BatchAdjustPlugin_6", "scmc-plat-formplugin", new Object[0])), "adjpriceandtax"));
        } else {
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("单价", "BatchAdjustPlugin_7", "scmc-plat-formplugin", new Object[0])), "adjprice"));
        }
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("税率", "BatchAdjustPlugin_8", "scmc-plat-formplugin", new Object[0])), "adjtaxrateid"));
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("最低限价", "BatchAdjustPlugin_9", "scmc-plat-formplugin", new Object[0])), "adjpricefloor"));
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("最高限价", "BatchAdjustPlugin_10", "scmc-plat-formplugin", new Object[0])), "adjpriceceiling"));
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("价格生效日期", "BatchAdjustPlugin_11", "scmc-plat-formplugin", new Object[0])), "adjpriceeffectdate"));
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("价格失效日期", "BatchAdjustPlugin_12", "scmc-plat-formplugin", new Object[0])), "adjpriceexpirydate"));
        batchchangefield.setComboItems(items);

        // The default is set after the items exist, so it always names an option present in the
        // list.
        if (istax != null && istax) {
            getModel().setValue("batchchangefield", "adjpriceandtax");
        } else {
            getModel().setValue("batchchangefield", "adjprice");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        switch (key) {
            case "basedata":
                // 税率基础资料：有效期过滤
                if ("bd_taxrate".equals(this.getModel().getValue("itemclasstype"))) {
                    String taxrate_filter = (String)this.getPageCache().get(TAXRATE_FILTER);
                    if (taxrate_filter != null) {
                        // Removes the quotes that JSON serialization added around the string, so
                        // "\"11_12\"" becomes "11_12".
                        taxrate_filter = taxrate_filter.substring(1, taxrate_filter.length() - 1);
                    }
                    if (StringUtils.isNotEmpty(taxrate_filter)) {
                        String[] taxrateIds = taxrate_filter.split("_");
                        List<Long> taxrateIdList = new ArrayList<>(taxrateIds.length);
                        for (String id : taxrateIds) {
                            // Skips empty pieces, for example the one between two adjacent
                            // underscores.
                            if (id == null || "".equals(id)) {
                                continue;
                            }
                            taxrateIdList.add(Long.valueOf(id));
                        }
                        QFilter filter = new QFilter("id", "in", taxrateIdList);
                        // setFilter replaces any earlier list filter with the id whitelist.
                        showParameter.getListFilterParameter().setFilter(filter);
                    } else {
                        // 1=-1 never matches, so when no valid rate was cached the picker shows
                        // nothing rather than every rate.
                        QFilter filter = QFilter.of("1=-1");
                        showParameter.getListFilterParameter().setFilter(filter);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String key = e.getProperty().getName();
        switch (key) {
            case "radiogroup":
                EntryGrid entryGrid = (EntryGrid)this.getView().getParentView().getControl("priceentryentity");
                int[] rows = entryGrid.getSelectRows();
                String radiogroup = (String)e.getChangeSet()[0].getNewValue();
                // Scope "2" needs at least one selected row in the parent grid; without one, the
                // scope is switched back to "1".
                if (rows.length == 0 && "2".equals(radiogroup)) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择需要批量调整的行。",
                        "BatchAdjustPlugin_1", "scmc-plat-formplugin", new Object[0]));
                    this.getModel().setValue("radiogroup", "1");
                }
            break;
            case "price":
            case "uppercent":
            case "downpercent":
                String changemode = (String)this.getModel().getValue("changemode");
                // Clearing a value skips all checks. When a field is reset to null below or in
                // numberLimitsCheck, the change event that follows also stops here.
                if (e.getChangeSet()[0].getNewValue() == null) {
                    return;
                }
                // An amount typed before choosing an adjustment mode is rejected and cleared,
                // because the checks depend on the mode.
                if (StringUtils.isEmpty(changemode)) {
                    getView().showTipNotification(ResManager.loadKDString("请选择调整方式。",
                        "BatchAdjustPlugin_4", "scmc-plat-formplugin", new Object[0]));
                    model.setValue(key, null);
                    return;
                }
                numberLimitsCheck();
                break;
            case "changemode":
                // A new mode clears every amount, so a value typed for one mode is never applied
                // under another.
                model.setValue("price", null);
                model.setValue("uppercent", null);
                model.setValue("downpercent", null);
                break;
            case "batchchangefield":
                // 切换批改字段时重置调整方式与调整值
                model.beginInit();
                model.setValue("changemode", "up");
                model.setValue("price", null);
                model.setValue("uppercent", null);
                model.setValue("downpercent", null);
                model.setValue("date", null);
                model.setValue("basedata", null);
                model.endInit();
                getView().updateView();
                break;
            default:
                break;
        }
    }

    /**
     * 价格有效性检查
     */
    private void numberLimitsCheck() {
        IDataModel model = this.getModel();
        IDataModel parentModel = getView().getParentView().getModel();
        // The caller's custom parameters map each row index, as a string, to a JSON object of that
        // row's field values, which getValue parses.
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        String scope = (String)model.getValue("radiogroup");
        String changeMode = (String)model.getValue("changemode");
        BigDecimal adjPrice = (BigDecimal)this.getModel().getValue("price");
        BigDecimal uppercent = (BigDecimal)this.getModel().getValue("uppercent");
        BigDecimal downpercent = (BigDecimal)this.getModel().getValue("downpercent");
        int count = parentModel.getEntryRowCount("priceentryentity");
        // 获取选择的行
        EntryGrid entryGrid = (EntryGrid) this.getView().getParentView().getControl("priceentryentity");
        int[] rows = entryGrid.getSelectRows();
        // 调整范围 全部
        if ("1".equals(scope)) {
            // Scope "1" means every row, so the grid selection is ignored and indices 0 to count-1
            // are used.
            rows = new int[count];
            for (int i = 0; i < count; i++) {
                rows[i] = i;
            }
        }

        // The capacity is sized for the default 0.75 load factor; for example 3 rows gives (int)(3
        // / .75) + 1 = 5.
        Map<Integer, BigDecimal> priceMap = new HashMap<>((int) (rows.length / .75) + 1);
        String filed = (String)this.getModel().getValue("batchchangefield");

        for (int i = 0; i < rows.length; i++) {
            // Each row index is paired with that row's current value of the field being changed,
            // which may be null.
            priceMap.put(rows[i], getValue(map.get(String.valueOf(rows[i])), filed));
        }

        List<String> errorMsgList = new ArrayList<>(8);
        // 将调整方式转为枚举
        PriceAdjustModelEnum changeModeEnum = PriceAdjustModelEnum.valueOf(changeMode.toUpperCase());
        // 1、调整幅度值
        switch (changeModeEnum) {
        case UP:
            for (Iterator<Map.Entry<Integer, BigDecimal>> iterator = priceMap.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<Integer, BigDecimal> entry = iterator.next();
                BigDecimal price = entry.getValue();
                // 赋值后单价是否超过了数值上限【9999999999999】
                if (errorMsgList.size() > 1500) {
                    errorMsgList.add("...");
                    break;
                }
                // Rows without a value, or a null amount, are not checked. For example,
                // 9999999999990 + 10 = 10000000000000 exceeds the limit. Rows are reported
                // one-based, so index 4 is shown as row 5.
                if (price != null && adjPrice != null
                    && price.add(adjPrice).compareTo(new BigDecimal(9999999999999L)) > 0) {
                    errorMsgList.add(String.valueOf(entry.getKey() + 1));
                }
            }
            if (errorMsgList.size() > 0) {
                getView().showTipNotification(String.format(
                    ResManager.loadKDString("调整单第%s行计算后结果超过数值上限【9999999999999】，请检查。",
                        "BatchAdjustPlugin_2", "scmc-plat-formplugin", new Object[0]),
                    errorMsgList.toString()));
                // Only the offending amount is cleared; the mode and scope stay as they are.
                model.setValue("price", null);
            }
            break;
        case DOWN:
            for (Iterator<Map.Entry<Integer, BigDecimal>> iterator = priceMap.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<Integer, BigDecimal> entry = iterator.next();
                BigDecimal price = entry.getValue();
                // 赋值后单价是否小于等于0
                if (errorMsgList.size() > 1500) {
                    errorMsgList.add("...");
                    break;
                }
                // A result of exactly zero also fails, for example 5 - 5 = 0.
                if (price != null && adjPrice != null && price.subtract(adjPrice).compareTo(BigDecimal.ZERO) <= 0) {
                    errorMsgList.add(String.valueOf(entry.getKey() + 1));
                }
            }
            if (errorMsgList.size() > 0) {
                getView().showTipNotification(String.format(
                    ResManager.loadKDString("调整单第%s行计算后结果小于等于【0】，请检查。", "BatchAdjustPlugin_3",
                        "scmc-plat-formplugin", new Object[0]),
                    errorMsgList.toString()));
                model.setValue("price", null);
            }
            break;
        case UPPERCENT:
            for (Iterator<Map.Entry<Integer, BigDecimal>> iterator = priceMap.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<Integer, BigDecimal> entry = iterator.next();
                BigDecimal price = entry.getValue();
                // 赋值后单价是否超过了数值上限【9999999999999】
                if (errorMsgList.size() > 1500) {
                    errorMsgList.add("...");
                    break;
                }
                // The new value is price × (1 + percent/100); for example 100 raised by 20 gives
                // 120. Division by 100 always terminates, so the exact divide cannot throw.
                if (price != null && uppercent != null && price
                    .multiply(BigDecimal.ONE.add(uppercent.divide(new BigDecimal(100))))
                    .compareTo(new BigDecimal(9999999999999L)) > 0) {
                    errorMsgList.add(String.valueOf(entry.getKey() + 1));
                }
            }
            if (errorMsgList.size() > 0) {
                getView().showTipNotification(String.format(
                    ResManager.loadKDString("调整单第%s行计算后结果超过数值上限【9999999999999】，请检查。",
                        "BatchAdjustPlugin_2", "scmc-plat-formplugin", new Object[0]),
                    errorMsgList.toString()));
                model.setValue("uppercent", null);
            }
            break;
        case DOWNPERCENT:
            // Only exactly 100 is cleared, since that reduction would bring every price to zero.
            // EQUALS and any other mode get no check here.
            if (downpercent != null && downpercent.compareTo(new BigDecimal(100)) == 0) {
                model.setValue("downpercent", null);
            }
            break;
        default:
            break;
        }
    }

    /**
     * 获取具体val
     */
    private BigDecimal getValue(Object o, String field) {
        // Parsing JSON yields whole numbers as Integer, which are converted, for example 5 becomes
        // BigDecimal 5. Other values are cast directly, and a field absent from the row gives
        // null.
        Map m = SerializationUtils.fromJsonString(o.toString(), Map.class);
        if (m.get(field) instanceof Integer) {
            return new java.math.BigDecimal((Integer)m.get(field));
        }
        return (BigDecimal)m.get(field);
    }

    @Override
    public void click(EventObject evt) {
        Button btn = (Button)evt.getSource();
        if (btn.getKey().equalsIgnoreCase("btnok")) {
            // 调整范围
            String scope = (String)this.getModel().getValue("radiogroup");
            // 批改字段
            String field = (String)this.getModel().getValue("batchchangefield");
            // 调整方式
            String changemode = (String)this.getModel().getValue("changemode");
            // 调整值
            BigDecimal price = (BigDecimal)this.getModel().getValue("price");
            // 上调幅度（%）
            BigDecimal uppercent = (BigDecimal)this.getModel().getValue("uppercent");
            // 下调幅度（%）
            BigDecimal downpercent = (BigDecimal)this.getModel().getValue("downpercent");
            // 调整日期
            Date date = (Date)this.getModel().getValue("date");
            // 基础资料
            DynamicObject basedata = (DynamicObject)this.getModel().getValue("basedata");
            // No field means nothing to adjust, so the dialog stays open.
            if (StringUtils.isEmpty(field)) {
                getView().showTipNotification(ResManager.loadKDString("批改字段不能为空。", "BatchAdjustPlugin_13",
                    "scmc-plat-formplugin", new Object[0]));
                return;
            }
            // Zero counts as empty for each amount, so OK is refused unless at least one amount is
            // non-zero or a date or base data record is set.
            if ((price == null || price.compareTo(BigDecimal.ZERO) == 0)
                && (uppercent == null || uppercent.compareTo(BigDecimal.ZERO) == 0)
                && (downpercent == null || downpercent.compareTo(BigDecimal.ZERO) == 0) && date == null && basedata == null) {
                getView().showTipNotification(ResManager.loadKDString("调整值不能为空。", "BatchAdjustPlugin_5", "scmc-plat-formplugin", new Object[0]));
                return;
            }
            PriceBatchAdjustInfo adjustInFo = new PriceBatchAdjustInfo();
            adjustInFo.setField(field);
            adjustInFo.setChangeMode(changemode);
            adjustInFo.setDateValue(date);
            // 税率基础资料：从缓存重新加载完整数据
            if (basedata != null && "bd_taxrate".equals(this.getModel().getValue("itemclasstype"))) {
                basedata = BusinessDataServiceHelper.loadSingleFromCache(basedata.getPkValue(), "bd_taxrate");
                adjustInFo.setBaseDataValue(basedata);
            }
            // 将调整方式转为枚举
            PriceAdjustModelEnum changeModeEnum = PriceAdjustModelEnum.valueOf(changemode.toUpperCase());
            // 1、调整幅度值
            switch (changeModeEnum) {
            // Absolute modes carry the entered amount, while the percentage modes carry the
            // matching up or down percentage in the same price-value slot.
            case UP:
            case DOWN:
            case EQUALS:
                adjustInFo.setPriceValue(price);
                break;
            case UPPERCENT:
                adjustInFo.setPriceValue(uppercent);
                break;
            case DOWNPERCENT:
                adjustInFo.setPriceValue(downpercent);
                break;
            default:
                break;
            }
            Map returnMap = new HashMap<>(16);
            // Any scope other than "1" is reported as SELECTED.
            returnMap.put("radiogroup", "1".equals(scope) ? "ALL" : "SELECTED");
            returnMap.put("batchadjustinfo", adjustInFo);
            // The result is handed to the parent before the dialog closes.
            getView().returnDataToParent(returnMap);
            getView().close();
        }
    }

    /**
     * Collects the ids, as strings, of tax rates valid at the given time. A rate qualifies when
     * its activedate is on or before that time, its expdate is empty or later, and enable is "1".
     */
    private List<String> getTaxRateFilter(Date createtime) {
        DynamicObject org = (DynamicObject) this.getView().getParentView().getModel().getValue("org");
        QFilter q1 = new QFilter("activedate", "<=", createtime);
        QFilter q2 = new QFilter("expdate", ">", createtime);
        QFilter q3 = q2.or(QFilter.isNull("expdate"));
        // The chained and calls attach the validity and enable conditions to q1, which is the only
        // filter passed to the load.
        q1.and(q3).and(new QFilter("enable", "=", "1"));
        if (org != null) {
            // With an org on the parent, only tax rates that org may use by base data sharing are
            // kept; without one, no org restriction is added.
            QFilter baseDataOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_taxrate", (Long) org.getPkValue());
            q1.and(baseDataOrgFilter);
        }
        Map<Object, DynamicObject> bdTaxrate =
            BusinessDataServiceHelper.loadFromCache("bd_taxrate", "id", new QFilter[] {q1});
        List taxratelist = new ArrayList<>(bdTaxrate.size());
        for(Iterator iterator = bdTaxrate.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<Object, DynamicObject> next = (Map.Entry<Object, DynamicObject>)iterator.next();
            Object pkValue = next.getValue().getPkValue();
            // Primary keys are turned into strings so that afterBindData can join them with "_".
            taxratelist.add(pkValue.toString());
        }
        return taxratelist;
    }
}
