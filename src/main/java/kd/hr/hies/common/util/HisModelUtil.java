/*
 * History-model entities keep every version of a record: such an entity carries a business object
 * id ("boid") shared by the versions and a flag for the current version ("iscurrentversion").
 */
package kd.hr.hies.common.util;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.MetadataServiceHelper;

public final class HisModelUtil {

    private HisModelUtil() {
    }

    public static boolean isHisModelEntity(String entityNumber) {
        if (entityNumber == null || entityNumber.isEmpty()) {
            return false;
        }
        Map<String, IDataEntityProperty> fields = MetadataServiceHelper.getDataEntityType(entityNumber).getAllFields();
        return fields.containsKey("boid") && fields.containsKey("iscurrentversion");
    }
}
