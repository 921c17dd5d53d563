/*
 * Writes prepared cell data into consecutive rows of a streaming sheet;
 * ExcelTemplateGenerate.writeTplData uses it to place condition data under the template header.
 * Each row is a map whose values hold the cell's "val", "style", target "col" and an "isNumber"
 * flag, and the map keys themselves are never read.
 */
package kd.hr.impt.business.template;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;

/**
 * 按模板写入自定义数据
 * 
 */
public class ExportByTplDataWriter {

    private static final Log log = LogFactory.getLog(ExportByTplDataWriter.class);

    private final SXSSFSheet sheet;

    /**
     * Consumed while writing: each row is removed after it is written, so the list must be
     * modifiable and is empty afterwards.
     */
    private final List<Map<Integer, Map<String, Object>>> dataRows;

    public ExportByTplDataWriter(SXSSFSheet sheet, List<Map<Integer, Map<String, Object>>> dataRows) {
        this.sheet = sheet;
        this.dataRows = dataRows;
    }

    /**
     * 
     * 循环写入行，数值类型通过BigDecimal转换
     * 
     * @param rowIndex 开始写入行索引
     * 
     */
    public int write(int rowIndex) {

        for (Iterator<Map<Integer, Map<String, Object>>> iterator = dataRows.iterator(); iterator.hasNext();) {

            Map<Integer, Map<String, Object>> row = iterator.next();

            // Incremented before use, so the first row goes to rowIndex + 1. The returned value is
            // the last row written, or the input unchanged when there are no rows.
            rowIndex++;

            SXSSFRow r = getRow(sheet, rowIndex);

            for (Map.Entry<Integer, Map<String, Object>> next : row.entrySet()) {

                Map<String, Object> map = next.getValue();
                // A row that could not be obtained is skipped, but it still uses up its index and
                // is still removed from the list.
                if (r != null) {
                    String val = (String)map.get("val");

                    // 列样式
                    CellStyle style = (CellStyle)map.get("style");
                    SXSSFCell cell = createCell(r, (Integer)map.get("col"), style);

                    // 判断数值类型
                    if (StringUtils.isNotBlank(val) && "Y".equals(map.get("isNumber"))) {
                        try {
                            cell.setCellValue(new BigDecimal(val).doubleValue());
                            continue;
                        } catch (Exception ex) {
                            log.warn("tran BigDecimal fail", ex);
                        }
                    }
                    cell.setCellValue(val); // 后端数据全为字符型
                }
            }

            // 写完当前行，移除当前行
            iterator.remove();

        }

        return rowIndex;

    }

    private static SXSSFCell createCell(SXSSFRow row, int column, CellStyle style) {
        SXSSFCell cell = row.createCell(column);
        cell.setCellStyle(style);
        return cell;
    }

    /**
     * 获取row,会异常跳过
     * 
     * @param sheet
     * @param r
     * @return SXSSFRow
     */
    private static SXSSFRow getRow(SXSSFSheet sheet, int r) {
        SXSSFRow row = null;
        try {
            // Reuses an existing row or creates it. Any exception is logged and yields null, which
            // write treats as a row to skip.
            row = sheet.getRow(r);
            if (row == null) {
                row = sheet.createRow(r);
            }
        } catch (Exception e) {
            log.error(e);
        }
        return row;
    }

}
