/*
 * Validates black and white list records as they are entered. For a whitelist record it loads the
 * blacklist of the same change bill and reports rows whose field is already blacklisted or whose
 * three switches are all off. For a blacklist record it loads the matching whitelist and reports
 * fields already whitelisted. For every record it then reports field ids repeated within its own
 * entry rows. Each error is attached to the offending entity with a 1-based row number, and all
 * entities in the batch are checked.
 */
package kd.mpscmm.msbd.changemodel.validator;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.changemodel.common.enums.ChangeListTypeEnum;

/**
 * @description 黑白名单录入时：业务单据，字段和开关校验
 */
public class ChangeListValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Each entity is checked on its own, and errors accumulate on it instead of stopping at
        // the first one.
        for (ExtendedDataEntity extend : this.dataEntities) {
            DynamicObject bill = extend.getDataEntity();
            String type = bill.getString("type");
            DynamicObject bizBill = bill.getDynamicObject("changebill");
            // With no change bill selected, the cross-list checks are skipped, but the duplicate
            // check at the end still runs.
            if (bizBill != null) {
                // 白名单录入时，如果：1) 字段在黑名单中存在，2)字段的开关都未打开，对提交的单据进行报错提示
                if (ChangeListTypeEnum.WHITELIST.getValue().equals(type)) {
                    // Stays empty when no blacklist record exists, so no row can match in the loop
                    // below.
                    Set<String> blackListFileds = new HashSet<>(8);
                    QFilter q1 = new QFilter("changebill", "=", bizBill.getPkValue());
                    QFilter q2 = new QFilter("type", "=", ChangeListTypeEnum.BLACKLIST.getValue());
                    // The filters combine the same change bill's pk with the opposite list type,
                    // and only the fieldid property is requested.
                    DynamicObject blackList = BusinessDataServiceHelper
                            .loadSingleFromCache("msbd_changeblacklist", "fieldid", new QFilter[] {q1, q2});
                    if (blackList != null) {
                        // Rows with an empty fieldid are dropped so that blank rows in the
                        // blacklist never match blank rows here.
                        blackListFileds.addAll(
                                blackList.getDynamicObjectCollection("entryentity").stream().filter(dyn -> StringUtils
                                        .isNotEmpty(dyn.getString("fieldid"))).map(dyn -> dyn.getString("fieldid"))
                                        .collect(Collectors.toSet()));
                    }
                    DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
                    if (entrys != null) {
                        for (int i = 0; i < entrys.size(); i++) {
                            DynamicObject entry = entrys.get(i);
                            // For example, if row 3 holds fieldid "qty" and the blacklist also
                            // lists "qty", the message reports row 3, since i is 0-based.
                            if (blackListFileds.contains(entry.getString("fieldid"))) {
                                String errorMsg =
                                        String.format(ResManager.loadKDString(
                                                "“变更字段”第%1$s行的“%2$s”已在黑名单中存在，请修改。", "ChangeListValidator_0",
                                                "mpscmm-msbd-changemodel", new Object[] {}), i + 1,
                                                entry.getString("fieldid"));
                                this.addErrorMessage(extend, errorMsg);
                            }
                            // A row fails only when canrevise, canchange and canbatchange are all
                            // false, so one open switch is enough.
                            if (!entry.getBoolean("canrevise") && !entry.getBoolean("canchange")
                                    && !entry.getBoolean("canbatchange")) {
                                String errorMsg = String.format(
                                        ResManager.loadKDString("“变更字段”第%1$s行，需要至少打开一个开关，请修改。",
                                                "ChangeListValidator_1", "mpscmm-msbd-changemodel", new Object[] {}),
                                        i + 1);
                                this.addErrorMessage(extend, errorMsg);
                            }
                        }
                    }
                }
                // 黑名单录入时，如果字段在白名单中存在，对提交的单据进行报错提示
                if (ChangeListTypeEnum.BLACKLIST.getValue().equals(type)) {
                    Set<String> whiteListFileds = new HashSet<>(8);
                    QFilter q1 = new QFilter("changebill", "=", bizBill.getPkValue());
                    QFilter q2 = new QFilter("type", "=", ChangeListTypeEnum.WHITELIST.getValue());
                    DynamicObject whiteList = BusinessDataServiceHelper
                            .loadSingleFromCache("msbd_changewhitelist", "fieldid", new QFilter[] {q1, q2});
                    if (whiteList != null) {
                        whiteListFileds.addAll(
                                whiteList.getDynamicObjectCollection("entryentity").stream().filter(dyn -> StringUtils
                                        .isNotEmpty(dyn.getString("fieldid"))).map(dyn -> dyn.getString("fieldid"))
                                        .collect(Collectors.toSet()));
                    }
                    DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
                    // An empty whitelist skips the loop entirely. The switch check done for
                    // whitelists is not applied to blacklist rows.
                    if (whiteListFileds.size() > 0 && entrys != null) {
                        for (int i = 0; i < entrys.size(); i++) {
                            if (whiteListFileds.contains(entrys.get(i).getString("fieldid"))) {
                                String errorMsg =
                                        String.format(ResManager.loadKDString(
                                                "“变更字段”第%1$s行的“%2$s”已在白名单中存在，请修改。", "ChangeListValidator_2",
                                                "mpscmm-msbd-changemodel", new Object[] {}), i + 1,
                                                entrys.get(i).getString("fieldid"));
                                this.addErrorMessage(extend, errorMsg);
                            }
                        }
                    }
                }
            }
            // 输入白名单和黑名单字段，请勿重复
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            // Set.add returns false on a repeat, so the first occurrence passes and every later
            // one is reported. For example, "price" in rows 1, 4 and 6 yields errors for rows 4
            // and 6.
            Set<String> fieldIdSet = new HashSet<>(8);
            for (int i = 0; i < entrys.size(); i++) {
                String fieldId = entrys.get(i).getString("fieldid");
                // Empty field ids are never added, so several blank rows do not count as
                // duplicates.
                if (StringUtils.isNotEmpty(fieldId)) {
                    if (!fieldIdSet.add(fieldId)) {
                        String errorMsg = String.format(ResManager.loadKDString("“变更字段”第%1$s行的“%2$s”存在重复，请修改。",
                                "ChangeListValidator_3", "mpscmm-msbd-changemodel", new Object[] {}), i + 1, fieldId);
                        this.addErrorMessage(extend, errorMsg);
                    }
                }
            }
        }
    }
}
