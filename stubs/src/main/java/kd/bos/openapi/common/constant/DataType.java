// Stand-in for the host platform: the OpenAPI parameter types, their labels and sample values.
package kd.bos.openapi.common.constant;

public enum DataType {
    STRING("String", "xxxx"),
    LONG("Long", "0"),
    INTEGER("Integer", "0"),
    DECIMAL("Decimal", "0.00"),
    BOOLEAN("Boolean", "false"),
    DATE("Date", "2024-01-01"),
    DATE_TIME("DateTime", "2024-01-01 00:00:00"),
    ENTRIES("Entries", "[{}]"),
    FLEX("Flex", "{}");

    private final String type;
    private final String defaultValue;

    DataType(String type, String defaultValue) {
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public String type() {
        return type;
    }

    public String defaultValue() {
        return defaultValue;
    }
}
