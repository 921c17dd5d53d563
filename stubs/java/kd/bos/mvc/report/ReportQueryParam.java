/* Plain stand-in of the host platform: the query parameters of a report page (a custom map). */
package kd.bos.mvc.report;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReportQueryParam {

    private final Map<String, Object> customParam = new LinkedHashMap<>();

    public Map<String, Object> getCustomParam() {
        return customParam;
    }
}
