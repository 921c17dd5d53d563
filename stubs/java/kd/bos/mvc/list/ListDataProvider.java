/* Plain stand-in of the host platform: fetches the rows of a list page: records of the entity that
 * match the filters, sorted by the order ("field [desc], ..."), one page of them. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListDataProvider {

    private String entityId;
    private List<QFilter> filters = new ArrayList<>();
    private String orderBy;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters == null ? new ArrayList<QFilter>() : filters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /** Rows start..start+limit of the result (limit <= 0: all from start). */
    public DynamicObjectCollection getData(int start, int limit) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        StringBuilder fields = new StringBuilder();
        for (IDataEntityProperty property : type.getProperties()) {
            if (!(property instanceof EntryProp)) {
                fields.append(fields.length() == 0 ? "" : ",").append(property.getName());
            }
        }
        DynamicObject[] found = BusinessDataServiceHelper.load(entityId, fields.toString(), filters.toArray(new QFilter[0]));
        List<DynamicObject> rows = new ArrayList<>(Arrays.asList(found));
        EntityStore.sort(rows, orderBy, DynamicObject::get);
        DynamicObjectCollection data = new DynamicObjectCollection(type, null);
        int end = limit <= 0 ? rows.size() : Math.min(rows.size(), start + limit);
        for (int i = Math.max(0, start); i < end; i++) {
            data.add(rows.get(i));
        }
        return data;
    }
}
