/*
 * HR person base data: entities whose F7 fields (IQueryProp) refer to people are matched by a
 * person number column in addition to number and name. The person entities are registered in
 * entityFieldKeyMap (entity -> person number field) and entityFieldNameMap (entity -> caption);
 * this app ships no person entity, so both start empty and every entity counts as an ordinary
 * base data entity until one is registered.
 */
package kd.hr.hies.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.servicehelper.MetadataServiceHelper;

public final class HRPersonUtil {

    /** Person entity number to the field holding the person number. */
    public static final Map<String, Object> entityFieldKeyMap = new ConcurrentHashMap<>();

    /** Person entity number to the caption of that field. */
    private static final Map<String, Object> entityFieldNameMap = new ConcurrentHashMap<>();

    private HRPersonUtil() {
    }

    public static Map<String, Object> getEntityFieldNameMap() {
        return entityFieldNameMap;
    }

    public static boolean isHRPersonEntity(String entityNumber) {
        return entityNumber != null && entityFieldKeyMap.containsKey(entityNumber);
    }

    /** A person entity of employees: one registered with the employee number field "empnumber". */
    public static boolean isHRPersonEmployeeEntity(String entityNumber) {
        return isHRPersonEntity(entityNumber) && "empnumber".equals(entityFieldKeyMap.get(entityNumber));
    }

    /** The field is an F7 to a person entity. */
    public static boolean isHRPersonField(String field, Map<String, IDataEntityProperty> allFields) {
        IDataEntityProperty prop = allFields == null ? null : allFields.get(field);
        return prop instanceof IQueryProp && isHRPersonEntity(((IQueryProp) prop).getBaseEntityId());
    }

    /** Column keys of person records: "number" and "name". */
    public static Map<String, Object> getHRPersonColumnId() {
        Map<String, Object> map = new HashMap<>(2);
        map.put("number", "number");
        map.put("name", "name");
        return map;
    }

    /** Number, name and id properties of a person entity. */
    public static Map<String, Object> getHRPersonMainProp(String entityNumber) {
        Map<String, Object> map = getHRPersonColumnId();
        map.put("id", "id");
        return map;
    }

    /** Column captions of a person entity's number and name. */
    public static Map<String, String> getHRPersonColumnName(String entityNumber) {
        return MethodUtil.getBdNumberNameText(MetadataServiceHelper.getDataEntityType(entityNumber));
    }

    /**
     * The key to read a person field's column under: its own key. The template writes each person
     * attribute (number, name, the person number field) into a column of its own.
     */
    public static String getHRPersonQueryEntityKey(String key, IDataEntityProperty prop) {
        return key;
    }

    /** The key to query a person entity by: the cell's own key. */
    public static String getHRPersonQueryF7Key(String key, String baseEntityNumber) {
        return key;
    }

    /**
     * Every person attribute given in the cell (keys not starting with "$") matches the found
     * person record.
     */
    public static boolean validateF7(String baseEntityNumber, DynamicObject person, JSONObject cell) {
        if (person == null || cell == null) {
            return false;
        }
        for (Map.Entry<String, Object> entry : cell.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith("$") || entry.getValue() == null || !person.containsProperty(key)) {
                continue;
            }
            if (!String.valueOf(entry.getValue()).equals(person.getString(key))) {
                return false;
            }
        }
        return true;
    }
}
