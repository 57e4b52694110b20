/*
 * Holds the state shared by a recursive diff between a source bill and its edited copy. Subclass
 * constructors set the bills and the logged field names. compareDiff() then builds the field tree
 * and walks it, and getResultMap() returns what was collected.
 */
package kd.mpscmm.msbd.changemodel.business.xlog.comparator;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.changemodel.business.helper.XlogHelper;
import kd.mpscmm.msbd.changemodel.business.xlog.pojo.LevelFieldsInfo;
import kd.mpscmm.msbd.changemodel.business.xlog.pojo.LogEntryInfo;

public abstract class AbstractBillComparator {


    protected Set<String> logFields;

    protected DynamicObject srcBill;

    protected DynamicObject changeBill;

    /**
     * Gathers log entries from every recursion level in insertion order, under keys each subclass
     * chooses; a later entry with the same key replaces an earlier one.
     */
    protected Map<String, LogEntryInfo> resultMap = new LinkedHashMap<>(8);

    public void compareDiff(){
        LevelFieldsInfo levelFields = XlogHelper.getLevelFields(srcBill.getDataEntityType().getName(), logFields);

        // The header is given parent id "0", and the two whole bills also serve as the bills for
        // control-field lookups.
        this.compareDiff(levelFields,srcBill,changeBill, "0" , srcBill, changeBill);
    }

    abstract boolean compareDiff(LevelFieldsInfo levelFields, DynamicObject srcDyn, DynamicObject changeDyn,
                                 Object parentId);

    abstract boolean compareDiff(LevelFieldsInfo levelFields, DynamicObject srcDyn, DynamicObject changeDyn,
                                 Object parentId, DynamicObject srcBill, DynamicObject xBill);

    public Map<String, LogEntryInfo> getResultMap(){
        return this.resultMap;
    }
}
