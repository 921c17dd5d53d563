/*
 * Plain stand-in of the host platform: checks a telephone number for the given area codes. There
 * are no national numbering plans here: a number of 5 to 15 digits (an optional leading +,
 * spaces and dashes ignored) is valid. The answer holds "code" ("true"/"false") and "msg".
 */
package kd.bos.i18n.api.telephone;

import java.util.HashMap;
import java.util.Map;

public class TelephoneService {

    public Map<String, String> verifyTelephoneNumberFormat(String number, String[] areaCodes) {
        String digits = number == null ? "" : number.replaceAll("[\\s-]", "").replaceFirst("^\\+", "");
        boolean valid = digits.matches("\\d{5,15}");
        Map<String, String> result = new HashMap<>();
        result.put("code", String.valueOf(valid));
        result.put("msg", valid ? "" : "invalid telephone number: " + number);
        return result;
    }
}
