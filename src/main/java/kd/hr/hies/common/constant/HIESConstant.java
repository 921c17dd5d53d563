/*
 * Shared constants of the import/export app: the line separator used to join messages, and the
 * pattern of characters stripped from formatted cell text (thousand separators, currency signs,
 * non-breaking and ordinary spaces).
 */
package kd.hr.hies.common.constant;

import java.util.regex.Pattern;

public final class HIESConstant {

    public static final String LINE_SEPARATOR = "\n";

    /**
     * Matches the characters that Excel number formats add around a value, e.g. "¥1,234.50 "
     * becomes "1234.50" once they are removed.
     */
    public static final Pattern SpecCharPattern = Pattern.compile("[,\\s\u00a0\u00a5\uffe5$\u20ac\u00a3]");

    private HIESConstant() {
    }
}
