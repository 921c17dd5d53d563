/*
 * An import plug-in as a business app writes one for the import pages: the template list shows only
 * enabled import templates, the start page opens in concurrent mode, and an uploaded workbook is
 * replaced by a copy whose cell texts are trimmed (read the source, write the copy, upload it).
 *   events --plugin kd.hr.impt.example.DemoPagePlugin
 */
package kd.hr.impt.example;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.AfterUploadFileEventArgs;
import kd.hr.impt.common.plugin.BeforeShowTemplateSelectListEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

public class DemoPagePlugin implements HRImportPlugin {

    @Override
    public void beforeShowTemplateSelectList(BeforeShowTemplateSelectListEventArgs args) {
        args.getqFilterList().add(new QFilter("tmpltype", "=", "IMPT"));
        args.getqFilterList().add(new QFilter("enable", "=", "1"));
    }

    @Override
    public void afterLoadStartPage(AfterLoadStartPageEventArgs args) {
        args.setSerialModel(false);
    }

    @Override
    public void afterUploadFile(AfterUploadFileEventArgs args) {
        try (InputStream in = args.getSourceFileInputStream(); XSSFWorkbook wb = new XSSFWorkbook(in)) {
            for (Sheet sheet : wb) {
                for (Row row : sheet) {
                    for (Cell cell : row) {
                        if (cell.getCellType() == CellType.STRING) {
                            cell.setCellValue(cell.getStringCellValue().trim());
                        }
                    }
                }
            }
            try (OutputStream out = args.getOutputStream()) {
                wb.write(out);
            }
            args.uploadFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
