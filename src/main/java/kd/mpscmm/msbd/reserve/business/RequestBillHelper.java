/*
 * Builds data-entity objects from parameter maps, optionally filling one entry collection from a
 * nested list of maps. It also reads a demand bill's id, entry id, bill identifier and number. For
 * the standard request bill these come from its stored bill_* fields; for any other bill they come
 * from the bill's own key, entity name and billno.
 */
package kd.mpscmm.msbd.reserve.business;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 需求单工具：参数 Map 转单据对象，需求单据/分录的业务主键
 */
public class RequestBillHelper {

    /** 标准需求单：业务单据信息在 bill_obj/bill_id/bill_no 与分录 billentry_id 中 */
    public static final String STD_REQUEST_BILL = "msmod_std_request_bill";

    private RequestBillHelper() {
    }

    /**
     * 每个 Map 生成一个实体对象；entryKey 不为空时，Map 中该键下的 Map 列表生成分录行
     */
    @SuppressWarnings("unchecked")
    public static List<DynamicObject> getDynamic4Map(Collection<Map<String, Object>> params, String entity, String entryKey) {
        // Output follows the iteration order of params, with one object per map.
        List<DynamicObject> result = new ArrayList<>(params.size());
        for (Map<String, Object> param : params) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
            for (Map.Entry<String, Object> value : param.entrySet()) {
                // The entry key is expanded only when its value is a Collection. Any other value
                // under that key is set as a plain field.
                if (entryKey != null && entryKey.equals(value.getKey()) && value.getValue() instanceof Collection) {
                    DynamicObjectCollection rows = obj.getDynamicObjectCollection(entryKey);
                    for (Object rowValue : (Collection<Object>) value.getValue()) {
                        DynamicObject row = rows.addNew();
                        // Each element must be a Map; any other type throws ClassCastException.
                        // Each map key is set as a field on the new entry row.
                        for (Map.Entry<String, Object> field : ((Map<String, Object>) rowValue).entrySet()) {
                            row.set(field.getKey(), field.getValue());
                        }
                    }
                } else {
                    obj.set(value.getKey(), value.getValue());
                }
            }
            result.add(obj);
        }
        return result;
    }

    /** 需求单据 id：标准需求单取 bill_id，业务单据取主键 */
    public static Object getBillId(DynamicObject bill) {
        if (STD_REQUEST_BILL.equals(bill.getDataEntityType().getName())) {
            return bill.get("bill_id");
        }
        return bill.getPkValue();
    }

    /** 需求分录 id：标准需求单取 billentry_id，业务单据取分录主键 */
    public static Object getEntryId(DynamicObject bill, DynamicObject entry) {
        if (STD_REQUEST_BILL.equals(bill.getDataEntityType().getName())) {
            return entry.get("billentry_id");
        }
        return entry.getPkValue();
    }

    /** 需求单据标识：标准需求单取 bill_obj，业务单据取实体名 */
    public static String getBillObj(DynamicObject bill) {
        if (STD_REQUEST_BILL.equals(bill.getDataEntityType().getName())) {
            Object billObj = bill.get("bill_obj");
            // bill_obj may hold a reference object, whose primary key is returned as a string, or
            // a plain value, which is read as a string.
            return billObj instanceof DynamicObject ? String.valueOf(((DynamicObject) billObj).getPkValue())
                    : bill.getString("bill_obj");
        }
        return bill.getDataEntityType().getName();
    }

    /** 需求单据编号：标准需求单取 bill_no，业务单据取 billno */
    public static String getBillNo(DynamicObject bill) {
        if (STD_REQUEST_BILL.equals(bill.getDataEntityType().getName())) {
            return bill.getString("bill_no");
        }
        // Returns null for entities that have no billno property instead of failing on the lookup.
        return bill.containsProperty("billno") ? bill.getString("billno") : null;
    }
}
