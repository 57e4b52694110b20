/*
 * Pairs each target field type name with a sample value served as its default, and looks up types
 * by exact, case-sensitive name.
 */
package kd.mpscmm.msbd.enums;

/**
 * @描述: 单据字段赋值类型枚举
 */
public enum TargetEntryParamTypeEnum {

    STRING("String", "example"),
    MLSTRING("ml_string", "example"), //多语言类型，使用一个json对象表示，示例{"zh_CN":{"LOCALEID":"zh_CN","VALUE":"example值"}}
    LONG("Long", "0"),
    INTEGER("Integer", "0"),
    BOOLEAN("Boolean", "true"),
    DECIMAL("Decimal", "0"),
    DATE("Date", "2008-01-01"),
    DATETIME("DateTime", "2008-01-01 08:00:00"),

    STRING_ARR("Array<String>", "[{},{}]"),
    LONG_ARR("Array<Long>", "[{},{}]"),
    INT_ARR("Array<Integer", "[{},{}]"),
    ENTRIES("Entries", "[{},{}]"),

    /**
     * The sample is a JSON object whose entries are either a nested object holding a number field
     * or a plain string.
     */
    FLEX("Flex",
            "{\"name1\":{\"number\":\"004\"},\"name2\":{\"number\":\"VEN00017\"},\"name3\":\"api\"}"
            ),
    ;

    String type;
    String defaultValue;

    TargetEntryParamTypeEnum(String type, String defaultValue) {
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public String getType() {
        return type;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Uses equals, so "long" finds nothing and returns an empty string, as does null.
     */
    public static String getDefaultValueByType(String type) {
        for (TargetEntryParamTypeEnum typeEnum : values()) {
            if (typeEnum.getType().equals(type)) {
                return typeEnum.getDefaultValue();
            }
        }
        return "";
    }

    /**
     * True only for Long, Integer and Decimal; Date, Boolean and the array types do not count as
     * numbers.
     */
    public static boolean isNumberFiled(String type) {
        return LONG.type.equals(type) || INTEGER.type.equals(type) || DECIMAL.type.equals(type);
    }


}
