/*
 * Checks expense bills on save in three passes per bill, each adding Error-level messages instead
 * of throwing. First, every whole-bill entry and every row entry must have a nonzero amount.
 * Second, each row's expense item must be among the enabled leaf expense items usable by that
 * row's settlement org: rows are grouped into a map of org id to item ids, one query per org
 * returns the allowed subset, and each row is checked against it. Third, each whole-bill entry's
 * amount must equal the row total for the same price type and currency, as summed by
 * ExpenseBillHelper.rowExpsSumByAll.
 */
package kd.mpscmm.msbd.expense.opplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mpscmm.msbd.expense.business.helper.ExpenseBillHelper;

/**
 * @description:费用处理-保存校验器
 */
public class ExpenseBillSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Each bill is checked on its own, and its messages are attached to that bill's extended
        // entity.
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject bill = data.getDataEntity();
            DynamicObjectCollection billExpsEntrys = bill.getDynamicObjectCollection("billexpenseentry");
            DynamicObjectCollection rowExpsEntrys = bill.getDynamicObjectCollection("rowexpenseentry");

            // 【整单页签】校验：
            if (billExpsEntrys != null && billExpsEntrys.size() > 0) {
                for (int i = 0; i < billExpsEntrys.size(); i++) {
                    //费用金额值不能为0
                    BigDecimal amount = billExpsEntrys.get(i).getBigDecimal("amount");
                    // Row numbers in messages are 1-based, so index 0 is reported as row 1.
                    if (amount.compareTo(BigDecimal.ZERO) == 0) {
                        this.addMessage(data, String.format(ResManager.loadKDString("整单费用页签的第%1$s行的费用金额不能为空，请维护。", "ExpenseBillSaveValidator_0", "mpscmm-msbd-expense"), i + 1), ErrorLevel.Error);
                    }
                }
            }
            //费用项目校验：费用项目必须是对应结算组织管控范围内的费用项目
            if (rowExpsEntrys != null && rowExpsEntrys.size() > 0) {
                // Groups item ids by settlement org id so the allowed-item query runs once per org
                // and not once per row; e.g. rows (org 1, item 5), (org 1, item 7), (org 2, item
                // 5) give {1:[5,7], 2:[5]}.
                Map<Long, Set<Long>> settleOrgExpsItem = new HashMap<>(8);

                for (int j = 0; j < rowExpsEntrys.size(); j++) {
                    //金额等于0
                    BigDecimal r_amount = rowExpsEntrys.get(j).getBigDecimal("r_amount");
                    if (r_amount.compareTo(BigDecimal.ZERO) == 0) {
                        this.addMessage(data, String.format(ResManager.loadKDString("行费用页签的第%1$s行的费用金额不能为空，请维护。", "ExpenseBillSaveValidator_1", "mpscmm-msbd-expense"), j + 1), ErrorLevel.Error);
                    }
                    //验证费用项目：结算组织、费用项目都不为空
                    DynamicObject r_settleOrg = rowExpsEntrys.get(j).getDynamicObject("r_settleorg");
                    // Rows with no settlement org or no expense item are skipped here and in the
                    // check loop below, so they are never flagged for scope.
                    if (r_settleOrg == null) {
                        continue;
                    } else {
                        Long r_settleOrgId = (Long) r_settleOrg.getPkValue();
                        DynamicObject expsItem = rowExpsEntrys.get(j).getDynamicObject("r_expsitm");
                        if (expsItem == null) {
                            continue;
                        } else {
                            Long expsItemId = (Long) expsItem.getPkValue();

                            //遍历行费用，构造map结构：{结算组织ID ：[费用项目集合]}
                            if ((settleOrgExpsItem != null && settleOrgExpsItem.get(r_settleOrgId) != null)) {
                                settleOrgExpsItem.get(r_settleOrgId).add(expsItemId);
                            } else {
                                Set<Long> expsItemIdSet = new HashSet<>(8);
                                expsItemIdSet.add(expsItemId);
                                settleOrgExpsItem.put(r_settleOrgId, expsItemIdSet);
                            }
                        }
                    }
                }
                //查询结算组织管控范围内可用的费用项目
                //返回集合：(结算组织-可用的费用项目 集合)
                Map<Long, Set<Long>> orgExpsItemMap = new HashMap<>(8);

                for (Map.Entry<Long, Set<Long>> orgExpsItem : settleOrgExpsItem.entrySet()) {
                    Long settleOrgId = orgExpsItem.getKey();
                    Set<Long> expsItemSet = orgExpsItem.getValue();

                    // The result holds at most this org's key, and only when at least one
                    // requested item qualified; an org with no qualifying items gets no entry in
                    // orgExpsItemMap.
                    Map<Long, Set<Long>> orgAndExpsItems = this.getExpsItems(settleOrgId, expsItemSet);
                    if (orgAndExpsItems == null || orgAndExpsItems.size() <= 0) {
                        continue;
                    } else {
                        orgExpsItemMap.put(settleOrgId, orgAndExpsItems.get(settleOrgId));
                    }
                }

                //根据结算组织查找可用的费用项目
                for (int m = 0; m < rowExpsEntrys.size(); m++) {
                    // This second pass walks the same rows in the same order, so m + 1 matches the
                    // row number used in the amount messages.
                    DynamicObject r_settleOrg = rowExpsEntrys.get(m).getDynamicObject("r_settleorg");
                    if (r_settleOrg == null) {
                        continue;
                    } else {
                        Long r_settleOrgId = (Long) r_settleOrg.getPkValue();
                        //有费用项目
                        DynamicObject expsItem = rowExpsEntrys.get(m).getDynamicObject("r_expsitm");
                        if (expsItem == null) {
                            continue;
                        } else {
                            Long expsItemId = (Long) expsItem.getPkValue();
                            Set<Long> expsItems = orgExpsItemMap.get(r_settleOrgId);

                            // A row fails when its org has no allowed items at all or its item is
                            // not in the org's allowed set; e.g. with org 2 allowed {5}, item 5
                            // passes and item 7 is flagged.
                            if (expsItems == null || (expsItems != null && !expsItems.contains(expsItemId))) {
                                //不通过
                                this.addMessage(data, String.format(ResManager.loadKDString("行费用页签第%1$s行，费用项目不是结算组织管控范围内可用的末级的费用项目，请重新维护。", "MSBD-W-020402", "mpscmm-msbd-expense"), m + 1), ErrorLevel.Error);
                            }
                        }
                    }
                }
            }
            //校验：在同一个费用单据中，行费用页签中相同费用类型和币种的费用金额之和，必须等于整单费用页签中对应费用类型和币种的费用金额（注意：该校验只校验有行费用页签填写了的行）
            if (billExpsEntrys != null && billExpsEntrys.size() > 0) {
                //先获取行费用页签金额
                Map<String, Map<String, Object>> rowExpMap = new HashMap<>(8);
                // Row totals are looked up below by price type id + "&" + currency id, with the
                // summed amount stored under "amount".
                rowExpMap = ExpenseBillHelper.rowExpsSumByAll(rowExpsEntrys);
                for (int k = 0; k < billExpsEntrys.size(); k++) {
                    DynamicObject priceTypeObj = billExpsEntrys.get(k).getDynamicObject("pricetype");
                    // Whole-bill rows missing a price type or a currency cannot form a key and are
                    // skipped.
                    if (priceTypeObj == null) {
                        continue;
                    } else {
                        DynamicObject currencyObj = billExpsEntrys.get(k).getDynamicObject("currency");
                        if (currencyObj == null) {
                            continue;
                        } else {
                            //从行金额map中取值
                            String priceType = priceTypeObj.getPkValue().toString();
                            String currency = currencyObj.getPkValue().toString();
                            // E.g. price type id 10 and currency id 1 give the key "10&1".
                            String billExpMapKey = priceType + "&" + currency;
                            //先获取整单费用
                            BigDecimal amount = billExpsEntrys.get(k).getBigDecimal("amount");
                            if (amount.compareTo(BigDecimal.ZERO) == 0) {
                                amount = BigDecimal.ZERO;
                            }

                            // A whole-bill row with no matching row entries is not compared, so
                            // rows not filled in on the row tab never fail this check.
                            if (rowExpMap.get(billExpMapKey) != null) {
                                BigDecimal r_amount = (BigDecimal) rowExpMap.get(billExpMapKey).get("amount");
                                if (r_amount.compareTo(BigDecimal.ZERO) == 0) {
                                    r_amount = BigDecimal.ZERO;
                                }
                                // compareTo ignores scale, so 100.00 equals 100; e.g. a whole-bill
                                // amount of 300 against a row sum of 250 reports both amounts
                                // under row k + 1.
                                if (amount.compareTo(r_amount) != 0) {
                                    this.addMessage(data, String.format(ResManager.loadKDString("整单费用页签的第%1$s行的费用金额（%2$s），与行费用页签相同费用类型和币种的费用金额之和（%3$s）不相等，请维护。", "ExpenseBillSaveValidator_2", "mpscmm-msbd-expense"),k + 1, amount, r_amount), ErrorLevel.Error);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    //查询结算组织管控范围内可用的费用项目
    private Map<Long, Set<Long>> getExpsItems(Long settleOrgId, Set<Long> expsItemSet) {
        // Returns settleOrgId mapped to the subset of expsItemSet that the org may use, or an
        // empty map when none qualify.
        Map<Long, Set<Long>> orgAndExpsItems = new HashMap<>(8);
        // Limits er_expenseitemedit records to those within settleOrgId's base-data control scope.
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_expenseitemedit", settleOrgId);
        QFilter isLeafFilter = new QFilter("isleaf", "=", "1");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter expsItemFilter = new QFilter("id", "in", expsItemSet);

        // All four conditions are ANDed into one filter, so only ids that are in the requested
        // set, leaf, enabled and in scope come back.
        DynamicObjectCollection expsItems = QueryServiceHelper.query("er_expenseitemedit", "id", new QFilter[]{
                baseDataFilter.and(isLeafFilter).and(enableFilter).and(expsItemFilter)
        });

        Set<Long> expsItemIds = new HashSet<>(16);
        for (DynamicObject expsItem : expsItems) {
            Long expsItemId = expsItem.getLong("id");
            expsItemIds.add(expsItemId);
        }
        // An empty result leaves the map empty, which the caller reads as no allowed items for the
        // org.
        if (expsItemIds != null && expsItemIds.size() > 0) {
            orgAndExpsItems.put(settleOrgId, expsItemIds);
        }
        return orgAndExpsItems;
    }
}
