/* Plain stand-in of the host platform: object-relational access; query gives plain rows of an entity's store. */
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class ORM {

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    /** Rows of the selected fields of the matching records, sorted by orderBys ("id asc"). */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return EntityStore.of(entityName).query(selectFields, filters, orderBys);
    }
}
