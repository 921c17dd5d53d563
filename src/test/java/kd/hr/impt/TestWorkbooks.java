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
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public final class TestWorkbooks {

    private TestWorkbooks() {}

    /** Fills the first sheet: keys in row 3, names in row 4, data from row 5. */
    public static File fill(String templatePath, List<Map<String, String>> rows) throws Exception {
        return fill(templatePath, 0, 3, rows);
    }

    public static File fill(String templatePath, int sheetIndex, int keyRow, List<Map<String, String>> rows) throws Exception {
        File out = File.createTempFile("import-", ".xlsx");
        try (InputStream in = new FileInputStream(templatePath); XSSFWorkbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(sheetIndex);
            Row keys = sheet.getRow(keyRow);
            for (int i = 0; i < rows.size(); i++) {
                Row row = sheet.createRow(keyRow + 2 + i);
                for (Cell key : keys) {
                    String value = rows.get(i).get(key.getStringCellValue());
                    if (value != null) {
                        row.createCell(key.getColumnIndex()).setCellValue(value);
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
