/*
 * Writes the header rows of an import template sheet from ExportHeaderWriterFormat layouts, with
 * POI on a streaming workbook. Rows above the first data row d (getDropDownStartIndex()):
 * d-1 field names ("*" for required, the input description as a comment), d-2 merge groups when
 * a merge row is present, then the column keys, the block titles, the entity row (entity key at
 * the first column of the entity block, entry key at the first column of each entry block) and,
 * on the main sheet, the template number in column 0 of row 0. With d = 5 that is: 0 number,
 * 1 entity, 2 titles, 3 keys, 4 names. Dropdown values go to the hidden dropdown sheet as vertical
 * lists and are bound to the data cells of their column by list validations. Base-data lookup
 * sheets get one header row and the value lists below it.
 */
package kd.hr.hies.business.impt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.business.export.ExportDataWriterFormat;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.hies.business.export.F7BdWriteFormat;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.MethodUtil;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class GenImportTplHeaderWriter {

    private static final int LAST_ROW = SpreadsheetVersion.EXCEL2007.getLastRowIndex();

    /**
     * Writes the format's block and its entry blocks from column offset and returns the column
     * after the last one written. Column positions go into dataWriterFormat (entries flat in its
     * getNext()). Without a dropdown sheet no dropdowns are written (export templates).
     */
    public static int writeHeader(SXSSFWorkbook wb, SXSSFSheet sheet, SXSSFSheet dropdownSheet, ExportSheetStyle styles,
                                  ExportHeaderWriterFormat format, int offset, DynamicObject templateData,
                                  ExportDataWriterFormat dataWriterFormat, boolean existMergeCol) {
        Layout layout = new Layout(wb, sheet, dropdownSheet, styles, format.getDropDownStartIndex(), existMergeCol);
        if (format.isMainEntity() && templateData != null && layout.entityRow > 0) {
            setCell(sheet, layout.entityRow - 1, 0, templateData.getString("number"), styles.getInfoStyle());
        }
        int col = writeBlock(layout, format, dataWriterFormat, dataWriterFormat, offset);
        for (int r = 0; r <= layout.keyRow; r++) {
            if (r != layout.titleRow) {
                row(sheet, r).setZeroHeight(true);
            }
        }
        sheet.createFreezePane(0, layout.dataRow);
        return col;
    }

    private static int writeBlock(Layout layout, ExportHeaderWriterFormat format, ExportDataWriterFormat owner,
                                  ExportDataWriterFormat target, int startCol) {
        String entity = format.getEnityName();
        setCell(layout.sheet, layout.entityRow, startCol, entity, layout.styles.getInfoStyle());
        Map<String, Integer> fieldFirstCol = new HashMap<>(16);
        Map<String, Integer> fieldLastCol = new HashMap<>(16);
        int col = startCol;
        for (String field : format.getFields()) {
            Map<String, Object> prop = format.getProperties().get(field);
            if (prop == null) {
                prop = Collections.emptyMap();
            }
            List<String> keys = format.getFlexColumn().get(field);
            List<String> names;
            List<String> descs;
            if (keys == null) {
                keys = Collections.singletonList(field);
                names = Collections.singletonList(toStr(prop.get("DisplayName")));
                descs = Collections.singletonList(toStr(prop.get("InputDesc")));
            } else {
                names = format.getFlexColumnDisplay().get(field);
                descs = format.getFlexColumnDesc().get(field);
            }
            boolean mustInput = Boolean.TRUE.equals(prop.get("MustInput"));
            for (int i = 0; i < keys.size(); i++) {
                String key = keys.get(i);
                writeColumn(layout, entity, col, key, itemAt(names, i), itemAt(descs, i), mustInput);
                target.putColumn(key, col);
                if (layout.dropdownSheet != null && !"MulComboProp".equals(prop.get("PropType"))) {
                    Object values = prop.get("DropdownValues");
                    boolean strict = values instanceof List;
                    List<String> list = dropdownValues(values, prop.get("propKey"), i);
                    if (list != null && !list.isEmpty()) {
                        addDropdown(layout, col, list, strict);
                    }
                }
                fieldFirstCol.putIfAbsent(field, col);
                fieldLastCol.put(field, col);
                col++;
            }
        }
        int endCol = Math.max(startCol, col - 1);
        setCell(layout.sheet, layout.titleRow, startCol, format.getDisplayName(), layout.styles.getTitleStyle());
        merge(layout, layout.titleRow, startCol, endCol, layout.styles.getTitleStyle());
        if (layout.groupRow >= 0) {
            writeMergeGroups(layout, entity, fieldFirstCol, fieldLastCol);
        }
        // entries and sub-entries follow their parent block; their data formats are listed flat
        for (ExportHeaderWriterFormat sub : format.getNext()) {
            ExportDataWriterFormat subData = new ExportDataWriterFormat();
            subData.setEnityName(sub.getEnityName());
            subData.setMainEntity(sub.isMainEntity());
            subData.setEntryentity(true);
            owner.getNext().add(subData);
            col = writeBlock(layout, sub, owner, subData, col);
        }
        return col;
    }

    private static void writeColumn(Layout layout, String entity, int col, String key, String name, String desc,
                                    boolean mustInput) {
        SXSSFSheet sheet = layout.sheet;
        setCell(sheet, layout.keyRow, col, key, layout.styles.getInfoStyle());
        String caption = (mustInput ? "*" : "") + (name == null ? "" : name);
        Cell nameCell = setCell(sheet, layout.nameRow, col, caption,
                layout.styles.getHeadStyle(entity, key, mustInput));
        if (HRStringUtils.isNotBlank(desc)) {
            ClientAnchor anchor = layout.creationHelper.createClientAnchor();
            anchor.setCol1(col);
            anchor.setCol2(col + 3);
            anchor.setRow1(layout.nameRow);
            anchor.setRow2(layout.nameRow + 5);
            Comment comment = layout.drawing.createCellComment(anchor);
            comment.setString(layout.creationHelper.createRichTextString(desc));
            nameCell.setCellComment(comment);
        }
        sheet.setDefaultColumnStyle(col, layout.styles.getTextStyle());
        sheet.setColumnWidth(col, columnWidth(caption));
    }

    /**
     * Dropdown values of sub-column i: a plain list (combo, boolean) for the column, or from a
     * base-data map {numberField: [...], nameField: [...]} the list of the column's sub-key; the
     * number##name column (empty sub-key) takes the list holding the joined values.
     */
    @SuppressWarnings("unchecked")
    private static List<String> dropdownValues(Object values, Object propKeys, int index) {
        if (values instanceof List) {
            return (List<String>) values;
        }
        if (!(values instanceof Map)) {
            return null;
        }
        Map<String, List<String>> map = (Map<String, List<String>>) values;
        String subKey = propKeys instanceof List ? itemAt((List<String>) propKeys, index) : null;
        if (subKey == null) {
            return null;
        }
        if (subKey.isEmpty()) {
            for (List<String> list : map.values()) {
                if (list != null && !list.isEmpty() && list.get(0) != null && list.get(0).contains("##")) {
                    return list;
                }
            }
            return null;
        }
        List<String> list = map.get(subKey);
        if (list == null && index < 2) {
            // HR person fields key their lists by "number" and "name"
            list = map.get(index == 0 ? "number" : "name");
        }
        return list;
    }

    private static void addDropdown(Layout layout, int col, List<String> values, boolean strict) {
        SXSSFSheet dropdownSheet = layout.dropdownSheet;
        int first = dropdownSheet.getPhysicalNumberOfRows();
        for (int i = 0; i < values.size(); i++) {
            dropdownSheet.createRow(first + i).createCell(0).setCellValue(values.get(i));
        }
        String ref = "'" + dropdownSheet.getSheetName().replace("'", "''") + "'!$A$" + (first + 1) + ":$A$"
                + (first + values.size());
        DataValidationHelper helper = layout.sheet.getDataValidationHelper();
        DataValidation validation = helper.createValidation(helper.createFormulaListConstraint(ref),
                new CellRangeAddressList(layout.dataRow, LAST_ROW, col, col));
        // base-data lists hold only the first maxshownum records, so other values stay allowed
        validation.setShowErrorBox(strict);
        layout.sheet.addValidationData(validation);
    }

    private static void writeMergeGroups(Layout layout, String entity, Map<String, Integer> firstCol,
                                         Map<String, Integer> lastCol) {
        for (Map.Entry<String, List<String>> group : layout.styles.getMergeCols(entity).entrySet()) {
            int min = Integer.MAX_VALUE;
            int max = -1;
            for (String field : group.getValue()) {
                if (firstCol.containsKey(field)) {
                    min = Math.min(min, firstCol.get(field));
                    max = Math.max(max, lastCol.get(field));
                }
            }
            if (max >= 0) {
                setCell(layout.sheet, layout.groupRow, min, group.getKey(), layout.styles.getGroupStyle());
                merge(layout, layout.groupRow, min, max, layout.styles.getGroupStyle());
            }
        }
    }

    /**
     * One lookup sheet per format: a header row (number, name, number##name and extra captions
     * that are set) and the value lists below. The sheet is named after the format, prefixed by
     * the entity display name when one is given, and never ends in "DDM".
     */
    public static void toWriteHeaderForBaseDataF7(SXSSFWorkbook wb, String entityDisplayName,
                                                  List<F7BdWriteFormat> f7BdWriteFormats, ExportSheetStyle styles) {
        if (f7BdWriteFormats == null) {
            return;
        }
        for (F7BdWriteFormat f7 : f7BdWriteFormats) {
            String name = HRStringUtils.isNotBlank(entityDisplayName)
                    ? entityDisplayName + "_" + f7.getSheetName() : f7.getSheetName();
            name = HIESUtil.getLegalSheetName(name, "IMPT");
            if (name.endsWith("DDM")) {
                name = name.substring(0, name.length() - 1) + "_";
            }
            name = MethodUtil.checkSheetRepeatName(name, name, 0, wb);
            SXSSFSheet sheet = wb.createSheet(name);

            List<String> heads = new ArrayList<>(4);
            List<List<?>> columns = new ArrayList<>(4);
            addColumn(heads, columns, f7.getHeadNumberText(), f7.getNumberValList());
            addColumn(heads, columns, f7.getHeadNameText(), f7.getNameValList());
            addColumn(heads, columns, f7.getHeadNumberAndNameText(), f7.getNumberAndNameValList());
            if (f7.getExtColMap() != null) {
                for (Map.Entry<String, List<Object>> ext : f7.getExtColMap().entrySet()) {
                    addColumn(heads, columns, ext.getKey(), ext.getValue());
                }
            }
            int rows = 0;
            for (int c = 0; c < heads.size(); c++) {
                setCell(sheet, 0, c, heads.get(c), styles.getHeadStyle());
                sheet.setColumnWidth(c, columnWidth(heads.get(c)));
                sheet.setDefaultColumnStyle(c, styles.getTextStyle());
                rows = Math.max(rows, columns.get(c) == null ? 0 : columns.get(c).size());
            }
            for (int r = 0; r < rows; r++) {
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < columns.size(); c++) {
                    List<?> values = columns.get(c);
                    Object value = values != null && r < values.size() ? values.get(r) : null;
                    if (value != null) {
                        Cell cell = row.createCell(c);
                        cell.setCellStyle(styles.getTextStyle());
                        cell.setCellValue(value.toString());
                    }
                }
            }
            sheet.createFreezePane(0, 1);
        }
    }

    private static void addColumn(List<String> heads, List<List<?>> columns, String head, List<?> values) {
        if (HRStringUtils.isNotBlank(head)) {
            heads.add(head);
            columns.add(values);
        }
    }

    private static void merge(Layout layout, int rowIndex, int firstCol, int lastCol, CellStyle style) {
        if (lastCol <= firstCol) {
            return;
        }
        Row row = row(layout.sheet, rowIndex);
        for (int c = firstCol + 1; c <= lastCol; c++) {
            if (row.getCell(c) == null) {
                row.createCell(c).setCellStyle(style);
            }
        }
        layout.sheet.addMergedRegion(new CellRangeAddress(rowIndex, rowIndex, firstCol, lastCol));
    }

    private static Cell setCell(SXSSFSheet sheet, int rowIndex, int col, String value, CellStyle style) {
        Row row = row(sheet, rowIndex);
        Cell cell = row.getCell(col);
        if (cell == null) {
            cell = row.createCell(col);
        }
        cell.setCellValue(value == null ? "" : value);
        cell.setCellStyle(style);
        return cell;
    }

    private static Row row(SXSSFSheet sheet, int rowIndex) {
        Row row = sheet.getRow(rowIndex);
        return row == null ? sheet.createRow(rowIndex) : row;
    }

    private static int columnWidth(String caption) {
        int chars = caption == null ? 0 : caption.getBytes(StandardCharsets.UTF_8).length;
        return Math.max(12, Math.min(50, chars + 4)) * 256;
    }

    private static <T> T itemAt(List<T> list, int index) {
        return list != null && index < list.size() ? list.get(index) : null;
    }

    private static String toStr(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * Row positions and the shared objects of one writeHeader call.
     */
    private static final class Layout {
        final SXSSFSheet sheet;
        final SXSSFSheet dropdownSheet;
        final ExportSheetStyle styles;
        final CreationHelper creationHelper;
        final Drawing<?> drawing;
        final int dataRow;
        final int nameRow;
        final int groupRow;
        final int keyRow;
        final int titleRow;
        final int entityRow;

        Layout(SXSSFWorkbook wb, SXSSFSheet sheet, SXSSFSheet dropdownSheet, ExportSheetStyle styles, int dataRow,
               boolean existMergeCol) {
            this.sheet = sheet;
            this.dropdownSheet = dropdownSheet;
            this.styles = styles;
            this.creationHelper = wb.getCreationHelper();
            this.drawing = sheet.createDrawingPatriarch();
            this.dataRow = dataRow;
            this.nameRow = dataRow - 1;
            this.groupRow = existMergeCol ? nameRow - 1 : -1;
            this.keyRow = existMergeCol ? nameRow - 2 : nameRow - 1;
            this.titleRow = keyRow - 1;
            this.entityRow = keyRow - 2;
        }
    }
}
