/*
 * Apply scope of import templates for the current user. This app keeps no scope records, so every
 * template applies to every user and no extra filter is returned (null means no scope condition).
 */
package kd.hr.hies.business;

import kd.bos.orm.query.QFilter;

public class TemplateApplyScopeServiceHelper {

    public static QFilter getCurrentUserTemplate() {
        return null;
    }
}
