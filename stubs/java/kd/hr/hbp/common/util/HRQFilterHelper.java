/* Plain stand-in of the host platform: common filters of HR base data. */
package kd.hr.hbp.common.util;

import kd.bos.orm.query.QFilter;

public class HRQFilterHelper {

    private HRQFilterHelper() {
    }

    // Enabled records: field "enable" holds "1".
    public static QFilter buildEnable() {
        return new QFilter("enable", "=", "1");
    }
}
