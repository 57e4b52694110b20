/*
 * Looks up an organisation's exchange-rate setup, reads rates between two currencies and converts
 * amounts with them. getCurrencyAndExRateTable maps an accounting organisation to its company
 * through OrgHelper and asks the base-data service for that company's accounting info.
 * getExRateTable then loads the rate table record whose id sits in that info. The rate lookups
 * return ONE for the same currency, ZERO when any argument is missing, and otherwise ask the
 * base-data service. convert applies a rate as a multiplier or a divisor, depending on the quote
 * direction.
 */
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mpscmm.msbd.common.enums.ExchangeTypeEnum;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;

public class CurrencyHelper {
    /***
     * 根据核算组织id查询币别和汇率表
     */
    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        if (orgId == null) {
            return null;
        }
        // Accounting info is keyed by the company found for the organisation, not by the
        // organisation itself; if no company or company id comes back, the method returns null.
        Map<String, Object> mapOrg = OrgHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
        Map<String, Long> map = null;
        if (mapOrg != null && mapOrg.get("id") != null) {
            map = BaseDataServiceHelper.getBaseAccountingInfo((Long)mapOrg.get("id"));
        }

        return map;
    }

    /**根据组织获取汇率表**/
    public static DynamicObject getExRateTable(Long orgId){
        DynamicObject exchangeRateTable = null;
        if(orgId != null){
            Map<String, Long> map = getCurrencyAndExRateTable(orgId);
            //根据id获取汇率表对象
            if(map != null && map.get("exchangeRateTableID") != null){
                // Loads the full bd_exratetable record by the "exchangeRateTableID" entry; an info
                // map without that key leaves the result null.
                exchangeRateTable = BusinessDataServiceHelper.loadSingle(map.get("exchangeRateTableID") ,"bd_exratetable");
            }
        }
        return exchangeRateTable;
    }


    /**
     * 获取币别对于的汇率值
     *srcCurId  源币别
     *
     * tarCurId  目标币别
     *
     * exRateTableId 汇率表
     *
     * date  日期
     *
     */
    public static BigDecimal getExChangeRate(Long srcCurId, Long tarCurId, Long exRateTableId, Date date) {
        // ZERO here means "no rate", and convert turns a zero rate into a zero amount, so a
        // missing argument quietly yields zero amounts downstream.
        BigDecimal exchangeRate = BigDecimal.ZERO;
        if (srcCurId == null || tarCurId == null || exRateTableId == null || date == null) {
            return exchangeRate;
        }

        // Same-currency pairs skip the service call and give exactly 1, even if the table holds no
        // entry for that pair.
        if (srcCurId.equals(tarCurId)) {
            exchangeRate = BigDecimal.ONE;
        } else {
            exchangeRate = BaseDataServiceHelper.getExchangeRate(exRateTableId, srcCurId, tarCurId, date);
        }
        return exchangeRate;
    }

    /**
     * 获取币别对于的汇率值(增加间接汇率入参）
     * @param srcCurId 源币别
     * @param tarCurId 目标币别
     * @param exRateTableId 汇率表Id
     * @param date 日期
     * @param exchangeType 汇率类型（直接汇率/间接汇率）
     */
    public static BigDecimal getExChangeRate(Long srcCurId, Long tarCurId, Long exRateTableId, Date date, String exchangeType) {
        BigDecimal exchangeRate = BigDecimal.ZERO;
        if (srcCurId == null || tarCurId == null || exRateTableId == null || date == null || exchangeType == null) {
            return exchangeRate;
        }

        if (srcCurId.equals(tarCurId)) {
            exchangeRate = BigDecimal.ONE;
        } else {
            // 是否间接汇率
            boolean isIndirect = ExchangeTypeEnum.isIndirectRate(exchangeType);
            // The string exchange type is reduced to a boolean quote direction before it is passed
            // to the service.
            exchangeRate = BaseDataServiceHelper.getExchangeRateByQuoteType(exRateTableId, srcCurId, tarCurId, date, isIndirect);
        }
        return exchangeRate;
    }

    /**
     * 根据币别和汇率表获取汇率
     * @param srcCurId      源币别
     * @param tarCurId      目标币别
     * @param exRateTableId 汇率表
     * @param date          日期
     * @return 返回信息MAP（exchangerate汇率、exchangetype汇率类型）
     */
    public static Map<String, Object>  getExChangeRateMap(Long srcCurId, Long tarCurId, Long exRateTableId, Date date) {
        BigDecimal exchangeRate = BigDecimal.ZERO;
        // Defaults returned whenever the inputs are incomplete: rate ZERO and the direct type.
        String exchangeType = ExchangeTypeEnum.DIRECT.getValue();
        Map<String, Object> exRateMap = new HashMap<>(4);
        // 参数不全时返回默认汇率和直接汇率类型
        if (srcCurId == null || tarCurId == null || exRateTableId == null || date == null) {
            exRateMap.put("exchangerate", exchangeRate);
            exRateMap.put("exchangetype", exchangeType);
            return exRateMap;
        }

        // 通过基础资料服务获取汇率信息
        Map<String, Object> exchangeRateMap = BaseDataServiceHelper.getExchangeRateMap(srcCurId, tarCurId, exRateTableId, date);

        // A "quoteType" of TRUE marks an indirect quote; null or FALSE keep the direct default.
        Boolean isIndirectRate = (Boolean)exchangeRateMap.get("quoteType");
        if (isIndirectRate != null && isIndirectRate) {
            exchangeType = ExchangeTypeEnum.INDIRECT.getValue();
        }

        BigDecimal exRate = (BigDecimal)exchangeRateMap.get("exchangeRate");

        // A missing rate in the service result keeps ZERO rather than putting null in the map.
        if (exRate != null) {
            exchangeRate = exRate;
        }

        exRateMap.put("exchangerate", exchangeRate);
        exRateMap.put("exchangetype", exchangeType);
        return exRateMap;
    }


    /**
     * 币别转换方法
     */
    public static BigDecimal convert(BigDecimal money, BigDecimal exRate, boolean isIndirectRate, int amtPrecision, RoundingMode roundingMode) {
        // A null rounding mode falls back to HALF_UP.
        if (roundingMode == null) { roundingMode = RoundingMode.HALF_UP; }
        // The zero check comes before any arithmetic, so the indirect branch never divides by
        // zero.
        if (BigDecimalUtil.isZero(exRate)) {
            return BigDecimalUtil.ZERO;
        }
        // Indirect divides and direct multiplies; e.g. money 100, rate 7.2, precision 2 gives
        // 100/7.2 = 13.89 indirect, or 100*7.2 = 720.00 direct.
        if (isIndirectRate) {
            return money.divide(exRate, amtPrecision, roundingMode);
        } else {
            return money.multiply(exRate).setScale(amtPrecision, roundingMode);
        }
    }

    /**
     * 获取币别编码
     * @param currency      币别基础资料
     * @return 币别编码，币别为空时返回空字符串
     */
    public static String getCurrencyNumber (DynamicObject currency) {
        // A null currency gives an empty string, so callers can concatenate without a null check.
        if (currency == null) {
            return "";
        }
        return currency.getString("number");
    }

}
