/*
 * Reads field values from a bill's header and from its entries, either raw or as display strings.
 * A field path such as "a.b.c" is split on dots and walked recursively, one segment per level,
 * through referenced DynamicObjects. For entries, rows are gathered from a first-level entry, or
 * from the sub-entry under every parent row. When formatting is on, the last value passes through
 * valueFmt, which dispatches on the property type. Decimals also look up their control currency or
 * unit and the current user's currency display settings. In format mode, missing values become ""
 * instead of null.
 */
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.format.DateFormat;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.form.flex.FlexValueFormatUtils;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 单据数据对象数据帮助类
 */
public class DynamicObjectHelper {

    /**
     * Raw-value overload: the same as calling the three-argument form with formatting off.
     */
    @SdkDeprecated
    public static Object getValue4Head(DynamicObject bill, String field) {
        return getValue4Head(bill, field, Boolean.FALSE);
    }

    /**
     * Raw-value overload for entries, with formatting off.
     */
    public static List<Object[]> getValue4Entry(DynamicObject bill, String entryKey, List<String> entryFields) {
        return getValue4Entry(bill, entryKey, entryFields, Boolean.FALSE);
    }

    /**
     * 获取单据上的字段的值,可以根据isFormat值控制返回数据的值是否进行转换显示。 <br>
     * 注意，该方法只能用于获取单据头上的字段的值。
     * 
     *
     * @param bill obejct 单据.
     * @param field String 字段.
     * @param isFormat Boolean 是否进行值转换.
     * @return Object 字段的值[ Boolean, String, Date, Long, BigDecimal ].
     */
    public static Object getValue4Head(DynamicObject bill, String field, Boolean isFormat) {
        // Returns null for an empty field, a null bill or a null flag.
        if (StringUtils.isEmpty(field) || bill == null || isFormat == null) {
            return null;
        }
        // A dotted path is split into segments, e.g. "material.name" becomes ["material","name"],
        // and the walk starts at index 0 on the bill itself.
        return getValue4Head(bill, field.contains(".") ? field.split("\\.") : new String[] {field}, 0, isFormat);
    }

    /**
     * 获取单据上指定分录上的字段的值,可以根据isFormat值控制返回数据的值是否进行转换显示。 <br>
     * 支持一级分录和子分录：子分录时汇总所有父分录行下的子分录数据。
     * 
     *
     * @param bill obejct 单据.
     * @param entryKey string 分录编码.
     * @param entryFields List分录字段.
     * @param isFormat Boolean 是否进行值转换.
     * @return List<Object[]> 分录上的字段的值[ Boolean, String, Date, Long, BigDecimal ].
     */
    @SuppressWarnings("unchecked")
    public static List<Object[]> getValue4Entry(DynamicObject bill, String entryKey, List<String> entryFields, Boolean isFormat) {
        // Bad arguments give null, but an entry key that the bill type does not know gives an
        // empty list.
        if (entryFields == null || entryFields.size() == 0 || bill == null || isFormat == null) {
            return null;
        }
        List<Object[]> tableData = new ArrayList<>(16);
        BillEntityType entityType = (BillEntityType)bill.getDataEntityType();
        // findProperty on the bill type is used so the entry key is found whether it names a
        // first-level entry or a sub-entry.
        IDataEntityProperty entityTypeProperty = entityType.findProperty(entryKey);
        if (entityTypeProperty != null) {
            // For a sub-entry, the parent entry's rows are iterated, and each row's sub-rows are
            // appended in turn, so the result concatenates all sub-rows in parent-row order.
            if (entityTypeProperty instanceof SubEntryProp) {
                // 获取二级分录
                DynamicObjectCollection entryRowList = bill.getDynamicObjectCollection(entityTypeProperty.getParent().getName());
                for (DynamicObject entryRow : entryRowList) {
                    DynamicObjectCollection subEntryRowList = entryRow.getDynamicObjectCollection(entryKey);
                    if (subEntryRowList.size() > 0) {
                        Object[][] value4Entry = getValue4Entry(bill, subEntryRowList, entryFields, isFormat);
                        if (value4Entry != null) {
                            for (int i = 0; i < value4Entry.length; i++) {
                                tableData.add(value4Entry[i]);
                            }
                        }
                    }
                }
            } else {
                // 获取一级分录
                DynamicObjectCollection entryRowList = bill.getDynamicObjectCollection(entryKey);
                if (entryRowList.size() > 0) {
                    Object[][] value4Entry = getValue4Entry(bill, entryRowList, entryFields, isFormat);
                    if (value4Entry != null) {
                        for (int i = 0; i < value4Entry.length; i++) {
                            tableData.add(value4Entry[i]);
                        }
                    }
                }
            }
        }
        return tableData;
    }

    // 获取获取分录数据
    private static Object[][] getValue4Entry(DynamicObject bill, DynamicObjectCollection rows, List<String> entryFields, Boolean isFormat) {
        // Returns one array row per entry row and one column per requested field, in the order of
        // entryFields.
        Object[][] data = new Object[rows.size()][entryFields.size()];
        if (isFormat) {
            // In format mode the array is a String[][], because the values are meant to be display
            // strings.
            data = new String[rows.size()][entryFields.size()];
        }
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = (DynamicObject)rows.get(i);
            for (int j = 0; j < entryFields.size(); j++) {
                String field = entryFields.get(j);
                // The bill is passed down with the row, so decimal formatting can find a control
                // property that lives on the header.
                data[i][j] = getValue4EntryRow(bill, row, field.contains(".") ? field.split("\\.") : new String[] {field}, 0, isFormat);
            }
        }
        return data;
    }

    // 递归获取分录当前行中指定字段的值
    private static Object getValue4EntryRow(DynamicObject entity, DynamicObject curEntryRow, String[] field, int index, Boolean isFormat) {
        Object value = null;
        // The property is resolved on the current row's own type; an unknown segment gives null,
        // or "" in format mode.
        IDataEntityProperty property = curEntryRow.getDynamicObjectType().getProperty(field[index]);
        if (property != null) {
            value = property.getValueFast(curEntryRow);
            if (value != null) {
                // Formatting happens only at the last segment; earlier segments continue the walk
                // only when their value is a referenced DynamicObject.
                if (field.length == index + 1) {
                    if (isFormat) {
                        value = valueFmt(entity, curEntryRow, property, value);
                    }
                } else if (value instanceof DynamicObject) {
                    // The referenced record is walked with the header walker, which treats that
                    // record as its own root for the remaining segments.
                    value = getValue4Head((DynamicObject)value, field, index + 1, isFormat);
                }
            }
        }
        return isFormat ? (value != null ? value : "") : value;
    }

    /**
     * Header-side counterpart of getValue4EntryRow: it is the same walk, but the record serves as
     * both owner and parent during formatting.
     */
    private static Object getValue4Head(DynamicObject entity, String[] field, int index, Boolean isFormat) {
        Object value = null;
        IDataEntityProperty property = entity.getDynamicObjectType().getProperty(field[index]);
        if (property != null) {
            value = property.getValueFast(entity);
            if (value != null) {
                if (field.length == index + 1) {
                    if (isFormat) {
                        value = valueFmt(entity, property, value);
                    }
                } else if (value instanceof DynamicObject) {
                    value = getValue4Head((DynamicObject)value, field, index + 1, isFormat);
                }
            }
        }
        return isFormat ? (value != null ? value : "") : value;
    }

    /**
     * 根据单据的字段类型转换值
     * 
     */
    private static String valueFmt(DynamicObject curEntityValue, IDataEntityProperty curProp, Object curPropValue) {
        // Uses the record as both the entity and the parent, so control properties and tag fields
        // are read from the same object.
        Object valueFmt = valueFmt(curEntityValue, curEntityValue, curProp, curPropValue);
        return valueFmt != null ? valueFmt.toString() : "";
    }

    /**
     * 根据指定的字段类型转换值（支持分录类型的扩展属性）
     * 
     */
    private static Object valueFmt(DynamicObject curEntityValue, DynamicObject parentPropValue, IDataEntityProperty curProp, Object curValue) {
        if(curValue == null || curProp == null){
            return StringUtils.getEmpty();
        }
        if (curProp instanceof BigIntProp) {
            return curValue.toString();
        } else if (curProp instanceof IntegerProp) {
            return curValue.toString();
        } else if (curProp instanceof LargeTextProp) {
            // Large text is shown as its value, then CRLF, then the companion "<name>_tag" field
            // from the same record.
            return curValue + "\r\n" + parentPropValue.getString(curProp.getName() + "_tag");
        } else if (curProp instanceof MuliLangTextProp) {
            return ((OrmLocaleValue)curValue).getLocaleValue();
        } else if (curProp instanceof DecimalProp) {
            // Decimals get their own path, because precision and currency or unit signs depend on
            // a control property.
            return decimalFmt(curEntityValue, parentPropValue, (DecimalProp)curProp, curValue);
        } else if (curProp instanceof DateProp) {
            // The current user's preferred date format wins; an empty preference falls back to the
            // property's own format.
            String fmt = InteServiceHelper.getDateFormat(UserServiceHelper.getCurrentUserId());
            if (StringUtils.isEmpty(fmt)) {
                return ((DateProp)curProp).getDateFormat().format(curValue);
            } else {
                DateFormat df = new DateFormat();
                return df.getDateTimeFormat(fmt).format(curValue);
            }
        } else if (curProp instanceof DateTimeProp) {
            String fmt = InteServiceHelper.getDateFormat(UserServiceHelper.getCurrentUserId());
            if (StringUtils.isEmpty(fmt)) {
                return ((DateTimeProp)curProp).getDateFormat().format(curValue);
            } else {
                DateFormat df = new DateFormat();
                return df.getDateTimeFormat(fmt).format(curValue);
            }
        } else if (curProp instanceof FlexProp) {
            // Flex values are rendered from the owning record rather than from the raw value.
            return FlexValueFormatUtils.getReportDisplayValue(parentPropValue, (FlexProp)curProp);
        } else if (curProp instanceof BasedataProp) {
            // Base data shows its configured display property, or "name" when that property name
            // is empty.
            String displayProp = ((BasedataProp)curProp).getDispProp().getName();
            return StringUtils.isEmpty(displayProp) ? (((DynamicObject)curValue).getString("name")) : (((DynamicObject)curValue).getString(displayProp));
        } else if (curProp instanceof MulBasedataProp) {
            String displayProp = ((MulBasedataProp)curProp).getDispProp().getName();
            List<String> names = new ArrayList<>(((DynamicObjectCollection)curValue).size());
            ((DynamicObjectCollection)curValue).forEach(d -> names.add(((DynamicObject)d.get(1)).getString(displayProp)));
            return String.join(";", names);
        } else if (curProp instanceof ComboProp) {
            // Combo values are turned into their item text by looking up the stored value as an
            // item name.
            return ((ComboProp)curProp).getItemByName(curValue.toString());
        } else if (curProp instanceof BooleanProp) {
            // Booleans become localized yes/no text.
            return (Boolean)curValue ? ResManager.loadKDString("是", "DynamicObjectHelper_0", "mpscmm-msbd-common") : ResManager.loadKDString("否", "DynamicObjectHelper_1", "mpscmm-msbd-common");
        } else {
            return curValue;
        }
    }

    private static Object decimalFmt(DynamicObject parentDym, DynamicObject row, DecimalProp prop, Object value) {
        // Values that are not BigDecimal are returned unchanged.
        if (!(value instanceof BigDecimal)) { return value; }
        return bigDecimalFmt(parentDym, row, prop, (BigDecimal)value);
    }

    private static Object bigDecimalFmt(DynamicObject parentDym, DynamicObject row, DecimalProp prop, BigDecimal value) {
        int scale = prop.getScale();
        // A scale of 0 skips rounding; with scale 2, 3.456 becomes 3.46 (HALF_UP).
        if (scale != 0) { value = value.setScale(scale, RoundingMode.HALF_UP); }
        String ctlPropName = prop.getControlPropName();

        // With no control property, the value uses the default locale number format.
        if (StringUtils.isEmpty(ctlPropName)) { return NumberFormat.getNumberInstance().format(value); }
        // The control property (currency or unit) is looked up from the bill type, so it may sit
        // on the header or on an entry; other records use their own type.
        IDataEntityProperty ctlProp = parentDym.getDynamicObjectType() instanceof BillEntityType
                ? ((BillEntityType)parentDym.getDynamicObjectType()).findProperty(ctlPropName)
                : parentDym.getDynamicObjectType().getProperty(ctlPropName);
        if (ctlProp == null) { return NumberFormat.getNumberInstance().format(value); }

        // The control value is read from the entry row when the control property lives on an
        // entry, and otherwise from the header.
        DynamicObject ctlPropValue = (ctlProp.getParent() instanceof EntryType) ? (DynamicObject)ctlProp.getValue(row) : (DynamicObject)ctlProp.getValue(parentDym);
        if (ctlPropValue == null) { return NumberFormat.getNumberInstance().format(value); }
        // Price and amount both resolve a sign: the user's setting gives the currency sign, the
        // currency number, or "none"; an empty result falls back to the currency's own sign, and
        // "none" suppresses any sign.
        if (prop instanceof PriceProp) {
            String sign = getCurrencySign(ctlPropValue);
            if (StringUtils.isEmpty(sign)) {
                sign = ctlPropValue.getString("sign");
            } else if ("none".equals(sign)) {
                sign = "";
            }
            // Prices use the currency's "priceprecision" and amounts use "amtprecision".
            return formatBigDecimal(value, ctlPropValue.getInt("priceprecision"), sign);
        } else if (prop instanceof AmountProp) {
            String sign = getCurrencySign(ctlPropValue);
            if (StringUtils.isEmpty(sign)) {
                sign = ctlPropValue.getString("sign");
            } else if ("none".equals(sign)) {
                sign = "";
            }
            return formatBigDecimal(value, ctlPropValue.getInt("amtprecision"), sign);
        } else if (prop instanceof QtyProp) {
            // Quantities use the unit's "precision" and never carry a sign.
            return formatBigDecimal(value, ctlPropValue.getInt("precision"), "");
        } else {
            return value;
        }
    }

    private static String getCurrencySign(DynamicObject ctlPropValue) {
        String sign = "";
        // "cnyShowPrefix" values "1", "2" and "3" select the sign, the number or the "none"
        // marker; any other value leaves "", so the caller falls back to the currency's sign.
        Map<String, String> currency = InteServiceHelper.getCurrencyFormat(UserServiceHelper.getCurrentUserId());
        if ("1".equals(currency.get("cnyShowPrefix"))) {
            sign = ctlPropValue.getString("sign");
        }
        if ("2".equals(currency.get("cnyShowPrefix"))) {
            sign = ctlPropValue.getString("number");
        }
        if ("3".equals(currency.get("cnyShowPrefix"))) {
            sign = "none";
        }
        return sign;
    }

    private static String formatBigDecimal(BigDecimal value, int precision, String sign) {
        StringBuffer decimal = new StringBuffer();
        // A zero with nonzero precision is written as "0." plus that many zeros, e.g. precision 2
        // gives "0.00".
        if (precision != 0 && value.compareTo(BigDecimal.ZERO) == 0) {
            decimal.append(precision == 0 ? "0" : "0.");
            for (int i = 0; i < precision; i++) {
                decimal.append('0');
            }
        } else {
            // Other values are rounded HALF_UP and printed with toPlainString so no exponent
            // appears; e.g. 1234.5 at precision 2 with sign "$" becomes "$1234.50".
            decimal.append(value.setScale(precision, RoundingMode.HALF_UP).toPlainString());
        }
        if (!StringUtils.isEmpty(sign)) {
            return sign + decimal;
        } else {
            return decimal.toString();
        }
    }
}
