/*
 * Turns a JSON-serialized FilterCondition either into a QFilter for querying an entity or into a
 * formula evaluated against one loaded object. For evaluation, FilterBuilder compiles the
 * condition into a script. The script's variables are filled from the object through getProValue
 * or from current-language text, and FormulaEngine returns whether the object matches.
 * execExcelFormulaHasNoEntry picks the main-entity or entry variant by the object's type.
 */
package kd.mpscmm.msbd.reserve.business.strategy.engine.parser;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;

public class FilterParser {

    private static final Log logger = LogFactory.getLog(FilterParser.class);

    public static QFilter parseFilter(String jsonCondition, String entityName) {
        // A null or blank condition, and a condition that builds no filter, both become the
        // constant 1 = 1 filter, so callers always get a filter that matches every row.
        if (jsonCondition == null || jsonCondition.trim().isEmpty()) {
            return new QFilter("1","=",1);
        }
        FilterCondition condition = SerializationUtils.fromJsonString(jsonCondition, FilterCondition.class);
        FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityName), condition);
        fb.setUserService(new UserService());
        fb.buildFilter();
        QFilter filter = fb.getQFilter();
        if(filter == null) {
            filter = new QFilter("1","=",1);
        }
        return filter;
    }




    public static boolean execExcelFormula(String filterstr, DynamicObject data){
        MainEntityType entityType = (MainEntityType)data.getDataEntityType();
        FilterCondition condition = SerializationUtils.fromJsonString(filterstr, FilterCondition.class);
        FilterBuilder fb = new FilterBuilder(entityType, condition);
        // Only the first built script is used as the expression.
        String[] script = fb.buildFilterScript();
        BOSExpression expr = new BOSExpression(script[0]);

        Map<String, Object> ctx = new HashMap<>();
        Set<String> vars = expr.getVars();
        // An expression with no variables counts as a match without being evaluated.
        if(vars.isEmpty()){
            return true;
        }
        for(String var : vars) {
            String[] sp = var.split("\\.");
            IDataEntityProperty property = entityType.findProperty(sp[0]);
            // Each variable is resolved by its first path segment on the main entity. Entry
            // properties and unknown names are left out of the context.
            if (property != null && !(property instanceof EntryProp)) {
                //多语言字段取当前语言的值
                if(property instanceof MuliLangTextProp){
                    // Multi-language text is stored as the current-language value of the full
                    // variable path.
                    ctx.put(var, data.getLocaleString(var).getLocaleValue());
                    continue;
                }
                ctx.put(var, getProValue(var, data));
            }
        }
        // The formula result is cast to boolean, so the script must produce a boolean.
        boolean exec = (boolean)FormulaEngine.execExcelFormula(expr.getExpr(), ctx, null);
        if(logger.isDebugEnabled()){
            logger.debug("匹配结果" + exec);
        }
        return exec;
    }


    public static boolean execExcelFormulaByEntry(String filterstr, DynamicObject entry){
        EntryType entityType = (EntryType)entry.getDataEntityType();
        // The condition is built against the parent main entity, while variables are resolved on
        // the entry type. Each variable is looked up first by its first path segment and then by
        // its second, which covers variables prefixed with the entry name.
        MainEntityType parent = (MainEntityType)entityType.getParent();
        FilterCondition condition = SerializationUtils.fromJsonString(filterstr, FilterCondition.class);
        FilterBuilder fb = new FilterBuilder(parent, condition);
        String[] script = fb.buildFilterScript();
        BOSExpression expr = new BOSExpression(script[0]);

        Map<String, Object> ctx = new HashMap<>();
        Set<String> vars = expr.getVars();
        if(vars.isEmpty()){
            return true;
        }
        for(String var : vars) {
            String[] sp = var.split("\\.");
            IDataEntityProperty property = entityType.findProperty(sp[0]);
            if(property == null && sp.length > 1 ){
                property = entityType.findProperty(sp[1]);
            }
            if (property == null) {
                continue;
            }
            //多语言字段取当前语言的值
            if(property instanceof MuliLangTextProp){
                // Unlike the main-entity variant, multi-language text here is read by the
                // property's own name, not by the full variable path.
                ctx.put(var, entry.getLocaleString(property.getName()).getLocaleValue());
                continue;
            }
            ctx.put(var, getProValue(var, entry));
        }
        boolean exec = (boolean)FormulaEngine.execExcelFormula(expr.getExpr(), ctx, null);
        return exec;
    }

    public static boolean execExcelFormulaHasNoEntry(String filterstr, DynamicObject entry){
        if(entry.getDataEntityType() instanceof EntryType){
            return execExcelFormulaByEntry(filterstr, entry);
        }
        return execExcelFormula(filterstr, entry);
    }

    public static Object getProValue(String var, DynamicObject data) {
        // Walks a dotted path from data, skipping a leading segment equal to data's entity name.
        // Example: on an entry named billentry, billentry.material.number reads material and then
        // number from that object. A null value midway returns null, and a multi-language value is
        // reduced to its current-language text.
        String formId = data.getDataEntityType().getName();
        String[] sp = var.split("\\.");
        Object value = null;
        for(int i = 0; i< sp.length; i++) {
            if(i == 0) {
                if(formId.equals(sp[i])){
                    i++;
                }
                value = data.get(sp[i]);
            }else {
                // Every segment after the first expects the previous value to be a DynamicObject.
                if(value == null) {
                    return value;
                }
                value = ((DynamicObject) value).get(sp[i]);
            }
        }
        if(value instanceof OrmLocaleValue) {
            value = ((OrmLocaleValue) value).getLocaleValue();
        }
        return value;
    }
}
