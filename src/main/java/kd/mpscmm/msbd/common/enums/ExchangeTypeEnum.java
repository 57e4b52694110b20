/*
 * Names the two exchange rate types by their stored codes. isIndirectRate compares a stored code
 * with "1" and treats any other value as a direct rate.
 */
package kd.mpscmm.msbd.common.enums;

/**
 * 汇率类型枚举类："0"-直接汇率，"1"-间接汇率
 */
public enum ExchangeTypeEnum {

    DIRECT("0"),
    INDIRECT("1");

    private String value;

    ExchangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 是否间接汇率；null 或其他值按直接汇率
     */
    public static boolean isIndirectRate(String exchangeType) {
        return INDIRECT.getValue().equals(exchangeType);
    }
}
