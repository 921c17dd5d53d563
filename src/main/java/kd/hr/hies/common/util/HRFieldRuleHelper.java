/*
 * Must-input rules of entry fields: whether a field of an entry row is required, judged on the
 * entry row's current values against the field's must-input condition.
 */
package kd.hr.hies.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.rule.FieldRuleHelper;

public final class HRFieldRuleHelper {

    private HRFieldRuleHelper() {
    }

    /**
     * @param mainEntityType the bill's entity
     * @param entryType      the entry the row belongs to
     * @param entryRow       the entry row
     * @param fieldName      field of the entry
     */
    public static boolean isMustInputForEntry(MainEntityType mainEntityType, EntityType entryType, DynamicObject entryRow,
        String fieldName) {
        if (entryType != null && entryType.getProperties().get(fieldName) == null) {
            return false;
        }
        return FieldRuleHelper.isMustInput(mainEntityType, entryRow, fieldName);
    }
}
