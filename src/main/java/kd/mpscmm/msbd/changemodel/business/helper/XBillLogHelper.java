/*
 * Builds Markdown change reports for a bill, each with a header block (changer, date, version,
 * reason), a three-column header-field table (name, original value, changed value) and one table
 * per entry. In those tables changed cells read "old >> **new**", added rows are italic and
 * cancelled rows are struck through. compareSrcBillNXBill diffs a source bill against a change
 * bill field by field, while createMdLogByLogFields replays before/after strings stored in a
 * change-log record. Both return a map from entity name to that section's Markdown, plus an
 * "mdText" key holding every section joined in the order they were built. The genMDFormatString
 * overloads and genMDFormatStringOfSubEntry render entry sections, compareField decides whether
 * two values count as equal, and displayFieldValue, getControlField and getTransString turn a
 * value into cell text, with decimal scale taken from a related unit or currency object.
 */
package kd.mpscmm.msbd.changemodel.business.helper;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.changemodel.business.xlog.pojo.LevelFieldsInfo;
import kd.mpscmm.msbd.changemodel.common.consts.ChangeTypeEnum;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeStatusEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Holds no fields and every member is static, so calls share no state and can be made in any
 * order.
 */
public class XBillLogHelper {

    /**
     * Returns null when either bill is missing. xBillEntryAndField maps an entry name to a config
     * map whose values are field keys on the change bill's entry rows: "srcid" links a row to its
     * source row, "changetype" holds its change kind, "subEntryInfo" selects sub-entry handling
     * and "seq" names the row number field. Entries with no config are left out of the result.
     * Each section is stored under its own entity name, and "mdText" grows as every section is
     * appended.
     */
    public static Map<String,String> compareSrcBillNXBill(DynamicObject srcBill, DynamicObject xBill, final Map<String,Map<String,String>> xBillEntryAndField){
        if (srcBill == null || xBill == null)
        {
            return null;
        }

        Map<String, String> rs = new HashMap<>();

        // Field keys come from the change bill's type but are also read from srcBill, so both
        // bills must expose the same header properties.
        String[] billfields = ChangeModelHelper.getCanLogProperty(xBill.getDynamicObjectType());

        // The heading shows the bill type's display name and the source bill number in 【】. The
        // lines that follow are Markdown block quotes, each ending in two spaces to force a line
        // break.
        StringBuilder billMD = new StringBuilder();
        //头部信息
        billMD.append("### ").append(srcBill.getDataEntityType().getDisplayName()).append('【').append(srcBill.getString("billno")).append('】').append(ResManager.loadKDString("变更情况", "XBillLogHelper_0", "mpscmm-msbd-changemodel")).append(" ### \n --- \n");
        billMD.append("> ").append(ResManager.loadKDString("变更人：", "XBillLogHelper_1", "mpscmm-msbd-changemodel")).append(displayFieldValue(xBill.get("modifier"))).append("  \n");
        billMD.append("> ").append(ResManager.loadKDString("变更单日期：", "XBillLogHelper_2", "mpscmm-msbd-changemodel")).append(displayFieldValue(xBill.get("changebizdate"))).append("  \n");
        billMD.append("> ").append(ResManager.loadKDString("变更版本：", "XBillLogHelper_3", "mpscmm-msbd-changemodel")).append(xBill.get("version")).append("  \n");
        billMD.append("> ").append(ResManager.loadKDString("变更原因：", "XBillLogHelper_4", "mpscmm-msbd-changemodel")).append(xBill.get("changereason")).append("   \n");
        billMD.append("#### ").append(ResManager.loadKDString("变更内容", "XBillLogHelper_13", "mpscmm-msbd-changemodel")).append(" ####\n");
        // Header row plus the "|-|-|-|" separator fix the table at three columns, which every
        // header field row below must match.
        billMD.append('|').append(ResManager.loadKDString("字段名称", "XBillLogHelper_6", "mpscmm-msbd-changemodel"))
                .append('|').
                append(ResManager.loadKDString("原值", "XBillLogHelper_7", "mpscmm-msbd-changemodel")).append('|').
                append(ResManager.loadKDString("变更值", "XBillLogHelper_8", "mpscmm-msbd-changemodel")).
                append("|\n|-|-|-|\n");


            // When no header field is loggable, the table header is still emitted with no rows
            // under it.
            if(!CommonUtils.isNull(billfields)){
                for (int fi = 0; fi < billfields.length; fi++)
                {
                    // Any exception while reading or formatting one field is swallowed, so that
                    // field's row is dropped and the loop carries on with the next key.
                    try {
                    Object srcField = srcBill.get(billfields[fi]);
                    Object newField = xBill.get(billfields[fi]);
                    String s1 = MetaDataHelper.getPropertyAlias(srcBill.getDataEntityType(), billfields[fi]);
                        // Property metadata is taken from the source bill for both sides. The
                        // control field, however, is looked up on each bill separately, so a new
                        // value is scaled by the change bill's own unit or currency.
                        DynamicProperty srcdp = (DynamicProperty) srcBill.getDynamicObjectType().getProperty(billfields[fi]);
                        DynamicObject srcControlField = getControlField(srcdp, srcBill,null);
                        DynamicObject newControlField = getControlField(srcdp, xBill,null);

                        String s2 = displayFieldValue(srcField,srcdp,srcControlField);
                        String s3 = displayFieldValue(newField,srcdp,newControlField);
                    // Every loggable header field gets a row whether or not it changed. The
                    // trailing spaces keep the name and original-value cells non-empty.
                    billMD.append('|').append(s1).append(' ').append('|').append(s2).append(' ').append('|')
                            .append(s3).append("|\n");
                    } catch (Exception e) {
                    }
                }
            }

            // The header text seeds both its own key and "mdText"; entry sections are later
            // appended to "mdText" only.
            rs.put(xBill.getDataEntityType().getName(), billMD.toString());
            rs.put("mdText", billMD.toString());

            List<EntityType> entryEntities = ChangeModelHelper.getChildEntities(xBill.getDataEntityType());
            for (EntityType entryEntity : entryEntities) {
                // An entry with no config map is skipped entirely, even if it has loggable fields.
                if (xBillEntryAndField == null || xBillEntryAndField.get(entryEntity.getName()) == null)
                {
                    continue;
                }
                // Sub-entries are rendered inside their parent entry's iteration, so they are
                // skipped at top level.
                if (entryEntity instanceof SubEntryType)
                {
                    continue;
                }
                // Loggable fields are resolved per entry from the change bill's type; an entry
                // with none is left out.
                String[] canLogProperty = ChangeModelHelper.getCanLogProperty(xBill.getDataEntityType(), entryEntity.getName());
                if(CommonUtils.isNull(canLogProperty))continue;
                //子分录顺序号编码信息字段
                String infoKey = xBillEntryAndField.get(entryEntity.getName()).get("subEntryInfo");

                // Without a subEntryInfo key, the seven-argument renderer is used: it always
                // writes the title and header row, has no seq column and ignores sub-entries.
                if(StringUtils.isEmpty(infoKey)){//分录的xlog实体示例编号在变更单中未设置
                    String billEntryMD = "\n#### " + String.format(ResManager.loadKDString("%s变更内容", "XBillLogHelper_5", "mpscmm-msbd-changemodel"),entryEntity.getDisplayName()) + " ####\n";
                    billEntryMD = billEntryMD +genMDFormatString(srcBill,xBill,entryEntity.getName(),entryEntity.getName(),canLogProperty,xBillEntryAndField.get(entryEntity.getName()).get("srcid"),xBillEntryAndField.get(entryEntity.getName()).get("changetype"));
                    rs.put(entryEntity.getName(), billEntryMD);
                    rs.put("mdText", rs.get("mdText") + billEntryMD);
                    continue;
                }

                //找到实际有变动的单据分录列表
                String seqKey= xBillEntryAndField.get(entryEntity.getName()).get("seq")!=null ? xBillEntryAndField.get(entryEntity.getName()).get("seq") : "seq";
                // The "seq" config, when absent, falls back to the field "seq". changeEntryItems
                // collects the ids of change-bill entry and sub-entry rows that really differ, and
                // both renderers below use it to choose which rows to print.
                Set<String> changeEntryItems = findChangeEntryItems(srcBill,xBill, entryEntity,xBillEntryAndField);
                // This renderer returns "" when no row qualifies, so an unchanged entry adds
                // nothing to "mdText" except an empty key in the map.
                String billEntryMD = genMDFormatString(srcBill,xBill,entryEntity.getName(),entryEntity.getName(),entryEntity.getDisplayName(),canLogProperty,xBillEntryAndField.get(entryEntity.getName()).get("srcid"),xBillEntryAndField.get(entryEntity.getName()).get("changetype"),changeEntryItems);
                rs.put(entryEntity.getName(), billEntryMD);
                rs.put("mdText", rs.get("mdText") + billEntryMD);
                // Matches a sub-entry to the current entry by comparing its parent's extend name;
                // sub-entries without a config map are ignored.
                List<EntityType> subEntryTypes = entryEntities.stream().filter(v -> v instanceof SubEntryType)
                        .filter(v -> xBillEntryAndField.containsKey(v.getName()))
                        .filter(v -> v.getParent().getExtendName().equals(entryEntity.getExtendName())).collect(Collectors.toList());
                for (EntityType subEntryType:subEntryTypes) {
                    canLogProperty = ChangeModelHelper.getCanLogProperty(xBill.getDataEntityType(), subEntryType.getName());
                    if(CommonUtils.isNull(canLogProperty))continue;

                    // infoKey names the parent-row field whose text captions each sub-table.
                    // Parent and sub "srcid" keys link change rows to their source rows at each
                    // level. The sub-entry's own "changetype" key decides update, add or cancel.
                    billEntryMD = genMDFormatStringOfSubEntry(srcBill, xBill, entryEntity.getName(),entryEntity.getName(),entryEntity.getDisplayName(),
                            subEntryType.getDisplayName(),infoKey,seqKey,subEntryType.getName(),subEntryType.getName(), canLogProperty, xBillEntryAndField.get(entryEntity.getName()).get("srcid")
                                , xBillEntryAndField.get(subEntryType.getName()).get("srcid"), xBillEntryAndField.get(subEntryType.getName()).get("changetype"), changeEntryItems);
                    rs.put(subEntryType.getName(),billEntryMD);
                    rs.put("mdText",rs.get("mdText") + billEntryMD);
                }

            }
            return  rs;

    }

    /**
     * Passes no change bill, so the report date always comes from the log's "biztime".
     */
    public static Map<String,String> createMdLogByLogFields(DynamicObject bill, DynamicObject curVerXlog, Set<String> needLogFields) {
        return createMdLogByLogFields(bill, curVerXlog, needLogFields, null);
    }

    /**
     * Returns null for a null bill and an empty map when the log has no detail rows or no field
     * levels are configured. curVerXlog is dereferenced at once, so it must not be null. Header
     * values are printed as the stored strings, with no formatting.
     */
    public static Map<String,String> createMdLogByLogFields(DynamicObject bill, DynamicObject curVerXlog, Set<String> needLogFields, DynamicObject xbill){
        if (bill == null)
        {
            return null;
        }

        Map<String, String> rs = new HashMap<>();
        // Each detail row carries entrykey, fieldkey, rowid, changetype, beforevalue and
        // aftervalue; a blank entrykey marks a header field.
        DynamicObjectCollection logEntrys = curVerXlog.getDynamicObjectCollection("entryentity");
        if (logEntrys == null || logEntrys.size() == 0) {
            return rs;
        }
        //获取变更日志中的头字段以及哪些分录字段进行了变更
        Set<DynamicObject> headFields = new HashSet<>(8);
        // Entry logs are indexed by entry key, then by rowid concatenated with fieldkey; for
        // example, rowid "1001" with fieldkey "qty" becomes "1001qty". A later duplicate key
        // replaces the earlier one.
        Map<String,Map<String,DynamicObject>> entryLogs = new HashMap<>(8);
        Map<String,List<Map<String,DynamicObject>>> cancelEntryLogs = new HashMap<>(8);
        // Rows that have an entrykey but a blank fieldkey are dropped. Cancel rows are kept apart
        // because their rowid may no longer exist in the bill's current entries.
        for (DynamicObject entry : logEntrys) {
            if (StringUtils.isBlank(entry.getString("entrykey"))) {
                headFields.add(entry);
            } else {
                if (StringUtils.isNotBlank(entry.getString("fieldkey"))) {
                    if (ChangeTypeEnum.CANCEL.getValue().equals(entry.getString("changetype")))
                    {
                        // Cancel rows keep the log's order, one list element per logged field.
                        List<Map<String,DynamicObject>> list= cancelEntryLogs.computeIfAbsent(entry.getString("entrykey"),k->new ArrayList<>());
                        Map<String,DynamicObject> map = new HashMap<>();
                        map.put(entry.getString("fieldkey"), entry);
                        list.add(map);
                    }
                    else {
                        Map<String, DynamicObject> map = entryLogs.computeIfAbsent(entry.getString("entrykey"), k -> new HashMap<>());
                        map.put(entry.getString("rowid") + entry.getString("fieldkey"), entry);
                    }
                }
            }
        }
        //拿到配置的字段
        LevelFieldsInfo levelFields =  XlogHelper.getLevelFields(bill.getDataEntityType().getName(),needLogFields);
        // With no configured fields, the method returns before rendering even the header section.
        if (levelFields == null)
        {
            return rs;
        }

        // The cast requires a bill entity; the bill-number property is taken from metadata rather
        // than assumed to be "billno".
        String billNoId = ((BillEntityType) bill.getDataEntityType()).getBillNo();

        Date changBillDate;
        // The change bill's "changedate" wins only when a change bill is passed and its type has
        // that property; otherwise the log's "biztime" is used.
        if(xbill!=null && xbill.getDynamicObjectType().getProperty("changedate")!=null){
            changBillDate = xbill.getDate("changedate");
        }else{
            changBillDate = curVerXlog.getDate("biztime");
        }

        StringBuilder billMD = new StringBuilder();

        //头部信息
        billMD.append("### ").append(bill.getDataEntityType().getDisplayName()).append('【').append(bill.getString(billNoId)).append('】').append(ResManager.loadKDString("变更情况", "XBillLogHelper_0", "mpscmm-msbd-changemodel")).append(" ### \n --- \n");
        billMD.append("> ").append(ResManager.loadKDString("变更人：", "XBillLogHelper_1", "mpscmm-msbd-changemodel")).append(displayFieldValue(curVerXlog.get("creator"))).append("  \n");
        billMD.append("> ").append(ResManager.loadKDString("变更单日期：", "XBillLogHelper_2", "mpscmm-msbd-changemodel")).append(displayFieldValue(changBillDate)).append("  \n");
        billMD.append("> ").append(ResManager.loadKDString("变更状态：", "XBillLogHelper_12", "mpscmm-msbd-changemodel")).append(BizChangeStatusEnum.getName(curVerXlog.getString("changestatus"))).append("  \n");
        // The version shown is the stored srcbillversion plus one; for example, 3 is printed as 4.
        billMD.append("> ").append(ResManager.loadKDString("变更版本：", "XBillLogHelper_3", "mpscmm-msbd-changemodel")).append(curVerXlog.getInt("srcbillversion") + 1).append("  \n");
        billMD.append("> ").append(ResManager.loadKDString("变更原因：", "XBillLogHelper_4", "mpscmm-msbd-changemodel")).append(curVerXlog.get("xreason")).append("   \n");
        billMD.append("#### ").append(ResManager.loadKDString("变更内容", "XBillLogHelper_13", "mpscmm-msbd-changemodel")).append(" ####\n");
        billMD.append('|').append(ResManager.loadKDString("字段名称", "XBillLogHelper_6", "mpscmm-msbd-changemodel"))
                .append('|').
                append(ResManager.loadKDString("原值", "XBillLogHelper_7", "mpscmm-msbd-changemodel")).append('|').
                append(ResManager.loadKDString("变更值", "XBillLogHelper_8", "mpscmm-msbd-changemodel")).
                append("|\n|-|-|-|\n");

        // headFields is a HashSet, so header rows do not follow the log's order.
        for (DynamicObject entry : headFields)
        {
            String field = entry.getString("fieldkey");
            String s1 = MetaDataHelper.getPropertyAlias(bill.getDataEntityType(), field);
            String s2 = entry.getString("beforevalue");
            String s3 = entry.getString("aftervalue");
            billMD.append('|').append(s1).append(' ').append('|').append(s2).append(' ').append('|')
                    .append(s3).append("|\n");

        }
        rs.put(bill.getDataEntityType().getName(), billMD.toString());
        rs.put("mdText", billMD.toString());

        //处理分录
        Map<String,List<String>> entryFields = new HashMap<>(8);

        // Maps each next-level key to its configured field list. Only entries found here get a
        // section, and their columns follow this list's order.
        for (LevelFieldsInfo level: levelFields.getNextLeves())
        {
            entryFields.put(level.getCurrentApKey(), level.getFields());
        }

        List<EntityType> entryEntities = ChangeModelHelper.getChildEntities(bill.getDataEntityType());
        // An entry that is configured but has no logs still gets a section holding only its title
        // line.
        for (EntityType entryEntity : entryEntities) {
            if (!entryFields.containsKey(entryEntity.getName())) continue;
            String[] canLogProperty =entryFields.get(entryEntity.getName()).toArray(new String[0]);
            if(CommonUtils.isNull(canLogProperty))continue;
            String billEntryMD = "\n#### " + String.format(ResManager.loadKDString("%s变更内容", "XBillLogHelper_5", "mpscmm-msbd-changemodel"),entryEntity.getDisplayName()) + " ####\n";
            Map<String,DynamicObject> logs = entryLogs.get(entryEntity.getName());
            if (logs != null && logs.size() > 0)
            {
                // Updated rows are rendered from the bill's current entries, with changed cells
                // filled from the logs.
                billEntryMD = billEntryMD +genMDFormatString(bill,entryEntity.getName(),canLogProperty,logs);
            }
            List<Map<String,DynamicObject>> cancelLogs = cancelEntryLogs.get(entryEntity.getName());
            if (cancelLogs != null && cancelLogs.size() > 0)
            {
                billEntryMD = billEntryMD +genMDFormatString4Cancel(bill,entryEntity.getName(),canLogProperty,cancelLogs);
            }
            rs.put(entryEntity.getName(), billEntryMD);
            rs.put("mdText", rs.get("mdText") + billEntryMD);

        }
        return  rs;
    }

    /**
     * Writes a header row from the entry field aliases and then one row per cancel map. Each cell
     * for a field present in the map holds the struck-through stored before value; logged fields
     * outside billEntryFields never appear.
     */
    private static String genMDFormatString4Cancel(DynamicObject bill, String entryName, String[] billEntryFields,
                                                   List<Map<String, DynamicObject>> cancelLogs) {

        StringBuilder billEntryMD = new StringBuilder("\n|");
        IDataEntityType srcBilldt = bill.getDataEntityType();
        for (int fi = 0;fi < billEntryFields.length;fi ++)
        {
            billEntryMD.append(MetaDataHelper.getEntryPropertyAlias(srcBilldt,entryName,billEntryFields[fi]));
            billEntryMD.append('|');
        }
        billEntryMD.append("\n|");
        for (int fi = 0;fi < billEntryFields.length;fi ++)
        {
            billEntryMD.append(":-:|");
        }
        for (Map<String,DynamicObject> logs : cancelLogs)
        {

            billEntryMD.append("\n|");
            for (int i = 0; i < billEntryFields.length; i++) {


                // A cancel map holds one field only, so each row gets exactly one struck-through
                // cell and columns for other fields are left empty.
                DynamicObject log = logs.get(billEntryFields[i]);
                if (log != null) {
                    billEntryMD.append("~~");
                    billEntryMD.append(log.getString("beforevalue"));
                    billEntryMD.append("~~|");
                } else {
                    billEntryMD.append('|');
                }

            }
        }

        return  billEntryMD.toString();
    }

    /**
     * Walks the bill's current entry rows and looks each cell up in entryLogs by primary key plus
     * field key, for example 1001 plus "qty" becomes "1001qty", which must match the rowid format
     * used when the logs were indexed. Only rows with at least one logged cell are emitted; their
     * other cells show the current value formatted through the control field.
     */
    public static String genMDFormatString(DynamicObject bill,String entryName,String[] billEntryFields,Map<String,DynamicObject> entryLogs){

        StringBuilder billEntryMD = new StringBuilder("\n|");
        IDataEntityType srcBilldt = bill.getDataEntityType();
        for (int fi = 0;fi < billEntryFields.length;fi ++)
        {
            billEntryMD.append(MetaDataHelper.getEntryPropertyAlias(srcBilldt,entryName,billEntryFields[fi]));
            billEntryMD.append('|');
        }

        DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection(entryName);

        billEntryMD.append("\n|");
        for (int fi = 0;fi < billEntryFields.length;fi ++)
        {
            billEntryMD.append(":-:|");
        }

        if (!CommonUtils.isNull(billEntrys)) {
            for (int i = 0; i < billEntrys.size(); i++) {

                DynamicObject entry = billEntrys.get(i);
                StringBuilder rowMD = new StringBuilder("\n|");
                boolean isChange = false;
                for (int fi = 0; fi < billEntryFields.length; fi++) {
                    Object newValue = entry.get(billEntryFields[fi]);
                    DynamicProperty newdp = (DynamicProperty) entry.getDynamicObjectType().getProperty(billEntryFields[fi]);
                    DynamicObject entryLog = entryLogs.get(entry.getPkValue() + billEntryFields[fi]);
                    if (entryLog != null) {
                        // Blank stored strings count as zero for the direction. An equal pair
                        // still gets the down arrow. The text shown is the raw stored strings: "5"
                        // to "8" gives "5 >> **8**&uarr;".
                        if (newdp instanceof DecimalProp) {
                            BigDecimal beforeValue = StringUtils.isBlank(entryLog.getString("beforevalue")) ? BigDecimal.ZERO : new BigDecimal(entryLog.getString("beforevalue"));
                            BigDecimal afterValue = StringUtils.isBlank(entryLog.getString("aftervalue")) ? BigDecimal.ZERO : new BigDecimal(entryLog.getString("aftervalue"));
                            if (beforeValue.compareTo(afterValue) < 0) {
                                rowMD.append(entryLog.getString("beforevalue"))
                                        .append(" >> **")
                                        .append(entryLog.getString("aftervalue"))
                                        .append("**&uarr;");
                            } else {
                                rowMD.append(entryLog.getString("beforevalue"))
                                        .append(" >> **")
                                        .append(entryLog.getString("aftervalue"))
                                        .append("**&darr;");
                            }
                        } else {
                            // A non-decimal field cleared to empty shows "old >> " with no bold
                            // part.
                            if (StringUtils.isEmpty(entryLog.getString("aftervalue"))) {
                                rowMD.append(entryLog.getString("beforevalue"))
                                        .append(" >> ");
                            } else {
                                rowMD.append(entryLog.getString("beforevalue"))
                                        .append(" >> **")
                                        .append(entryLog.getString("aftervalue"))
                                        .append("**");
                            }
                        }
                        rowMD = rowMD.append('|');
                        isChange = true;

                    } else {


                            // Passes the bill and the entry row so a quantity, price or amount can
                            // take its scale from a unit or currency on either.
                            DynamicObject newControlField = getControlField(newdp, bill,entry);
                            rowMD = rowMD.append(displayFieldValue(newValue, newdp, newControlField));
                            rowMD = rowMD.append('|');

                    }
                }
                // Rows without any logged change are built and then discarded.
                if (isChange) billEntryMD.append(rowMD);
            }
        }

        return  billEntryMD.toString();
    }

    /**
     * Returns the ids of change-bill entry rows and sub-entry rows that count as changed. An added
     * or cancelled row counts along with all of its sub-rows. Any other row is matched to its
     * source row through the "srcid" field and counts when any loggable field differs. A changed,
     * added or cancelled sub-row adds both its own id and its parent's. Rows without a source
     * match are skipped.
     */
    private static Set<String> findChangeEntryItems(DynamicObject srcBill, DynamicObject xBill, EntityType entryEntity,
                                                    Map<String,Map<String,String>> xBillEntryAndField) {
        Set<String> results = new HashSet<>();
        String[] canLogProperty = ChangeModelHelper.getCanLogProperty(xBill.getDataEntityType(), entryEntity.getName());
        if(CommonUtils.isNull(canLogProperty))return results;
        if (xBillEntryAndField == null)
        {
            return results;
        }
        if (xBillEntryAndField.get(entryEntity.getName()) == null&&
                StringUtils.isEmpty(xBillEntryAndField.get(entryEntity.getName()).get("subEntryInfo")) )
        {
            return results;
        }
        List<EntityType> subEntryTypes = ChangeModelHelper.getChildEntities(xBill.getDataEntityType()).stream().filter(v -> v instanceof SubEntryType)
                .filter(v -> xBillEntryAndField.containsKey(v.getName()))
                .filter(v -> v.getParent().getExtendName().equals(entryEntity.getExtendName())).collect(Collectors.toList());

        // Source rows are found by linear search, so cost grows with the product of the two row
        // counts.
        DynamicObjectCollection srcBillEntrys = srcBill.getDynamicObjectCollection(entryEntity.getName());
        DynamicObjectCollection xBillEntrys = xBill.getDynamicObjectCollection(entryEntity.getName());
        for (DynamicObject xBillEntry:xBillEntrys){
            //新增或删除的分录，原单视为同名分录整体均有变更
            Object changeTypeEntry = xBillEntry.get(xBillEntryAndField.get(entryEntity.getName()).get("changetype"));
            if (ChangeTypeEnum.ADDNEW.getValue().equals(changeTypeEntry) || ChangeTypeEnum.CANCEL.getValue().equals(changeTypeEntry)){
                results.add(xBillEntry.getString("id"));
                for (EntityType subEntryType:subEntryTypes) {
                    // The stream is collected only so that peek runs, adding every sub-row id of
                    // an added or cancelled parent.
                    xBillEntry.getDynamicObjectCollection(subEntryType.getName()).stream().peek(v-> results.add(v.getString("id"))).collect(Collectors.toList());
                }
            }else {
                // Matching compares the source row's "id" string with the string value of the
                // change row's srcid field.
                DynamicObject srcEntry = srcBillEntrys.stream().filter(v -> v.getString("id").equals(xBillEntry.getString(xBillEntryAndField.get(entryEntity.getName()).get("srcid")))).findFirst().orElse(null);
                if (srcEntry == null) continue;
                for (String prop : canLogProperty) {
                    if (!compareField(srcEntry.get(prop), xBillEntry.get(prop))) {
                        results.add(xBillEntry.getString("id"));
                    }
                }
                for (EntityType subEntryType:subEntryTypes){
                    String[] subEntryCanLogProperty = ChangeModelHelper.getCanLogProperty(xBill.getDataEntityType(), subEntryType.getName());
                    if(CommonUtils.isNull(subEntryCanLogProperty))continue;

                    xBillEntry.getDynamicObjectCollection(subEntryType.getName()).stream().peek(v->{
                        String subEntryChangeTypeKey= xBillEntryAndField.get(subEntryType.getName()).get("changetype");
                        //新增或删除的分录，原单视为同名分录整体均有变更
                        if (ChangeTypeEnum.ADDNEW.getValue().equals(v.get(subEntryChangeTypeKey)) || ChangeTypeEnum.CANCEL.getValue().equals(v.get(subEntryChangeTypeKey))){
                            results.add(v.getString("id"));
                            results.add(xBillEntry.getString("id"));
                        }else {
                            // srcEntry is known to be non-null here; the sub-row is matched by
                            // comparing its srcid value with the source sub-row "id" strings.
                            DynamicObject srcSubEntry =  Optional.of(srcEntry).map(p-> p.getDynamicObjectCollection(subEntryType.getName()))
                                    .map(p -> p.stream().filter(t -> t.getString("id").equals(v.getString(xBillEntryAndField.get(subEntryType.getName()).get("srcid")))).findFirst().orElse(null)).orElse(null);
                            if(srcSubEntry==null) return;
                            for (String prop: subEntryCanLogProperty){
                                // The change-type field is excluded so that the change marker
                                // alone never counts as a difference.
                                if(!prop.equals(subEntryChangeTypeKey) && !compareField(srcSubEntry.get(prop), v.get(prop))) {
                                    results.add(v.getString("id"));
                                    results.add(xBillEntry.getString("id"));
                                }
                            }
                        }
                    }).collect(Collectors.toList());
                }
            }

        }
        return results;
    }


    /**
     * Emits the header row, then three passes over the change rows: updated rows with at least one
     * difference, then added rows, then cancelled rows. Output is therefore grouped by change type
     * rather than row order. A change row's srcid value is compared as a long with the source
     * row's primary key, which must therefore be a Long.
     */
    public static String genMDFormatString(DynamicObject srcBill,DynamicObject xBill,String entryName,String xEntryName,String[] billEntryFields,String SrcBillEntryID,String EntryChangeType){

        StringBuilder billEntryMD = new StringBuilder("\n|");
        IDataEntityType srcBilldt = srcBill.getDataEntityType();
        for (int fi = 0;fi < billEntryFields.length;fi ++)
        {
            billEntryMD.append(MetaDataHelper.getEntryPropertyAlias(srcBilldt,entryName,billEntryFields[fi]));
            billEntryMD.append('|');
        }
        DynamicObjectCollection  srcBillEntrys = srcBill.getDynamicObjectCollection(entryName);
        DynamicObjectCollection  xBillEntrys = xBill.getDynamicObjectCollection(xEntryName);

        billEntryMD.append("\n|");
        for (int fi = 0;fi < billEntryFields.length;fi ++)
        {
            billEntryMD.append(":-:|");
        }

        if (!CommonUtils.isNull(xBillEntrys)) {
            for (int i = 0; i < xBillEntrys.size(); i++) {

                DynamicObject xBillEntry = xBillEntrys.get(i);
                Long srcBillEntryID = xBillEntry.getLong(SrcBillEntryID);
                // Rows whose change type is not UPDATE are handled by the later passes; an updated
                // row with no matching source row prints nothing.
                if(ChangeTypeEnum.UPDATE.getValue().equals(xBillEntry.get(EntryChangeType))) {

                    for (int j = 0; j < srcBillEntrys.size(); j++) {

                        DynamicObject srcBillEntry = srcBillEntrys.get(j);
                        Long xBillEntryID = ((Long) srcBillEntry.getPkValue());
                        if (srcBillEntryID.longValue() == xBillEntryID.longValue()) {

                            StringBuilder rowMD = new StringBuilder("\n|");
                            boolean isChange = false;
                            for (int fi = 0; fi < billEntryFields.length; fi++) {
                                Object srcField = srcBillEntry.get(billEntryFields[fi]);
                                DynamicProperty srcdp = (DynamicProperty) srcBillEntry.getDynamicObjectType().getProperty(billEntryFields[fi]);
                                Object newField = xBillEntry.get(billEntryFields[fi]);
                                DynamicProperty newdp = (DynamicProperty) xBillEntry.getDynamicObjectType().getProperty(billEntryFields[fi]);
                                // Unchanged cells show the new value and changed cells show "old
                                // >> **new**"; a row is kept only if some cell changed.
                                if (compareField(srcField, newField)) {
                                    DynamicObject newControlField = getControlField(newdp, xBill,xBillEntry);
                                    rowMD = rowMD.append(displayFieldValue(newField,newdp,newControlField));
                                    rowMD = rowMD.append('|');
                                } else {
                                    rowMD = rowMD.append(displayCompareFieldValue(srcField,srcdp,newField,newdp,srcBill,srcBillEntry,xBill,xBillEntry));
                                    rowMD = rowMD.append('|');

                                    isChange = true;
                                }
                            }
                            if (isChange) billEntryMD.append(rowMD);

                        }
                    }

                }
            }

            for (int i = 0; i < xBillEntrys.size(); i++) {

                DynamicObject xBillEntry = xBillEntrys.get(i);
                if(ChangeTypeEnum.ADDNEW.getValue().equals(xBillEntry.get(EntryChangeType))) {
                    StringBuilder newrowMD = new StringBuilder("\n|");
                    for (int n = 0; n < billEntryFields.length; n++) {
                        Object newField = xBillEntry.get(billEntryFields[n]);
                        DynamicProperty newdp = (DynamicProperty) xBillEntry.getDynamicObjectType().getProperty(billEntryFields[n]);
                        DynamicObject newControlField = getControlField(newdp, xBill,xBillEntry);
                        String displayFieldValue = displayFieldValue(newField,newdp,newControlField);
                        // Empty values leave a blank cell, so an added row never carries a bare
                        // "**" pair that Markdown would misread.
                        if(displayFieldValue.trim().isEmpty()){
                            newrowMD.append('|');
                        }else {
                            newrowMD.append('*');
                            newrowMD.append(displayFieldValue);
                            newrowMD.append("*|");
                        }
                    }
                    billEntryMD.append(newrowMD);
                }
            }
            for (int i = 0; i < xBillEntrys.size(); i++) {

                DynamicObject xBillEntry = xBillEntrys.get(i);
                if(ChangeTypeEnum.CANCEL.getValue().equals(xBillEntry.get(EntryChangeType))) {
                    StringBuilder cancleMD = new StringBuilder("\n|");
                    for (int c = 0; c < billEntryFields.length; c++) {
                        Object newField = xBillEntry.get(billEntryFields[c]);
                        DynamicProperty newdp = (DynamicProperty) xBillEntry.getDynamicObjectType().getProperty(billEntryFields[c]);
                        DynamicObject newControlField = getControlField(newdp, xBill,xBillEntry);
                        // Every cell of a cancelled row is struck through, including empty ones,
                        // which show as "~~~~".
                        cancleMD.append("~~");
                        cancleMD.append(displayFieldValue(newField,newdp,newControlField));
                        cancleMD.append("~~|");
                    }
                    billEntryMD.append(cancleMD);
                }
            }
        }
        return  billEntryMD.toString();
    }

    /**
     * Prepends a "seq" column through ArrayUtils.addFirst, which returns a new array, so the
     * caller's array is untouched. Updated rows are printed only when their id is in
     * changeEntryItems and are not re-checked for differences. Added and cancelled rows are
     * printed regardless of the set. The title and header row are built after the body and
     * attached only when the body is non-empty; otherwise "" is returned.
     */
    public static String genMDFormatString(DynamicObject srcBill,DynamicObject xBill,String entryName,String xEntryName,LocaleString srcDisplayName,String[] billEntryFields,
                                           String SrcBillEntryID,String EntryChangeType,Set<String> changeEntryItems){

        StringBuilder billEntryMD = new StringBuilder();
        IDataEntityType srcBilldt = srcBill.getDataEntityType();
        billEntryFields = (String[]) ArrayUtils.addFirst(billEntryFields,"seq");
        DynamicObjectCollection  srcBillEntrys = srcBill.getDynamicObjectCollection(entryName);
        DynamicObjectCollection  xBillEntrys = xBill.getDynamicObjectCollection(xEntryName);

        if (!CommonUtils.isNull(xBillEntrys)) {

            for (int i = 0; i < xBillEntrys.size(); i++) {

                DynamicObject xBillEntry = xBillEntrys.get(i);
                Long srcBillEntryID = xBillEntry.getLong(SrcBillEntryID);
                // Both tests are needed: changeEntryItems also holds ids of added and cancelled
                // rows, which must go through the later passes instead.
                if(changeEntryItems.contains(xBillEntry.getString("id")) && ChangeTypeEnum.UPDATE.getValue().equals(xBillEntry.get(EntryChangeType))) {

                    for (int j = 0; j < srcBillEntrys.size(); j++) {

                        DynamicObject srcBillEntry = srcBillEntrys.get(j);
                        Long xBillEntryID = ((Long) srcBillEntry.getPkValue());
                        if (srcBillEntryID.longValue() == xBillEntryID.longValue()) {

                            StringBuilder rowMD = new StringBuilder("\n|");
                            for (int fi = 0; fi < billEntryFields.length; fi++) {
                                Object srcField = srcBillEntry.get(billEntryFields[fi]);
                                DynamicProperty srcdp = (DynamicProperty) srcBillEntry.getDynamicObjectType().getProperty(billEntryFields[fi]);
                                Object newField = xBillEntry.get(billEntryFields[fi]);
                                DynamicProperty newdp = (DynamicProperty) xBillEntry.getDynamicObjectType().getProperty(billEntryFields[fi]);
                                if (compareField(srcField, newField)) {
                                    DynamicObject newControlField = getControlField(newdp, xBill,xBillEntry);
                                    rowMD = rowMD.append(displayFieldValue(newField,newdp,newControlField));
                                    rowMD = rowMD.append('|');
                                } else {
                                    rowMD = rowMD.append(displayCompareFieldValue(srcField,srcdp,newField,newdp,srcBill,srcBillEntry,xBill,xBillEntry));
                                    rowMD = rowMD.append('|');
                                }
                            }
                            billEntryMD.append(rowMD);
                        }
                    }

                }
            }

            for (int i = 0; i < xBillEntrys.size(); i++) {

                DynamicObject xBillEntry = xBillEntrys.get(i);
                if(ChangeTypeEnum.ADDNEW.getValue().equals(xBillEntry.get(EntryChangeType))) {
                    StringBuilder newrowMD = new StringBuilder("\n|");
                    for (int n = 0; n < billEntryFields.length; n++) {
                        Object newField = xBillEntry.get(billEntryFields[n]);
                        DynamicProperty newdp = (DynamicProperty) xBillEntry.getDynamicObjectType().getProperty(billEntryFields[n]);
                        DynamicObject newControlField = getControlField(newdp, xBill,xBillEntry);
                        String displayFieldValue = displayFieldValue(newField,newdp,newControlField);
                        if(displayFieldValue.trim().isEmpty()){
                            newrowMD.append('|');
                        }else {
                            newrowMD.append('*');
                            newrowMD.append(displayFieldValue);
                            newrowMD.append("*|");
                        }
                    }
                    billEntryMD.append(newrowMD);
                }
            }
            for (int i = 0; i < xBillEntrys.size(); i++) {

                DynamicObject xBillEntry = xBillEntrys.get(i);
                if(ChangeTypeEnum.CANCEL.getValue().equals(xBillEntry.get(EntryChangeType))) {
                    StringBuilder cancleMD = new StringBuilder("\n|");
                    for (int c = 0; c < billEntryFields.length; c++) {
                        Object newField = xBillEntry.get(billEntryFields[c]);
                        DynamicProperty newdp = (DynamicProperty) xBillEntry.getDynamicObjectType().getProperty(billEntryFields[c]);
                        DynamicObject newControlField = getControlField(newdp, xBill,xBillEntry);
                        cancleMD.append("~~");
                        cancleMD.append(displayFieldValue(newField,newdp,newControlField));
                        cancleMD.append("~~|");
                    }
                    billEntryMD.append(cancleMD);
                }
            }

        }

        // The title is built last so that it can be dropped when no row was written.
        StringBuilder titleMD = new StringBuilder("\n");
        titleMD.append("#### ");
        titleMD.append(String.format(ResManager.loadKDString("%s变更内容", "XBillLogHelper_5", "mpscmm-msbd-changemodel"),srcDisplayName));
        titleMD.append(" ####");

        titleMD.append("\n\n|");
        for (int fi = 0;fi < billEntryFields.length;fi ++)
        {
            titleMD.append(MetaDataHelper.getEntryPropertyAlias(srcBilldt,entryName,billEntryFields[fi]));
            titleMD.append('|');

        }
        titleMD.append("\n|");
        for (int fi = 0;fi < billEntryFields.length;fi ++)
        {
            titleMD.append(":-:|");
        }
        if(billEntryMD.toString().length()>0)
            return  titleMD.append(billEntryMD).toString();
        return  billEntryMD.toString();
    }


    /**
     * For each parent row in changeEntryItems that has at least one changed sub-row, writes a
     * caption of the parent display name, "行", the parent's seq value and the infoKey text, then a
     * sub-table with a leading "seq" column. Sub-rows appear in their own order, each rendered by
     * its change type. The whole block goes under one "parent-sub" heading, and "" is returned
     * when nothing was written.
     */
    public static String genMDFormatStringOfSubEntry(DynamicObject srcBill, DynamicObject xBill, String parentEntryName, String parentXEntryName, LocaleString parentDisplayName, LocaleString subDisplayName,
                                                     String infoKey, String parentSeqKey, String subEntryName, String subXEntryName, String[] billEntryFields, String srcBillEntryID, String srcBillSubEntryID,
                                                     String EntryChangeType, Set<String> changeEntryItems) {
        DynamicObjectCollection srcBillEntrys = srcBill.getDynamicObjectCollection(parentEntryName);
        DynamicObjectCollection xBillEntrys = xBill.getDynamicObjectCollection(parentXEntryName);
        if (CommonUtils.isNull(xBillEntrys)) return "";
        StringBuilder billEntryMD = new StringBuilder();
        billEntryFields = (String[]) ArrayUtils.addFirst(billEntryFields,"seq");
        for (DynamicObject xBillEntry : xBillEntrys) {
            if(!changeEntryItems.contains(xBillEntry.getString("id")))continue;
            // No source row exists for an added parent, so srcEntry may be null and is wrapped in
            // Optional.ofNullable below.
            final DynamicObject srcEntry = srcBillEntrys.stream().filter(v->v.getString("id").equals(xBillEntry.getString(srcBillEntryID))).findFirst().orElse(null);
            DynamicObjectCollection subXEntrys = xBillEntry.getDynamicObjectCollection(subXEntryName);
            // Skips a parent whose own fields changed but none of whose sub-rows did, so it gets
            // no caption.
            if(subXEntrys.stream().map(v->v.getString("id")).filter(changeEntryItems::contains).findFirst().orElse(null)==null)continue;

            billEntryMD.append("\n").append(parentDisplayName).append(ResManager.loadKDString("行", "XBillLogHelper_14", "mpscmm-msbd-changemodel")).append(xBillEntry.get(parentSeqKey)).append(":").append(xBillEntry.getString(infoKey))
                    .append("\n\n").append("|");
            for (int fi = 0; fi < billEntryFields.length; fi++) {
                // Column aliases are resolved on the sub-entry, not on the parent entry.
                IDataEntityType srcBilldt = srcBill.getDataEntityType();
                billEntryMD.append(MetaDataHelper.getEntryPropertyAlias(srcBilldt, subEntryName, billEntryFields[fi]));
                billEntryMD.append('|');
            }

            billEntryMD.append("\n|");
            for (int fi = 0; fi < billEntryFields.length; fi++) {
                billEntryMD.append(":-:|");
            }

            for(final DynamicObject subXEntry:subXEntrys){
                if(!changeEntryItems.contains(subXEntry.getString("id")))continue;
                final DynamicObject srcSubEntry = Optional.ofNullable(srcEntry).map(v -> v.getDynamicObjectCollection(subEntryName))
                        .map(v -> v.stream().filter(p -> p.getString("id").equals(subXEntry.getString(srcBillSubEntryID))).findFirst().orElse(null)).orElse(null);
                // An updated sub-row with no source counterpart prints nothing. Every cell is
                // rendered, unchanged ones as the plain new value.
                if (ChangeTypeEnum.UPDATE.getValue().equals(subXEntry.get(EntryChangeType))) {
                    StringBuilder rowMD = new StringBuilder("\n|");
                    if(srcSubEntry==null) continue;
                    for (String billEntryField : billEntryFields) {
                        Object srcField = srcSubEntry.get(billEntryField);
                        DynamicProperty srcdp = (DynamicProperty) srcSubEntry.getDynamicObjectType().getProperty(billEntryField);
                        Object newField = subXEntry.get(billEntryField);
                        DynamicProperty newdp = (DynamicProperty) subXEntry.getDynamicObjectType().getProperty(billEntryField);
                        if (compareField(srcField, newField)) {
                            DynamicObject newControlField = getControlField(newdp, xBill,subXEntry);
                            rowMD.append(displayFieldValue(newField, newdp,newControlField));
                        } else {
                            rowMD.append(displayCompareFieldValue(srcField, srcdp, newField, newdp,srcBill,srcSubEntry,xBill,subXEntry));
                        }
                        rowMD.append('|');
                    }
                    billEntryMD.append(rowMD);
                } else if (ChangeTypeEnum.ADDNEW.getValue().equals(subXEntry.get(EntryChangeType))) {
                        billEntryMD.append("\n|");
                        for (int n = 0; n < billEntryFields.length; n++) {
                            Object newField = subXEntry.get(billEntryFields[n]);
                            DynamicProperty newdp = (DynamicProperty) subXEntry.getDynamicObjectType().getProperty(billEntryFields[n]);
                            DynamicObject newControlField = getControlField(newdp, xBill,subXEntry);
                            String displayFieldValue = displayFieldValue(newField,newdp,newControlField);
                            if (displayFieldValue.trim().isEmpty()) {
                                billEntryMD.append('|');
                            } else {
                                billEntryMD.append('*');
                                billEntryMD.append(displayFieldValue);
                                billEntryMD.append("*|");
                            }
                        }
                } else if (ChangeTypeEnum.CANCEL.getValue().equals(subXEntry.get(EntryChangeType))) {
                    billEntryMD.append("\n|");
                    for (int c = 0; c < billEntryFields.length; c++) {
                        Object newField = subXEntry.get(billEntryFields[c]);
                        DynamicProperty newdp = (DynamicProperty) subXEntry.getDynamicObjectType().getProperty(billEntryFields[c]);
                        DynamicObject newControlField = getControlField(newdp, xBill,subXEntry);
                        billEntryMD.append("~~");
                        billEntryMD.append(displayFieldValue(newField,newdp,newControlField));
                        billEntryMD.append("~~|");
                    }
                }
            }
        }
        if(billEntryMD.toString().length()>0){
            return "\n#### " + String.format(ResManager.loadKDString("%s变更内容", "XBillLogHelper_5", "mpscmm-msbd-changemodel"), parentDisplayName + "-" + subDisplayName) + " ####\n" + billEntryMD;
        }
        return "";
    }

    /**
     * Checks run in order: both null, both empty locale values, numerically equal decimals (1.0
     * equals 1.00), objects with equal primary keys, multi-basedata collections holding the same
     * set of "fbasedataid" keys, equals in either direction, then equal toString text. One null
     * and one non-null value fall through to false. Because of the string check, a Long 5 and an
     * Integer 5 count as equal.
     */
    public  static  boolean compareField(Object srcField,Object newField){
        if(srcField==null && newField==null) return true;
        if (srcField instanceof OrmLocaleValue) {
            if(((OrmLocaleValue) srcField).isEmpty() && (newField instanceof OrmLocaleValue) && ((OrmLocaleValue) newField).isEmpty())
            {
                return true;
            }
        }
        if (srcField instanceof BigDecimal) {
            if((newField instanceof  BigDecimal) && ((BigDecimal)srcField).compareTo((BigDecimal)newField)==0)
            {
                return true;
            }
        }
        if(srcField instanceof DynamicObject){
            if((newField instanceof DynamicObject) && ((DynamicObject)srcField).getPkValue().equals(((DynamicObject)newField).getPkValue())){
                return true;
            }
        }
        // Order and duplicates are ignored: [A, B, B] and [B, A] both give the set {A, B} of size
        // 2 and compare equal. Rows with no "fbasedataid" object are skipped.
        if(srcField instanceof DynamicObjectCollection && newField instanceof MulBasedataDynamicObjectCollection){
            final DynamicObjectCollection srcCollection = (DynamicObjectCollection) srcField;
            final DynamicObjectCollection newCollection = (DynamicObjectCollection) newField;
            Set<Object> srcPKSet = new HashSet<>(16);
            Set<Object> newPKSet = new HashSet<>(16);
            for (DynamicObject row : srcCollection){
                DynamicObject value = row.getDynamicObject("fbasedataid");
                if(value != null){
                    srcPKSet.add(value.getPkValue());
                }
            }
            for (DynamicObject row : newCollection){
                DynamicObject value = row.getDynamicObject("fbasedataid");
                if(value != null){
                    newPKSet.add(value.getPkValue());
                }
            }
            if(newPKSet.size() == srcPKSet.size() && newPKSet.containsAll(srcPKSet) && srcPKSet.containsAll(newPKSet)){
                return true;
            }
        }
        if(newField!=null && newField.equals((srcField))) return true;
        if(srcField!=null && srcField.equals(newField)) return true;
        if(srcField!=null && newField!=null) {
            String srcFieldStr = srcField.toString();
            String newFieldStr = newField.toString();
            if(srcFieldStr==null && newFieldStr==null) return true;
            if(srcFieldStr!=null && srcFieldStr.equals(newFieldStr)) return  true;
        }
        return  false;
    }

    /**
     * Passes no bills or rows, so getControlField finds nothing and decimals are shown with
     * trailing zeros stripped.
     */
    public static String displayCompareFieldValue(Object srcField, DynamicProperty srcdp, Object newField, DynamicProperty newdp) {
       return displayCompareFieldValue(srcField,srcdp,newField,newdp,null,null,null,null);
    }
    /**
     * Returns "" for equal values. Two decimals give "old >> **new**" with an up arrow when the
     * value grew and a down arrow when it fell, each side scaled by its own control field; for
     * example, 10 and 12.5 without control fields give "10 >> **12.5**&uarr;". Other values,
     * including a decimal paired with a non-decimal, give "old >> **new**" or "old >> " when the
     * new value renders empty, formatted without control fields.
     */
    public static String displayCompareFieldValue(Object srcField, DynamicProperty srcdp, Object newField, DynamicProperty newdp,
                                                  DynamicObject srcBill,DynamicObject srcBillEntry,DynamicObject xBill,DynamicObject xBillEntry) {

       if(srcField==null && newField==null) return  "";

       if (srcField instanceof OrmLocaleValue) {
         if(((OrmLocaleValue) srcField).isEmpty() && (newField instanceof OrmLocaleValue) && ((OrmLocaleValue) newField).isEmpty())
         {
            return "";
          }
        }
       if(newField!=null && newField.equals((srcField)))
       {
            return  "";
        }
        if(srcField!=null && srcField.equals(newField)) return "";

       if (srcField instanceof BigDecimal && newField instanceof BigDecimal ) {
            DynamicObject srcControlField = getControlField(srcdp, srcBill,srcBillEntry);
            DynamicObject newControlField = getControlField(newdp, xBill,xBillEntry);

            if(((BigDecimal)srcField).compareTo((BigDecimal)newField)==0)
            {
                return "";
            }else if (((BigDecimal)srcField).compareTo((BigDecimal)newField) < 0 ) {

                return  displayFieldValue(srcField,srcdp,srcControlField) + " >> **"+ displayFieldValue(newField,newdp,newControlField)+ "**&uarr;";
            } else if (((BigDecimal)srcField).compareTo((BigDecimal)newField) > 0 ){

                return  displayFieldValue(srcField,srcdp,srcControlField) + " >> **"+ displayFieldValue(newField,newdp,newControlField)+ "**&darr;";

            }
      }
       else{
           if (StringUtils.isEmpty(displayFieldValue(newField, newdp,null)))
           {
                return  displayFieldValue(srcField, srcdp,null) +  " >> ";
           }else {
               return  displayFieldValue(srcField, srcdp,null)  + " >> **"+ displayFieldValue(newField, newdp,null) + "**";
           }
       }
       return "";
    }

    /**
     * Formats a value without property metadata: decimals lose trailing zeros (12.500 becomes
     * "12.5"), dates use yyyy-MM-dd, booleans print "Yes" or "No", and basedata objects show a
     * name. The header uses this for the changer and the change date.
     */
    public static String displayFieldValue(Object newField)
    {
        if (newField == null) return "";
        if (newField instanceof  BigDecimal)
        {
            BigDecimal b = (BigDecimal)newField;

            return b.stripTrailingZeros().toPlainString();
        }
        else if(newField instanceof Date)
        {
            Date d = (Date) newField;
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            return df.format(d);
        }
        else if(newField instanceof Boolean)
        {
            Boolean b = (Boolean) newField;
            return  b? "Yes":"No";
        }else if (newField instanceof DynamicObject)
        {
            DynamicObject dyo = (DynamicObject)newField;
            if (dyo.getDataEntityType() instanceof  BasedataEntityType)
            {
                // Material sales and purchase info show their master record's name, operators show
                // the linked operator's name and supplier contacts show contactperson; other
                // basedata use the type's name property, falling back to "name".
                if("bd_materialsalinfo".equals(((DynamicObject) newField).getDataEntityType().getName())||
                        "bd_materialpurchaseinfo".equals(((DynamicObject) newField).getDataEntityType().getName()))
                {return ((DynamicObject)newField).getDynamicObject("masterid").getString("name");}
                if("bd_operator".equals(dyo.getDataEntityType().getName()))
                {
                    return dyo.getDynamicObject("operatorid").getString("name");
                }
                if ("bd_supplierlinkman".equals(dyo.getDataEntityType().getName()))
                {
                    return dyo.getString("contactperson");
                }
              String nameProp = ((BasedataEntityType)dyo.getDataEntityType()).getNameProperty();
              if(StringUtils.isNotBlank(nameProp))
                  return dyo.getString(nameProp);
              else
                  return dyo.getString("name");
            }

            // Non-basedata objects fall back to toString.
            return dyo.toString();
        }else{
            return  newField.toString();
        }
    }

    public static String displayFieldValue(Object newField, DynamicProperty newdp)
    {
       return displayFieldValue(newField,newdp,null);
    }

    /**
     * Only quantity, price and amount properties have a control field; any other property returns
     * null. The control property name is searched on the bill header first, then the entry row,
     * then the sub-entry row, and a value is used only if it is a DynamicObject. A sub-entry row
     * passed as billEntry is moved to subBillEntry, and its parent row takes its place.
     */
    public static DynamicObject getControlField(DynamicProperty dp,DynamicObject bill,DynamicObject billEntry){

        DynamicObject controlField =  null;
        DynamicObject subBillEntry = null;
        if(billEntry != null && billEntry.getDataEntityType() instanceof SubEntryType)
        {
            subBillEntry =  billEntry;
            billEntry = (DynamicObject) subBillEntry.getParent();
        }
        if (dp instanceof QtyProp || dp instanceof PriceProp || dp instanceof AmountProp)
            {
                DecimalProp ap = (DecimalProp) dp;
               String controlProp =  ap.getControlPropName();
                if(StringUtils.isNotEmpty(controlProp))
                {
                    if(bill != null && bill.containsProperty(controlProp) && bill.get(controlProp) instanceof DynamicObject)
                    {
                        controlField = bill.getDynamicObject(controlProp);
                    }else if(billEntry != null && billEntry.containsProperty(controlProp) && billEntry.get(controlProp) instanceof  DynamicObject)
                    {
                        controlField = billEntry.getDynamicObject(controlProp);
                    }else if(subBillEntry != null && subBillEntry.containsProperty(controlProp) && subBillEntry.get(controlProp) instanceof  DynamicObject)
                    {
                        controlField = subBillEntry.getDynamicObject(controlProp);
                    }
                }
            }
            return  controlField;

    }

    /**
     * Decimals start from a default scale of 10 and rounding code 4, which is BigDecimal's
     * ROUND_HALF_UP. For quantities, precisionaccount "2" switches to 1 (ROUND_DOWN) and "3" to 0
     * (ROUND_UP), with the scale read from "precision"; prices read "priceprecision" and amounts
     * "amtprecision". Scale is applied only when either setting moved off its default; for
     * example, 12.3456 with amtprecision 2 gives "12.35". Otherwise 12.5000 prints as "12.5", and
     * an explicit precision of 10 with the default mode is treated the same way.
     */
    public  static String displayFieldValue(Object newField, DynamicProperty newdp,DynamicObject controlField)
    {
        if(newField ==null) return "";
        if (newField instanceof  BigDecimal)
        {
            BigDecimal b = (BigDecimal)newField;

            Boolean isSetScale = Boolean.FALSE;

            if (controlField!=null)
            {
                int precisionType = 4;
                int precision = 10;
                if (newdp instanceof QtyProp)
                {
                    if(controlField.containsProperty("precisionaccount")) {
                        String precisionAccount = controlField.getString("precisionaccount");
                        if ("2".equals(precisionAccount))//表示舍去
                        {
                            precisionType = 1;
                        } else if ("3".equals(precisionAccount))//表示进位
                        {
                            precisionType = 0;
                        }
                    }
                    if(controlField.containsProperty("precision")) {
                        precision = controlField.getInt("precision");
                    }

                }else if (newdp instanceof PriceProp)
                {
                    if(controlField.containsProperty("priceprecision")) {
                        precision = controlField.getInt("priceprecision");
                    }
                }else if (newdp instanceof AmountProp)
                {
                    if(controlField.containsProperty("amtprecision")) {
                        precision = controlField.getInt("amtprecision");
                    }
                }

                if ((precision !=10)||(precisionType != 4))
                {
                    b= b.setScale(precision,precisionType);
                    isSetScale =Boolean.TRUE;
                }
            }
            if (!isSetScale) b = b.stripTrailingZeros();

            return b.toPlainString();
        }
        else if(newField instanceof Date)
        {
            Date d = (Date) newField;
            // The date pattern comes from the current user's format settings, so the same log
            // renders differently for different users.
            String format = InteServiceHelper.getUserFormat(UserServiceHelper.getCurrentUserId()).getDateFormat().getDateFormat();
            SimpleDateFormat df = new SimpleDateFormat(format);
            return df.format(d);
        }
        else if(newField instanceof Boolean)
        {
            Boolean b = (Boolean) newField;
            // Unlike the one-argument overload, booleans here use localized yes/no text.
            return  b? ResManager.loadKDString("是", "XBillLogHelper_9", "mpscmm-msbd-changemodel"): ResManager.loadKDString("否", "XBillLogHelper_10", "mpscmm-msbd-changemodel");
        }else if (newField instanceof DynamicObject)
        {
            DynamicObject dyo = (DynamicObject)newField;

            // Flex values render through toString and other basedata or referenced bills through
            // the property's display value. A DynamicObject with any other property type falls
            // through to the final toString.
            if (newdp instanceof BasedataProp)
            {
                if (newdp instanceof FlexProp) return getTransString(dyo.toString());
                BasedataProp bdProp = (BasedataProp)newdp;
                return getTransString(bdProp.getDisplayValue(newField));
            }
            if (newdp instanceof  RefBillProp)
            {
                RefBillProp bdProp = (RefBillProp)newdp;
                return getTransString(bdProp.getDisplayValue(newField));
            }

        }else if (newField instanceof DynamicObjectCollection)
        {

            DynamicObjectCollection dyoCol = (DynamicObjectCollection)newField;
            // Empty collections render as "", so added rows leave that cell blank.
            if (dyoCol.isEmpty()) return  "";
            if (newdp instanceof MulBasedataProp)
            {

                if (newdp instanceof  AttachmentProp)
                {
                    AttachmentProp panel = (AttachmentProp)newdp;
                    return getTransString(panel.getDisplayValue(newField));
                }
                MulBasedataProp mulbdPro = (MulBasedataProp)newdp;
                return getTransString(mulbdPro.getDisplayValue(newField));
            }
            return getTransString(newField.toString());

        }else if (newdp instanceof MulComboProp)
        {
            MulComboProp cbPros = (MulComboProp)newdp;
            return getTransString(cbPros.getItemByName((String)newField));
        }else if (newdp instanceof  ComboProp)
        {
            ComboProp cbPro = (ComboProp)newdp;
            List<ValueMapItem> cbItems = cbPro.getComboItems();
            // Single combos print the name of the item whose value equals the raw value; with no
            // match, the raw value itself is printed.
            for(int i=0;i<cbItems.size();i++)
            {
                if (cbItems.get(i)!=null)
                {
                    ValueMapItem cbitem =  cbItems.get(i);
                    if(newField.equals(cbitem.getValue())) return  getTransString( cbitem.getName().toString());
                }
            }
        }
        else if (newField instanceof OrmLocaleValue)
        {
            // A locale value with no text for the current locale prints ""; otherwise it falls
            // through to its toString.
            String str = (String) ((OrmLocaleValue) newField).getLocaleValue();
            if(str==null) return  "";

        }
     // Every remaining case goes through getTransString, so raw text never breaks the table's
     // columns.
     return   getTransString(newField.toString());
    }
    /**
     * Decimal, date and plain boolean results skip this escaping step and are returned directly.
     */
    public static String getTransString(String str)
    {
        String rstStr = "";
        if(StringUtils.isNotEmpty(str))
        {
            if(str.contains("|"))
            {
                // Cell text goes into a markdown table, so a literal pipe is turned into an HTML
                // entity so the column count stays intact, e.g. "a|b" becomes "a&#124;b". Null or
                // empty input yields "".
                rstStr = str.replaceAll("\\|","&#124;");
            }else {
                rstStr = str;
            }
        }
        return rstStr;
    }

}
