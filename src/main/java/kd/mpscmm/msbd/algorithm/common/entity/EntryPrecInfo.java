/*
 * Collects the units of measure and currencies referenced by bill entries, loads their precisions
 * once, and rounds calculated results to match. For each configured model key, the add methods
 * read the key's control field from the entries. They sort each referenced object by its entity
 * type into a unit map or a currency map, keyed by primary key. loadPrecision must run after all
 * adds and before handleResultPrecision, because the mapper only knows the objects collected up to
 * that point. handleResultPrecision looks up the target field's control object on the bill model
 * and rounds the value with the matching precision.
 */
package kd.mpscmm.msbd.algorithm.common.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.algorithm.business.mapper.PrecisionMapper;
import kd.mpscmm.msbd.algorithm.common.utils.DynamicObjectUtils;
import kd.mpscmm.msbd.algorithm.model.bill.CalBillModelConfig;
import kd.mpscmm.msbd.algorithm.model.bill.FieldInfo;
import kd.sdk.mpscmm.msbd.algorithm.entity.ICalBillModel;

/**
 * 集中处理单据满足的精度信息
 */
public class EntryPrecInfo {

    /**
     * Mapping configuration used to turn model keys into field infos and their control fields.
     */
    private CalBillModelConfig config;

    /**
     * Holds the loaded precisions, keyed by kind ("qty", "price", "amount") and then by control
     * object id.
     */
    private PrecisionMapper precisionMapper = new PrecisionMapper();

    private Set<String> fieldInfos = new HashSet<>(16);

    /**
     * Units keyed by primary key; adding the same unit again overwrites its entry, so each unit is
     * loaded once.
     */
    private Map<Long, DynamicObject> unitInfos = new HashMap<>(16);

    private Map<Long, DynamicObject> currencyInfos = new HashMap<>(16);

    /**
     * The given set replaces the empty initial set, so a null argument makes both add methods
     * throw when they loop over it.
     */
    public EntryPrecInfo(CalBillModelConfig config, Set<String> fieldInfos) {
        this.config = config;
        this.fieldInfos = fieldInfos;
    }

    public void addPrecisionDataInfos(Collection<DynamicObject> entries) {
        // Fields without field info or without a control field carry no precision and are skipped.
        for (String modelKey : fieldInfos) {
            FieldInfo fieldInfo = this.config.getFieldInfoByModelKey(modelKey);
            if (fieldInfo == null) {
                continue;
            }
            if (fieldInfo.getControlFieldInfo() == null) {
                continue;
            }

            FieldInfo controlFieldInfo = fieldInfo.getControlFieldInfo();
            String controlValueType = null;
            for (DynamicObject entry : entries) {
                DynamicObject controlValue = DynamicObjectUtils.getValueFromEntry(entry, controlFieldInfo);
                if (controlValue == null) {
                    continue;
                }

                // The entity type is read only from the first non-null control value of each model
                // key and reused for the later entries, so those entries must all reference the
                // same type.
                if (controlValueType == null) {
                    controlValueType = controlValue.getDataEntityType().getName();
                }

                // The primary key is cast to Long, so a control object with another key type
                // throws ClassCastException.
                Long pkValue = (Long) controlValue.getPkValue();
                if ("bd_measureunits".equals(controlValueType)) {
                    unitInfos.put(pkValue, controlValue);
                } else if ("bd_currency".equals(controlValueType)) {
                    currencyInfos.put(pkValue, controlValue);
                }
            }
        }
    }

    /**
     * Single-entry form of addPrecisionDataInfos; it reads the entity type from every control
     * value instead of caching it.
     */
    public void addPrecisionDataInfo(DynamicObject entry) {
        for (String modelKey : fieldInfos) {
            FieldInfo fieldInfo = this.config.getFieldInfoByModelKey(modelKey);
            if (fieldInfo == null) {
                continue;
            }
            if (fieldInfo.getControlFieldInfo() == null) {
                continue;
            }
            FieldInfo controlFieldInfo = fieldInfo.getControlFieldInfo();
            DynamicObject controlValue = DynamicObjectUtils.getValueFromEntry(entry, controlFieldInfo);
            if (controlValue == null) {
                continue;
            }
            String controlValueType = controlValue.getDataEntityType().getName();
            Long pkValue = (Long) controlValue.getPkValue();
            if ("bd_measureunits".equals(controlValueType)) {
                unitInfos.put(pkValue, controlValue);
            } else if ("bd_currency".equals(controlValueType)) {
                currencyInfos.put(pkValue, controlValue);
            }
        }
    }

    /**
     * Price and amount precisions are both loaded from the same currency objects, under separate
     * kinds.
     */
    public void loadPrecision() {
        precisionMapper.load("qty", unitInfos.values());
        precisionMapper.load("price", currencyInfos.values());
        precisionMapper.load("amount", currencyInfos.values());
    }

    /**
     * Returns the value unchanged when the field is unmapped, has no control field, the model has
     * no control object, the field is not a price, amount or qty field, or no precision is known
     * for it.
     */
    public Object handleResultPrecision(ICalBillModel billModel,String targetField, Object value) {
        FieldInfo fieldInfo = this.config.getFieldInfoByModelKey(targetField);
        if (fieldInfo == null) {
            return value;
        }
        FieldInfo controlFieldInfo = fieldInfo.getControlFieldInfo();
        if (controlFieldInfo != null) {
            String fieldProp = fieldInfo.getFieldProp();
            Integer precision = null;
            DynamicObject controlObj = (DynamicObject) billModel.getValue(controlFieldInfo.getFieldKey());
            if(controlObj == null){
                return value;
            }
            Long controlDataId = (Long)controlObj.getPkValue();
            if ("price".equals(fieldProp)) {
                precision = precisionMapper.get("price", controlDataId);
            } else if ("amount".equals(fieldProp)) {
                precision = precisionMapper.get("amount", controlDataId);
            } else if ("qty".equals(fieldProp)) {
                precision = precisionMapper.get("qty", controlDataId);
            }
            if (precision != null) {
                // A precision was found, so the value must be a BigDecimal; with precision 2,
                // 2.345 becomes 2.35 and 3.14159 becomes 3.14 under HALF_UP.
                value = ((BigDecimal) value).setScale(precision, BigDecimal.ROUND_HALF_UP);
            }
        }
        return value;
    }

}
