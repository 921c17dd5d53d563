/*
 * Cell styles that import plugins use for the condition rows they add in beforeWriteData: a text
 * style (cells keep what is typed) and a number style. Built once per generated workbook.
 */
package kd.hr.hies.business.excel;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class SheetStyle {

    private final CellStyle textStyle;
    private final CellStyle numberStyle;

    public SheetStyle(SXSSFWorkbook workbook) {
        textStyle = workbook.createCellStyle();
        textStyle.setDataFormat(workbook.createDataFormat().getFormat("@"));
        numberStyle = workbook.createCellStyle();
    }

    public CellStyle getTextStyle() {
        return textStyle;
    }

    public CellStyle getNumberStyle() {
        return numberStyle;
    }
}
