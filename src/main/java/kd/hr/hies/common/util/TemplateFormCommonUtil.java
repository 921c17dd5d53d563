/*
 * Checks made when the plug-ins of a template or import page are chosen.
 */
package kd.hr.hies.common.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.MetadataServiceHelper;

public final class TemplateFormCommonUtil {

    private TemplateFormCommonUtil() {
    }

    /** Some entity has an F7 field to an HR person entity, so the person import plug-in is needed. */
    public static boolean needLoadHRPersonplugin(List<String> entities) {
        if (entities == null) {
            return false;
        }
        for (String entity : entities) {
            Map<String, IDataEntityProperty> fields = MetadataServiceHelper.getDataEntityType(entity).getAllFields();
            for (String field : fields.keySet()) {
                if (HRPersonUtil.isHRPersonField(field, fields)) {
                    return true;
                }
            }
        }
        return false;
    }
}
