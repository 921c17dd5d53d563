/*
 * Test helper for the import branch tests: workbooks filled by sheet name or by entity, stored
 * records by number, and the row errors a task kept.
 */
package kd.hr.impt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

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

    /** Fills the named sheet of a workbook by column key; the key row is 3 on the first sheet, 2 on others. */
    static File fill(String workbook, String sheetName, List<Map<String, String>> rows) throws Exception {
        int index;
        try (InputStream in = new FileInputStream(workbook); XSSFWorkbook wb = new XSSFWorkbook(in)) {
            index = wb.getSheetIndex(sheetName);
        }
        return TestWorkbooks.fill(workbook, index, index == 0 ? 3 : 2, rows);
    }

    /**
     * Fills the first sheet from row 5 where several entities share it: keys are "entity:key", the
     * entity of a column being the last one named in the entity row at or before it.
     */
    static File fillByEntity(String workbook, List<Map<String, String>> rows) throws Exception {
        File out = File.createTempFile("import-", ".xlsx");
        try (InputStream in = new FileInputStream(workbook); XSSFWorkbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(0);
            Map<String, Integer> columns = new HashMap<>();
            String entity = null;
            for (Cell key : sheet.getRow(3)) {
                Cell entityCell = sheet.getRow(1).getCell(key.getColumnIndex());
                if (entityCell != null && !entityCell.getStringCellValue().isEmpty()) {
                    entity = entityCell.getStringCellValue();
                }
                columns.put(entity + ":" + key.getStringCellValue(), key.getColumnIndex());
            }
            for (int i = 0; i < rows.size(); i++) {
                Row row = sheet.createRow(5 + i);
                for (Map.Entry<String, String> cell : rows.get(i).entrySet()) {
                    row.createCell(columns.get(cell.getKey())).setCellValue(cell.getValue());
                }
            }
            try (OutputStream os = new FileOutputStream(out)) {
                wb.write(os);
            }
        }
        return out;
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
