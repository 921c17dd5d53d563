/*
 * Test helper: fills a generated import template with data rows, the way a user fills it by hand.
 * Each row maps a column key of the sheet's key row (e.g. "number", "name.zh_CN", "dept.number")
 * to the cell text; the rows go under the column names row.
 */
package kd.hr.impt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public final class TestWorkbooks {

    private TestWorkbooks() {}

    /** Fills the named sheet by column key; the key row is 3 on the first sheet, 2 on others. */
    public static File fill(String templatePath, String sheetName, List<Map<String, String>> rows) throws Exception {
        return fill(templatePath, sheetName, false, rows);
    }

    /**
     * Fills the first sheet where several entities share it: keys are "entity:key", the entity of a
     * column being the last one named in the entity row at or before it.
     */
    public static File fillByEntity(String templatePath, List<Map<String, String>> rows) throws Exception {
        return fill(templatePath, null, true, rows);
    }

    private static File fill(String templatePath, String sheetName, boolean byEntity, List<Map<String, String>> rows)
        throws Exception {
        File out = File.createTempFile("import-", ".xlsx");
        try (InputStream in = new FileInputStream(templatePath); XSSFWorkbook wb = new XSSFWorkbook(in)) {
            int index = sheetName == null ? 0 : wb.getSheetIndex(sheetName);
            int keyRow = index == 0 ? 3 : 2;
            Sheet sheet = wb.getSheetAt(index);
            // cells are made in column order, as a spreadsheet program writes them
            Map<String, Integer> columns = new LinkedHashMap<>();
            String entity = null;
            for (Cell key : sheet.getRow(keyRow)) {
                Cell entityCell = byEntity ? sheet.getRow(1).getCell(key.getColumnIndex()) : null;
                if (entityCell != null && !entityCell.getStringCellValue().isEmpty()) {
                    entity = entityCell.getStringCellValue();
                }
                columns.put(byEntity ? entity + ":" + key.getStringCellValue() : key.getStringCellValue(), key.getColumnIndex());
            }
            for (int i = 0; i < rows.size(); i++) {
                // rows the template already holds, such as picked persons, keep their cells
                Row row = sheet.getRow(keyRow + 2 + i) != null ? sheet.getRow(keyRow + 2 + i) : sheet.createRow(keyRow + 2 + i);
                for (Map.Entry<String, Integer> column : columns.entrySet()) {
                    String value = rows.get(i).get(column.getKey());
                    if (value != null) {
                        row.createCell(column.getValue()).setCellValue(value);
                    }
                }
            }
            try (OutputStream os = new FileOutputStream(out)) {
                wb.write(os);
            }
        }
        return out;
    }

    /** The rows of a sheet as cell texts by column index. */
    public static List<Map<Integer, String>> read(String path, int sheetIndex) throws Exception {
        List<Map<Integer, String>> rows = new java.util.ArrayList<>();
        try (InputStream in = new FileInputStream(path); XSSFWorkbook wb = new XSSFWorkbook(in)) {
            for (Row row : wb.getSheetAt(sheetIndex)) {
                Map<Integer, String> cells = new java.util.TreeMap<>();
                row.forEach(cell -> cells.put(cell.getColumnIndex(), cell.toString()));
                while (rows.size() < row.getRowNum()) {
                    rows.add(new java.util.TreeMap<>());
                }
                rows.add(cells);
            }
        }
        return rows;
    }
}
