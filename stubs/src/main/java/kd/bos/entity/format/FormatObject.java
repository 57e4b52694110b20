// Stand-in for the host platform: a user's regional formats (here: the date format).
package kd.bos.entity.format;

public class FormatObject {
    private final DateTimeFormatObject dateFormat;

    public FormatObject(DateTimeFormatObject dateFormat) {
        this.dateFormat = dateFormat;
    }

    public DateTimeFormatObject getDateFormat() { return dateFormat; }
}
