/*
 * Maps the parameter type names used in API configuration to Java classes and converts string
 * values into those types. Lookup works either by type name, ignoring case, or by property class.
 * Each lookup falls back to a default member (OTHER or STRING) instead of returning null.
 */
package kd.mpscmm.msbd.enums;

import java.util.ArrayList;
import java.util.HashMap;

public enum ParamTypeEnum {
    INT("int", Integer.class, false),
    DOUBLE("Double", Double.class, false),
    LONG("Long", Long.class, false),
    FLOAT("Float", Float.class, false),
    BOOLEAN("Boolean", Boolean.class, false),
    STRING("String", String.class, false),
    OBJECT("Object", HashMap.class, true),
    ARRAY("Array", ArrayList.class, true),
    OTHER("", null, false);

    private String type; // 接口配置类型
    private Class clazz; //对应javaType
    /**
     * True only for OBJECT and ARRAY, the two container types.
     */
    private boolean needNewInstance;

    private ParamTypeEnum(String type, Class clazz, boolean needNewInstance) {
        this.type = type;
        this.clazz = clazz;
        this.needNewInstance = needNewInstance;
    }

    public Class getClazz() {
        return clazz;
    }

    public String getType() {
        return type;
    }

    // 根据接口配置入参,选取对应的枚举
    public static ParamTypeEnum getParamTypeByInputFlag(String type) {
        // The match ignores case, so "long" and "LONG" both give LONG. An empty string matches
        // OTHER, whose type is empty, and null matches nothing, so it also ends at OTHER.
        for (ParamTypeEnum value : values()) {
            if (value.type.equalsIgnoreCase(type)) {
                return value;
            }
        }
        return OTHER;
    }

    /**
     * Switches on the type argument, not on the constant it is called on. A parse failure keeps
     * the raw string, so "12a" with INT returns the String "12a". Boolean.valueOf does not throw
     * and gives false for any text other than "true" in any case.
     */
    public Object getFinalValue(ParamTypeEnum type, String value) {
        Object result;
        try {
            switch (type) {
                case INT:
                    result = Integer.valueOf(value);
                    break;
                case DOUBLE:
                    result = Double.valueOf(value);
                    break;
                case LONG:
                    result = Long.valueOf(value);
                    break;
                case FLOAT:
                    result = Float.valueOf(value);
                    break;
                case BOOLEAN:
                    result = Boolean.valueOf(value);
                    break;
                default:
                    result = value;
                    break;
            }
        } catch (Exception e) {
            // 若赋值失败,则使用String类型数据进行赋值
            result = value;
        }
        return result;
    }

    /**
     * 根据属性类型获取对应的枚举
     *
     * @param clazz 属性类型
     * @return 对应的枚举，未匹配时为STRING
     */
    public static ParamTypeEnum getParamTypeByPropertyType(Class clazz) {
        if (null == clazz) {
            return STRING;
        } else {
            for (ParamTypeEnum value : values()) {
                // Class equality is tried first, then the simple name against the type name. So
                // int.class, whose simple name is "int", matches INT by name, while Integer.class
                // matches INT by class.
                if (clazz.equals(value.clazz) || clazz.getSimpleName().equalsIgnoreCase(value.type)) {
                    return value;
                }
            }
            return STRING;
        }
    }


}
