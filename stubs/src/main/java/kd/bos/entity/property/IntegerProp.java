// Stand-in for the host platform: an integer field (kept as Integer, 0 when new).
package kd.bos.entity.property;

import java.math.BigDecimal;

import standin.Values;

public class IntegerProp extends FieldProp {
    public IntegerProp() {
        defaultValue = 0;
        propertyType = Integer.class;
    }

    @Override
    public Object convertValue(Object value) {
        return value == null ? null : (int) Values.toLong(value);
    }

    private BigDecimal min;
    private BigDecimal max;

    public BigDecimal getMin() {
        return min;
    }

    public void setMin(BigDecimal min) {
        this.min = min;
    }

    public BigDecimal getMax() {
        return max;
    }

    public void setMax(BigDecimal max) {
        this.max = max;
    }
}
