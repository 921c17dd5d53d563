/*
 * Writes the header rows of an export template sheet: the same row layout as an import template
 * (entity row, titles, column keys, field names, optional merge row), without dropdowns.
 */
package kd.hr.hies.business.export;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hies.business.impt.GenImportTplHeaderWriter;

import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class GenExportTplHeaderWriter {

    /**
     * Returns the column after the last one written.
     */
    public static int writeHeader(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles,
                                  ExportHeaderWriterFormat format, int offset, DynamicObject templateData,
                                  ExportDataWriterFormat dataWriterFormat, boolean existMergeCol) {
        return GenImportTplHeaderWriter.writeHeader(wb, sheet, null, styles, format, offset, templateData,
                dataWriterFormat, existMergeCol);
    }
}
