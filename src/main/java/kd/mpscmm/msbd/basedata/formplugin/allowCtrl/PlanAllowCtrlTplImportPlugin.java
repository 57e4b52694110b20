/*
 * Checks imported bills for a planning allow-control form, rewrites plan-operator references to
 * ids, and then clears entry fields that the chosen control dimension does not use. initImportData
 * caches the org ids the user has permission for. beforeImportData reads that cache and resolves
 * the bill's org. It then runs the material-group, department and operator checks in that order
 * and stops at the first failure. Each failure cancels the bill through setImportCancel, which
 * also stops afterImportData from firing. afterImportData nulls entry properties that the imported
 * data supplied but the dimension's field mapping does not name. The per-instance tempCache holds
 * lookups keyed by org id, so later bills of the same org reuse them. conDimensCtrlMap decides
 * which checks apply to a dimension code.
 */
package kd.mpscmm.msbd.basedata.formplugin.allowCtrl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.basedata.business.helper.allowCtrl.BillImportHelper;
import kd.mpscmm.msbd.basedata.business.helper.allowCtrl.PlanAllowCtrlOpHelper;
import kd.mpscmm.msbd.business.helper.OrgHelper;

public class PlanAllowCtrlTplImportPlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(PlanAllowCtrlTplImportPlugin.class);
    /**
     * Per-instance cache shared by every hook and helper here, holding permitted orgs, base data
     * and org-scoped results under keys such as "100_deptidinfo" for org 100. Nothing in this
     * class clears it, so values loaded for the first bill of an org serve every later bill of
     * that org.
     */
    private Map<String, Object> tempCache = new HashMap<>(16);
    private static final String OPERATORGROUP = "operatorgroup";
    private static final String OPERATOR = "operator";
    private static final String OPERCTRL = "operctrl";
    private static final String OPERGRPCTRL = "opergrpctrl";
    private static final String DEPTCTRL = "deptctrl";
    private static final String MATERIALCTRL = "materialctrl";
    private static final String MATERIALGRPCTRL = "materialgrpctrl";
    /**
     * Filled in the static block. It maps a control key to the dimension codes that need that
     * field. A code can sit under several keys: "OPER_MATERGRP" is in both "operctrl" and
     * "materialgrpctrl", so that dimension goes through both the operator check and the
     * material-group check.
     */
    private static final Map<String, List<String>> conDimensCtrlMap = new HashMap<>();
    private static final List<String> deptCtrlList = Arrays.asList("DEPT_MATER", "DEPT_MATERGRP");
    private static final List<String> OperCtrlList;
    private static final List<String> OperGrpCtrlList;
    private static final List<String> MaterialCtrlList;
    private static final List<String> MaterialGrpCtrlList;

    public PlanAllowCtrlTplImportPlugin() {
    }

    /**
     * Must run before beforeImportData, which cancels every bill when the "hasPermissionOrg" entry
     * is absent. The lookup uses the form's entity name and permission item "01", and runs only
     * while the cache entry is still empty.
     */
    public void initImportData(InitImportDataEventArgs args) {
        Throwable throwable = null;
        TraceSpan ts = Tracer.create("PlanAllowCtrlTplImportPlugin", "initImportData");

        try {
            List<Long> hasPermissionOrg = (List)this.tempCache.get("hasPermissionOrg");
            if (hasPermissionOrg == null) {
                hasPermissionOrg = BillImportHelper.getHasPermissionOrg(this.getModel().getDataEntityType().getName(), "01");
                this.tempCache.put("hasPermissionOrg", hasPermissionOrg);
            }
        } catch (Throwable ex) {
            throwable = ex;
            throw ex;
        } finally {
            // The trace span is closed on every exit. If the body threw, a failure while closing
            // is attached as suppressed, so the original exception is the one that propagates.
            if (ts != null) {
                if (throwable != null) {
                    try {
                        ts.close();
                    } catch (Throwable closeEx) {
                        throwable.addSuppressed(closeEx);
                    }
                } else {
                    ts.close();
                }
            }

        }

    }

    /**
     * Runs the permission and content checks for one imported bill. A bill with no resolvable org
     * is only logged, not cancelled, so it continues into the import.
     */
    public void beforeImportData(BeforeImportDataEventArgs args) {
        Throwable throwable = null;
        TraceSpan ts = Tracer.create("PlanAllowCtrlTplImportPlugin", "beforeImportData");

        try {
            DynamicObject org = BillImportHelper.getBaseDataFromCache(args.getSourceData(), "org", "bos_org", "id,name,fissale,fispurchase", (QFilter)null, this.tempCache);
            if (org == null) {
                log.info(" org is null ");
            } else {
                List<Long> hasPermissionOrg = (List)this.tempCache.get("hasPermissionOrg");
                // An absent permission list cancels the bill just as a non-matching org does. The
                // message shows the org's number.
                if (hasPermissionOrg != null && hasPermissionOrg.contains(org.getPkValue())) {
                    JSONArray entryentityVal = (JSONArray)args.getSourceData().get("entryentity");
                    // A missing or empty entry array cancels the bill with no message, because
                    // setImportCancel skips blank text.
                    if (entryentityVal != null && entryentityVal.size() > 0) {
                        String controldimension = (String)args.getSourceData().get("controldimension");
                        // Each validator has already cancelled the bill before it returns false.
                        // The empty else-if bodies therefore only stop the chain: a material-group
                        // failure skips the department and operator checks.
                        if (controldimension == null) {
                            this.setImportCancel(args, String.format(ResManager.loadKDString("请录入控制维度。", "PlanAllowCtrlTplImportPlugin_1", "mpscmm-msbd-basedata", new Object[0])));
                        } else if (!this.validateMaterialGroup(controldimension, entryentityVal, args, org)) {
                        } else if (!this.validateDept(controldimension, entryentityVal, args, org)) {
                        } else if (this.validateOperator(controldimension, entryentityVal, args, org)) {
                        }
                    } else {
                        this.setImportCancel(args, (String)null);
                    }
                } else {
                    this.setImportCancel(args, String.format(ResManager.loadKDString("用户不在组织“%s”权限范围内。", "PlanAllowCtrlTplImportPlugin_0", "mpscmm-msbd-basedata", new Object[0]), org.get("number")));
                }
            }
        } catch (Throwable ex) {
            throwable = ex;
            throw ex;
        } finally {
            if (ts != null) {
                if (throwable != null) {
                    try {
                        ts.close();
                    } catch (Throwable closeEx) {
                        throwable.addSuppressed(closeEx);
                    }
                } else {
                    ts.close();
                }
            }

        }

    }

    private boolean validateOperator(String controldimension, JSONArray entryentityVal, BeforeImportDataEventArgs args, DynamicObject org) {
        Object operatorgroupobj = null;
        Object operatorobj = null;
        // For dimensions outside "operctrl", every row's operator is set to null (only when the
        // key is present) and the check passes. No operator from the file reaches the bill for
        // such dimensions.
        if (!conDimensCtrlMap.get("operctrl").contains(controldimension)) {
            Iterator rowIterator = entryentityVal.iterator();

            while(rowIterator.hasNext()) {
                Object entry = rowIterator.next();
                JSONObject jsonObject = (JSONObject)entry;
                if (jsonObject.containsKey("operator")) {
                    jsonObject.put("operator", (Object)null);
                }
            }

            return true;
        } else {
            // Only operator groups whose operatorgrouptype is "JHZ" and that pass the org's
            // base-data filter are loaded.
            QFilter operatorgroupTypeFilter = new QFilter("operatorgrouptype", "=", "JHZ");
            QFilter operatorgroupOrgFilter = BillImportHelper.getBaseDataOrgFilterFromCache(org, "operatorgroup", "bd_operatorgroup", this.tempCache);
            Map<Object, DynamicObject> operatorgroups = null;
            // The loaded groups are cached per org, for example under "100_operatorgroupsinfo", so
            // the query runs once per org for this plugin instance.
            Object operatorgroupsinfo = this.tempCache.get(org.getPkValue() + "_" + "operatorgroupsinfo");
            if (operatorgroupsinfo != null) {
                operatorgroups = (Map)operatorgroupsinfo;
            } else {
                operatorgroups = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", "id,operator,operatornumber,operatorname,invalid", new QFilter[]{operatorgroupTypeFilter, operatorgroupOrgFilter});
                this.tempCache.put(org.getPkValue() + "_" + "operatorgroupsinfo", operatorgroups);
            }

            // Keyed by group number. transOperatorInfoToMap keeps its own per-org cache, so only
            // the groups passed on the first call for an org ever shape the map.
            Map<String, Map<String, Object>> OperInfoMap = this.transOperatorInfoToMap(operatorgroups, org, this.tempCache);
            Iterator rowIterator = entryentityVal.iterator();

            while(rowIterator.hasNext()) {
                Object obj = rowIterator.next();
                JSONObject jsonObject = (JSONObject)obj;
                operatorgroupobj = jsonObject.get("operatorgroup");
                operatorobj = jsonObject.get("operator");
                // format4ImportAndApi turns each imported reference into a map. Its "importprop"
                // entry names the key under which the imported value is stored, so
                // map.get(map.get("importprop")) reads the value the file supplied.
                Map<?, ?> operatorGroupMap = BillImportHelper.format4ImportAndApi(operatorgroupobj);
                Map<?, ?> operatorMap = BillImportHelper.format4ImportAndApi(operatorobj);
                // Case where both group and operator are given. The group's value must be a number
                // key of OperInfoMap, otherwise the bill is cancelled. A group with no imported
                // value is not rejected here.
                if (operatorGroupMap != null && operatorMap != null) {
                    if (operatorGroupMap != null && operatorGroupMap.get(operatorGroupMap.get("importprop")) != null && !OperInfoMap.containsKey(operatorGroupMap.get(operatorGroupMap.get("importprop")))) {
                        this.setImportCancel(args, String.format(ResManager.loadKDString("计划组“%s”不是组织范围内的计划组。", "PlanAllowCtrlTplImportPlugin_2", "mpscmm-msbd-basedata", new Object[0]), operatorGroupMap.get(operatorGroupMap.get("importprop"))));
                        return false;
                    }

                    boolean isCheck = false;
                    // The operator is looked up only in the entry rows of the named group. A match
                    // marked invalid cancels the bill. A valid match replaces the row's operator
                    // with a map holding just "id", the matched row's primary key. With no match,
                    // or when the group had no value and so equals no key, isCheck stays false and
                    // the bill is cancelled. A row whose operator carries no imported value passes
                    // unchanged.
                    if (operatorMap != null && operatorMap.get(operatorMap.get("importprop")) != null) {
                        Iterator<Entry<String, Map<String, Object>>> infoIterator = OperInfoMap.entrySet().iterator();

                        while(infoIterator.hasNext()) {
                            Entry<String, Map<String, Object>> entry = infoIterator.next();
                            if (entry.getKey().equals(operatorGroupMap.get(operatorGroupMap.get("importprop")))) {
                                List<DynamicObject> operatorList = (List)entry.getValue().get("operator");
                                DynamicObject operator = this.checkOperNumberIsExist(operatorList, operatorMap);
                                if (operator != null) {
                                    Boolean invalid = (Boolean)operator.get("invalid");
                                    if (invalid) {
                                        this.setImportCancel(args, String.format(ResManager.loadKDString("计划员“%s”不是组织范围内有效的计划员。", "PlanAllowCtrlTplImportPlugin_3", "mpscmm-msbd-basedata", new Object[0]), operatorMap.get(operatorMap.get("importprop"))));
                                        return false;
                                    }

                                    Map<String, Object> newOperator = new HashMap(16);
                                    newOperator.put("id", operator.getPkValue());
                                    jsonObject.put("operator", newOperator);
                                    isCheck = true;
                                    break;
                                }
                            }
                        }

                        if (!isCheck) {
                            this.setImportCancel(args, String.format(ResManager.loadKDString("计划员“%1$s”不是计划组“%2$s”下的计划员。", "PlanAllowCtrlTplImportPlugin_4", "mpscmm-msbd-basedata", new Object[0]), operatorMap.get(operatorMap.get("importprop")), operatorGroupMap.get(operatorGroupMap.get("importprop"))));
                            return false;
                        }
                    }
                } else if (operatorMap != null) {
                    boolean isCheck = false;
                    Iterator<Entry<String, Map<String, Object>>> infoIterator = OperInfoMap.entrySet().iterator();

                    while(infoIterator.hasNext()) {
                        Entry<String, Map<String, Object>> entry = infoIterator.next();
                        List<DynamicObject> operatorList = (List)entry.getValue().get("operator");
                        DynamicObject operator = this.checkOperNumberIsExist(operatorList, operatorMap);
                        DynamicObject operatorGroup = (DynamicObject)entry.getValue().get("operatorgroup");
                        if (operator != null) {
                            Boolean invalid = (Boolean)operator.get("invalid");
                            if (!invalid) {
                                Map<String, Object> newOperator = new HashMap(16);
                                newOperator.put("id", operator.getPkValue());
                                jsonObject.put("operator", newOperator);
                                Map<String, Object> newOperatorGroup = new HashMap(16);
                                newOperatorGroup.put("id", operatorGroup.getPkValue());
                                jsonObject.put("operatorgroup", newOperatorGroup);
                                isCheck = true;
                                break;
                            }
                        }
                    }

                    if (!isCheck) {
                        this.setImportCancel(args, String.format(ResManager.loadKDString("计划员“%s”没有可以匹配的计划组。", "PlanAllowCtrlTplImportPlugin_5", "mpscmm-msbd-basedata", new Object[0]), operatorMap.get(operatorMap.get("importprop"))));
                        return false;
                    }
                }
            }

            return true;
        }
    }

    /**
     * Runs only for bills that passed beforeImportData. It clears imported entry fields that the
     * control dimension does not use.
     */
    public void afterImportData(ImportDataEventArgs args) {
        Throwable throwable = null;
        TraceSpan ts = Tracer.create("PlanAllowCtrlTplImportPlugin", "afterImportData");

        try {
            // A missing dimension becomes the string "null" through String.valueOf and is still
            // passed to initControlDimensionData.
            String controldimension = String.valueOf(args.getSourceData().get("controldimension"));
            Map<String, String> map = PlanAllowCtrlOpHelper.initControlDimensionData(controldimension);
            JSONArray entryentitty = (JSONArray)args.getSourceData().get("entryentity");
            if (entryentitty == null || entryentitty.size() <= 0) {
                return;
            }

            // Only the first source row's keys are used, so a key that appears only in later rows
            // is never cleared. When that first row has a non-null operator, "operatorgroup" is
            // left out of the set, so the group filled in by validateOperator is not cleared.
            Set<String> set = ((JSONObject)entryentitty.get(0)).keySet();
            if (set.contains("operator") && ((JSONObject)entryentitty.get(0)).get("operator") != null) {
                set.remove("operatorgroup");
            }

            // Keeps the keys that are not among the mapping's values. For example, first-row keys
            // {a, b} with mapping values {a} give {b}, and b is then nulled on every bill entry.
            Set<String> keySet = (Set)set.stream().filter((x) -> {
                return !map.values().contains(x);
            }).collect(Collectors.toSet());
            // The fields are cleared on the model's entry rows, not in the source JSON.
            DynamicObjectCollection billentrys = (DynamicObjectCollection)this.getModel().getValue("entryentity");
            Iterator billentryIterator = billentrys.iterator();

            while(billentryIterator.hasNext()) {
                DynamicObject billentry = (DynamicObject)billentryIterator.next();
                Set<String> tempSet = (Set)keySet.stream().filter((x) -> {
                    // Only properties that exist on the entry's type are set. A source key with no
                    // matching property is ignored instead of being set on the entry.
                    return billentry.getDynamicObjectType().getProperties().containsKey(x);
                }).collect(Collectors.toSet());
                Iterator keyIterator = tempSet.iterator();

                while(keyIterator.hasNext()) {
                    String key = (String)keyIterator.next();
                    billentry.set(key, (Object)null);
                }
            }
        } catch (Throwable ex) {
            throwable = ex;
            throw ex;
        } finally {
            if (ts != null) {
                if (throwable != null) {
                    try {
                        ts.close();
                    } catch (Throwable closeEx) {
                        throwable.addSuppressed(closeEx);
                    }
                } else {
                    ts.close();
                }
            }

        }

    }

    /**
     * Applies only to "DEPT_MATER" and "DEPT_MATERGRP". Every row must name a department that has
     * an imported value, resolves in bos_org, and has an id among the org's related departments.
     * Any other row cancels the bill.
     */
    private boolean validateDept(String controldimension, JSONArray entryentityVal, BeforeImportDataEventArgs args, DynamicObject org) {
        Object dept = null;
        if (conDimensCtrlMap.get("deptctrl").contains(controldimension)) {
            // The org's primary key is cast to Long here, so a key of any other type would fail
            // the cast.
            Long orgId = (Long)org.getPkValue();
            List<Long> deptIDs = null;
            Object deptidinfo = this.tempCache.get(org.getPkValue() + "_" + "deptidinfo");
            if (deptidinfo != null) {
                deptIDs = (List)deptidinfo;
            } else {
                // The department id list is fetched once per org and cached under
                // "<orgId>_deptidinfo", so later rows and bills reuse it.
                deptIDs = OrgHelper.getAllToOrg("15", "01", orgId, true);
                this.tempCache.put(org.getPkValue() + "_" + "deptidinfo", deptIDs);
            }

            Iterator rowIterator = entryentityVal.iterator();

            while(rowIterator.hasNext()) {
                Object obj = rowIterator.next();
                boolean isCheck = false;
                JSONObject jsonObject = (JSONObject)obj;
                dept = jsonObject.get("dept");
                Map<?, ?> deptMap = BillImportHelper.format4ImportAndApi(dept);
                DynamicObject deptObj = BillImportHelper.getBaseDataFromCache(jsonObject, "dept", "bos_org", "id", (QFilter)null, this.tempCache);
                // All five conditions must hold. A row without a department fails, and its message
                // then shows an empty name because deptMap is null.
                if (deptMap != null && deptMap.get(deptMap.get("importprop")) != null && deptIDs != null && deptObj != null && deptIDs.contains(deptObj.getPkValue())) {
                    isCheck = true;
                }

                if (!isCheck) {
                    this.setImportCancel(args, String.format(ResManager.loadKDString("计划部门“%s”不是组织范围内的计划部门。", "PlanAllowCtrlTplImportPlugin_6", "mpscmm-msbd-basedata", new Object[0]), deptMap == null ? "" : deptMap.get(deptMap.get("importprop"))));
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Applies only to the three "_MATERGRP" dimensions. A row with no material-group value passes.
     * A row whose value is not a group number available to the org cancels the bill.
     */
    private boolean validateMaterialGroup(String controldimension, JSONArray entryentityVal, BeforeImportDataEventArgs args, DynamicObject org) {
        Object materialgroup = null;
        if (!conDimensCtrlMap.get("materialgrpctrl").contains(controldimension)) {
            return true;
        } else {
            Iterator rowIterator = entryentityVal.iterator();

            while(rowIterator.hasNext()) {
                Object obj = rowIterator.next();
                JSONObject jsonObject = (JSONObject)obj;
                materialgroup = jsonObject.get("materialgroup");
                Map<?, ?> materialgroupMap = BillImportHelper.format4ImportAndApi(materialgroup);
                // Called inside the loop, but getObjGrpByOrg answers from tempCache after the
                // first call for an org, so the groups are loaded once per org.
                Set<String> materialGrp = this.getObjGrpByOrg("bd_material", (Long)org.getPkValue(), this.tempCache);
                if (materialgroupMap != null && materialgroupMap.get(materialgroupMap.get("importprop")) != null && !materialGrp.contains(materialgroupMap.get(materialgroupMap.get("importprop")))) {
                    this.setImportCancel(args, String.format(ResManager.loadKDString("物料分类“%s”不是组织可用的物料分类。", "PlanAllowCtrlTplImportPlugin_7", "mpscmm-msbd-basedata", new Object[0]), materialgroupMap.get(materialgroupMap.get("importprop"))));
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Marks the bill cancelled and adds the message at position (0, 0) only when it is non-blank.
     * It also disables afterImportData, so a rejected bill's fields are never cleared.
     */
    private void setImportCancel(BeforeImportDataEventArgs args, String message) {
        args.setCancel(true);
        if (!StringUtils.isBlank(message)) {
            args.addCancelMessage(0, 0, message);
        }

        args.setFireAfterImportData(false);
    }

    /**
     * Returns the numbers of the groups of "<entity>group" (bd_material gives bd_materialgroup)
     * whose createorg is the org or one of the org ids from getGroupOrgId. The result is cached
     * per org and entity, for example under "100_bd_materialobjgrpbyorg".
     */
    private Set<String> getObjGrpByOrg(String entity, Long orgID, Map<String, Object> tempCache) {
        Object s = tempCache.get(orgID + "_" + entity + "objgrpbyorg");
        if (s != null) {
            return (Set)s;
        } else {
            Set<Long> groupOrgId = BillImportHelper.getGroupOrgId(entity, orgID);
            // The org itself is added so that groups it created are also counted as available.
            groupOrgId.add(orgID);
            QFilter qFilter = new QFilter("createorg", "in", groupOrgId);
            Map<Object, DynamicObject> groups = BusinessDataServiceHelper.loadFromCache(entity + "group", "number", new QFilter[]{qFilter});
            Set<String> set = new HashSet(20);
            Iterator groupIterator = groups.values().iterator();

            while(groupIterator.hasNext()) {
                DynamicObject object = (DynamicObject)groupIterator.next();
                set.add((String)object.get("number"));
            }

            tempCache.put(orgID + "_" + entity + "objgrpbyorg", set);
            return set;
        }
    }

    /**
     * Builds, per org, a map from group number to {"operator": the group's entry rows,
     * "operatorgroup": the group object}. Two groups with the same number leave only the one
     * iterated last. Once the result is cached, the operatorgroups argument is ignored for that
     * org.
     */
    private Map<String, Map<String, Object>> transOperatorInfoToMap(Map<Object, DynamicObject> operatorgroups, DynamicObject org, Map<String, Object> tempCache) {
        Object transoperatorinfo = tempCache.get(org.getPkValue() + "_" + "transoperatorinfo");
        if (transoperatorinfo != null) {
            return (Map)transoperatorinfo;
        } else {
            Map<String, Map<String, Object>> resMap = new HashMap(4);
            Iterator groupIterator = operatorgroups.values().iterator();

            while(groupIterator.hasNext()) {
                DynamicObject operatorGroup = (DynamicObject)groupIterator.next();
                DynamicObjectCollection entryentity = operatorGroup.getDynamicObjectCollection("entryentity");
                Map<String, Object> tempMap = new HashMap();
                List<Object> operatorlist = new ArrayList();
                Iterator operatorIterator = entryentity.iterator();

                while(operatorIterator.hasNext()) {
                    DynamicObject operator = (DynamicObject)operatorIterator.next();
                    operatorlist.add(operator);
                }

                tempMap.put("operator", operatorlist);
                tempMap.put("operatorgroup", operatorGroup);
                resMap.put(operatorGroup.getString("number"), tempMap);
            }

            tempCache.put(org.getPkValue() + "_" + "transoperatorinfo", resMap);
            return resMap;
        }
    }

    // Returns the last operator row whose import property or operator id matches the imported value.
    private DynamicObject checkOperNumberIsExist(List<DynamicObject> list, Map<?, ?> operatorMap) {
        DynamicObject obj = null;
        if (list != null && list.size() != 0) {
            Object importprop = operatorMap.get("importprop");
            Iterator operatorIterator = list.iterator();

            while(operatorIterator.hasNext()) {
                DynamicObject operator = (DynamicObject)operatorIterator.next();
                DynamicObject operatorinfo = operator.getDynamicObject("operator");
                // A row matches when its property named by importprop equals the imported value,
                // or when its operator's primary key equals that value. "0" is compared when the
                // row has no operator. For example, with importprop "operatornumber" and value
                // "P01", a row whose operatornumber is "P01" matches. The loop never breaks, so a
                // later match replaces an earlier one. The imported value is dereferenced
                // directly, so it must not be null.
                if (!operatorMap.get(importprop).equals(operator.getString((String)importprop)) && !operatorMap.get(importprop).equals(operatorinfo != null ? operatorinfo.getPkValue() : "0")) {
                    continue;
                }
                obj = operator;
            }

            return obj;
        } else {
            return null;
        }
    }

    static {
        // This relies on conDimensCtrlMap and deptCtrlList already being set by their field
        // initializers. Java runs those before this block because they appear earlier in the
        // class.
        conDimensCtrlMap.put("deptctrl", deptCtrlList);
        OperCtrlList = Arrays.asList("OPER_MATER", "OPER_MATERGRP");
        conDimensCtrlMap.put("operctrl", OperCtrlList);
        OperGrpCtrlList = Arrays.asList("OPERGRP_MATER", "OPERGRP_MATERGRP");
        conDimensCtrlMap.put("opergrpctrl", OperGrpCtrlList);
        MaterialCtrlList = Arrays.asList("OPER_MATER", "OPERGRP_MATER", "DEPT_MATER");
        conDimensCtrlMap.put("materialctrl", MaterialCtrlList);
        MaterialGrpCtrlList = Arrays.asList("OPER_MATERGRP", "OPERGRP_MATERGRP", "DEPT_MATERGRP");
        conDimensCtrlMap.put("materialgrpctrl", MaterialGrpCtrlList);
    }
}
