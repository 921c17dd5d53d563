/* Plain stand-in of the host platform: field rules; no entity declares conditional must-input rules here. */
package kd.bos.entity.rule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class FieldRuleHelper {

    /** Whether a field is must-input by a rule condition on this record: without conditions, never. */
    public static boolean isMustInput(MainEntityType entityType, DynamicObject dataEntity, String fieldKey) {
        return false;
    }
}
