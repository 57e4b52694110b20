/*
 * Rejects a quote factor when another audited, enabled quote factor already exists for the same
 * quote bill and price position. It first groups the batch by quote-bill key and rejects every
 * entity whose quote bill occurs more than once in the batch. It then queries plat_quotefactor
 * once for the remaining bills and compares "bill__position" keys against the stored rows. A match
 * is not reported when the entity's own id is among the returned ids.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.quote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Content: 取价因素--校验器
 */
public class QuoteFactorValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Maps each quote-bill primary key to a list with one element per batch entity that
        // references it; only the list size is used.
        Map<String, List<String>> stringListHashMap = new HashMap<>(16);
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        List<String> quotebillname = new ArrayList<>();
        List<String> DBquotebillname = new ArrayList<>();
        ArrayList<ExtendedDataEntity> extendedDataEntities = new ArrayList<>();
        Map<String, String> StringHashMap = new HashMap<>(16);
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            DynamicObject quotebill = bill.getDynamicObject("quotebill");
            // The quote bill must be set and its primary key must be a String, or this cast and
            // the calls on it fail.
            String pkValue = (String) quotebill.getPkValue();
            boolean exists = stringListHashMap.containsKey(pkValue);
            List<String> strings = new ArrayList<>();
            if (exists) {
                strings = stringListHashMap.get(pkValue);
            }
            strings.add(pkValue);
            stringListHashMap.put(pkValue, strings);
        }

        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            DynamicObject quotebill = bill.getDynamicObject("quotebill");
            String pkValue = (String) quotebill.getPkValue();
            List<String> list = stringListHashMap.get(pkValue);
            // Every entity that shares a quote bill with another one in the batch is rejected, not
            // just the later ones; for example, bills A, A, B reject both A entities and only B
            // continues.
            if (list.size() > 1) {
                this.addMessage(data, ResManager.loadKDString("相同取价单据记录，请分别操作。",
                        "QuoteFactorValidator_0", "mpscmm-msbd-pricemodel", new Object[0]), ErrorLevel.Error);
                continue;
            }
            quotebillname.add(pkValue);
            extendedDataEntities.add(data);
        }

        // The query keeps only enabled, audited ("C") rows whose quote bill belongs to an entity
        // that passed the batch check.
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("quotebill", "in", quotebillname));
        DynamicObjectCollection plat_quotefactor = QueryServiceHelper.query("plat_quotefactor", "id,quotebill,priceposition", new QFilter[]{filter});
        for (DynamicObject dynamicObject : plat_quotefactor) {
            String quotebill = dynamicObject.getString("quotebill");
            String pricePostion = dynamicObject.getString("priceposition");
            String pkValue = dynamicObject.getString("id");
            // Builds the same "bill__position" key as the loop below, so bill X at position 1
            // becomes "X__1".
            DBquotebillname.add(new StringBuilder(quotebill)
                    .append("__").append(pricePostion).toString());
            // Maps each returned row id to its quote bill; only the key set is used, by
            // checkIsCurrent.
            StringHashMap.put(pkValue, quotebill);
        }
        String operateKey = getOperateKey();
        for (ExtendedDataEntity data : extendedDataEntities) {
            DynamicObject bill = data.getDataEntity();
            DynamicObject quotebill = bill.getDynamicObject("quotebill");
            String status = bill.getString("status");
            String number = (String) quotebill.getPkValue();
            String pricePostion = bill.getString("priceposition");
            String unikey = new StringBuilder(number).append("__").append(pricePostion).toString();
            // This check fires for records whose status is already "C" whatever the operation, and
            // the next one fires for the audit operation; both add the same message, so one record
            // can receive it twice.
            if(StringUtils.equals("C", status) && DBquotebillname.contains(unikey)
                    && !checkIsCurrent(StringHashMap, data)){
                this.addMessage(data,
                        ResManager.loadKDString("同一取价单据的同一取价位置仅允许存在一条已审核且可用状态的数据。",
                        "QuoteFactorValidator_1", "mpscmm-msbd-pricemodel", new Object[0])
                        , ErrorLevel.Error);
            }
            if(StringUtils.equals("audit", operateKey) && DBquotebillname.contains(unikey)
                    && !checkIsCurrent(StringHashMap, data)){
                this.addMessage(data,
                        ResManager.loadKDString("同一取价单据的同一取价位置仅允许存在一条已审核且可用状态的数据。",
                                "QuoteFactorValidator_1", "mpscmm-msbd-pricemodel", new Object[0])
                        , ErrorLevel.Error);
            }
        }
    }

    /**
     * Returns true when the entity's own id is among all ids returned by the query, not only the
     * row whose key matched, and a true result means no conflict is reported.
     */
    private boolean checkIsCurrent(Map<String, String> map, ExtendedDataEntity data){
        DynamicObject bill = data.getDataEntity();
        String number = bill.getString("id");
        return map.containsKey(number);
    }
}
