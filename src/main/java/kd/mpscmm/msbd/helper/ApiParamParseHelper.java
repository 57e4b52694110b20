/*
 * Converts values received through an API into the Java types the platform expects for a declared
 * parameter type. getRealTypeParamValue picks a converter by type name, and simple scalars go
 * through ObjectConverter. Multi-language text, dates, lists, flex and entry values have their own
 * helpers, which accept either an already-typed object or its JSON or text form. Any exception
 * during conversion is logged and turns the result into null. An unrecognized type name returns
 * the value unchanged.
 */
package kd.mpscmm.msbd.helper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * api调用参数解析器
 *
 */
public class ApiParamParseHelper {

    private static final Log log = LogFactory.getLog(ApiParamParseHelper.class);

    /**
     * 将api入参，解析为符合平台定义的参数格式
     *
     * @param paramType 入参类型
     * @param apiVal    api入参值
     * @return 平台参数值
     */
    public static Object getRealTypeParamValue(String paramType, Object apiVal) {
        Object realTypeVal;
        try {
            // A null paramType makes the string switch throw NullPointerException, which the catch
            // below turns into a null result.
            switch (paramType) {
                case "String":
                    realTypeVal = ObjectConverter.convert(apiVal, String.class, true);
                    break;
                case "ml_string":
                    realTypeVal = getMulString(apiVal);
                    break;
                case "Long":
                    realTypeVal = ObjectConverter.convert(apiVal, Long.class, true);
                    break;
                case "Integer":
                    realTypeVal = ObjectConverter.convert(apiVal, Integer.class, true);
                    break;
                case "Boolean":
                    realTypeVal = ObjectConverter.convert(apiVal, Boolean.class, true);
                    break;
                case "Decimal":
                    realTypeVal = ObjectConverter.convert(apiVal, BigDecimal.class, true);
                    break;
                case "Date":
                    realTypeVal = getRealDateTypeVal(apiVal);
                    break;
                case "DateTime":
                    realTypeVal = getRealDateTimeTypeVal(apiVal);
                    break;
                case "Array<String>":
                    realTypeVal = getStrListValue(apiVal);
                    break;
                case "Array<Long>":
                    realTypeVal = getLongListValue(apiVal);
                    break;
                case "Array<Integer>":
                    realTypeVal = getIntegerListValue(apiVal);
                    break;
                case "Flex":
                    realTypeVal = getFlexValue(apiVal);
                    break;
                case "Entries":
                    realTypeVal = getEntryValue(apiVal);
                    break;
                default:
                    // Type names are matched exactly, including case, so names such as string or
                    // long fall through here unchanged.
                    realTypeVal = apiVal;
            }
        } catch (Exception e) {
           log.error("解析api参数值：{}，为{}类型报错", apiVal, paramType, e);
           realTypeVal = null;
        }

        return realTypeVal;
    }

    // 辅助核算项类型值转换
    private static Object getFlexValue(Object apiVal) {
        Object realTypeVal = null;

        if (apiVal == null) {
            return realTypeVal;
        }
        // Text is first read as a JSON map. If that throws, the text is parsed as a Long id, and a
        // NumberFormatException there reaches the caller's catch, giving null.
        if (apiVal instanceof String) {
            try {
                realTypeVal = SerializationUtils.fromJsonString((String) apiVal, Map.class);
            } catch (Exception e) {
                realTypeVal = Long.parseLong(apiVal.toString());
            }
        } else {
            // Other objects, such as an Integer, give null.
            if (apiVal instanceof Map || apiVal instanceof Long) {
                realTypeVal = apiVal;
            }
        }
        return realTypeVal;
    }

    // 分录类型转换
    private static Object getEntryValue(Object apiVal) {
        Object realTypeVal = null;

        if (apiVal == null) {
            return realTypeVal;
        }
        // Lists pass through, text is parsed as a JSON list, and anything else gives null.
        if (apiVal instanceof List) {
            realTypeVal = apiVal;
        } else if (apiVal instanceof String) {
            realTypeVal = SerializationUtils.fromJsonString((String) apiVal, List.class);
        }
        return realTypeVal;
    }

    // 多语言文本类型转换
    private static Object getMulString(Object apiVal) {
        LocaleString realTypeVal = null;
        // Plain text becomes a LocaleString and a map is read by LocaleString.fromMap; null or any
        // other type gives null.
        if (apiVal instanceof String) {
            realTypeVal = new LocaleString((String) apiVal);
        } else if (apiVal instanceof Map) {
            realTypeVal = LocaleString.fromMap((Map) apiVal);
        }
        return realTypeVal;
    }

    // 日期类型
    private static Object getRealDateTypeVal(Object apiVal) {
        // Only slash-separated text is tried with the yyyy/M/dd pattern. Other values, and slash
        // text that fails to parse, go to ObjectConverter.
        if (apiVal instanceof String && ((String) apiVal).contains("/")) {

            // SimpleDateFormat keeps parsing state and is not thread-safe, so a new one is made on
            // each call.
            SimpleDateFormat tryAMoreSimpleDateFormat = new SimpleDateFormat("yyyy/M/dd");
            try {
                Date date = tryAMoreSimpleDateFormat.parse(String.valueOf(apiVal));
                return date;
            } catch (ParseException e) {
               log.error("getRealDateTypeVal error" + apiVal);
            }
        }
        return ObjectConverter.convert(apiVal, Date.class, true);
    }

    // 日期时间类类型
    private static Object getRealDateTimeTypeVal(Object apiVal) {
        if (apiVal instanceof String && ((String) apiVal).contains("/")) {

            // A slash date with no time part fails this pattern and falls back to ObjectConverter.
            SimpleDateFormat tryAMoreSimpleDateFormat = new SimpleDateFormat("yyyy/M/dd HH:mm:ss");
            try {
                Date date = tryAMoreSimpleDateFormat.parse(String.valueOf(apiVal));
                return date;
            } catch (ParseException e) {
                log.error("getRealDateTimeTypeVal error" + apiVal);
            }
        }
        return ObjectConverter.convert(apiVal, Date.class, true);
    }

    // 文本列表类型转换
    private static List<String> getStrListValue(Object apiVal) {
        List<String> realTypeVal;
        if (apiVal instanceof String) {
            // The parsed list is returned as is, so its elements keep whatever types the JSON
            // parser gives them.
            realTypeVal = (List) SerializationUtils.fromJsonString((String) apiVal, List.class);
        } else {
            if (apiVal instanceof List) {
                realTypeVal = (List) apiVal;
            } else {
                realTypeVal = null;
            }
        }
        return realTypeVal;
    }

    // 数字列表转换
    private static List<Long> getLongListValue(Object apiVal) {
        List<Long> realTypeVal;
        if (apiVal instanceof String) {
            // JSON text is parsed and fed back into this method, so each element then goes through
            // the List branch.
            realTypeVal = getLongListValue(SerializationUtils.fromJsonString((String) apiVal, List.class));
        } else {
            if (apiVal instanceof List) {
                realTypeVal = new ArrayList<>(((List) apiVal).size());
                for (Object obj : (List) apiVal) {
                    Long returnVal = (Long) ObjectConverter.convert(obj, Long.class, true);
                    // Elements whose conversion yields null are dropped, so the result can be
                    // shorter than the input.
                    if (returnVal != null) {
                        realTypeVal.add(returnVal);
                    }
                }
            } else {
                realTypeVal = null;
            }
        }
        return realTypeVal;
    }

    // 数字列表转换
    private static List<Integer> getIntegerListValue(Object apiVal) {

        List<Integer> realTypeVal;
        if (apiVal instanceof String) {
            // Text is parsed as a JSON list and returned without the per-element Integer
            // conversion that the List branch does.
            realTypeVal = (List) SerializationUtils.fromJsonString((String) apiVal, List.class);
        } else {
            if (apiVal instanceof List) {
                realTypeVal = new ArrayList<>(((List) apiVal).size());
                for (Object obj : (List) apiVal) {
                    Integer returnVal = (Integer) ObjectConverter.convert(obj, Integer.class, true);
                    if (returnVal != null) {
                        realTypeVal.add(returnVal);
                    }
                }
            } else {
                realTypeVal = null;
            }
        }
        return realTypeVal;
    }


}
