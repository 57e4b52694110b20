// Stand-in for the host platform: a decimal field (kept as BigDecimal, zero when new).
package kd.bos.entity.property;

import java.math.BigDecimal;

import standin.Values;

public class DecimalProp extends FieldProp {
    public DecimalProp() {
        defaultValue = BigDecimal.ZERO;
        propertyType = BigDecimal.class;
    }

    @Override
    public Object convertValue(Object value) {
        return Values.toDecimal(value);
    }

    private BigDecimal min;
    private BigDecimal max;
    private int scale = 10;
    private String controlPropName;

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

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    /** The field that controls this one (currency of an amount, unit of a quantity). */
    public String getControlPropName() {
        return controlPropName;
    }

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }
}
