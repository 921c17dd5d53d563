/*
 * Streams the effective sheets of an uploaded .xlsx file, in the order the template check listed
 * them, into one ExcelReadListener. Row 0 of each sheet arrives as the head row, blank rows are
 * delivered as empty rows (they end a bill) and every cell comes as text: numbers in plain
 * notation, date cells as yyyy-MM-dd, yyyy-MM-dd HH:mm:ss or HH:mm:ss by their format, matching
 * what the validators parse. Drop-down helper sheets (names ending in DDM) are skipped.
 */
package kd.hr.impt.core.parse;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.converters.Converter;
import com.alibaba.excel.enums.CellDataTypeEnum;
import com.alibaba.excel.metadata.GlobalConfiguration;
import com.alibaba.excel.metadata.data.DataFormatData;
import com.alibaba.excel.metadata.data.ReadCellData;
import com.alibaba.excel.metadata.property.ExcelContentProperty;
import com.alibaba.excel.read.metadata.ReadSheet;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.DateUtil;

/**
 * EasyExcel解析
 */
public class EasyExcelReader {

    private static final Log LOGGER = LogFactory.getLog(EasyExcelReader.class);

    private final Parser parser;

    public EasyExcelReader(Parser parser) {
        this.parser = parser;
    }

    public void read(File file) {
        List<String> effectSheetNames = parser.getImportStart().getImportContext().getEffectSheetNames();
        ExcelReadListener listener = new ExcelReadListener(parser);
        com.alibaba.excel.ExcelReader excelReader = EasyExcel.read(file, listener).headRowNumber(1)
            .ignoreEmptyRow(false).registerConverter(new NumberTextConverter()).build();
        try {
            Set<String> fileSheetNames = new HashSet<>();
            for (ReadSheet sheet : excelReader.excelExecutor().sheetList()) {
                fileSheetNames.add(sheet.getSheetName());
            }
            // One sheet per read call, so sheets arrive in the listed order, not the file's order.
            for (String sheetName : effectSheetNames) {
                if (parser.getImportStart().isStoped()) {
                    break;
                }
                if (sheetName.endsWith("DDM") || !fileSheetNames.contains(sheetName)) {
                    LOGGER.info("EasyExcelReader_skip_sheet:" + sheetName);
                    continue;
                }
                excelReader.read(EasyExcel.readSheet(sheetName).build());
            }
        } finally {
            excelReader.finish();
        }
    }

    /**
     * Turns number cells into the text the validators expect.
     */
    static class NumberTextConverter implements Converter<String> {

        @Override
        public Class<?> supportJavaTypeKey() {
            return String.class;
        }

        @Override
        public CellDataTypeEnum supportExcelTypeKey() {
            return CellDataTypeEnum.NUMBER;
        }

        @Override
        public String convertToJavaData(ReadCellData<?> cellData, ExcelContentProperty contentProperty,
                                        GlobalConfiguration globalConfiguration) {
            BigDecimal number = cellData.getNumberValue();
            if (number == null) {
                return null;
            }
            DataFormatData formatData = cellData.getDataFormatData();
            int formatIndex = formatData == null || formatData.getIndex() == null ? -1 : formatData.getIndex();
            String format = formatData == null ? null : formatData.getFormat();
            if (format == null && formatIndex >= 0) {
                format = BuiltinFormats.getBuiltinFormat(formatIndex);
            }
            if (formatIndex >= 0 && format != null && DateUtil.isADateFormat(formatIndex, format)) {
                boolean use1904 = globalConfiguration != null && Boolean.TRUE.equals(globalConfiguration.getUse1904windowing());
                return new SimpleDateFormat(datePattern(format), Locale.ROOT)
                    .format(DateUtil.getJavaDate(number.doubleValue(), use1904));
            }
            return number.stripTrailingZeros().toPlainString();
        }

        /**
         * Date, date-time or time text, by what the cell's format shows.
         */
        private static String datePattern(String format) {
            // Quoted literals and colours do not count, e.g. "yyyy\"年\"m\"月\"d\"日\"" is a date.
            String f = format.replaceAll("\"[^\"]*\"|\\[[^\\]]*\\]", "").toLowerCase(Locale.ROOT);
            boolean hasDate = f.indexOf('y') >= 0 || f.indexOf('d') >= 0;
            boolean hasTime = f.indexOf('h') >= 0 || f.indexOf('s') >= 0;
            if (hasDate && hasTime) {
                return "yyyy-MM-dd HH:mm:ss";
            }
            return hasTime ? "HH:mm:ss" : "yyyy-MM-dd";
        }
    }
}
