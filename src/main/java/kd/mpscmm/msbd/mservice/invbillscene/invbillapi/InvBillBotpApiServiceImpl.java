/*
 * Turns request tasks into target bills by pushing them down from a source bill through a
 * conversion rule, then saves, submits and audits the results. beforeBuildBill parses each task's
 * JSON parameter into a BotpParamInfo and then remaps its row groups to direct-source entry ids.
 * It must run before buildBill, which reads those parameters, pushes each task, writes header
 * values and splits entry rows from the request data. doBizOperation runs save, submit and audit,
 * each in its own new transaction. It collects ids that failed a later step so that clearData can
 * unsubmit and delete them at the end.
 */
package kd.mpscmm.msbd.mservice.invbillscene.invbillapi;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.mpscmm.msbd.mservice.invbillscene.InvBillApiServiceImpl;
import kd.mpscmm.msbd.mservice.invbillscene.algorithm.TaxAlgorithmForBotp;
import kd.mpscmm.msbd.mservice.invbillscene.enums.PrecisionAccountEnum;
import kd.mpscmm.msbd.mservice.invbillscene.invbillconsts.BigDecimalConstants;
import kd.mpscmm.msbd.mservice.invbillscene.pojo.BotpParamInfo;
import kd.mpscmm.msbd.mservice.invbillscene.util.ApiResultUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * BOTP下推生成单据，并执行保存、提交、审核
 *
 */
public class InvBillBotpApiServiceImpl extends InvBillApiServiceImpl {

    private static Log log = LogFactory.getLog(InvBillBotpApiServiceImpl.class);

    /**
     * task主键id与BotpParamInfo映射
     */
    @SuppressWarnings("checkstyle:abbreviation")
    private Map<Object, BotpParamInfo> taskIdToParamInfoMap;

    /**
     * 需删除的单据id，最终统一执行delete操作
     */
    @SuppressWarnings("checkstyle:abbreviation")
    private Set<Object> deleteBillList;

    /**
     * 因audit失败需unSubmit的单据id，最终统一执行unSubmit
     */
    @SuppressWarnings("checkstyle:abbreviation")
    private Set<Object> unSubmitBillList;

    /**
     * 主实体数据类型
     */
    @SuppressWarnings("checkstyle:abbreviation")
    private MainEntityType entityType;

    /**
     * 源单实体
     */
    @SuppressWarnings("checkstyle:abbreviation")
    private String srcBillType;

    /**
     * 目标实体
     */
    @SuppressWarnings("checkstyle:abbreviation")
    private String tarBillType;

    /**
     * 源单单据行ID匹配key
     */
    @SuppressWarnings("checkstyle:abbreviation")
    private String entryIdMatchKey;


    /**
     * 物理源单单据头ID匹配key
     */
    private String billIdMatchKey;

    /**
     * 源单单据行主键
     */
    private String entryKey;

    /**
     * The three collections are filled during a run and are only added to in the code here. The
     * type and key fields stay null until parseParam reads them from the first task that reaches
     * it, and later tasks cannot change them.
     */
    public InvBillBotpApiServiceImpl() {
        //初始化
        this.taskIdToParamInfoMap = new HashMap<>(64);
        this.deleteBillList = new HashSet<>(16);
        this.unSubmitBillList = new HashSet<>(16);

        //解析参数时赋值
        this.entityType = null;
        this.srcBillType = null;
        this.tarBillType = null;
        this.entryIdMatchKey = null;
        this.billIdMatchKey = null;
        this.entryKey = null;
    }

    /**
     * 获取数量
     *
     * @param material 物料
     * @param srcUnit 源单位
     * @param srcQty 源数量
     * @param desUnit 目标单位
     * @return BigDecimal 目标数量
     */
    private BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit,
                                     BigDecimal srcQty, DynamicObject desUnit) {
        // A matching unit id means no conversion is needed, so the quantity is returned as it is,
        // without rounding to the target precision.
        if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            return srcQty;
        }
        // The casts require the material and unit primary keys to be Long values, so a key of any
        // other type fails here with ClassCastException.
        DynamicObject muConv = BaseDataServiceHelper.getMUConv((Long) material.getPkValue(),
                (Long) srcUnit.getPkValue(), (Long) desUnit.getPkValue());
        // 换算率
        if (muConv == null || muConv.getInt("numerator") == 0) {
            // With no conversion record or a zero numerator, zero is returned. reCalQty treats
            // that zero as "nothing to convert" when it decides whether to fill the second unit.
            return BigDecimal.ZERO;
        }
        // 目标单位精度
        int precision = desUnit.getInt("precision");
        // The stored precisionaccount value is parsed as an integer and mapped by
        // PrecisionAccountEnum to the rounding mode used in the division below.
        String precisionAccount = desUnit.getString("precisionaccount");
        // Result = srcQty × numerator ÷ denominator, rounded to the target unit's precision. For
        // example, 10 with numerator 12, denominator 1 and precision 2 gives 120.00.
        if (StringUtils.isNotEmpty(precisionAccount) && muConv.getInt("denominator") != 0) {
            return srcQty.multiply(new BigDecimal(muConv.getInt("numerator")))
                    .divide(new BigDecimal(muConv.getInt("denominator")), precision,
                            PrecisionAccountEnum.getEnumByVal(Integer.parseInt(precisionAccount)));
        }
        // Also reached when precisionaccount is empty or the denominator is zero, so callers get
        // zero instead of an ArithmeticException.
        return BigDecimal.ZERO;
    }

    /**
     * Parses every task before any push happens, because the later remap needs the direct source
     * bill ids of all tasks at once so it can query them in a single dataset.
     */
    @Override
    protected void beforeBuildBill(List<DynamicObject> tasks, Map<Long, ApiResult> resultMap) {
        // Gathers the dirsrcbillid of every task that parseParam reads. rebuildBotpParamInfo
        // queries the source entity with this set.
        Set<Object> dirSrcBillIds = new HashSet<>(tasks.size());

        List<DynamicObject> failedTasks = new ArrayList<>(16);

        for (DynamicObject task : tasks) {

            ApiResult result = null;
            try {
                // 解析请求参数
                BotpParamInfo paramInfo = parseParam(task, dirSrcBillIds);
                // Only tasks that parse without error get an entry here, and doBuildBill looks its
                // parameters up by the same task primary key.
                taskIdToParamInfoMap.put(task.getPkValue(), paramInfo);
            } catch (KDBizException bizException) {
                // A business exception's own error message becomes the task's failure text. Any
                // other exception below is reported with its full stack trace text instead.
                result = ApiResultUtils.createFailResult(bizException.getErrorCode().getMessage());
            } catch (Exception exception) {
                result = ApiResultUtils.createFailResult(
                        ResManager.loadKDString("调用服务异常：{0}", "InvBillApiServiceImpl_1", "mpscmm-msbd-scmcapi",
                                ExceptionUtils.getExceptionStackTraceMessage(exception)));
            }

            // A failed task is recorded under its id and then removed from the caller's task list,
            // so the later build and operation steps never see it.
            if (result != null) {
                resultMap.put((Long) task.getPkValue(), result);
                failedTasks.add(task);
            }
        }

        // 出现异常的直接移除
        tasks.removeAll(failedTasks);
        // Runs after the loop so that the remap uses the complete set of direct source ids and the
        // key fields that parseParam set from the first task.
        this.rebuildBotpParamInfo(dirSrcBillIds);
    }

    /**
     * 构建单据数据
     *
     * @param tasks   带构造数据任务
     * @param resultMap 构造结果
     * @return Map<Long, List < DynamicObject>>
     */
    @Override
    @SuppressWarnings("checkstyle:abbreviation")
    protected Map<Long, List<DynamicObject>> buildBill(List<DynamicObject> tasks,
                                                       Map<Long, ApiResult> resultMap) {
        // Keyed by task id. A task whose push returns no bills gets neither an entry here nor a
        // result, while a task that throws gets only a failure result.
        Map<Long, List<DynamicObject>> taskIdToBillMap = new HashMap<>(tasks.size());
        for (DynamicObject task : tasks) {

            ApiResult result = null;
            Long taskId = (Long) task.getPkValue();
            List<DynamicObject> bill = null;
            try {
                // 单据构造
                bill = doBuildBill(task);
                // computeIfAbsent plus addAll groups every bill produced by one task under that
                // task's id, which getBillIdToTaskIdMap later inverts.
                if (bill != null && !bill.isEmpty()) {
                    taskIdToBillMap.computeIfAbsent(taskId, k -> new ArrayList<>()).addAll(bill);
                }
            } catch (KDBizException bizException) {
                result = ApiResultUtils.createFailResult(bizException.getErrorCode().getMessage());
            } catch (Exception exception) {
                result = ApiResultUtils.createFailResult(
                        ResManager.loadKDString("调用服务异常：{0}", "InvBillApiServiceImpl_1", "mpscmm-msbd-scmcapi",
                                ExceptionUtils.getExceptionStackTraceMessage(exception)));
            }

            // Only failures are written here. Success results are added later by doBizOperation
            // once the bills are audited.
            if (result != null) {
                resultMap.put(taskId, result);
            }

        }

        // Tasks missing from this map are the ones that failed or produced nothing. doBizOperation
        // saves only the bills contained here.
        return taskIdToBillMap;
    }

    /**
     * 业务数据构造
     *
     * @param task 业务字段数据
     * @return List<DynamicObject>
     */
    public List<DynamicObject> doBuildBill(DynamicObject task) {
        // The entry must have been put by beforeBuildBill. Each pushed bill then gets the same
        // header values and the same row groups from this task's parameters.
        BotpParamInfo paramInfo = this.taskIdToParamInfoMap.get(task.getPkValue());

        // 执行下推
        List<DynamicObject> bills = pushBill(paramInfo);

        // 构造相关字段
        for (DynamicObject bill : bills) {
            // 设置单据头字段并计算
            handleBillHead(bill, paramInfo.getBillHeadInfo());

            // 根据entryIdKey获取单据体数据
            handleBillEntry(bill, paramInfo.getSrcSysEntryIdGroupRowsMap());
        }

        return bills;
    }

    /**
     * 单据头赋值
     *
     * @param bill ～
     * @param billHeadInfo ～
     */
    private void handleBillHead(DynamicObject bill, Map<String, Object> billHeadInfo) {
        // Header keys are looked up among the target entity's top-level properties. Keys that are
        // not properties, and null values, are skipped by setValueByParam.
        setValueByParam(bill, billHeadInfo, this.entityType.getProperties());
    }

    /**
     * 单据体赋值
     *
     * @param bill                  ～
     * @param relationEntryIdGroupMap ～
     */
    private void handleBillEntry(DynamicObject bill,
                                Map<Long, List<Map<String, Object>>> relationEntryIdGroupMap) {
        DataEntityPropertyCollection properties = bill.getDataEntityType().getProperties();
        // Assumes the target entity has an entry collection named billentry. The cast fails if
        // that property is not an EntryProp.
        EntryProp entryProperty = (EntryProp) properties.get("billentry");
        DataEntityPropertyCollection entryProp = entryProperty.getItemType().getProperties();

        DynamicObjectCollection entryCollection = bill.getDynamicObjectCollection("billentry");

        // 需新增的单据行
        DynamicObjectCollection newRows = new DynamicObjectCollection();
        // The keys of the group map are direct-source entry ids after rebuildBotpParamInfo, and
        // they are matched against each generated row's srcbillentryid.
        for (DynamicObject entry : entryCollection) {
            // 物理单据源单行id
            Object srcBillEntryId = entry.get("srcbillentryid");
            // Rows with no source entry id cannot be matched to request data and keep the values
            // the conversion gave them.
            if (ObjectUtils.isEmpty(srcBillEntryId)) {
                continue;
            }
            // The id may arrive as a Long or in another form. Parsing its string form gives the
            // Long key the group map uses.
            Long srcBillEntryIdLong = srcBillEntryId instanceof Long ? (Long) srcBillEntryId
                    : Long.valueOf(srcBillEntryId.toString());

            // A missing group yields null, which splitRow treats as "leave the row unchanged".
            List<Map<String, Object>> entryInfos = relationEntryIdGroupMap.get(srcBillEntryIdLong);
            newRows.addAll(splitRow(bill, entry, entryInfos, entryProp));
        }
        // Clones are gathered in newRows and appended only after the loop, so the collection being
        // iterated is not changed during iteration.
        entryCollection.addAll(newRows);

        // 单据计算
        TaxAlgorithmForBotp algorithm = new TaxAlgorithmForBotp(bill);
        // Recalculates the bill's computed fields over all rows, including the appended clones. It
        // must run after splitting so that the split quantities take part.
        algorithm.reCalFields();
    }

    /**
     * 拆分行
     *
     * @param bill        单据行
     * @param entry       进行拆行的行
     * @param entryInfos  需拆分行的赋值数据
     * @param entryProp   行属性
     * @return DynamicObjectCollection
     */
    private DynamicObjectCollection splitRow(DynamicObject bill, DynamicObject entry,
                                             List<Map<String, Object>> entryInfos,
                                             DataEntityPropertyCollection entryProp) {
        DynamicObjectCollection newRows = new DynamicObjectCollection();
        // With no request data for the row, nothing is split and the existing row is left as the
        // conversion produced it.
        if (entryInfos == null || entryInfos.isEmpty()) {
            return newRows;
        }

        for (int i = 0; i < entryInfos.size(); i++) {
            Map<String, Object> entryInfo = entryInfos.get(i);
            // The first map overwrites the existing row in place, and each further map gets a deep
            // clone of that row. For example, three maps leave the original row plus two new rows.
            if (i == 0) {
                setValueByParam(entry, entryInfo, entryProp);
                reCalQty(entry, entryInfo);
            } else {
                // The clone is taken from the row after the first map has already been written to
                // it, so fields that a later map does not set carry the first map's values.
                DynamicObject newRow = (DynamicObject) OrmUtils.clone(entry, true, true);

                setValueByParam(newRow, entryInfo, entryProp);
                reCalQty(newRow, entryInfo);
                // Sets the bill as the clone's parent before the clone is returned and appended to
                // the bill's entry collection.
                newRow.setParent(bill);

                newRows.add(newRow);
            }
        }

        return newRows;
    }

    /**
     * 重新计算数量
     *
     * @param entry ～
     * @param entryInfo ～
     */
    private void reCalQty(DynamicObject entry, Map<String, Object> entryInfo) {
        // Only rows whose request data names a recalqtykey inside multitenant_extra are
        // recalculated. Every other row keeps the quantities set by the conversion or the request.
        if (entryInfo.isEmpty()) {
            return;
        }
        Object extraInfo = entryInfo.get("multitenant_extra");
        if (ObjectUtils.isEmpty(extraInfo)) {
            return;
        }
        @SuppressWarnings(value = "unchecked")
        Map<String, Object> extraInfoMap = (Map<String, Object>) extraInfo;
        // recalqtykey holds the name of a field on this row, and that field's quantity, in the
        // pricing unit, drives the conversion.
        Object reCalQtyKey = extraInfoMap.get("recalqtykey");
        if (ObjectUtils.isEmpty(reCalQtyKey)) {
            return;
        }

        // 物料
        DynamicObject materialInvInfo = entry.getDynamicObject("material");
        // 计价单位
        DynamicObject unit = entry.getDynamicObject("unit");
        // 基本单位
        DynamicObject baseUnit = entry.getDynamicObject("baseunit");
        // 从recalqtykey指定的字段获取数量
        BigDecimal reCalQty = entry.getBigDecimal(reCalQtyKey.toString());

        // A missing material, unit, base unit or quantity field value stops the recalculation,
        // leaving baseqty and qtyunit2nd untouched.
        if (materialInvInfo == null || unit == null || baseUnit == null || reCalQty == null) {
            return;
        }

        DynamicObject material = materialInvInfo.getDynamicObject("masterid");
        // The material reference on the row is followed through masterid to reach the record that
        // carries the conversion settings. A zero quantity is not converted.
        if (material == null || reCalQty.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }

        // 数量
        BigDecimal desQtyConv = this.getDesQtyConv(material, unit, reCalQty, baseUnit);
        // An oversized base quantity is not written, so baseqty keeps whatever value the row
        // already had.
        if (desQtyConv.compareTo(BigDecimalConstants.MAX_BIGDECIMAL_VALUE) > 0) {
            return;
        }
        // baseqty is the recalqtykey quantity converted from the pricing unit to the base unit.
        // For example, 10 at 12/1 gives 120 rounded to the base unit's precision.
        entry.set("baseqty", desQtyConv);

        // 第二单位
        DynamicObject auxptyUnit = material.getDynamicObject("auxptyunit");
        // A material without a second unit stops here, after baseqty has already been set.
        if (auxptyUnit == null) {
            return;
        }
        String unitConvertDir = material.getString("unitconvertdir");
        // Only the directions coded A or C fill the second unit. A zero base quantity, which
        // includes a missing conversion, also skips it.
        boolean isConvert = "A".equals(unitConvertDir) || "C".equals(unitConvertDir);
        if (!isConvert || BigDecimal.ZERO.compareTo(desQtyConv) == 0) {
            return;
        }
        // 从基本单位-》第二单位
        BigDecimal qtyUnit2nd = this.getDesQtyConv(material, baseUnit, desQtyConv, auxptyUnit);
        // Unlike baseqty, an oversized second-unit quantity is stored as zero instead of being
        // left alone.
        if (qtyUnit2nd.compareTo(BigDecimalConstants.MAX_BIGDECIMAL_VALUE) > 0) {
            entry.set("qtyunit2nd", BigDecimal.ZERO);
            return;
        }
        // The second quantity is converted from the base quantity just set, not from the original
        // pricing-unit quantity.
        entry.set("qtyunit2nd", qtyUnit2nd);
    }

    /**
     * 重建BotpParamInfo参数
     *
     * @param dirSrcBillIds 直接源单id集合
     */
    private void rebuildBotpParamInfo(Set<Object> dirSrcBillIds) {
        // 如果没有直接源单，都不需要处理
        if (dirSrcBillIds.isEmpty()) {
            // Returning here also leaves the push rows of every BotpParamInfo unset.
            return;
        }
        // Selects the source entry collection's id column, named as entryKey plus ".id", which
        // gives the direct source bill's own row ids.
        String entryIdKey = this.entryKey + ".id";
        // entryIdMatchKey names the column on the direct source row that holds the matching row id
        // from the source system, and it links the two id spaces.
        String selectFields = "id," + entryIdKey + "," + this.billIdMatchKey + "," + this.entryIdMatchKey;

        // One query loads all direct source bills of this run, filtered by their header id.
        DataSet dirSrcBillDataSet = QueryServiceHelper.queryDataSet(
                InvBillBotpApiServiceImpl.class.getName(), this.srcBillType, selectFields,
                new QFilter("id", "in", dirSrcBillIds).toArray(), null);
        // When none of the ids are found, the method returns before any push rows are built, the
        // same as when the id set is empty.
        if (dirSrcBillDataSet.isEmpty()) {
            return;
        }

        // 构建源单单据行id与直接源单单据行id的映射
        Map<Long, Long> srcSysEntryIdToDirSrcEntryId = new HashMap<>(64);
        // Each row gives one pair. If two rows carry the same source-system entry id, the later
        // row's direct entry id replaces the earlier one.
        for (Row row : dirSrcBillDataSet) {
            Object dirSrcEntryId = row.get(entryIdKey);
            Object srcSysEntryId = row.get(this.entryIdMatchKey);

            if (ObjectUtils.isEmpty(dirSrcEntryId) || ObjectUtils.isEmpty(srcSysEntryId)) {
                continue;
            }

            Long dirSrcEntryIdLong = dirSrcEntryId instanceof Long ? (Long) dirSrcEntryId
                    : Long.valueOf(dirSrcEntryId.toString());
            Long srcSysEntryIdLong = srcSysEntryId instanceof Long ? (Long) srcSysEntryId
                    : Long.valueOf(srcSysEntryId.toString());

            // Example: a direct source bill row with id 21 whose match column holds 11 stores 11 →
            // 21.
            srcSysEntryIdToDirSrcEntryId.put(srcSysEntryIdLong, dirSrcEntryIdLong);
        }

        // 重建参数数据
        for (BotpParamInfo paramInfo : this.taskIdToParamInfoMap.values()) {
            // 源单单据行需要单据行的映射
            Map<Long, List<Map<String, Object>>> relationEntryIdGroupMap = paramInfo.getSrcSysEntryIdGroupRowsMap();

            // Iterates over a copy of the keys because the loop below removes and adds keys in the
            // live map.
            Set<Long> realSrcSysEntryIds = new HashSet<>(relationEntryIdGroupMap.size());
            realSrcSysEntryIds.addAll(relationEntryIdGroupMap.keySet());


            // 需要进行下推的源单id需进行转换
            for (Long realSrcSysEntryId : realSrcSysEntryIds) {

                // 单据id相同，不进行转换
                if (paramInfo.getDirSrcBillId().compareTo(paramInfo.getSrcSysBillId()) == 0) {
                    // When the direct and physical source bills are the same, the source-system
                    // entry ids already identify the push rows and are kept as they are.
                    continue;
                }

                Long needPushDownDirEntryId = srcSysEntryIdToDirSrcEntryId.get(realSrcSysEntryId);
                // 直接源单行id等于传入源单行id，不进行转换
                if (needPushDownDirEntryId == null || needPushDownDirEntryId.compareTo(realSrcSysEntryId) == 0) {
                    // An id with no mapping, or one that maps to itself, is kept unchanged as the
                    // push key.
                    continue;
                }

                // Moves the group to the direct entry id. In the earlier example, the group under
                // 11 is now stored under 21, which is the id that handleBillEntry later finds in
                // srcbillentryid.
                List<Map<String, Object>> entryInfos = relationEntryIdGroupMap.remove(realSrcSysEntryId);
                relationEntryIdGroupMap.put(needPushDownDirEntryId, entryInfos);
            }

            // 转换后的映射重新设置到参数中
            paramInfo.setSrcSysEntryIdGroupRowsMap(relationEntryIdGroupMap);


            // 重新设置下推行
            List<ListSelectedRow> pushDownRows = new ArrayList<>(relationEntryIdGroupMap.size());

            // Every push row of a task points at that task's single direct source bill. The task's
            // parameters allow only one direct source bill id.
            Long dirSrcBillId = paramInfo.getDirSrcBillId();
            // One selected row is built per group key, so a key holding three request maps is
            // pushed once and later split into three rows.
            for (Long dirSrcBillEntryId : relationEntryIdGroupMap.keySet()) {
                ListSelectedRow currentRow = new ListSelectedRow();
                currentRow.setPrimaryKeyValue(dirSrcBillId);
                currentRow.setEntryEntityKey(this.entryKey);
                currentRow.setEntryPrimaryKeyValue(dirSrcBillEntryId);

                pushDownRows.add(currentRow);
            }
            // pushBill passes these rows to the conversion as the selected source rows.
            paramInfo.setPushDownRows(pushDownRows);
        }
    }

    /**
     * 赋值
     *
     * @param bill       ～
     * @param billInfo   ～
     * @param properties ～
     */
    private void setValueByParam(DynamicObject bill, Map<String, Object> billInfo,
                                 DataEntityPropertyCollection properties) {
        // Values are written in map iteration order. A null value or an unknown key is skipped,
        // leaving the bill's existing value.
        for (Map.Entry<String, Object> info : billInfo.entrySet()) {
            String key = info.getKey();
            Object value = info.getValue();
            // Skips null values only, so an empty string is still passed on and written to the
            // field.
            if (value == null) {
                continue;
            }

            // Keys are matched to property names, and request keys that do not exist on this
            // level, such as multitenant_extra, are ignored.
            IDataEntityProperty property = properties.get(key);
            if (property == null) {
                continue;
            }

            // The two names are handled as entry collections. The list must hold maps or the cast
            // fails, and each map is applied to the existing row with the same index.
            if ("billentry".equals(key) || "afterentity".equals(key)) {
                @SuppressWarnings(value = "unchecked")
                List<Map<String, Object>> entryList = (List<Map<String, Object>>) value;

                DynamicObjectCollection entryCollection = bill.getDynamicObjectCollection(key);
                EntryProp entryProperty = (EntryProp) property;
                DataEntityPropertyCollection entryProp = entryProperty.getItemType().getProperties();

                // Maps are paired with existing rows by position and no rows are added here. For
                // example, three maps over two rows apply only the first two maps.
                int loopSize = Math.min(entryList.size(), entryCollection.size());
                for (int i = 0; i < loopSize; i++) {
                    DynamicObject entryDym = (DynamicObject) entryCollection.get(i);
                    Map<String, Object> entryInfoMap = entryList.get(i);
                    setValueByParam(entryDym, entryInfoMap, entryProp);
                }
            } else {
                // Every other key is written as a single field value.
                setValue(bill, property, key, value);
            }
        }
    }

    /**
     * 设置值
     *
     * @param bill     ～
     * @param property     ～
     * @param key ～
     * @param value    ～
     */
    private void setValue(DynamicObject bill, IDataEntityProperty property, String key,
                          Object value) {
        // Base data and item class references are skipped, so the request cannot change them. They
        // keep the values the conversion filled in.
        if (property instanceof ItemClassProp || property instanceof BasedataProp) {
            return;
        }
        // Date fields need a String in yyyy-MM-dd form. Any other type, or a string that does not
        // parse, ends in the business exception below.
        if (property instanceof DateTimeProp) {
            try {
                // A new formatter is made per call, since SimpleDateFormat instances cannot be
                // shared between threads.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date date = sdf.parse((String) value);
                property.setValueFast(bill, date);
            } catch (Exception e) {
                // Because this exception is thrown inside doBuildBill, buildBill records it as the
                // failure result of the whole task.
                throw new KDBizException(
                        ResManager.loadKDString("日期须为“yyyy-MM-dd”格式。", "InvBillBotpApiServiceImpl_1",
                                "mpscmm-msbd-scmcapi", new Object[0]));
            }
        } else {
            // Any other value is set directly with no type conversion, so the request value must
            // already suit the field.
            property.setValueFast(bill, value);
        }
    }


    /**
     * 执行下推操作
     *
     * @param paramInfo ～
     * @return List<DynamicObject>
     */
    private List<DynamicObject> pushBill(BotpParamInfo paramInfo) {
        // 下推参数
        PushArgs pushArgs = new PushArgs();
        // Source and target types come from the instance fields, so every task in one run is
        // pushed between the same two entities.
        pushArgs.setSourceEntityNumber(this.srcBillType);
        pushArgs.setTargetEntityNumber(this.tarBillType);
        // Marks the push as already permitted, so the conversion runs without a rights check for
        // the caller.
        pushArgs.setHasRight(true);
        // parseParam rejects tasks with no botpid, so the rule is set for every parsed task that
        // reaches this line.
        if (StringUtils.isNotBlank(paramInfo.getRuleId())) {
            pushArgs.setRuleId(paramInfo.getRuleId());
        }
        // The conversion report is built so that getConvertErrorMsg can add per-bill details when
        // the push fails.
        pushArgs.setBuildConvReport(true);
        pushArgs.setShowReport(true);

        pushArgs.setSelectedRows(paramInfo.getPushDownRows());

        // One push per task, and it may produce several target bills.
        ConvertOperationResult operationResult = ConvertServiceHelper.push(pushArgs);
        // A failed push fails the whole task through buildBill's exception handling, and none of
        // that task's bills are kept.
        if (!operationResult.isSuccess()) {
            throw new KDBizException(
                    ResManager.loadKDString("单据转换失败：{0}", "InvBillBotpApiServiceImpl_2",
                            "mpscmm-msbd-scmcapi", getConvertErrorMsg(operationResult)));
        }

        // The target entity type is needed to turn the conversion result into bill objects.
        // loadRefence fills in their referenced data.
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(this.tarBillType);
        return operationResult.loadTargetDataObjects(BusinessDataReader::loadRefence,
                targetMainType);
    }


    /**
     * 获取错误信息
     *
     * @param result ～
     * @return String
     */
    private String getConvertErrorMsg(ConvertOperationResult result) {
        // Joins the overall message and the bill reports, each ending in a newline. The result is
        // an empty string when neither is present.
        StringBuilder errorMsgBuilder = new StringBuilder();
        if (!StringUtils.isEmpty(result.getMessage())) {
            errorMsgBuilder.append(result.getMessage()).append("\n");
        }

        // The reports are added through the collection's toString, so their wording depends on
        // that output.
        if (result.getBillReports() != null && !result.getBillReports().isEmpty()) {
            errorMsgBuilder.append(result.getBillReports().toString()).append("\n");
        }

        // The returned text fills the {0} placeholder of the conversion-failure message.
        return errorMsgBuilder.toString();
    }

    /**
     * 请求参数解析
     *
     * @param task 任务数据
     * @return BotpParamInfo
     */
    @SuppressWarnings("unchecked")
    private BotpParamInfo parseParam(DynamicObject task, Set<Object> dirSrcBillIds) {
        // 执行参数检查
        Object param = task.get("param_tag");
        // Each missing required parameter throws a business exception naming the parameter, which
        // beforeBuildBill turns into that task's failure result.
        if (param == null) {
            throw new KDBizException(
                    ResManager.loadKDString("执行入参：“{0}”不能为空。", "InvBillBotpApiServiceImpl_0",
                            "mpscmm-msbd-scmcapi", new Object[]{"param_tag"}));
        }

        // param_tag is JSON text. fastjson turns it into nested maps and lists, which later casts
        // depend on.
        Map<String, Object> params = (Map<String, Object>) JSON
                .parseObject(param.toString(), Map.class);
        // The types are read only from the first task that reaches this line. Later tasks need not
        // supply them, and any values they send are ignored.
        if (this.srcBillType == null) {
            if (ObjectUtils.isEmpty(params.get("srcbilltype"))) {
                throw new KDBizException(
                        ResManager.loadKDString("执行入参：“{0}”不能为空。", "InvBillBotpApiServiceImpl_0",
                                "mpscmm-msbd-scmcapi", new Object[]{"srcbilltype"}));
            }
            this.srcBillType = params.get("srcbilltype").toString();
        }
        if (this.tarBillType == null) {
            if (ObjectUtils.isEmpty(params.get("tarbilltype"))) {
                throw new KDBizException(
                        ResManager.loadKDString("执行入参：“{0}”不能为空。", "InvBillBotpApiServiceImpl_0",
                                "mpscmm-msbd-scmcapi", new Object[]{"tarbilltype"}));
            }
            this.tarBillType = params.get("tarbilltype").toString();
            // The target metadata is loaded once together with the target type. handleBillHead and
            // every save, submit, audit and cleanup call read its name.
            this.entityType = EntityMetadataCache.getDataEntityType(this.tarBillType);
        }

        // The data check runs before botpid and the key checks, so a task missing several of these
        // reports only the first one missing.
        if (ObjectUtils.isEmpty(params.get("data"))) {
            throw new KDBizException(
                    ResManager.loadKDString("执行入参：“{0}”不能为空。", "InvBillBotpApiServiceImpl_0",
                            "mpscmm-msbd-scmcapi", new Object[]{"data"}));
        }

        //BOTP规则id
        Object ruleId = params.get("botpid");
        // botpid is required for every task, not only the first.
        if (ObjectUtils.isEmpty(ruleId)) {
            throw new KDBizException(
                    ResManager.loadKDString("执行入参：“{0}”不能为空。", "InvBillBotpApiServiceImpl_0",
                            "mpscmm-msbd-scmcapi", new Object[]{"botpid"}));
        }

        // Read once, like the types. Its value names a column selected by rebuildBotpParamInfo.
        if (this.billIdMatchKey == null) {
            Object billMatchKey = params.get("billidmatchkey");
            if (ObjectUtils.isEmpty(billMatchKey)) {
                throw new KDBizException(
                        ResManager.loadKDString("执行入参：“{0}”不能为空。", "InvBillBotpApiServiceImpl_0",
                                "mpscmm-msbd-scmcapi", new Object[]{"billidmatchkey"}));
            }
            this.billIdMatchKey = billMatchKey.toString();
        }

        //单据行id匹配key
        Object entryMatchKey = params.get("entryidmatchkey");
        // Required from every task even though only the first value is kept in the shared field.
        // Each task's own value is still stored in its BotpParamInfo.
        if (ObjectUtils.isEmpty(entryMatchKey)) {
            throw new KDBizException(
                    ResManager.loadKDString("执行入参：“{0}”不能为空。", "InvBillBotpApiServiceImpl_0",
                            "mpscmm-msbd-scmcapi", new Object[]{"entryidmatchkey"}));
        }

        // 设置源单单据行id匹配key
        if (this.entryIdMatchKey == null) {
            this.entryIdMatchKey = entryMatchKey.toString();
        }

        // 解析单据体id属性
        if (this.entryKey == null) {
            if (ObjectUtils.isEmpty(params.get("entryidkey"))) {
                throw new KDBizException(
                        ResManager.loadKDString("执行入参：“{0}”不能为空。", "InvBillBotpApiServiceImpl_0",
                                "mpscmm-msbd-scmcapi", new Object[]{"entryidkey"}));
            }
            // Names the source entry collection. It is used both in the query column name and as
            // the entry key of every push row.
            this.entryKey = params.get("entryidkey").toString();
        }

        // 底层单据
        Map<Object, Object> bizData = (Map<Object, Object>) params.get("data");

        // data must be a JSON object, and the cast gives access to srcsysbillid, dirsrcbillid and
        // billinfo.
        Object srcSysBillId = bizData.get("srcsysbillid");
        if (ObjectUtils.isEmpty(srcSysBillId)) {
            throw new KDBizException(
                    ResManager.loadKDString("执行入参：“{0}”不能为空。", "InvBillBotpApiServiceImpl_0",
                            "mpscmm-msbd-scmcapi", new Object[]{"srcsysbillid"}));
        }
        Object dirSrcBillId = bizData.get("dirsrcbillid");
        if (ObjectUtils.isEmpty(dirSrcBillId)) {
            throw new KDBizException(
                    ResManager.loadKDString("执行入参：“{0}”不能为空。", "InvBillBotpApiServiceImpl_0",
                            "mpscmm-msbd-scmcapi", new Object[]{"dirsrcbillid"}));
        }
        // Added as a Long, the same type used in the id filter that rebuildBotpParamInfo queries
        // with.
        dirSrcBillIds.add(Long.parseLong(dirSrcBillId.toString()));

        if (ObjectUtils.isEmpty(bizData.get("billinfo"))) {
            throw new KDBizException(
                    ResManager.loadKDString("执行入参：“{0}”不能为空。", "InvBillBotpApiServiceImpl_0",
                            "mpscmm-msbd-scmcapi", new Object[]{"billinfo"}));
        }

        // Ids that may have been parsed as another numeric type are converted through their string
        // form to Long, so the equality check in rebuildBotpParamInfo compares like types.
        BotpParamInfo botpParamInfo = new BotpParamInfo();
        // 下推规则
        botpParamInfo.setRuleId(ruleId.toString());
        // 底层直接源单id
        botpParamInfo.setDirSrcBillId(dirSrcBillId instanceof Long ? (Long) dirSrcBillId
                : Long.valueOf(dirSrcBillId.toString()));
        // 上层传入物理单据id
        botpParamInfo.setSrcSysBillId(srcSysBillId instanceof Long ? (Long) srcSysBillId
                : Long.valueOf(srcSysBillId.toString()));
        // 源单单据行id匹配key，规则中源单与物理存储的源单单据行id匹配
        botpParamInfo.setEntryIdMatchKey(entryMatchKey.toString());

        // 解析赋值参数
        Map<String, Object> billInfo = (Map<String, Object>) bizData.get("billinfo");

        // 解析单据头赋值参数
        Map<String, Object> billHeadInfo = this.getBillHeadInfo(billInfo);
        botpParamInfo.setBillHeadInfo(billHeadInfo);

        // 获取单据行赋值参数，可能会存在一对多转单明细，此时源单单据行id对应多条赋值数据
        Map<Long, List<Map<String, Object>>> relationEntryIdCountMap = this.getRelationEntryIdGroupMap(
                billInfo);
        botpParamInfo.setSrcSysEntryIdGroupRowsMap(relationEntryIdCountMap);
        return botpParamInfo;
    }

    /**
     * 获取单据头赋值信息
     *
     * @param billInfo 原始数据
     * @return Map<String, Object>
     */
    private Map<String, Object> getBillHeadInfo(Map<String, Object> billInfo) {
        // Copies every top-level key except billentry. afterentity stays in the header map and is
        // later handled as an entry collection by setValueByParam.
        Map<String, Object> billHeadInfo = new HashMap<>(billInfo.size());
        for (Map.Entry<String, Object> info : billInfo.entrySet()) {
            String key = info.getKey();
            Object value = info.getValue();
            // billentry is left out here because getRelationEntryIdGroupMap groups its rows
            // separately by source row.
            if ("billentry".equals(key)) {
                continue;
            }

            billHeadInfo.put(key, value);
        }

        return billHeadInfo;
    }

    /**
     * 获取转单明细关系
     *
     * @param billInfo 原始数据
     * @return Map<Long, List < Map < String, Object>>>
     */
    private Map<Long, List<Map<String, Object>>> getRelationEntryIdGroupMap(
            Map<String, Object> billInfo) {
        // Entry maps are grouped by multitenant_extra.relationentryid. For example, rows tagged
        // 101, 101 and 102 give {101: [first, second], 102: [third]}.
        Map<Long, List<Map<String, Object>>> relationEntryIdGroupMap = new HashMap<>(4);

        // With no billentry the map stays empty, so rebuildBotpParamInfo builds no push rows for
        // the task.
        Object billEntry = billInfo.get("billentry");
        if (ObjectUtils.isEmpty(billEntry)) {
            return relationEntryIdGroupMap;
        }

        @SuppressWarnings(value = "unchecked")
        List<Map<String, Object>> billEntryList = (List<Map<String, Object>>) billEntry;
        // Rows are added in request order. That order decides which map overwrites the original
        // row in splitRow and which maps go to clones.
        for (Map<String, Object> entryInfo : billEntryList) {
            Object extraInfo = entryInfo.get("multitenant_extra");
            if (ObjectUtils.isEmpty(extraInfo)) {
                continue;
            }

            @SuppressWarnings(value = "unchecked")
            Map<String, Object> extraInfoMap = (Map<String, Object>) extraInfo;
            if (ObjectUtils.isEmpty(extraInfoMap.get("relationentryid"))) {
                continue;
            }
            // relationentryid非空
            Object relationEntryId = extraInfoMap.get("relationentryid");
            if (ObjectUtils.isEmpty(relationEntryId)) {
                continue;
            }
            // The relation id is the source-system entry id. rebuildBotpParamInfo may later swap
            // it for the direct source entry id.
            Long relationId = relationEntryId instanceof Long ? (Long) relationEntryId
                    : Long.valueOf(relationEntryId.toString());
            List<Map<String, Object>> curEntryParam = relationEntryIdGroupMap.computeIfAbsent(
                    relationId, k -> new ArrayList<>(4));
            curEntryParam.add(entryInfo);
        }

        return relationEntryIdGroupMap;
    }

    @Override
    @SuppressWarnings("checkstyle:abbreviation")
    protected Map<Long, ApiResult> doBizOperation(Map<Long, List<DynamicObject>> taskIdToBillMap) {
        // Holds one result per task. Later steps may overwrite a task's earlier result with the
        // outcome of a later operation.
        Map<Long, ApiResult> bizOpResult = new HashMap<>(taskIdToBillMap.size());
        if (taskIdToBillMap.isEmpty()) {
            return bizOpResult;
        }

        // Lets ApiResultUtils map each bill id in an operation result back to the task that
        // produced the bill.
        Map<Object, Long> billIdToTaskIdMap = this.getBillIdToTaskIdMap(taskIdToBillMap);

        // 操作参数
        OperateOption option = OperateOption.create();
        // The same option object is passed to save, submit, audit and the cleanup operations.
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        option.setVariableValue("ignorewarn", String.valueOf(true));
        option.setVariableValue("WF", String.valueOf(false));
        option.setVariableValue("ishasright", "true");

        // 执行保存
        List<Object> succeedIdList = this.doSaveBill(taskIdToBillMap, billIdToTaskIdMap,
                bizOpResult, option);
        // The steps run in order and stop at the first step that leaves no ids. Cleanup still
        // runs, to undo what earlier steps already committed.
        if (succeedIdList == null || succeedIdList.isEmpty()) {
            this.clearData(option);
            return bizOpResult;
        }

        // 执行提交
        succeedIdList = this.doSubmitBill(taskIdToBillMap, billIdToTaskIdMap, bizOpResult, option,
                succeedIdList);
        // Only bills that submitted successfully go on to audit, and bills that failed submit are
        // already queued for deletion.
        if (succeedIdList == null || succeedIdList.isEmpty()) {
            this.clearData(option);
            return bizOpResult;
        }

        // Audit failures are queued for unsubmit, and clearData then unsubmits and deletes them.
        this.doAuditBill(taskIdToBillMap, billIdToTaskIdMap, bizOpResult, option, succeedIdList);

        // Also reached after a fully successful audit, when both cleanup sets may still hold ids
        // from failed submits.
        this.clearData(option);
        return bizOpResult;
    }

    /**
     * 清理处理
     * 执行单据的UnSubmit与Delete操作，这里单独事务执行
     *
     * @param option 执行参数
     */
    private void clearData(OperateOption option) {
        // Needs entityType, which parseParam set, so cleanup relies on at least one task having
        // parsed.
        String dt = entityType.getName();

        // Unsubmit runs first because only ids that unsubmit successfully are added to the delete
        // set handled next.
        if (!this.unSubmitBillList.isEmpty()) {
            // Each cleanup step runs in its own new transaction, so its rollback cannot undo the
            // saves and submits that earlier transactions committed.
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    OperationResult unSubmitResult = OperationServiceHelper.executeOperate(
                            "unsubmit", dt, this.unSubmitBillList.toArray(), option);

                    // Bills whose unsubmit fails are not deleted and stay in the submitted state.
                    this.deleteBillList.addAll(unSubmitResult.getSuccessPkIds());

                    if (log.isDebugEnabled()) {
                        log.debug(
                                "InvBillBotpApiServiceImpl#clearData 执行unsubmit结束，unSubmitBillList={}, successIdList={}",
                                this.unSubmitBillList, unSubmitResult.getSuccessPkIds());
                    }
                } catch (Exception e) {
                    // Errors are only logged and rolled back. Cleanup never changes the task
                    // results already written.
                    txHandle.markRollback();
                    log.error(
                            "InvBillBotpApiServiceImpl#clearData 执行unsubmit异常:unSubmitBillList={}, 异常信息={}",
                            this.unSubmitBillList, e);
                }
            }
        }

        // Deletes both bills that failed submit and bills that were unsubmitted above.
        if (!this.deleteBillList.isEmpty()) {
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    // Failures from this delete are only logged. The delete result is written to
                    // the debug log and not checked.
                    OperationResult deleteResult = OperationServiceHelper.executeOperate("delete",
                            dt, this.deleteBillList.toArray(), option);

                    if (log.isDebugEnabled()) {
                        log.debug(
                                "InvBillBotpApiServiceImpl#clearData 执行delete结束，deleteBillList={}, successIdList={}",
                                this.deleteBillList, deleteResult.getSuccessPkIds());
                    }
                } catch (Exception e) {
                    txHandle.markRollback();
                    log.error(
                            "InvBillBotpApiServiceImpl#clearData 执行delete异常:deleteBillList={}, 异常信息={}",
                            this.deleteBillList, e);
                }
            }
        }
    }

    /**
     * 执行审核操作
     *
     * @param taskIdToBillMap 任务与单据映射
     * @param billIdToTaskIdMap ～
     * @param bizOpResult 操作结果
     * @param option ～
     * @param succeedIdList 需执行审核的单据id集合
     */
    private void doAuditBill(Map<Long, List<DynamicObject>> taskIdToBillMap,
                             Map<Object, Long> billIdToTaskIdMap, Map<Long, ApiResult> bizOpResult,
                             OperateOption option, List<Object> succeedIdList) {
        // Audit takes the ids that submitted successfully, in one call within a new transaction.
        String dt = entityType.getName();

        // A copy is kept because succeedIdList is changed on partial failure, and the exception
        // path needs every id that was attempted.
        List<Object> rollBackList = new ArrayList<>(succeedIdList);

        // A new transaction means a rolled-back audit does not undo the submits committed earlier,
        // which is why failed ids go to the unsubmit cleanup.
        try (TXHandle txHandle = TX.requiresNew()) {
            OperationResult opResult = null;
            try {
                opResult = OperationServiceHelper.executeOperate("audit", dt,
                        succeedIdList.toArray(), option);
                List<Object> auditIds = opResult.getSuccessPkIds();
                // On partial failure the failure results are written first and the remaining ids
                // are queued. For example, audit of [1, 2, 3] with success [1, 3] queues 2 for
                // unsubmit.
                if (!opResult.isSuccess()) {
                    ApiResultUtils.buildApiResult(opResult, billIdToTaskIdMap, bizOpResult);

                    // 放入到需要反提交的集合
                    succeedIdList.removeAll(auditIds);
                    // succeedIdList now holds only the ids that failed audit.
                    this.unSubmitBillList.addAll(succeedIdList);
                }
                // Runs after the failure results, so success results for the audited ids are
                // written last.
                ApiResultUtils.buildSucceedApiResult(auditIds, billIdToTaskIdMap, bizOpResult);
                if (log.isDebugEnabled()) {
                    log.debug(
                            "InvBillBotpApiServiceImpl#doAuditBill 执行结束，执行操作单据id集合={}, 成功单据id集合={}",
                            rollBackList, auditIds);
                }
            } catch (Exception e) {
                // When audit throws, every attempted id is queued for unsubmit and every task in
                // this run gets the exception result, including tasks whose bills were not
                // audited.
                txHandle.markRollback();
                this.unSubmitBillList.addAll(rollBackList);
                // The exception result is written for every task key in taskIdToBillMap, not only
                // for the tasks whose bills were audited.
                ApiResultUtils.buildExceptionApiResult(taskIdToBillMap.keySet(), bizOpResult, e);
                log.error("InvBillBotpApiServiceImpl#doAuditBill 执行异常:执行操作单据id集合={}, 异常信息={}",
                        rollBackList, e);
            }

        }
    }

    /**
     * 执行提交操作
     *
     * @param taskIdToBillMap 任务与单据映射
     * @param billIdToTaskIdMap ～
     * @param bizOpResult 操作结果
     * @param option ～
     * @param succeedIdList 需执行提交的单据id集合
     * @return List<Object> 成功id集合
     */
    private List<Object> doSubmitBill(Map<Long, List<DynamicObject>> taskIdToBillMap,
                                      Map<Object, Long> billIdToTaskIdMap,
                                      Map<Long, ApiResult> bizOpResult, OperateOption option,
                                      List<Object> succeedIdList) {
        // Submit takes the ids that saved successfully, in one call within a new transaction.
        String dt = entityType.getName();
        // A copy of the input ids is kept, since succeedIdList may be emptied or reassigned before
        // the exception path uses it.
        List<Object> rollBackList = new ArrayList<>(succeedIdList);

        try (TXHandle txHandle = TX.requiresNew()) {
            OperationResult opResult = null;
            try {
                opResult = OperationServiceHelper.executeOperate("submit", dt,
                        succeedIdList.toArray(), option);

                List<Object> submittedIds = opResult.getSuccessPkIds();

                // On partial failure, ids that failed submit are queued for deletion. For example,
                // submit of [1, 2] with success [1] queues 2.
                if (!opResult.isSuccess()) {
                    ApiResultUtils.buildApiResult(opResult, billIdToTaskIdMap, bizOpResult);

                    // 放入到需要删除的集合
                    succeedIdList.removeAll(submittedIds);
                    // succeedIdList here holds only the ids that failed submit.
                    this.deleteBillList.addAll(succeedIdList);
                }

                // Returns only the ids that submitted, which doAuditBill then audits.
                succeedIdList = submittedIds;

                if (log.isDebugEnabled()) {
                    log.debug(
                            "InvBillBotpApiServiceImpl#doSubmitBill 执行结束，执行操作单据id集合={}, 成功单据id集合={}",
                            rollBackList, submittedIds);
                }
            } catch (Exception e) {
                // When submit throws, every attempted bill, already saved, is queued for deletion,
                // and every task gets the exception result.
                txHandle.markRollback();
                this.deleteBillList.addAll(rollBackList);
                // An empty list makes doBizOperation skip audit and go straight to cleanup.
                succeedIdList.clear();
                ApiResultUtils.buildExceptionApiResult(taskIdToBillMap.keySet(), bizOpResult, e);
                log.error("InvBillBotpApiServiceImpl#doSubmitBill 执行异常:执行操作单据id集合={}, 异常信息={}",
                        rollBackList, e);
            }
        }

        return succeedIdList;
    }

    /**
     * 执行保存操作
     *
     * @param taskIdToBillMap 任务与单据映射
     * @param billIdToTaskIdMap ～
     * @param bizOpResult 操作结果
     * @param option ～
     * @return List<Object> 成功id集合
     */
    private List<Object> doSaveBill(Map<Long, List<DynamicObject>> taskIdToBillMap,
                                    Map<Object, Long> billIdToTaskIdMap,
                                    Map<Long, ApiResult> bizOpResult, OperateOption option) {
        // All bills of all tasks are saved in one call, so one operation result covers every task.
        List<DynamicObject> bills = new ArrayList<>(16);
        taskIdToBillMap.values().forEach(bills::addAll);

        String dt = entityType.getName();

        List<Object> succeedIdList;
        // Save runs in its own new transaction, so committed saves remain even if later steps roll
        // back.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                OperationResult opResult = OperationServiceHelper.executeOperate("save", dt,
                        bills.toArray(new DynamicObject[0]), option);

                // Failure results are written per bill through billIdToTaskIdMap, but the
                // successfully saved ids still continue to submit.
                if (!opResult.isSuccess()) {
                    ApiResultUtils.buildApiResult(opResult, billIdToTaskIdMap, bizOpResult);
                }

                // Only ids the save reports as successful go on, and failed saves are not added to
                // any cleanup set.
                succeedIdList = opResult.getSuccessPkIds();
            } catch (Exception e) {
                // When save throws, the transaction is rolled back and every task in the run gets
                // the exception result.
                txHandle.markRollback();
                ApiResultUtils.buildExceptionApiResult(taskIdToBillMap.keySet(), bizOpResult, e);
                log.error("InvBillBotpApiServiceImpl#doSaveBill 执行异常, 异常信息：", e);
                // Returns an immutable empty list, so doBizOperation stops after cleanup and never
                // passes this list to doSubmitBill.
                return Collections.emptyList();
            }
        }

        return succeedIdList;
    }

    /**
     * 单据id与taskId映射
     *
     * @param taskIdToBillMap ～
     * @return Map<Object, Long>
     */
    @SuppressWarnings("checkstyle:abbreviation")
    private Map<Object, Long> getBillIdToTaskIdMap(
            Map<Long, List<DynamicObject>> taskIdToBillMap) {
        // Inverts the task-to-bills map. Bills of one task all point at that task id.
        Map<Object, Long> billIdToTaskIdMap = new HashMap<>(taskIdToBillMap.size());

        for (Map.Entry<Long, List<DynamicObject>> entry : taskIdToBillMap.entrySet()) {
            Long taskId = entry.getKey();
            // Bills under a null task id are left out, so their operation results cannot be
            // assigned to a task.
            if (taskId == null) {
                continue;
            }

            List<DynamicObject> billList = entry.getValue();
            for (DynamicObject bill : billList) {
                Object billId = bill.getPkValue();
                // Uses each bill's current primary key value, and a later bill with the same key
                // would replace the earlier entry.
                billIdToTaskIdMap.put(billId, taskId);
            }
        }

        return billIdToTaskIdMap;
    }

}
