/*
 * Person conditions of a template download. The condition dialog gets one F7 field per hidden
 * child entity of the template (the child's field that refers to the HR person): the field is
 * registered on the dialog's entity type, bound to its control, and its F7 list is limited by the
 * base data permission filters. On confirm the picked ids are collected per child entity; the
 * download then loads the child records whose field holds one of those ids.
 */
package kd.hr.hies.business;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.hr.metadata.prop.QueryProp;
import kd.bos.form.IFormView;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.util.PermissionUtil;

public class ExcelCfgTplConditionHelper {

    private static final Log log = LogFactory.getLog(ExcelCfgTplConditionHelper.class);

    /**
     * Puts the child entity's query field on the dialog's entity type, so the dialog model holds
     * its value under the field key.
     */
    public static void registerPersonQueryProp(MainEntityType mainType, QueryProp queryProp) {
        IDataEntityProperty prop = (IDataEntityProperty) (Object) queryProp;
        if (mainType.getProperties().get(prop.getName()) == null) {
            mainType.getProperties().add(prop);
        }
        mainType.getAllFields().put(prop.getName(), prop);
    }

    /**
     * Binds the field appearance to the registered field: control key and id are the field key,
     * and a changed value is sent to the server at once.
     */
    public static void createQueryPropField(QueryProp queryProp, String name, FieldAp fieldAp, String entityId) {
        fieldAp.setKey(name);
        fieldAp.setId(name);
        fieldAp.setFireUpdEvt(true);
    }

    /**
     * Lets the dialog plugin filter the F7 list of the field's control (beforeF7Select). The
     * listener method belongs to the F7 edit control of the host, so it is looked up on the
     * control found under the key.
     */
    public static void registerQueryPropEdit(OnGetControlArgs e, QueryProp queryProp, String name, String entityId,
                                             IFormView view, BeforeF7SelectListener listener) {
        if (!name.equals(e.getKey())) {
            return;
        }
        Object control = view.getControl(name);
        if (control == null) {
            return;
        }
        try {
            control.getClass().getMethod("addBeforeF7SelectListener", BeforeF7SelectListener.class)
                    .invoke(control, listener);
        } catch (ReflectiveOperationException ex) {
            log.info("registerQueryPropEdit: control " + name + " of " + entityId + " takes no F7 listener");
        }
    }

    /**
     * Adds the base data permission filters of the child entity's field to the F7 list.
     */
    @SuppressWarnings("unchecked")
    public static void applyF7DataPermFilter(String fieldKey, String entityId, IDataEntityProperty prop,
                                             String baseEntityId, String appId, ListShowParameter showParameter) {
        String appPkId = PermissionUtil.getPermAppIdPkid(appId, entityId, HRStringUtils.isNotEmpty(appId));
        HasPermOrgResult permOrg = PermissionUtil.getEntityHasPermOrg(entityId, appPkId);
        String logKey = entityId + "&" + baseEntityId + "&" + fieldKey + "_conditionF7";
        QFilter[] filters = PermissionUtil.getF7QfilterForTplDownload(entityId, baseEntityId, prop, appPkId, permOrg,
                new HashMap<String, List<QFilter>>(4), logKey, new StringBuilder(logKey));
        if (filters == null || filters.length == 0) {
            return;
        }
        ListFilterParameter filterParameter = showParameter.getListFilterParameter();
        if (filterParameter == null) {
            filterParameter = new ListFilterParameter();
            showParameter.setListFilterParameter(filterParameter);
        }
        List<QFilter> list = new ArrayList<>(8);
        if (filterParameter.getQFilters() != null) {
            list.addAll(filterParameter.getQFilters());
        }
        for (QFilter filter : filters) {
            if (filter != null) {
                list.add(filter);
            }
        }
        filterParameter.setQFilters(list);
    }

    /**
     * Child entity -> {field key -> picked ids}; child entities with nothing picked are left out.
     */
    public static Map<String, Map<String, Set<Object>>> buildSelectedPersonMap(Map<String, String> personFieldMap,
                                                                              IFormView view) {
        Map<String, Map<String, Set<Object>>> selected = new LinkedHashMap<>(personFieldMap.size());
        for (Map.Entry<String, String> entry : personFieldMap.entrySet()) {
            Set<Object> ids = new LinkedHashSet<>();
            collectIds(view.getModel().getValue(entry.getValue()), ids);
            if (!ids.isEmpty()) {
                Map<String, Set<Object>> fieldIds = new LinkedHashMap<>(2);
                fieldIds.put(entry.getValue(), ids);
                selected.put(entry.getKey(), fieldIds);
            }
        }
        return selected;
    }

    private static void collectIds(Object value, Set<Object> ids) {
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                collectIds(item, ids);
            }
        } else if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            // rows of a multi-select field hold the picked record under fbasedataid
            if (obj.containsProperty("fbasedataid")) {
                collectIds(obj.get("fbasedataid"), ids);
            } else {
                collectIds(obj.getPkValue(), ids);
            }
        } else if (value != null && HRStringUtils.isNotBlank(value.toString()) && !"0".equals(value.toString())) {
            ids.add(value);
        }
    }

    /**
     * Field key -> records of the entity whose field holds one of the ids. The id sets may arrive
     * as any collection (JSON arrays after a round trip through the background task).
     */
    public static Map<String, DynamicObject[]> loadConditionDataFromSelectedIds(String entity,
                                                                              Map<String, Set<Object>> fields) {
        Map<String, DynamicObject[]> datas = new LinkedHashMap<>(fields.size());
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        Map<String, ?> rawFields = fields;
        for (Map.Entry<String, ?> field : rawFields.entrySet()) {
            List<Object> ids = new ArrayList<>(16);
            if (field.getValue() instanceof Collection) {
                for (Object id : (Collection<?>) field.getValue()) {
                    ids.add(toId(id));
                }
            }
            if (!ids.isEmpty()) {
                datas.put(field.getKey(), helper.loadDynamicObjectArray(
                        new QFilter[]{new QFilter(field.getKey(), "in", ids)}));
            }
        }
        return datas;
    }

    private static Object toId(Object id) {
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id != null && id.toString().matches("-?\\d{1,18}")) {
            return Long.valueOf(id.toString());
        }
        return id;
    }

    /**
     * All loaded records of the entity, each once, in the order found.
     */
    public static List<DynamicObject> composeEntityData(Map<String, DynamicObject[]> conditionDataMap, String entity) {
        Map<Object, DynamicObject> records = new LinkedHashMap<>(16);
        for (DynamicObject[] objects : conditionDataMap.values()) {
            if (objects == null) {
                continue;
            }
            for (DynamicObject obj : objects) {
                records.putIfAbsent(obj.getPkValue(), obj);
            }
        }
        log.info("composeEntityData,entity:" + entity + ",count:" + records.size());
        return new ArrayList<>(records.values());
    }
}
