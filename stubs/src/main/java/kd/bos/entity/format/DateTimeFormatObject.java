// Stand-in for the host platform: a date format (its pattern, e.g. "yyyy-MM-dd").
package kd.bos.entity.format;

public class DateTimeFormatObject {
    private final String dateFormat;

    public DateTimeFormatObject(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getDateFormat() { return dateFormat; }
}
