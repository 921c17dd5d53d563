/*
 * Queries of the base data offered in a template: the value lists of F7 columns and the sheets
 * that list every value of an F7 field. Counts are cached per base entity and filters for the
 * whole template build; rows come back ordered (number property by default).
 */
package kd.hr.hies.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class ExportUtil {

    private ExportUtil() {
    }

    /** The number and name properties of a base entity (person columns for HR person entities). */
    public static Map<String, String> getF7NameAndNumber(String baseEntity) {
        Map<String, Object> mainProp = HRPersonUtil.isHRPersonEntity(baseEntity) ? HRPersonUtil.getHRPersonColumnId()
            : MethodUtil.getBdMainProp(baseEntity);
        Map<String, String> result = new HashMap<>(2);
        result.put("number", (String) mainProp.get("number"));
        result.put("name", (String) mainProp.get("name"));
        return result;
    }

    /** The columns of an F7 list: number, name, then the extra fields of the comma list. */
    public static LinkedHashSet<String> getF7DisplayField(String sheetBDFields, Map<String, String> nameAndNumber,
        String logKey) {
        LinkedHashSet<String> fields = new LinkedHashSet<>();
        for (String kind : new String[] {"number", "name"}) {
            String field = nameAndNumber.get(kind);
            if (field != null && !field.isEmpty()) {
                fields.add(field);
            }
        }
        if (sheetBDFields != null) {
            for (String field : sheetBDFields.split(",")) {
                if (!field.trim().isEmpty()) {
                    fields.add(field.trim());
                }
            }
        }
        return fields;
    }

    /**
     * Number of base data records passing the filters; capped at maxShowNum for value lists
     * (checkCount).
     */
    public static int getF7Count(String entity, String baseEntity, IDataEntityProperty prop, Set<String> fields,
        String orderBys, String numberField, int maxShowNum, QFilter[] filters, String logKey,
        Map<String, Integer> countCache, StringBuilder performance, boolean checkCount) {
        long start = System.currentTimeMillis();
        String key = baseEntity + "|" + filterKey(filters);
        Integer count = countCache == null ? null : countCache.get(key);
        if (count == null) {
            count = QueryServiceHelper.query(baseEntity, "id", filters).size();
            if (countCache != null) {
                countCache.put(key, count);
            }
        }
        performance.append(",count=").append(count).append(":").append(System.currentTimeMillis() - start).append("ms");
        return checkCount ? Math.min(count, maxShowNum) : count;
    }

    /** Up to count records with the fields (and id), ordered by orderBys or else by number. */
    public static DynamicObject[] getF7Data(String baseEntity, int count, Set<String> fields, String orderBys,
        String numberField, QFilter[] filters, String logKey, StringBuilder performance) {
        long start = System.currentTimeMillis();
        List<DynamicObject> rows = new ArrayList<>(QueryServiceHelper.query(baseEntity, HIESUtil.selectWithId(fields), filters));
        String order = orderBys == null || orderBys.trim().isEmpty() ? numberField : orderBys;
        Comparator<DynamicObject> comparator = comparator(order);
        if (comparator != null) {
            rows.sort(comparator);
        }
        DynamicObject[] result = rows.subList(0, Math.min(count, rows.size())).toArray(new DynamicObject[0]);
        performance.append(",data=").append(result.length).append(":").append(System.currentTimeMillis() - start).append("ms");
        return result;
    }

    /**
     * The query result as the template writer reads it: isHRPerson, numberField, nameField,
     * resultDyObjs (at most maxShowNum for value lists) and selectFields (comma-joined).
     */
    public static Map<String, Object> getF7Result(boolean checkCount, int maxShowNum, DynamicObject[] datas,
        Map<String, String> nameAndNumber, String baseEntity, Set<String> fields, String logKey,
        StringBuilder performance) {
        Map<String, Object> result = new HashMap<>(8);
        result.put("isHRPerson", HRPersonUtil.isHRPersonEntity(baseEntity));
        result.put("numberField", nameAndNumber.get("number"));
        result.put("nameField", nameAndNumber.get("name"));
        DynamicObject[] rows = datas == null ? new DynamicObject[0] : datas;
        if (checkCount && rows.length > maxShowNum) {
            rows = Arrays.copyOf(rows, maxShowNum);
        }
        result.put("resultDyObjs", rows);
        result.put("selectFields", fields == null ? "" : String.join(",", fields));
        return result;
    }

    private static String filterKey(QFilter[] filters) {
        if (filters == null) {
            return "";
        }
        StringBuilder key = new StringBuilder();
        for (QFilter filter : filters) {
            key.append(filter == null ? "null" : filter.toSerializedString()).append(';');
        }
        return key.toString();
    }

    /** "number desc,name" orders by number descending, then name; nulls last (first when descending). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparator<DynamicObject> comparator(String orderBys) {
        Comparator<DynamicObject> result = null;
        if (orderBys == null) {
            return null;
        }
        for (String part : orderBys.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String field = words[0];
            Comparator<DynamicObject> one = Comparator.comparing(row -> sortKey(row.get(field)),
                Comparator.nullsLast(Comparator.naturalOrder()));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                one = one.reversed();
            }
            result = result == null ? one : result.thenComparing(one);
        }
        return result;
    }

    @SuppressWarnings("rawtypes")
    private static Comparable sortKey(Object value) {
        if (value == null) {
            return null;
        }
        return value instanceof Comparable ? (Comparable) value : value.toString();
    }
}
