/*
 * Helpers for F7 (base data) cells of imported rows: which fields refer to their own entity,
 * which fields to select when looking the values up, and the extension key marker on
 * multi-select values.
 */
package kd.hr.hies.common.util;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.servicehelper.MetadataServiceHelper;

public final class ImportDataUtil {

    private ImportDataUtil() {
    }

    /** The field is a base data field of the entity that refers to the entity itself (a parent). */
    public static boolean checkIfF7RefSelf(MainEntityType type, String field) {
        IDataEntityProperty prop = type.getAllFields().get(field);
        return prop instanceof BasedataProp && type.getName().equals(((BasedataProp) prop).getBaseEntityId());
    }

    /**
     * Fields to select when the F7 values of a field are looked up: id, the base entity's number
     * and name properties, and every attribute the imported cells of this field named so far
     * (keys of the cell objects that do not start with "$", remembered per entity and field) that
     * are fields of the base entity.
     */
    public static LinkedHashSet<String> getF7SelectFields(MainEntityType entityType, IDataEntityProperty prop,
        Map<String, Object> mainPropName, Map<String, Map<String, Set<String>>> selectedAttrs, JSONObject rowJson) {
        LinkedHashSet<String> fields = new LinkedHashSet<>();
        fields.add("id");
        if (mainPropName != null) {
            for (String kind : new String[] {"number", "name"}) {
                Object propName = mainPropName.get(kind);
                if (propName instanceof String) {
                    fields.add((String) propName);
                }
            }
        }
        Set<String> attrs = selectedAttrs.computeIfAbsent(entityType.getName(), k -> new HashMap<>())
            .computeIfAbsent(prop.getName(), k -> new LinkedHashSet<>());
        Object cell = rowJson == null ? null : rowJson.get(prop.getName());
        if (cell instanceof JSONObject) {
            addAttrs((JSONObject) cell, attrs);
        } else if (cell instanceof JSONArray) {
            for (Object item : (JSONArray) cell) {
                if (item instanceof JSONObject) {
                    addAttrs((JSONObject) item, attrs);
                }
            }
        }
        Map<String, IDataEntityProperty> baseFields = prop instanceof IBasedataField
            ? MetadataServiceHelper.getDataEntityType(((IBasedataField) prop).getBaseEntityId()).getAllFields() : null;
        for (String attr : attrs) {
            if (baseFields == null || baseFields.containsKey(attr)) {
                fields.add(attr);
            }
        }
        return fields;
    }

    /**
     * Marks every value of a multi-select F7 cell with the extension field ("$useExtKey") that
     * identifies the record; the trailing format item ($imptattr only) is left as it is.
     */
    public static void changeF7JsonDataForMultiBd(JSONObject rowJson, JSONArray mulF7Json, String baseDataFormat,
        String f7ExtFieldUseKey, IDataEntityProperty property, Map<String, Object> mainPropName) {
        if (mulF7Json == null) {
            return;
        }
        for (Object item : mulF7Json) {
            if (!(item instanceof JSONObject)) {
                continue;
            }
            JSONObject value = (JSONObject) item;
            boolean hasData = false;
            for (String key : value.keySet()) {
                if (!key.startsWith("$")) {
                    hasData = true;
                    break;
                }
            }
            if (hasData) {
                value.put("$useExtKey", f7ExtFieldUseKey);
            }
        }
    }

    private static void addAttrs(JSONObject cell, Set<String> attrs) {
        for (String key : cell.keySet()) {
            if (!key.startsWith("$")) {
                attrs.add(key);
            }
        }
    }
}
