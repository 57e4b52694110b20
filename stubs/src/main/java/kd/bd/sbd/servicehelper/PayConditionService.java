// Stand-in for another app (bd/sbd): the payment plan of a payment condition, from the store. A condition is a
// bd_paycondition object: basis ("B" = by amount, else by rate) and entry rows itemname (bos_assistantdata_detail),
// ispre, rate (%), amount, days (after the business date).
package kd.bd.sbd.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;
import standin.Values;

public class PayConditionService {

    /** One map per condition row: itemname (the item's id), date, ispre, rate and amount; by rate the amount is
     * total × rate / 100 (2 decimals), by amount the rate is amount × 100 / total. Empty when no such condition. */
    public List<Map<String, Object>> getPayPlanData(Long conditionId, Date bizTime, Object a, Object b, Object c,
            BigDecimal total) {
        List<Map<String, Object>> plan = new ArrayList<>();
        DynamicObject condition = Store.reference("bd_paycondition", conditionId);
        if (condition == null) {
            return plan;
        }
        boolean byAmount = "B".equals(condition.getString("basis"));
        BigDecimal sum = total == null ? BigDecimal.ZERO : total;
        for (DynamicObject row : condition.getDynamicObjectCollection("entry")) {
            Map<String, Object> item = new HashMap<>(8);
            item.put("itemname", Values.refPk(row, "itemname"));
            item.put("ispre", row.getBoolean("ispre"));
            BigDecimal rate = row.getBigDecimal("rate");
            BigDecimal amount = row.getBigDecimal("amount");
            if (byAmount) {
                rate = sum.signum() == 0 ? BigDecimal.ZERO
                        : amount.multiply(BigDecimal.valueOf(100)).divide(sum, 2, RoundingMode.HALF_UP);
            } else {
                amount = sum.multiply(rate).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
            }
            item.put("rate", rate);
            item.put("amount", amount);
            if (bizTime != null) {
                Calendar date = Calendar.getInstance();
                date.setTime(bizTime);
                date.add(Calendar.DAY_OF_MONTH, row.getInt("days"));
                item.put("date", date.getTime());
            }
            plan.add(item);
        }
        return plan;
    }
}
