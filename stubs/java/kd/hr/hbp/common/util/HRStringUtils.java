/* Plain stand-in of the host platform: null-safe string helpers. */
package kd.hr.hbp.common.util;

import java.util.ArrayList;
import java.util.List;

public class HRStringUtils {

    private HRStringUtils() {
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(CharSequence s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(CharSequence s) {
        return !isBlank(s);
    }

    // Concatenates the parts' texts without separator; null parts are skipped.
    public static String join(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            if (part != null) {
                sb.append(part);
            }
        }
        return sb.toString();
    }

    public static String removeEnd(String s, String end) {
        return s != null && end != null && !end.isEmpty() && s.endsWith(end) ? s.substring(0, s.length() - end.length())
            : s;
    }

    // Splits at any of the separators; with trim, tokens are trimmed and empty ones dropped. Null gives
    // an empty array.
    public static String[] split(String s, boolean trim, char... separators) {
        List<String> tokens = new ArrayList<>();
        if (s != null) {
            int start = 0;
            for (int i = 0; i <= s.length(); i++) {
                if (i == s.length() || new String(separators).indexOf(s.charAt(i)) >= 0) {
                    String token = s.substring(start, i);
                    if (trim) {
                        token = token.trim();
                    }
                    if (!trim || !token.isEmpty()) {
                        tokens.add(token);
                    }
                    start = i + 1;
                }
            }
        }
        return tokens.toArray(new String[0]);
    }
}
