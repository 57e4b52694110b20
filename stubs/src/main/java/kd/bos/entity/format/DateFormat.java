// Stand-in for the host platform: date formats by pattern.
package kd.bos.entity.format;

import java.text.SimpleDateFormat;

public class DateFormat {
    public java.text.DateFormat getDateTimeFormat(String pattern) {
        return new SimpleDateFormat(pattern);
    }
}
