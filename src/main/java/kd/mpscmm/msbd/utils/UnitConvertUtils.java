/*
 * Converts quantities between measurement units and rounds decimal values to the precision of
 * their unit or currency, reading properties from a TileDynamicObject. The public convertUnit
 * resolves the material and source unit by property name and hands them to the private overload.
 * That overload looks up the conversion ratio and divides using the target unit's precision and
 * rounding code. precision chooses a scale by property type, and findUnitName returns the unit
 * property that controls a quantity property.
 */
package kd.mpscmm.msbd.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mpscmm.msbd.mservice.scmcbillapi.pojo.TileDynamicObject;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description: 计量单位工具
 */
public class UnitConvertUtils {

    private static Log log = LogFactory.getLog(UnitConvertUtils.class);

    private static final String PRECISION = "precision";
    private static final String PRECISION_ACCOUNT = "precisionaccount";

    /**
     * 获取数量属性对应的计量单位属性名字
     */
    public static String findUnitName(TileDynamicObject integrationObject, String qtyPropName) {
        // A blank name and a name that resolves to no property both yield null rather than
        // failing.
        if (StringUtils.isBlank(qtyPropName)) {
            return null;
        }
        QtyProp qtyProp = (QtyProp) integrationObject.findProperty(qtyPropName);
        if (qtyProp == null) {
            return null;
        }
        return qtyProp.getControlPropName();
    }

    /**
     * 单位换算
     */
    public static BigDecimal convertUnit(TileDynamicObject integrationObject, String materialPropName, String srcUnitPropName, BigDecimal srcQty, DynamicObject desUnit) {
        // If any argument is missing, srcQty comes back unchanged instead of converted; an empty
        // desUnit counts as missing.
        if (Objects.isNull(integrationObject) || StringUtils.isBlank(materialPropName) || StringUtils.isBlank(srcUnitPropName) || Objects.isNull(srcQty) || ObjectUtils.isEmpty(desUnit)) {
            return srcQty;
        }

        DynamicObject materiel = (DynamicObject) integrationObject.getPropValue(materialPropName);
        DynamicObject srcUnit = (DynamicObject) integrationObject.getPropValue(srcUnitPropName);

        return convertUnit(materiel, srcUnit, srcQty, desUnit);
    }

    private static BigDecimal convertUnit(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject desUnit) {
        if (material == null || srcUnit == null || desUnit == null) {
            return srcQty;
        }

        // Zero stays zero under any ratio, so the conversion lookup is skipped.
        if (srcQty == null || srcQty.compareTo(BigDecimal.ZERO) == 0) {
            return srcQty;
        }

        // 相同则不需要换算
        if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            return srcQty;
        }

        // Looks up the conversion by material, source unit and target unit ids; a zero numerator
        // is treated like a missing record.
        DynamicObject muConv = BaseDataServiceHelper.getMUConv((Long) material.getPkValue(), (Long) srcUnit.getPkValue(), (Long) desUnit.getPkValue());
        if (muConv == null || muConv.getInt("numerator") == 0) {
            // 无法换算则不需要换算
            return srcQty;
        }
        int precision = desUnit.getInt(PRECISION);
        Integer precisionAccount = desUnit.getInt(PRECISION_ACCOUNT);

        if (ObjectUtils.isNotEmpty(precisionAccount)) {
            // Example: 10 with numerator 1, denominator 12, precision 2 and precisionaccount 3
            // gives 10 × 1 / 12 = 0.8333…, which rounds up to 0.84.
            return srcQty
                    .multiply(new BigDecimal(muConv.getInt("numerator")))
                    .divide(new BigDecimal(muConv.getInt("denominator")), precision, findPrecisionAccount(precisionAccount));
        }
        return srcQty;
    }

    /**
     * 精度
     * @param precisionAccount
     * 2 : 舍尾
     * 3 : 进一
     * 其他 : 四舍五入
     */
    private static int findPrecisionAccount(int precisionAccount) {
        // Maps the unit's precisionaccount code to a BigDecimal rounding constant for divide. Any
        // other code, including 0 and 1, falls back to half-up.
        switch (precisionAccount) {
            case 2 : return BigDecimal.ROUND_DOWN;
            case 3 : return BigDecimal.ROUND_UP;
            default: return BigDecimal.ROUND_HALF_UP;
        }
    }

    /**
     * 此方法只是保持某个字段精度与数量的一样
     * 如果是计量单位，需要按计量单位来精度换算
     */
    public static Object precision(TileDynamicObject integrationObject, String propName, Object value) {
        // Values that are not decimals, including null, pass through untouched.
        if (BooleanUtils.isFalse(value instanceof BigDecimal)) {
            return value;
        }
        IDataEntityProperty property = integrationObject.findProperty(propName);
        if (property == null) {
            log.warn("无法找到属性:{}", propName);
            return value;
        }
        BigDecimal oldAssistNumber = (BigDecimal) value;
        // These defaults apply to properties that are neither quantity, price nor amount. They
        // keep the value's own scale and use code 1, which the switch below treats as half-up.
        int newScale = oldAssistNumber.scale();
        int roundingMode = 1;

        if (property instanceof QtyProp) {
            QtyProp qtyProp = (QtyProp) property;
            String relatedUnit = qtyProp.getControlPropName();
            DynamicObject unit = (DynamicObject) integrationObject.getPropValue(relatedUnit);
            if (Objects.isNull(unit)) {
                log.info("无法找到计量单位属性:{}", relatedUnit);
                return value;
            }
            // A quantity takes both scale and rounding code from its controlling unit; e.g. 2.345
            // with precision 2 and code 2 becomes 2.34.
            newScale = unit.getInt(PRECISION);
            roundingMode = unit.getInt(PRECISION_ACCOUNT);
        } else if (property instanceof PriceProp) {
            // 单价保持原值
            return value;
        } else if (property instanceof AmountProp) {
            AmountProp amountProp = (AmountProp) property;
            String currencyPropName = amountProp.getControlPropName();
            DynamicObject currency = (DynamicObject) integrationObject.getPropValue(currencyPropName);
            if (Objects.isNull(currency)) {
                log.info("无法找到币别属性:{}", currencyPropName);
                return value;
            }
            // An amount takes only the scale from its currency. roundingMode stays 1, so amounts
            // round half-up; e.g. 1.005 at amtprecision 2 becomes 1.01.
            newScale = currency.getInt("amtprecision");
        }
        switch (roundingMode) {
            case 2: return oldAssistNumber.setScale(newScale, RoundingMode.DOWN);
            case 3: return oldAssistNumber.setScale(newScale, RoundingMode.UP);
            default: return oldAssistNumber.setScale(newScale, RoundingMode.HALF_UP);
        }
    }
}
