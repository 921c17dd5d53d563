/*
 * The cell styles of one template workbook: the hidden information rows, the block title row, the
 * field name row (a red variant for required fields), the merge-group row, text and number data
 * cells. Styles per field (entity -> column key -> style) and merge groups per entity
 * (entity -> group caption -> field keys) are optional settings put in by whoever builds it
 * (ExcelStyleUtil from the template or the preview parameters). A workbook has a limited number of
 * styles, so one instance is built per workbook and shared by all writers.
 */
package kd.hr.hies.business.export;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;

public class ExportSheetStyle {

    private final CellStyle infoStyle;
    private final CellStyle titleStyle;
    private final CellStyle headStyle;
    private final CellStyle mustInputHeadStyle;
    private final CellStyle groupStyle;
    private final CellStyle textStyle;
    private final CellStyle numberStyle;
    private final Map<String, Map<String, CellStyle>> fieldHeadStyles = new HashMap<>(4);
    private final Map<String, LinkedHashMap<String, List<String>>> mergeCols = new HashMap<>(4);

    public ExportSheetStyle(Workbook workbook) {
        short textFormat = workbook.createDataFormat().getFormat("@");

        infoStyle = workbook.createCellStyle();
        infoStyle.setDataFormat(textFormat);

        Font boldFont = workbook.createFont();
        boldFont.setBold(true);
        titleStyle = bordered(workbook.createCellStyle());
        titleStyle.setFont(boldFont);
        titleStyle.setAlignment(HorizontalAlignment.CENTER);
        titleStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        titleStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        headStyle = bordered(workbook.createCellStyle());
        headStyle.setFont(boldFont);
        headStyle.setAlignment(HorizontalAlignment.CENTER);
        headStyle.setFillForegroundColor(IndexedColors.LIGHT_CORNFLOWER_BLUE.getIndex());
        headStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        Font redFont = workbook.createFont();
        redFont.setBold(true);
        redFont.setColor(IndexedColors.RED.getIndex());
        mustInputHeadStyle = workbook.createCellStyle();
        mustInputHeadStyle.cloneStyleFrom(headStyle);
        mustInputHeadStyle.setFont(redFont);

        groupStyle = workbook.createCellStyle();
        groupStyle.cloneStyleFrom(titleStyle);

        textStyle = workbook.createCellStyle();
        textStyle.setDataFormat(textFormat);

        numberStyle = workbook.createCellStyle();
    }

    private static CellStyle bordered(CellStyle style) {
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        style.setWrapText(true);
        return style;
    }

    /**
     * True when merge groups are set for the entity.
     */
    public boolean isExistMergeCol(Object entityName) {
        LinkedHashMap<String, List<String>> groups = mergeCols.get(entityName == null ? null : entityName.toString());
        return groups != null && !groups.isEmpty();
    }

    /**
     * Merge groups of an entity: group caption -> field keys; empty when none are set.
     */
    public Map<String, List<String>> getMergeCols(String entityName) {
        LinkedHashMap<String, List<String>> groups = mergeCols.get(entityName);
        return groups == null ? Collections.<String, List<String>>emptyMap() : groups;
    }

    public void setMergeCols(String entityName, LinkedHashMap<String, List<String>> groups) {
        mergeCols.put(entityName, groups);
    }

    /**
     * The name-row style of a column: the style set for the column or its field, else the required
     * or the plain head style.
     */
    public CellStyle getHeadStyle(String entityName, String columnKey, boolean mustInput) {
        Map<String, CellStyle> styles = fieldHeadStyles.get(entityName);
        CellStyle style = null;
        if (styles != null && columnKey != null) {
            // a sub-column such as dept.number takes the style of its field
            style = styles.containsKey(columnKey) ? styles.get(columnKey) : styles.get(columnKey.split("\\.")[0]);
        }
        if (style != null) {
            return style;
        }
        return mustInput ? mustInputHeadStyle : headStyle;
    }

    public void setFieldHeadStyle(String entityName, String columnKey, CellStyle style) {
        fieldHeadStyles.computeIfAbsent(entityName, k -> new HashMap<>(16)).put(columnKey, style);
    }

    public CellStyle getInfoStyle() {
        return infoStyle;
    }

    public CellStyle getTitleStyle() {
        return titleStyle;
    }

    public CellStyle getHeadStyle() {
        return headStyle;
    }

    public CellStyle getGroupStyle() {
        return groupStyle;
    }

    public CellStyle getTextStyle() {
        return textStyle;
    }

    public CellStyle getNumberStyle() {
        return numberStyle;
    }
}
