/*
 * Plain stand-in of the host platform: parses and formats dates. Parsing is strict about field
 * ranges (month 13 fails) and tries the accepted patterns in order; text that fits none throws
 * ParseException.
 */
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    private static final String[] DATE = {"yyyy-MM-dd", "yyyy/MM/dd"};
    private static final String[] DATE_TIME = {"yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd HH:mm",
        "yyyy/MM/dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd"};

    private DateUtils() {
    }

    public static String dateToString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date parseDate(String text) throws ParseException {
        return parse(text, DATE);
    }

    public static Date parseDate(String text, DatePattern pattern) throws ParseException {
        return parse(text, pattern.getValue());
    }

    public static Date parseDate2YYYYMM(String text) throws ParseException {
        return parse(text, DatePattern.YYYY_MM.getValue());
    }

    public static Date parseDateTime(String text) throws ParseException {
        return parse(text, DATE_TIME);
    }

    private static Date parse(String text, String... patterns) throws ParseException {
        if (text == null) {
            throw new ParseException("null date text", 0);
        }
        ParseException last = null;
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            try {
                return format.parse(text.trim());
            } catch (ParseException e) {
                last = e;
            }
        }
        throw last;
    }
}
