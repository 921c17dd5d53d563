/*
 * Reads the header of a locally uploaded template workbook (a custom template attachment) into
 * data formats, so that condition data can be written below it. On the main sheet the entity row
 * is row 1 (row 0 holds the template number), on other sheets row 0; the column keys are two rows
 * below it. A cell of the entity row naming one of the template's entities starts that entity's
 * block, any other non-blank cell starts an entry block of the current entity. Bare base-data keys
 * are completed with the template's import attribute (dept -> dept.number), number_name keeps the
 * bare key. For each sheet used it records the sheet, its column count and the last header row
 * (or the last row of the template when that is lower, since rows are only appended after it).
 */
package kd.hr.hies.business.export;

import com.google.common.collect.HashBasedTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.MethodUtil;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class LocalTplPaser {

    private static final DataFormatter FORMATTER = new DataFormatter();

    public static List<ExportDataWriterFormat> getLocalTplDataWriterFormat(SXSSFWorkbook wb, DynamicObject templateData,
                                                                           Map<String, String> entityToSheetMap,
                                                                           Map<String, Integer> sheetStartRowIndexMap,
                                                                           HashBasedTable<String, String, String> impttrTable,
                                                                           Map<String, SXSSFSheet> sheetMap,
                                                                           Map<String, Integer> sheetColumCountMap) {
        XSSFWorkbook book = wb.getXSSFWorkbook();
        List<String> entities = MethodUtil.getTplAllEntitys(templateData);
        String mainEntity = templateData.getString("entity.id");
        Map<String, Integer> readRows = getReadRows(templateData);
        List<ExportDataWriterFormat> formats = new ArrayList<>(entities.size());
        for (int i = 0; i < book.getNumberOfSheets(); i++) {
            XSSFSheet sheet = book.getSheetAt(i);
            String sheetName = sheet.getSheetName();
            if (sheetName.endsWith("DDM") || book.isSheetHidden(i)) {
                continue;
            }
            int entityRowIndex = hasEntity(sheet.getRow(1), entities) ? 1 : 0;
            Row entityRow = sheet.getRow(entityRowIndex);
            Row keyRow = sheet.getRow(entityRowIndex + 2);
            if (keyRow == null || !hasEntity(entityRow, entities)) {
                continue;
            }
            ExportDataWriterFormat current = null;
            ExportDataWriterFormat target = null;
            int columnCount = Math.max(keyRow.getLastCellNum(), 0);
            for (int c = 0; c < columnCount; c++) {
                String marker = HIESUtil.getSplitValue(text(entityRow.getCell(c)));
                if (HRStringUtils.isNotBlank(marker)) {
                    if (entities.contains(marker)) {
                        current = new ExportDataWriterFormat();
                        current.setEnityName(marker);
                        current.setMainEntity(marker.equals(mainEntity));
                        formats.add(current);
                        entityToSheetMap.put(marker, sheetName);
                        target = current;
                    } else if (current != null) {
                        ExportDataWriterFormat entry = new ExportDataWriterFormat();
                        entry.setEnityName(marker);
                        entry.setMainEntity(current.isMainEntity());
                        entry.setEntryentity(true);
                        current.getNext().add(entry);
                        target = entry;
                    }
                }
                String key = text(keyRow.getCell(c));
                if (target != null && HRStringUtils.isNotBlank(key)) {
                    target.putColumn(columnKey(impttrTable, current.getEnityName(), key.trim()), c);
                }
            }
            sheetMap.put(sheetName, wb.getSheet(sheetName));
            sheetColumCountMap.put(sheetName, columnCount);
            Integer readRow = readRows.get(sheetName);
            int headerEnd = readRow != null ? readRow - 2 : entityRowIndex + 3;
            sheetStartRowIndexMap.put(sheetName, Math.max(headerEnd, sheet.getLastRowNum()));
        }
        return formats;
    }

    private static String columnKey(HashBasedTable<String, String, String> impttrTable, String entity, String key) {
        if (key.contains(".") || impttrTable == null) {
            return key;
        }
        String attr = impttrTable.get(entity, key);
        if ("number".equals(attr) || "name".equals(attr) || "id".equals(attr)) {
            return key + "." + attr;
        }
        return key;
    }

    private static boolean hasEntity(Row row, List<String> entities) {
        if (row == null) {
            return false;
        }
        for (Cell cell : row) {
            if (entities.contains(HIESUtil.getSplitValue(text(cell)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first data row (1-based) per sheet of a locally uploaded template.
     */
    private static Map<String, Integer> getReadRows(DynamicObject templateData) {
        Map<String, Integer> readRows = new HashMap<>(4);
        if ("localupload".equalsIgnoreCase(templateData.getString("tplgenmode"))) {
            for (DynamicObject row : templateData.getDynamicObjectCollection("entryentity")) {
                readRows.putIfAbsent(row.getString("sheetname"), row.getInt("sheetreadrow"));
            }
        }
        return readRows;
    }

    private static String text(Cell cell) {
        return cell == null ? null : FORMATTER.formatCellValue(cell);
    }
}
