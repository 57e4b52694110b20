/*
 * Evaluates a CRCondition against one bill, deciding whether the formula is checked on the bill
 * header or on every row of an entry. Each overload rebuilds the full formula from the entity
 * metadata. The first evaluates it directly with the formula engine on a map of field values. The
 * others compile it through ConditionCompilerInfo and run it on a RowDataModel bound to one row.
 * For entry-level checks every row must pass for the bill to pass, and an entry with no rows
 * passes. The array overload performs no check.
 */
package kd.mpscmm.msbd.algox.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.mpscmm.msbd.algox.common.info.ConditionCompilerInfo;

public class ConditionAnalysisHelper {

    /**
     *  条件解析执行公式
     */
    public static boolean doExeCondition(String entityNumber, DynamicObject bill, CRCondition condition) {
        // The owning entity is found by looking for an entity that declares one of the formula's
        // variables. The inner break only leaves the variable loop, so every entity is still
        // visited and a later match replaces an earlier one.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        String preCondition = condition.buildFullFormula(dataEntityType);
        String[] vars = FormulaEngine.extractVariables(preCondition);
        Expr expr = FormulaEngine.parseFormula(preCondition);
        EntityType entity = null;
        String entityName = null;
        Set<Map.Entry<String, EntityType>> entries = dataEntityType.getAllEntities().entrySet();
        for (Map.Entry<String, EntityType> entry : entries) {
            for (String var : vars) {
                EntityType value = entry.getValue();
                IDataEntityProperty varLeft = value.findProperty(var);
                if (varLeft != null) {
                    entity = (EntityType) varLeft.getParent();
                    entityName = entity.getName();
                    break;
                }
            }
        }
        HashMap<String, Object> varValueMap = new HashMap<>();
        // For a header-level condition the variables are read straight from the bill and the
        // formula runs once.
        if (entity instanceof BillEntityType) {
            for (String var : vars) {
                Object o = bill.get(var);
                varValueMap.put(var, o);
            }
            return (boolean) FormulaEngine.execExcelFormula(expr, varValueMap);
        } else {
            // For an entry-level condition each row refills the same map, overwriting the previous
            // row's values. Every row is evaluated even after one fails, and a bill with no rows
            // returns true.
            DynamicObjectCollection collection = bill.getDynamicObjectCollection(entityName);
            boolean flag = true;
            for (DynamicObject entry : collection) {
                for (String var : vars) {
                    Object o = entry.get(var);
                    varValueMap.put(var, o);
                }
                Boolean result = (Boolean) FormulaEngine.execExcelFormula(expr, varValueMap);
                if (!result) {
                    flag = false;
                }
            }
            return flag;
        }
    }

    /**
     * 按行对象上下文的方式执行条件
     */
    public static boolean doExeCondition(CRCondition condition, String entityNumber, DynamicObject bill) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        String preCondition = condition.buildFullFormula(dataEntityType);
        // A condition that yields no formula counts as not met.
        if (preCondition == null) {
            return false;
        }
        String[] vars = FormulaEngine.extractVariables(preCondition);
        BillEntityType billEntityType = (BillEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
        Set<Map.Entry<String, EntityType>> entries = billEntityType.getAllEntities().entrySet();
        //单据标识、明细标识
        String entrySymbol = null;
        String billSymbol = null;
        boolean entryFlag = false;
        // Keys containing _lk are skipped. The scan stops at the first entry entity that declares
        // any formula variable. The header key is only needed when no entry matched, and in that
        // case every entity has been visited.
        for (Map.Entry<String, EntityType> entry : entries) {
            EntityType value = entry.getValue();
            if (entry.getKey().contains("_lk")) {
                continue;
            }
            if (value instanceof BillEntityType) {
                billSymbol = entry.getKey();
            }
            if (value instanceof EntryType) {
                entrySymbol = entry.getKey();
                for (String var : vars) {
                    IDataEntityProperty varLeft = value.findProperty(var);
                    if (varLeft != null) {
                        entryFlag = true;
                        break;
                    }
                }
            }
            if (entryFlag)
                break;
        }
        // The compiled condition is built once and reused for each row.
        ConditionCompilerInfo conditionCompilerInfo = new ConditionCompilerInfo(condition, entityNumber);
        if (entryFlag) {
            //如果有分录则循环分录判断条件
            DynamicObjectCollection billEntry = bill.getDynamicObjectCollection(entrySymbol);
            boolean flag = true;
            // Rows are checked in order and the first failing row ends the scan; a fresh
            // RowDataModel is bound to each row.
            for (DynamicObject row : billEntry) {
                RowDataModel rowDataModel = new RowDataModel(entrySymbol, billEntityType);
                rowDataModel.setRowContext(row);
                boolean result = conditionCompilerInfo.doExeContion(rowDataModel);
                if (!result) {
                    flag = false;
                    break;
                }
            }
            return flag;
        } else {
            //如果没有分录则直接判断条件
            RowDataModel rowDataModel = new RowDataModel(billSymbol, billEntityType);
            rowDataModel.setRowContext(bill);
            return conditionCompilerInfo.doExeContion(rowDataModel);
        }
    }

    /**
     *
     * @param entityNumber 实体标识
     * @param bill  单据对象
     * @param condition 传入的条件
     * @param billSymbol 对应分录标识
     * @return 得到的执行结果，
     */
    public static boolean doExeCondition(String entityNumber, DynamicObject bill, CRCondition condition, String billSymbol) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        String preCondition = condition.buildFullFormula(dataEntityType);
        if (preCondition == null) {
            return false;
        }
        BillEntityType billEntityType = (BillEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
        ConditionCompilerInfo conditionCompilerInfo = new ConditionCompilerInfo(condition, entityNumber);
        Set<Map.Entry<String, EntityType>> entries = billEntityType.getAllEntities().entrySet();
        //单据标识
        String entitySymbol = null;
        // Only the header key is needed from this scan, taken from the bill entity type whose key
        // lacks _lk.
        for (Map.Entry<String, EntityType> entry : entries) {
            EntityType value = entry.getValue();
            if (entry.getKey().contains("_lk")) {
                continue;
            }
            if (value instanceof BillEntityType) {
                entitySymbol = entry.getKey();
            }
        }
        // Example: billSymbol billentry evaluates the condition on each row of that entry and
        // returns false at the first failing row. An empty entry returns true.
        if (billSymbol != null && !"billhead".equals(billSymbol)) {
            //如果有分录则循环分录判断条件
            DynamicObjectCollection billEntry = bill.getDynamicObjectCollection(billSymbol);
            boolean flag = true;
            for (DynamicObject row : billEntry) {
                RowDataModel rowDataModel = new RowDataModel(billSymbol, billEntityType);
                rowDataModel.setRowContext(row);
                boolean result = conditionCompilerInfo.doExeContion(rowDataModel);
                if (!result) {
                    flag = false;
                    break;
                }
            }
            return flag;
        } else {
            //如果没有分录则直接判断条件
            RowDataModel rowDataModel = new RowDataModel(entitySymbol, billEntityType);
            rowDataModel.setRowContext(bill);
            return conditionCompilerInfo.doExeContion(rowDataModel);
        }

    }

    // 批量单据不做条件判断，直接返回true
    public static boolean doExeCondition(CRCondition condition, String entityNumber, DynamicObject[] bills) {
        return true;
    }

    private ConditionAnalysisHelper() {
    }
}
