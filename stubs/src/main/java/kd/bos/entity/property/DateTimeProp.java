// Stand-in for the host platform: a date-time field (kept as Date).
package kd.bos.entity.property;

import java.util.Date;

import standin.Values;

public class DateTimeProp extends FieldProp {
    public DateTimeProp() {
        propertyType = Date.class;
    }

    @Override
    public Object convertValue(Object value) {
        return Values.toDate(value);
    }

    /** Stand-in: "create" = filled on the first save when empty, "modify" = set on every save, else null. */
    public String getStandinFill() {
        return fill;
    }

    public void setStandinFill(String fill) {
        this.fill = fill;
    }

    private String fill;

    /** The display format (date and time; a DateProp shows the date only). */
    public java.text.SimpleDateFormat getDateFormat() {
        return new java.text.SimpleDateFormat(this instanceof DateProp ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss");
    }
}
