/*
 * Test helper for the import tests: rows by column key, stored records by number, the task record
 * and the row errors a task kept.
 */
package kd.hr.impt;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

final class ImportBranchSupport {

    private ImportBranchSupport() {}

    /** A row by column key, from "key=value" pairs. */
    static Map<String, String> row(String... pairs) {
        Map<String, String> row = new HashMap<>();
        for (String pair : pairs) {
            row.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return row;
    }

    static void saveProject(String number, String name, int budget) {
        DynamicObject project = BusinessDataServiceHelper.newDynamicObject("demo_project");
        project.set("number", number);
        project.set("name", name);
        project.set("budget", BigDecimal.valueOf(budget));
        project.set("status", "A");
        SaveServiceHelper.save(new DynamicObject[] {project});
    }

    /** Stored records of the entity with the given numbers, by number. */
    static Map<String, DynamicObject> stored(String entity, String... numbers) {
        Map<String, DynamicObject> records = new TreeMap<>();
        for (DynamicObject record : BusinessDataServiceHelper.load(entity, "id",
            new QFilter[] {new QFilter("number", "in", Arrays.asList(numbers))})) {
            records.put(record.getString("number"), record);
        }
        return records;
    }

    static DynamicObject task(Long taskId) {
        return BusinessDataServiceHelper.loadSingle(taskId, "hies_importtask");
    }

    /** The row errors the task kept for a sheet: Excel row number to its messages. */
    static Map<Integer, String> rowErrors(Long taskId, String sheetName) {
        JSONObject log = JSONObject.parseObject(task(taskId).getString("datavalidlog"));
        JSONObject rows = log.getJSONObject("rows").getJSONObject(sheetName);
        Map<Integer, String> errors = new TreeMap<>();
        if (rows != null) {
            for (String rowNum : rows.keySet()) {
                StringBuilder text = new StringBuilder();
                for (Object hash : rows.getJSONObject(rowNum).getJSONArray("msgHashCode")) {
                    text.append(log.getJSONObject("errors").getString(String.valueOf(hash)));
                }
                errors.put(Integer.valueOf(rowNum), text.toString());
            }
        }
        return errors;
    }
}
