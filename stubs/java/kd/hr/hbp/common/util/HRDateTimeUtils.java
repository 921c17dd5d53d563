/* Plain stand-in of the host platform: formats a date-time as "yyyy-MM-dd HH:mm:ss". */
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HRDateTimeUtils {

    private HRDateTimeUtils() {
    }

    public static String format(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
