/* Plain stand-in of the host platform: common date patterns (SimpleDateFormat syntax). */
package kd.hr.hbp.common.util;

public enum DatePattern {
    YYYY("yyyy"),
    YYYY_MM("yyyy-MM"),
    YYYY_MM_EN("yyyy/MM"),
    YYYY_MM_DD("yyyy-MM-dd");

    private final String value;

    DatePattern(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
