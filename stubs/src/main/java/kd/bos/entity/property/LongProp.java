// Stand-in for the host platform: a long integer field (kept as Long, 0 when new).
package kd.bos.entity.property;

import java.math.BigDecimal;

import standin.Values;

public class LongProp extends FieldProp {
    public LongProp() {
        defaultValue = 0L;
        propertyType = Long.class;
    }

    @Override
    public Object convertValue(Object value) {
        return value == null ? null : Values.toLong(value);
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

    private boolean refId;

    /** Whether the field holds the id of another object. */
    public boolean isRefId() {
        return refId;
    }

    public void setRefId(boolean refId) {
        this.refId = refId;
    }
}
