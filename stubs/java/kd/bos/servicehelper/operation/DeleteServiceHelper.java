/* Plain stand-in of the host platform: removes the matching records of an entity; gives their count. */
package kd.bos.servicehelper.operation;

import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return EntityStore.of(entityName).delete(filters);
    }
}
