/*
 * Plain stand-in of the host platform: data access for one entity of the HR base platform. The
 * load and query methods give full records (copies, references loaded), the queryOriginal
 * methods and queryDataSet plain rows of the selected fields; all read the entity's in-memory
 * store.
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    private EntityStore store() {
        return EntityStore.of(entityName);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    public DynamicObject loadSingle(Object pk) {
        return store().loadSingle(pk);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return store().loadByPks(pks, store().getType());
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return store().load(filters);
    }

    /** The matching records (all properties are loaded, the selected ones included). */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return store().load(filters);
    }

    public DynamicObject queryOne(Object pk) {
        return loadSingle(pk);
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
        return store().queryDataSet(selectFields, filters);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return store().query(selectFields, filters, null);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter filter) {
        return queryOriginalOne(selectFields, new QFilter[]{filter});
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = queryOriginalCollection(selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
