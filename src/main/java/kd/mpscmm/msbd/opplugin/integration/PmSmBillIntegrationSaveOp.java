/*
 * Fills in derived data on bills that downstream documents receive from upstream ones, before they
 * are saved. onPreparePropertys adds the header and entry fields that the save logic reads, plus
 * an extra set chosen by the operation's entity type name. beginOperationTransaction then works on
 * the loaded bills inside the transaction. For a non-empty batch it first fills a missing
 * currency, exchange-rate table and tax-rate reference, then runs the branch matching the entity
 * type: quantity limits from up/down rates, base-unit copies of linked quantities, a minimum order
 * base quantity, or a settlement org on each entry. getPrecision and getUnitRoundingMode supply
 * the scale and rounding for the limit and base-quantity results.
 */
package kd.mpscmm.msbd.opplugin.integration;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msbd.business.helper.BillQuantityHelper;
import kd.mpscmm.msbd.business.helper.CurrencyHelper;
import kd.mpscmm.msbd.business.helper.OrgHelper;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;

/**
 *
 * 集成中心单据中下游单据接收上游单据后保存逻辑实现操作插件
 * 
 * 注意：beginOperationTransaction(BeginOperationTransactionArgs e) 实现逻辑，要插件逻辑互斥，每一款下游单据只放自己需要实现的逻辑
 *
 */
public class PmSmBillIntegrationSaveOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(PmSmBillIntegrationSaveOp.class);

    /**
     * Pattern with ten fixed decimals that turns tax rates into map keys, so 13, 13.0 and 13.00
     * all format to "13.0000000000" and match each other.
     */
    private static String FORMAT = "0.0000000000";

    /**
     * Lists the fields the operation must load for the bills it passes on.
     * beginOperationTransaction and the helpers read these fields, so a field used there but not
     * added here may be absent from the bill.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Header org, currency and rate table are read and filled by initExchangeRateInfo.
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("exratetable");

        // Entry tax rate and its reference are read and filled by initTaxRate.
        e.getFieldKeys().add("billentry.taxrate");
        e.getFieldKeys().add("billentry.taxrateid");

        // Units and quantities feed the limit and base-quantity calculations for every type.
        e.getFieldKeys().add("billentry.unit");
        e.getFieldKeys().add("billentry.baseunit");
        e.getFieldKeys().add("billentry.qty");
        e.getFieldKeys().add("billentry.baseqty");

        // The entity type name picks the extra fields. These names match the branches in
        // beginOperationTransaction, so supporting a new type means adding it in both places.
        if ("sm_salorder".equals(billEntityType.getName())) {
            List<String> fields = Arrays.asList("bizdate", "deliverrateup", "deliverratedown", "iscontrolqty",
                    "deliverqtyup", "deliverqtydown", "deliverbaseqtyup", "deliverbaseqtydown", "remainbackqty",
                    "remainbasebackqty", "backqty", "basebackqty", "purjoinqty", "basepurjoinqty", "purqty",
                    "basepurqty");
            fields.forEach(f -> e.getFieldKeys().add(f));
            // The material keys load the minimum order quantity, master id and sales unit that the
            // minimum-order base-quantity conversion needs.
            e.getFieldKeys().add("material.minorderqty");
            e.getFieldKeys().add("material.masterid");
            e.getFieldKeys().add("material.salesunit");
            e.getFieldKeys().add("billentry.minorderbaseqty");
        } else if ("pm_purorderbill".equals(billEntityType.getName())) {
            List<String> fields = Arrays.asList("biztime", "receiverateup", "receiveratedown", "iscontrolqty",
                    "receiveqtyup", "receiveqtydown", "receivebaseqtyup", "receivebaseqtydown", "invretqty",
                    "invretbaseqty", "returnqty", "returnbaseqty");
            fields.forEach(f -> e.getFieldKeys().add(f));
        } else if ("conm_purcontract".equals(billEntityType.getName())) {
            List<String> fields = Arrays.asList("joinorderqty", "joinorderbaseqty", "orderqty", "orderbaseqty");
            fields.forEach(f -> e.getFieldKeys().add(f));
        } else if ("conm_salcontract".equals(billEntityType.getName())) {
            List<String> fields = Arrays.asList("joinorderqty", "joinorderbaseqty", "orderqty", "orderbaseqty");
            fields.forEach(f -> e.getFieldKeys().add(f));
        } else if ("pm_purrefundapplybill".equals(billEntityType.getName())) {
            List<String> fields = Arrays.asList("joinqty", "joinbaseqty");
            fields.forEach(f -> e.getFieldKeys().add(f));
        } else if ("sctm_scpo".equals(billEntityType.getName())) {
            List<String> fields = Arrays.asList("biztime", "receiverateup", "receiveratedown", "iscontrolqty",
                    "receiveqtyup", "receiveqtydown", "receivebaseqtyup", "receivebaseqtydown");
            fields.forEach(f -> e.getFieldKeys().add(f));
        } else if ("sm_delivernotice".equals(billEntityType.getName())) {
            // Delivery notices need only the entry settlement org, which is written from the
            // header org's company.
            e.getFieldKeys().add("entrysettleorg");
        }
        // 其他业务单据没有特显字段的，无需继续写对应的实现逻辑即可
    }

    /**
     * Runs inside the save transaction on the prepared bills. Currency, rate table and tax-rate
     * defaults are filled first for every type, then at most one type branch runs, and the base
     * class is called last on both the empty and the normal path.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        DynamicObject[] bills = e.getDataEntities();
        // A null or empty batch skips all defaulting and only hands on to the base class.
        if (bills == null || bills.length <= 0) {
            super.beginOperationTransaction(e);
            return;
        }
        // 单据主业务组织币别信息
        initExchangeRateInfo(bills);
        // 初始化税率信息
        initTaxRate(bills);

        if ("sm_salorder".equals(billEntityType.getName())) {
            for (DynamicObject bill : bills) {
                DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
                for (DynamicObject entryInfo : billentry) {

                    // Sales orders read deliver-prefixed rates and write deliver-prefixed limits,
                    // while reusing the same local variable names as the purchase branch.
                    BigDecimal receiveRateUp = entryInfo.getBigDecimal("deliverrateup");
                    BigDecimal receiveRateDown = entryInfo.getBigDecimal("deliverratedown");
                    BigDecimal qty = entryInfo.getBigDecimal("qty");
                    BigDecimal baseQty = entryInfo.getBigDecimal("baseqty");
                    Boolean isControlQty = entryInfo.getBoolean("iscontrolqty");// 允许超上下限收发货
                    DynamicObject unit = entryInfo.getDynamicObject("unit");
                    DynamicObject baseUnit = entryInfo.getDynamicObject("baseunit");
                    // Limits are computed only when the control flag is set and both rates exist;
                    // otherwise the existing limit fields keep their values. Quantity and base
                    // quantity are each rounded with their own unit, so the two limits can use
                    // different scales.
                    if (isControlQty && receiveRateUp != null && receiveRateDown != null) {
                        BigDecimal receiveQtyUp = getQtyUp(qty, receiveRateUp, unit);
                        BigDecimal receiveQtyDown = getQtyDown(qty, receiveRateDown, unit);
                        // 基本数量
                        BigDecimal receiveBaseQtyUp = getQtyUp(baseQty, receiveRateUp, baseUnit);
                        BigDecimal receiveBaseQtyDown = getQtyDown(baseQty, receiveRateDown, baseUnit);

                        entryInfo.set("deliverqtyup", receiveQtyUp);
                        entryInfo.set("deliverqtydown", receiveQtyDown);

                        entryInfo.set("deliverbaseqtyup", receiveBaseQtyUp);
                        entryInfo.set("deliverbaseqtydown", receiveBaseQtyDown);

                    }

                    // Each field in the first list is converted into the field at the same index
                    // in the second, so both lists must keep the same length and order.
                    List<String> convertQtyFields = Arrays.asList("remainbackqty", "backqty", "purjoinqty", "purqty");
                    List<String> convertBaseQtyFields = Arrays.asList("remainbasebackqty", "basebackqty",
                            "basepurjoinqty", "basepurqty");

                    setBaseQty(entryInfo, convertQtyFields, convertBaseQtyFields);

                    // The minimum order quantity is held in the material's sales unit. It is
                    // converted into the entry's base unit and stored on the entry; the master id
                    // passed is null when the material has no master.
                    DynamicObject material = entryInfo.getDynamicObject("material");
                    if (material != null) {
                        BigDecimal minorderqty = material.getBigDecimal("minorderqty");
                        Long materialMasterID = material.getDynamicObject("masterid") != null
                                ? material.getDynamicObject("masterid").getLong("id") : null;
                        // 最小发货量的换算
                        BigDecimal minorderBaseqty = BillQuantityHelper.getDesQtyConv(materialMasterID,
                                material.getDynamicObject("salesunit"), minorderqty,
                                entryInfo.getDynamicObject("baseunit"));
                        entryInfo.set("minorderbaseqty", minorderBaseqty);
                    }
                }
            }
        } else if ("pm_purorderbill".equals(billEntityType.getName())) {
            // Purchase orders compute limits the same way as sales orders, but with
            // receive-prefixed fields, then convert the invoice-return and return quantities to
            // base quantity.
            for (DynamicObject bill : bills) {
                DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
                for (DynamicObject entryInfo : billentry) {
                    BigDecimal receiveRateUp = entryInfo.getBigDecimal("receiverateup");
                    BigDecimal receiveRateDown = entryInfo.getBigDecimal("receiveratedown");
                    BigDecimal qty = entryInfo.getBigDecimal("qty");
                    BigDecimal baseQty = entryInfo.getBigDecimal("baseqty");
                    Boolean isControlQty = entryInfo.getBoolean("iscontrolqty");// 允许超上下限收发货
                    DynamicObject unit = entryInfo.getDynamicObject("unit");
                    DynamicObject baseUnit = entryInfo.getDynamicObject("baseunit");
                    if (isControlQty && receiveRateUp != null && receiveRateDown != null) {
                        BigDecimal receiveQtyUp = getQtyUp(qty, receiveRateUp, unit);
                        BigDecimal receiveQtyDown = getQtyDown(qty, receiveRateDown, unit);
                        // 基本数量
                        BigDecimal receiveBaseQtyUp = getQtyUp(baseQty, receiveRateUp, baseUnit);
                        BigDecimal receiveBaseQtyDown = getQtyDown(baseQty, receiveRateDown, baseUnit);

                        entryInfo.set("receiveqtyup", receiveQtyUp);
                        entryInfo.set("receiveqtydown", receiveQtyDown);

                        entryInfo.set("receivebaseqtyup", receiveBaseQtyUp);
                        entryInfo.set("receivebaseqtydown", receiveBaseQtyDown);

                    }

                    List<String> convertQtyFields = Arrays.asList("invretqty", "returnqty");
                    List<String> convertBaseQtyFields = Arrays.asList("invretbaseqty", "returnbaseqty");

                    setBaseQty(entryInfo, convertQtyFields, convertBaseQtyFields);
                }
            }
        } else if ("conm_purcontract".equals(billEntityType.getName())
                || "conm_salcontract".equals(billEntityType.getName())) {
            // Purchase and sales contracts share one branch, which only converts the linked order
            // quantities to base quantity.
            for (DynamicObject bill : bills) {
                DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
                for (DynamicObject entryInfo : billentry) {
                    List<String> convertQtyFields = Arrays.asList("joinorderqty", "orderqty");
                    List<String> convertBaseQtyFields = Arrays.asList("joinorderbaseqty", "orderbaseqty");
                    setBaseQty(entryInfo, convertQtyFields, convertBaseQtyFields);
                }
            }
        } else if ("pm_purrefundapplybill".equals(billEntityType.getName())) {
            for (DynamicObject bill : bills) {
                DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
                for (DynamicObject entryInfo : billentry) {
                    // Purchase refund applications convert a single linked quantity.
                    List<String> convertQtyFields = Arrays.asList("joinqty");
                    List<String> convertBaseQtyFields = Arrays.asList("joinbaseqty");
                    setBaseQty(entryInfo, convertQtyFields, convertBaseQtyFields);
                }
            }
        } else if ("sctm_scpo".equals(billEntityType.getName())) {
            // This type only computes receive limits and does no base-quantity conversion.
            for (DynamicObject bill : bills) {
                DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
                for (DynamicObject entryInfo : billentry) {
                    BigDecimal receiveRateUp = entryInfo.getBigDecimal("receiverateup");
                    BigDecimal receiveRateDown = entryInfo.getBigDecimal("receiveratedown");
                    BigDecimal qty = entryInfo.getBigDecimal("qty");
                    BigDecimal baseQty = entryInfo.getBigDecimal("baseqty");
                    Boolean isControlQty = entryInfo.getBoolean("iscontrolqty");// 允许超上下限收发货
                    DynamicObject unit = entryInfo.getDynamicObject("unit");
                    DynamicObject baseUnit = entryInfo.getDynamicObject("baseunit");
                    if (isControlQty && receiveRateUp != null && receiveRateDown != null) {
                        BigDecimal receiveQtyUp = getQtyUp(qty, receiveRateUp, unit);
                        BigDecimal receiveQtyDown = getQtyDown(qty, receiveRateDown, unit);
                        // 基本数量
                        BigDecimal receiveBaseQtyUp = getQtyUp(baseQty, receiveRateUp, baseUnit);
                        BigDecimal receiveBaseQtyDown = getQtyDown(baseQty, receiveRateDown, baseUnit);

                        entryInfo.set("receiveqtyup", receiveQtyUp);
                        entryInfo.set("receiveqtydown", receiveQtyDown);

                        entryInfo.set("receivebaseqtyup", receiveBaseQtyUp);
                        entryInfo.set("receivebaseqtydown", receiveBaseQtyDown);

                    }
                }
            }
        }

        else if ("sm_delivernotice".equals(billEntityType.getName())) {
            // Distinct org ids are gathered first, so each org's company is looked up once however
            // many bills share it.
            Set<Long> orgPKSet = new HashSet<>();
            for (DynamicObject bill : bills) {
                DynamicObject org = bill.getDynamicObject("org");
                if (org != null) {
                    orgPKSet.add((Long) org.getPkValue());
                }
            }
            // key:主业务组织-value:结算公司
            Map<Long, Long> orgMapTotal = new HashMap<>(8);
            for (Long orgPK : orgPKSet) {
                // When the mapping function returns null no entry is stored, so an org without a
                // company later reads null and its bills are skipped.
                orgMapTotal.computeIfAbsent(orgPK, (key) -> {
                    // A non-empty result supplies the company id under the "id" key.
                    Map<String, Object> orgMap = OrgHelper.getCompanyByOrg((Long)key, Boolean.FALSE, Boolean.TRUE);
                    if (!orgMap.isEmpty()) {
                        return (Long)orgMap.get("id");
                    }
                    return null;
                });
            }
            for (DynamicObject bill : bills) {
                DynamicObject org = bill.getDynamicObject("org");
                if (org != null && org.getPkValue() != null) {
                    Long acccountOrgPK = orgMapTotal.get((Long) org.getPkValue());
                    // Only a positive company id is used. The settlement org is a bos_org object
                    // carrying just that primary key, and the same object is set on every entry of
                    // the bill, replacing any value already there.
                    if (acccountOrgPK != null && acccountOrgPK > 0) {
                        MainEntityType settleOrgType = EntityMetadataCache.getDataEntityType("bos_org");
                        DynamicObject settleOrg = new DynamicObject(settleOrgType, acccountOrgPK);

                        DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
                        for (DynamicObject entryInfo : billentry) {
                            entryInfo.set("entrysettleorg", settleOrg);
                        }
                    }
                }
            }
        }

        super.beginOperationTransaction(e);
    }

    /**
     * Fills an entry's tax-rate reference when it is empty by matching the entry's numeric rate
     * against the tax-rate master data. Entries that already have a reference are untouched; an
     * entry whose formatted rate matches no record gets null.
     */
    private void initTaxRate(DynamicObject[] bills) {
        DecimalFormat df4 = new DecimalFormat(FORMAT);
        // 处理默认税率
        Map<String, DynamicObject> taxRateCache = new HashMap<>(16);
        // 按生效日期排序，同一税率取最后加载的记录
        DynamicObject[] taxRates = BusinessDataServiceHelper.load("bd_taxrate", "id,taxrate", new QFilter[] {}, "activedate");
        for (DynamicObject taxRate : taxRates) {
            BigDecimal rate = taxRate.getBigDecimal("taxrate");
            String rateKey = df4.format(rate);
            taxRateCache.put(rateKey, taxRate);
        }
        for (DynamicObject bill : bills) {
            DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject entryInfo : billentry) {
                DynamicObject taxrateid = entryInfo.getDynamicObject("taxrateid");
                BigDecimal taxrate = entryInfo.getBigDecimal("taxrate");
                if (taxrateid == null) {
                    // Formatting with the same pattern as the cache keys makes 13 and 13.000 hit
                    // the same record.
                    String rateKey = df4.format(taxrate);
                    entryInfo.set("taxrateid", taxRateCache.get(rateKey));
                }
            }
        }
    }

    /**
     * Defaults each bill's currency and exchange-rate table from its org's accounting info,
     * calling CurrencyHelper once per distinct org. Existing values are kept, and bills with no
     * org, or whose org returned no info, are left unchanged.
     */
    private void initExchangeRateInfo(DynamicObject[] bills) {
        Map<Long, Map<String, Long>> finInfoMap = new HashMap<>(16);
        Set<Long> orgPKSet = new HashSet<>();
        for (DynamicObject bill : bills) {
            DynamicObject org = bill.getDynamicObject("org");
            if (org != null) {
                orgPKSet.add((Long) org.getPkValue());
            }
        }

        for (Long orgPK : orgPKSet) {
            // 组织核算信息
            Map<String, Long> map = CurrencyHelper.getCurrencyAndExRateTable(orgPK);
            if (map != null) {
                finInfoMap.put(orgPK, map);
            }
        }

        // With no accounting info for any org there is nothing to fill, so the bill loop is
        // skipped.
        if (finInfoMap.size() > 0) {
            for (DynamicObject bill : bills) {
                DynamicObject org = bill.getDynamicObject("org");
                if (org != null) {
                    Map<String, Long> accountingInfo = finInfoMap.get((Long) org.getPkValue());
                    if (accountingInfo == null) {
                        continue;
                    }
                    DynamicObject currency = bill.getDynamicObject("currency");
                    if (currency == null) {
                        // Creates a bd_currency object keyed by baseCurrencyID from the org info
                        // instead of loading the full record; the rate table below is built the
                        // same way from exchangeRateTableID.
                        currency = new DynamicObject(
                                MetadataServiceHelper.getDataEntityType("bd_currency"),
                                accountingInfo.get("baseCurrencyID"));
                        bill.set("currency", currency);
                    }
                    DynamicObject exRateTable = bill.getDynamicObject("exratetable");
                    if (exRateTable == null) {
                        exRateTable = new DynamicObject(
                                MetadataServiceHelper.getDataEntityType("bd_exratetable"),
                                accountingInfo.get("exchangeRateTableID"));
                        bill.set("exratetable", exRateTable);
                    }
                }
            }
        }
    }

    /**
     * Upper limit: qty and the rate go through div100 and getByGrowRate, and the result is scaled
     * to the unit's precision with the unit's rounding mode. With precision 2 and HALF_UP, a raw
     * 105.125 becomes 105.13; with a null unit the scale is 10.
     */
    private BigDecimal getQtyUp(BigDecimal qty, BigDecimal receiveRateUp, DynamicObject unit) {
        return BigDecimalUtil.getByGrowRate(qty, BigDecimalUtil.div100(receiveRateUp))
                .setScale(getPrecision(unit), getUnitRoundingMode(unit));
    }

    /**
     * Lower limit, built like the upper one but with getByReduceRate. The same unit rules apply,
     * so with precision 0 and precision account "3" (UP), a raw 94.2 becomes 95.
     */
    private BigDecimal getQtyDown(BigDecimal qty, BigDecimal receiveRateDown, DynamicObject unit) {
        return BigDecimalUtil.getByReduceRate(qty, BigDecimalUtil.div100(receiveRateDown))
                .setScale(getPrecision(unit), getUnitRoundingMode(unit));
    }

    /**
     * Scale for a unit is its precision field, or 10 when the unit is null.
     */
    private int getPrecision(DynamicObject unit) {
        int precision = 10;
        if (unit != null) {
            precision = unit.getInt("precision");
        }
        return precision;
    }

    /**
     * Precision account "2" maps to DOWN and "3" to UP. Any other value, including "1", gives
     * HALF_UP, as does a null unit or a blank value. At precision 1, 2.35 becomes 2.4 under
     * HALF_UP, 2.3 under DOWN and 2.4 under UP.
     */
    private RoundingMode getUnitRoundingMode(DynamicObject unit) {
        if (unit != null && !StringUtils.isBlank(unit.get("precisionaccount"))) {
            RoundingMode roundingMode;
            // 精度帐户:1=四舍五入 2=向下取整 3=向上取整
            switch (unit.getString("precisionaccount")) {
            case "2":
                roundingMode = RoundingMode.DOWN;
                break;
            case "3":
                roundingMode = RoundingMode.UP;
                break;
            default:
                roundingMode = RoundingMode.HALF_UP;
                break;
            }
            return roundingMode;
        }
        return RoundingMode.HALF_UP;
    }

    /**
     * Scales each listed quantity by the entry's baseqty/qty ratio: target = source × baseqty ÷
     * qty, using the base unit's precision and rounding. With qty 10, baseqty 120, base precision
     * 2 and a backqty of 3, basebackqty becomes 3 × 120 ÷ 10 = 36.00.
     */
    private void setBaseQty(DynamicObject entryInfo, List<String> convertQtyFields, List<String> convertBaseQtyFields) {
        BigDecimal baseQty = entryInfo.getBigDecimal("baseqty");
        BigDecimal qty = entryInfo.getBigDecimal("qty");
        DynamicObject baseUnit = entryInfo.getDynamicObject("baseunit");
        for (int i = 0; i < convertQtyFields.size(); i++) {
            BigDecimal convertQty = entryInfo.getBigDecimal(convertQtyFields.get(i));

            // A zero entry quantity gives no ratio, so every target is set to zero instead of
            // dividing by zero, which would throw.
            if (BigDecimal.ZERO.compareTo(qty) == 0) {
                entryInfo.set(convertBaseQtyFields.get(i), BigDecimal.ZERO);
            } else {
                // Multiplying before dividing leaves a single rounding step at the end, done with
                // the base unit's scale and mode rather than the entry unit's.
                BigDecimal convertBaseQty = convertQty.multiply(baseQty).divide(qty, getPrecision(baseUnit),
                        getUnitRoundingMode(baseUnit));
                entryInfo.set(convertBaseQtyFields.get(i), convertBaseQty);
            }
        }
    }

}
