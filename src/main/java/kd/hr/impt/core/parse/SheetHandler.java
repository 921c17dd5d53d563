/*
 * Reads the XML of an xlsx worksheet as a SAX stream and builds each row as a ParsedRow. Each
 * ParsedRow holds cell text, style indexes, formulas, height and a hidden flag, and each finished
 * row goes to the subclass through handleRow. startElement records coordinates, number formats,
 * column widths, merged ranges and list validations; characters gathers text; endElement turns
 * that text into display strings and stores it in the current row. setCurrentSheetName must run
 * before each sheet, because it creates the holders the callbacks write into, and the styles and
 * shared-strings tables must be set before cells are read. The protected helpers then copy rows,
 * styles, widths, merges, validations and comments into an SXSSFWorkbook, shifting columns through
 * countIndex.
 */
package kd.hr.impt.core.parse;

import com.microsoft.schemas.vml.CTShape;
import com.microsoft.schemas.vml.CTTextbox;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.DecimalProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hies.common.constant.HIESConstant;
import kd.hr.hies.common.util.HIESUtil;
import kd.sdk.annotation.SdkInternal;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.OoxmlSheetExtensions;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFVMLDrawing;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 1. 导入非法数据，正常显示
 * 2. 错误行加标红字体，批注，错误列
 * <p>
 **/
public abstract class SheetHandler extends DefaultHandler {
    private static final Log LOGGER = LogFactory.getLog(SheetHandler.class);
    /**
     * Built-in Excel number-format indexes that get their own date handling in endElement, where
     * they are compared with the data format index of the cell's style.
     */
    private static final int DATE_FORMAT_INDEX14 = 14;
    private static final int DATE_FORMAT_INDEX28 = 28;
    private static final int DATE_FORMAT_INDEX31 = 31;
    /**
     * Used to strip the column letters from a cell reference, leaving only the row number.
     */
    private static final Pattern UpperCacePattern = Pattern.compile("[A-Z]");
    /**
     * Used to strip the digits from a cell reference, leaving only the column letters.
     */
    private static final Pattern IntPattern = Pattern.compile("[0-9]");
    /**
     * Removes non-printing characters from every cell value before it is stored.
     */
    private static final Pattern NotPrintCharPattern = Pattern.compile("[\\p{C}&&[^\\s]&&[^\n]&&[^\r][^\t]]");
    /**
     * A number format that matches this and does not end in "0_ " is treated as a date pattern and
     * applied with SimpleDateFormat.
     */
    private static final Pattern DateFormatCN = Pattern.compile("(YYYY|YY|yyyy|yy)*(MM|mm)*(dd|DD)* (HH|hh)*(MM|mm)*(SS|ss)*");
    /**
     * Strips double quotes from the formula text of plain list validations.
     */
    private static Pattern QuotationPattern = Pattern.compile("\"");
    protected final int ERR_ROW_MAX_SIZE = 4000;
    /**
     * Last zero-based column index of an xlsx sheet, which has 16384 columns; used to cap column
     * indexes for cells, validations and column properties.
     */
    protected final int MAX_COL_COUNT = 16383;
    /**
     * Shared POI formatter that renders numbers with their Excel format when a cell ends.
     */
    private final DataFormatter formatter = new DataFormatter();
    /**
     * Sheets whose rows initBook passes to the handleSheet hook instead of copying them directly.
     */
    protected List<String> effectSheetNames = new LinkedList<>();
    protected List<String> allSheetNames = new LinkedList<>();
    /**
     * Row being written by initBook; handleIgnoreSheet and handleNormallySheet read their values
     * from it rather than from their parameters.
     */
    protected SheetHandler.ParsedRow currentRow;
    /**
     * 导入文件含异常行标识
     */
    protected boolean hasErrorRow = false;
    /**
     * Shared strings table; it must be set before cells of type s are read, since their text is
     * only an index into it.
     */
    private SharedStringsTable sst;
    /**
     * Styles of the source workbook, looked up by the s attribute of each cell and cloned into the
     * output workbook on demand.
     */
    private StylesTable stylesTable;
    /**
     * Number format index and string of the cell being parsed; reset at each c element, so -1 and
     * null mean the cell has no style.
     */
    private short formatIndex;
    private String formatString;
    /**
     * Buffer for cell values
     */
    private String lastContents;
    /**
     * Type of the cell being parsed, chosen from its t attribute when the cell opens and applied
     * when it closes.
     */
    private XSSFDataType nextDataType = XSSFDataType.NUMBER;
    /**
     * Zero-based column of the cell being parsed; data and styles are keyed by it, formulas by it
     * plus one.
     */
    private Integer index;
    /**
     * Row being filled by the SAX callbacks; it stays null until setCurrentSheetName is first
     * called.
     */
    private ParsedRow rowHolder;
    private ParsedCol colHolder;
    /**
     * List validations collected over the whole document; equal validations collapse into one
     * through CellValidation.equals.
     */
    private Set<CellValidation> dataValidations = new HashSet<>();
    /**
     * Comments tables by sheet name, created lazily, so the map is null until the first
     * addSheetComments call.
     */
    private Map<String, CommentsTable> sheetComments;
    /**
     * Validation whose child elements are being read; set when the element opens and cleared once
     * it is stored.
     */
    private CellValidation currentValidation;
    /**
     * Sum of the last row numbers taken from the dimension element of every sheet parsed with this
     * handler.
     */
    private int rowCount;
    /**
     * Column count taken from the last dimension element read; getIntegerSetMap uses it as the end
     * of the final range.
     */
    private int colCount;
    private String currentSheetName;
    /**
     * 最后的行号
     */
    private int lastRowIndex = 0;
    /**
     * 是否中断导入
     */
    private boolean interrupt = false;
    /**
     * 合并单元格缓存器
     */
    private Map<String, List<String>> sheetNames2MergeCells = new HashMap<>();
    /**
     * Shared-formula group id of the f element being read, or null when the formula is not shared.
     */
    private String si;
    private String activeTab;
    /**
     * When set, cloned source styles are not applied to cells or columns, except row 0 in
     * handleNormallySheet.
     */
    private boolean isIgnoreStyle = false;
    /**
     * Formula text of each shared-formula group by its si id, so later cells of the group that
     * carry no text can reuse it.
     */
    private Map<String, String> siShareMap = new HashMap<>();

    protected SheetHandler() {
    }

    public boolean isInterrupt() {
        return interrupt;
    }

    public void setInterrupt(boolean interrupt) {
        this.interrupt = interrupt;
    }

    public int getColCount() {
        return colCount;
    }

    /**
     * Returns the live cache, so callers also see merge refs that startElement adds later.
     */
    public Map<String, List<String>> getMergeCellList() {
        return sheetNames2MergeCells;
    }

    /**
     * 默认跳过空行
     *
     * @return true
     */
    protected boolean isSkipEmptyRow() {
        // Subclasses return false when row numbers absent from the XML must still reach handleRow
        // as empty rows, as done in startElement.
        return true;
    }

    public void addSheetComments(String sheetName, CommentsTable comments) {
        // A second call for the same sheet name replaces the earlier comments table.
        if (sheetComments == null) {
            sheetComments = new HashMap<>();
        }
        sheetComments.put(sheetName, comments);
    }

    public Map<String, CommentsTable> getSheetComments() {
        return sheetComments;
    }

    public String getActiveTab() {
        return activeTab;
    }

    public void setActiveTab(String activeTab) {
        this.activeTab = activeTab;
    }

    public boolean isIgnoreStyle() {
        return isIgnoreStyle;
    }

    public void setIgnoreStyle(boolean ignoreStyle) {
        isIgnoreStyle = ignoreStyle;
    }

    /**
     * Reacts to one opening tag at a time and clears lastContents at the end, so the text gathered
     * by characters always belongs to the element opened last.
     */
    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        // For ref A1:I21 the part after the colon is I21: removing letters gives 21, which is
        // added to rowCount, and removing digits gives I, which HIESUtil.excelNum2Digit turns into
        // colCount. A ref without a colon, such as A1, is read whole because indexOf returns -1.
        if ("dimension".equals(name)) {
            // <dimension ref="A1:I21" />
            String refdata = attributes.getValue("ref");
            String rowCountStr = refdata.substring(refdata.indexOf(":") + 1).toUpperCase();
            int sheetCountRow = Integer.parseInt(UpperCacePattern.matcher(rowCountStr).replaceAll(""));
            LOGGER.info("rowGetSet_start_int_new_sheet,sheetName=" + currentSheetName);
            rowCount += sheetCountRow;
            colCount = HIESUtil.excelNum2Digit(IntPattern.matcher(rowCountStr).replaceAll(""));
        }
        if (name.equals("row")) {
            // The r attribute is one-based, so r=5 gives curRowIndex 4.
            int curRowIndex = Integer.parseInt(attributes.getValue("r")) - 1;
            int gap = curRowIndex - lastRowIndex;
            // When empty rows must be kept, each row number skipped since the previous row is
            // reported as an empty ParsedRow, highest first: with lastRowIndex 2 and curRowIndex
            // 5, gap 3 yields row 4, then row 3, and the loop stops at gap 1.
            while (gap > 1 && !isSkipEmptyRow()) {
                ParsedRow parsedRow = new ParsedRow();
                parsedRow.setRowNum(lastRowIndex + gap - 1);
                this.handleRow(parsedRow);
                gap--;
            }
            // Hidden flag, row number and height go onto the current holder, whose cells are then
            // filled by the c elements that follow.
            boolean hideRow = "1".equals(attributes.getValue("hidden"));
            this.getRowHolder().setHideRow(hideRow);
            this.getRowHolder().setRowNum(curRowIndex);
            if (attributes.getValue("ht") != null) {
                this.getRowHolder().setHeight(Float.parseFloat(attributes.getValue("ht")));
            }
            // Remembered so that the next row element can measure its gap from this one.
            lastRowIndex = curRowIndex;
        } else if ("col".equalsIgnoreCase(name)) {
            // <cols> <col min="" max="" width=""></col> </cols>
            String width = attributes.getValue("width");
            String colNumMinStr = attributes.getValue("min");
            String colNumMaxStr = attributes.getValue("max");
            // All three attributes must be numeric; otherwise the col element is ignored.
            if (NumberUtils.isParsable(width) && NumberUtils.isParsable(colNumMinStr) && NumberUtils.isParsable(colNumMaxStr)) {
                // min~max列统一宽度
                int colNumMin = Math.max(Integer.parseInt(colNumMinStr), 1);
                int colNumMax = Math.min(Integer.parseInt(colNumMaxStr), MAX_COL_COUNT + 1);
                for (int i = colNumMin; i <= colNumMax; i++) {
                    Map<String, Object> colProperty = new HashMap<>();
                    colProperty.put("colWidth", width);
                    colProperty.put("style", attributes.getValue("style"));
                    this.getColHolder().getColProperty().put(i, colProperty);
                }
            }
        } else if (name.equals("c")) {
            String coordinate = attributes.getValue("r");
            CellReference cellReference = new CellReference(coordinate);
            // Zero-based column of the reference, so C7 gives 2.
            index = (int) cellReference.getCol();
            formatIndex = -1;
            // c => cell style attr=>s
            formatString = null;
            String cellStyleStr = attributes.getValue("s");
            // The style index is kept for the row, and its data format decides how numbers are
            // rendered; without a custom format string the built-in one for the index is used, and
            // quotes and backslashes are removed from custom ones.
            if (cellStyleStr != null) {
                int styleIndex = Integer.parseInt(cellStyleStr);
                XSSFCellStyle style = this.stylesTable.getStyleAt(styleIndex);
                this.getRowHolder().addCellStyles(index, styleIndex);
                formatIndex = style.getDataFormat();
                formatString = style.getDataFormatString();
                if (formatString == null) {
                    formatString = BuiltinFormats.getBuiltinFormat(formatIndex);
                } else {
                    formatString = formatString.replace("\"", "").replace("\\", "");
                }
            }
            // A missing or unrecognised t attribute means a number; s marks a shared-string index
            // and str a formula result stored as text.
            String cellType = attributes.getValue("t");
            if ("b".equals(cellType)) {
                nextDataType = XSSFDataType.BOOL;
            } else if ("e".equals(cellType)) {
                nextDataType = XSSFDataType.ERROR;
            } else if ("inlineStr".equals(cellType)) {
                nextDataType = XSSFDataType.INLINESTR;
            } else if ("s".equals(cellType)) {
                nextDataType = XSSFDataType.SSTINDEX;
            } else if ("str".equals(cellType)) {
                nextDataType = XSSFDataType.FORMULA;
            } else {
                nextDataType = XSSFDataType.NUMBER;
            }
        } else if ("dataValidation".equalsIgnoreCase(name)) {
            // Only list validations are kept; the plain element gives its range through sqref,
            // while the x14 form gets it from child text when it closes.
            String validationType = attributes.getValue("type");
            if ("list".equals(validationType)) {
                currentValidation = new CellValidation(currentSheetName);
                currentValidation.setRange(attributes.getValue("sqref"));
            }
        } else if ("x14:dataValidation".equalsIgnoreCase(name)) {
            String validationType = attributes.getValue("type");
            if ("list".equals(validationType)) {
                currentValidation = new CellValidation(currentSheetName);
            }
        } else if ("mergeCell".equalsIgnoreCase(name)) {
            // <mergeCells>  <mergeCell ref="F1:G1"/>   </mergeCells>
            List<String> orDefault = this.getMergeCellList().getOrDefault(currentSheetName, new ArrayList<>());
            orDefault.add(attributes.getValue("ref"));
            this.getMergeCellList().put(currentSheetName, orDefault);
        } else if ("f".equalsIgnoreCase(name)) {
            // The group id is kept so that the closing f tag can store or reuse the formula text;
            // it is null for ordinary formulas.
            si = attributes.getValue("si");
        }
        // Clear contents cache
        lastContents = "";
    }

    /**
     * Finishes the element that closes, using the text gathered in lastContents since the latest
     * opening tag.
     */
    @Override
    @ExcludeFromJacocoGeneratedReport
    public void endElement(String uri, String localName, String name) throws SAXException {
        if ("formula1".equals(name)) {
            if (currentValidation != null) {
                // Quotes are removed and the validation is kept only when some text remains, so an
                // empty list drops it; the current validation is cleared either way.
                String validationStr = QuotationPattern.matcher(lastContents).replaceAll("").trim();
                if (!validationStr.isEmpty()) {
                    currentValidation.setValidation(validationStr);
                    dataValidations.add(currentValidation);
                }
                currentValidation = null;
            }
        } else if ("xm:f".equalsIgnoreCase(name)) {
            // The x14 form keeps its formula text unchanged; the validation is stored later, when
            // x14:dataValidation closes.
            if (currentValidation != null) {
                currentValidation.setValidation(lastContents);
            }
        } else if ("f".equalsIgnoreCase(name)) {
            // The first cell of a shared-formula group carries the text and stores it under si,
            // and later cells with blank text take it from siShareMap. Formulas are recorded under
            // the one-based column, index + 1.
            if (si != null) {
                if (StringUtils.isBlank(lastContents)) {
                    lastContents = siShareMap.get(si);
                } else {
                    siShareMap.put(si, lastContents);
                }
                this.getRowHolder().addCellCalculation(index + 1, lastContents);
            } else {
                this.getRowHolder().addCellCalculation(index + 1, lastContents);
            }
        } else if ("x14:dataValidation".equalsIgnoreCase(name)) {
            if (currentValidation != null) {
                // At this point lastContents holds the text of the last child element read, which
                // is taken as the range before the validation is stored.
                currentValidation.setRange(lastContents);
                dataValidations.add(currentValidation);
                currentValidation = null;
            }
        } else if (name.equals("c")) {
            // Process the last contents as required.Do now, as characters() may be called more than once
            switch (nextDataType) {
                case BOOL:
                    char first = lastContents.charAt(0);
                    // Boolean cells store 0 or 1; any value whose first character is not 0 becomes
                    // TRUE.
                    lastContents = first == '0' ? "FALSE" : "TRUE";
                    break;
                case ERROR:
                    // Error cells keep their code wrapped in quotes behind the ERROR: prefix, so
                    // #N/A becomes "ERROR:#N/A" including the quotes.
                    lastContents = "\"ERROR:" + lastContents + '"';
                    break;
                case FORMULA:
                    // No special handling with formula for now.
                    break;
                case INLINESTR:
                    XSSFRichTextString rtsi = new XSSFRichTextString(lastContents);
                    lastContents = rtsi.toString();
                    break;
                case SSTINDEX:
                    String sstIndex = lastContents;
                    try {
                        // Translate the cell content index to the actual string
                        int idx = Integer.parseInt(sstIndex);
                        RichTextString richTextString = sst.getItemAt(idx);
                        String string = richTextString.getString();
                        lastContents = string == null ? "" : string;
                    } catch (NumberFormatException ex) {
                        LOGGER.error("Failed to parse SST index '" + sstIndex + "': " + ex.toString());
                    }
                    break;
                case NUMBER:
                    boolean isADateFormat;
                    // Blank number cells keep empty text and are dropped by the empty check
                    // further down.
                    if (StringUtils.isNotBlank(lastContents)) {
                        // 日期类型 格式中文 | 数字类型
                        double n = Double.parseDouble(lastContents);
                        try {
                            // For format index 14 the format string is swapped for the
                            // DatePattern.YYYY_MM_DD value before any formatting; errors from the
                            // date check are logged and rethrown.
                            isADateFormat = DateUtil.isADateFormat(formatIndex, formatString);
                            // 替换Excel特殊的日期格式
                            if (DATE_FORMAT_INDEX14 == formatIndex) {
                                formatString = DatePattern.YYYY_MM_DD.getValue();
                            }
                        } catch (Throwable e) {
                            LOGGER.info("this.formatIndex" + formatIndex + "-this.formatString:" + formatString);
                            LOGGER.error(e);
                            throw e;
                        }
                        // Index 31 is converted to a Date and written with a localised pattern
                        // loaded through ResManager; if the conversion gives null, the raw double
                        // is kept, so 45000 becomes "45000.0".
                        if (DATE_FORMAT_INDEX31 == formatIndex) {
                            Date date = DateUtil.getJavaDate(n, false, null, true);
                            if (date == null) {
                                lastContents = String.valueOf(n);
                                break;
                            }
                            lastContents = DateUtils.dateToString(date, String.valueOf(new LocaleString(ResManager.loadKDString("yyyy年M月d日", "SheetHandler_0", "hrmp-hies-import"))));
                        } else if (isADateFormat || DATE_FORMAT_INDEX28 == formatIndex) {
                            lastContents = formatter.formatRawCellContents(n, formatIndex, formatString);
                        } else if (StringUtils.isNotBlank(formatString) && DateFormatCN.matcher(formatString).find() && !formatString.endsWith("0_ ")) {
                            lastContents = new SimpleDateFormat(formatString).format(DateUtil.getJavaDate(n));
                        } else if (formatIndex < 0 || StringUtils.isBlank(formatString)) {
                            // It's non-date number (int, double etc).
                            lastContents = new BigDecimal(Double.toString(n)).stripTrailingZeros().toPlainString();
                        } else {
                            // It's non-date number (int, double etc).
                            lastContents = HIESConstant.SpecCharPattern.matcher(formatter.formatRawCellContents(n, formatIndex, formatString)).replaceAll("");
                            if (lastContents != null && lastContents.endsWith("%")) {
                                lastContents = DecimalProp.percentToDoubleString(lastContents);
                            }
                        }
                    }
                    break;
                default:
                    lastContents = "(TODO: Unexpected type: " + nextDataType + ")";
                    break;
            }
            // 移除特殊的字符串
            lastContents = NotPrintCharPattern.matcher(lastContents).replaceAll("").trim();
            if (lastContents.isEmpty()) {
                return;
            }
            // Last in the process load: put the cell contents
            this.getRowHolder().getData().put(index, lastContents);
        } else if (name.equals("row")) {
            // Properties of the current line have been sorted out
            this.handleRow(getRowHolder());
            setRowHolder(new ParsedRow());
        }
    }

    /**
     * 处理当前数据行
     *
     * @param parsedRow 当前行数据
     */
    public abstract void handleRow(ParsedRow parsedRow);

    /**
     * 处理数据校验
     *
     * @param dataValidations 数据校验
     */
    public void handleDataValidation(Set<CellValidation> dataValidations) {
    }

    /**
     * 处理批注
     *
     * @param sheetComments 当前汇总批注
     */
    public void handleSheetComments(Map<String, CommentsTable> sheetComments) {
    }

    /**
     * 处理批注
     *
     * @param workBook   当前workBook
     * @param nameRowMap sheet 名称 -> SXSSFRow
     * @param rowNum     当前行号
     */
    protected void handleSheetComments(SXSSFWorkbook workBook, Map<String, SXSSFRow> nameRowMap, int rowNum) {
        // Copies to one output row the comments whose source row equals rowNum, from every sheet
        // that has both a comments table and an entry in nameRowMap; nothing happens while no
        // comments were added.
        Map<String, CommentsTable> comments = getSheetComments();
        if (comments == null || comments.isEmpty()) {
            return;
        }
        for (Map.Entry<String, CommentsTable> entry : comments.entrySet()) {
            String sheetName = entry.getKey();
            SXSSFSheet sheet = workBook.getSheet(sheetName);
            SXSSFRow row = nameRowMap.get(entry.getKey());
            if (row == null) {
                continue;
            }
            // 创建Comment对象前需先创建Patriarch对象
            SXSSFDrawing sxssfDrawing = sheet.createDrawingPatriarch();
            CommentsTable commentsTable = entry.getValue();
            Iterator<CellAddress> cellAddresses = commentsTable.getCellAddresses();
            while (cellAddresses.hasNext()) {
                // 对于批注文件, 仅是读取他的列信息, 然后映射到新的文件中
                CellAddress addr = cellAddresses.next();
                // The column goes through countIndex, so a comment lands on the same shifted
                // column as the row data; cells missing from the output row are skipped.
                SXSSFCell cell = row.getCell(countIndex(addr.getColumn()));
                if (cell == null) {
                    continue;
                }
                XSSFComment comment = commentsTable.findCellComment(addr);
                if (comment.getRow() != rowNum) {
                    continue;
                }
                // The comment is anchored to its single target cell and its text copied; the VML
                // textbox style then gets mso-fit-shape-to-text so the box grows with its text.
                Comment temp = sxssfDrawing.createCellComment(new XSSFClientAnchor(0, 0, 0, 0, countIndex(comment.getColumn()), rowNum, countIndex(comment.getColumn()), rowNum));
                temp.setString(comment.getString());
                cell.setCellComment(temp);
                XSSFVMLDrawing vmlDrawing = ((OoxmlSheetExtensions) sheet).getVMLDrawing(false);
                CTShape commentShape = vmlDrawing.findCommentShape(rowNum, countIndex(comment.getColumn()));
                CTTextbox textBox = commentShape.getTextboxArray()[0];
                textBox.setStyle(textBox.getStyle() + ";mso-fit-shape-to-text:t");
            }
        }
    }


    /**
     * 构建列的定位区间
     *
     * @param rowData 当前行数据
     * @return 按照列名char排序的列区间
     */
    protected Map<Integer, Set<Integer>> getIntegerSetMap(Map<Integer, String> rowData) {
        // Maps each populated column to the columns up to the next populated one, with the last
        // range ending at colCount: keys 1 and 4 with colCount 6 give 1 to {1,2,3} and 4 to {4,5}.
        // A last key not below colCount gets an empty set.
        Map<Integer, Set<Integer>> int2Range = new HashMap<>(rowData.size());
        Integer[] integers = rowData.keySet().toArray(new Integer[0]);
        Arrays.sort(integers);
        for (int i = 0; i < integers.length; i++) {
            int end = (i + 1 < integers.length ? integers[i + 1] : getColCount());
            HashSet<Integer> range = new HashSet<>(rowData.size());
            for (int j = integers[i]; j < end; j++) {
                range.add(j);
            }
            int2Range.put(integers[i], range);
        }
        return int2Range;
    }

    /**
     * 持久化行数据
     *
     * @param workbook  当前workbook
     * @param sheetsMap 列置放的sheet映射
     * @param stylesMap 样式缓存
     * @param parsedRow 当前行数据
     * @param isAllData 是否是全量数据
     */
    protected void initBook(SXSSFWorkbook workbook, Map<String, SXSSFSheet> sheetsMap, Map<Integer, CellStyle> stylesMap, ParsedRow parsedRow, boolean isAllData) {
        // Output sheets are created once per name and reused through sheetsMap on later rows.
        SXSSFSheet sxssfSheet = sheetsMap.get(this.getCurrentSheetName());
        if (sxssfSheet == null) {
            sxssfSheet = workbook.createSheet(this.getCurrentSheetName());
            sheetsMap.put(this.getCurrentSheetName(), sxssfSheet);
        }
        // currentRow must be set before dispatching, since handleIgnoreSheet and
        // handleNormallySheet read their values from it.
        currentRow = parsedRow;
        int currRowNum = parsedRow.getRowNum();
        // Three routes: effect sheets go to the handleSheet hook, sheets whose names end in DDM
        // are copied cell by cell as text, and other sheets keep their merges and styles through
        // handleNormallySheet. Rows without data are dropped on the first and third routes only.
        if (effectSheetNames.contains(this.getCurrentSheetName())) {
            if (parsedRow.getData() == null || parsedRow.getData().size() == 0) {
                return;
            }
            this.handleSheet(parsedRow, workbook, sxssfSheet, stylesMap, isAllData);
        } else if (this.getCurrentSheetName().endsWith("DDM")) {
            handleIgnoreSheet(sxssfSheet, currRowNum);
        } else {
            if (parsedRow.getData() == null || parsedRow.getData().size() == 0) {
                return;
            }
            // Merges are copied only while the output sheet has none, so this takes effect on the
            // first written row of each sheet.
            handleMergeCells(sxssfSheet, this.getMergeCellList().get(this.getCurrentSheetName()));
            this.handleNormallySheet(workbook, sxssfSheet, currRowNum, stylesMap, parsedRow);
        }
    }

    /**
     * 导入模板花名册下拉
     *
     * @param sheet     当前sheet信息
     * @param currRowNum 当前行号
     */
    protected void handleIgnoreSheet(SXSSFSheet sheet, int currRowNum) {
        // Writes every value as a string at its original zero-based column, with no style and no
        // column shift.
        for (Map.Entry<Integer, String> entry : currentRow.getData().entrySet()) {
            SXSSFRow sxssfRow = getRow(sheet, currRowNum);
            SXSSFCell cell = sxssfRow.createCell(entry.getKey());
            cell.setCellType(CellType.STRING);
            cell.setCellValue(entry.getValue());
        }
    }

    /**
     * 常规数据行异常解析
     *
     * @param workbook   当前workbook
     * @param sheet      当前sheet
     * @param currRowNum 当前行号
     * @param stylesMap  复制后的style
     * @param parsedRow  错误数据
     */
    @ExcludeFromJacocoGeneratedReport
    protected void handleNormallySheet(SXSSFWorkbook workbook, SXSSFSheet sheet, int currRowNum, Map<Integer, CellStyle> stylesMap, ParsedRow parsedRow) {
        // Columns keep their original indexes here. Cells with a recorded style are created first,
        // with empty text when they have no value, and the cloned style is applied unless styles
        // are ignored; row 0 always keeps its styles.
        Map<Integer, Integer> cellStyles = parsedRow.getStyles();
        handleNormallyColStyle(workbook, sheet, stylesMap, parsedRow.getData());
        final SXSSFRow row = getRow(sheet, currRowNum);
        row.setHeightInPoints(parsedRow.getHeight());
        Map<Integer, String> rowData = currentRow.getData();
        cellStyles.forEach((key, value) -> {
            SXSSFCell cell = row.createCell(key);
            cell.setCellType(CellType.STRING);
            cell.setCellValue(rowData.getOrDefault(key, ""));
            if ((!isIgnoreStyle || row.getRowNum() == 0) && value != null) {
                // 沿用已有的样式
                cell.setCellStyle(getCellStyleByStyleIndex(workbook, stylesMap, value));
            }
        });
        // Cells that have data but no recorded style are then added without a style.
        rowData.forEach((key, value) -> {
            if (row.getCell(key) == null) {
                SXSSFCell cell = row.createCell(key);
                cell.setCellValue(value);
            }
        });
    }


    protected SXSSFRow getRow(SXSSFSheet sheet, int rowNum) {
        // Reuses a row already created for this number in the sheet, so repeated calls for one row
        // write into the same SXSSFRow.
        SXSSFRow row = sheet.getRow(rowNum);
        if (row == null) {
            row = sheet.createRow(rowNum);
        }
        return row;
    }

    /**
     * 处理有效sheet中的数据行
     *
     * @param parsedRow   当前数据行
     * @param workbook    当前workbook
     * @param sxssfSheet  当前sheet
     * @param stylesMap   复制后的style
     * @param isAllSheets 是否是全量数据
     */
    public void handleSheet(ParsedRow parsedRow, SXSSFWorkbook workbook, SXSSFSheet sxssfSheet, Map<Integer, CellStyle> stylesMap, boolean isAllSheets) {
    }


    /**
     * 报错行唯一标识的行，不做特殊处理
     *
     * @param parsedRow      当前行数据
     * @param workbook       当前workbook
     * @param sxssfSheet     当前sheet
     * @param stylesMap      复制后的style
     * @param currRowNum     行号
     * @param isIgnoreStyle  是否忽略style
     */
    protected void handleCorrectRow(ParsedRow parsedRow, SXSSFWorkbook workbook, SXSSFSheet sxssfSheet, Map<Integer, CellStyle> stylesMap, int currRowNum, boolean isIgnoreStyle) {
        // Copies the row's hidden flag, height and values; columns at or above MAX_COL_COUNT are
        // skipped before putRowData applies the shift.
        Map<Integer, Integer> cellStyles = parsedRow.getStyles();
        final SXSSFRow row = getRow(sxssfSheet, currRowNum);
        row.setHidden(parsedRow.isHideRow());
        row.setHeightInPoints(parsedRow.getHeight());
        for (Map.Entry<Integer, String> entry : parsedRow.getData().entrySet()) {
            Integer columnNum = entry.getKey();
            if (columnNum >= MAX_COL_COUNT) {
                // 跳出, 避免列索引越界
                continue;
            }
            putRowData(workbook, row, stylesMap, entry, cellStyles, isIgnoreStyle);
        }
    }

    /**
     * With hasErrorRow the column is unchanged and column 0 is dropped; without it every column
     * moves right by one, so 0 becomes 1. The source style is cloned onto the cell unless styles
     * are ignored.
     */
    private void putRowData(SXSSFWorkbook workbook, SXSSFRow row, Map<Integer, CellStyle> stylesMap, Map.Entry<Integer, String> entry, Map<Integer, Integer> cellStyles, boolean isIgnoreStyle) {
        int cellIndex = countIndex(entry.getKey());
        // 当导入文件含异常行时行数据全部前移一列
        if (hasErrorRow && cellIndex == 0) {
            return;
        }
        SXSSFCell sxssfCell = row.createCell(cellIndex);
        if (!isIgnoreStyle && cellStyles.get(entry.getKey()) != null) {
            Integer styleIndex = cellStyles.get(entry.getKey());
            sxssfCell.setCellStyle(getCellStyleByStyleIndex(workbook, stylesMap, styleIndex));
        }
        sxssfCell.setCellValue(entry.getValue());
    }

    /**
     * 获取复制后的样式
     *
     * @param workbook   当前workbook
     * @param stylesMap  缓存的stylesMap
     * @param styleIndex 原始的style
     * @return 复制后的样式 可能为空
     */
    protected CellStyle getCellStyleByStyleIndex(SXSSFWorkbook workbook, Map<Integer, CellStyle> stylesMap, Integer styleIndex) {
        // Styles are cached by source index, so each one is cloned into the output workbook once,
        // and the negative keys from initStylesMap are always served from the cache. A clone that
        // throws NullPointerException returns null and is not cached, so the same index is tried
        // again on the next call.
        CellStyle cellStyle = stylesMap.get(styleIndex);
        if (cellStyle == null && styleIndex != null && getStylesTable() != null && getStylesTable().getStyleAt(styleIndex) != null) {
            try {
                cellStyle = workbook.createCellStyle();
                cellStyle.cloneStyleFrom(getStylesTable().getStyleAt(styleIndex));
                stylesMap.put(styleIndex, cellStyle);
            } catch (NullPointerException e) {
                LOGGER.warn("clone cell style failed, styleIndex:{}, reason: POI number format NPE", styleIndex, e);
                cellStyle = null;
            }
        }
        return cellStyle;
    }

    /**
     * 处理存在错误行的列的标准样式 (不包含错误信息)
     *
     * @param workbook   当前workbook
     * @param sxssfSheet 当前sheet
     * @param stylesMap  当前style
     * @param hasErrorRow  是否有错误行
     */
    protected void handleDataColStyle(SXSSFWorkbook workbook, SXSSFSheet sxssfSheet, Map<Integer, CellStyle> stylesMap, Boolean hasErrorRow) {
        // Column property keys are one-based: with an error row the offset of -1 makes them
        // zero-based, otherwise the key itself is used, which puts the column one to the right, in
        // line with countIndex.
        int offset = 0;
        if (hasErrorRow) {
            // 工作簿列样式偏移
            offset--;
        }
        int finalOffset = offset;
        this.getColHolder().getColProperty().forEach((key, value) -> {
            if (value.get("style") != null && !isIgnoreStyle) {
                sxssfSheet.setDefaultColumnStyle(key + finalOffset, getCellStyleByStyleIndex(workbook, stylesMap, Integer.parseInt((String) value.get("style"))));
            }
            if (value.get("colWidth") != null) {
                // A width that cannot be parsed skips only this column's width; its style has
                // already been applied.
                if (!NumberUtils.isParsable(String.valueOf(value.get("colWidth")))) {
                    return;
                }
                double newWidth = Double.parseDouble(String.valueOf(value.get("colWidth")));
                // Widths are in characters, and multiplying by 8*32 gives units of 1/256 of a
                // character, so width 10 becomes 2560; anything above 255 is capped at 255*256.
                if (newWidth > 255d) {
                    sxssfSheet.setColumnWidth(key + finalOffset, 255 * 256);
                } else {
                    sxssfSheet.setColumnWidth(key + finalOffset, (int) (newWidth * 8d * 32d));
                }
            }
        });
    }

    /**
     * 处理正常的列的标准样式
     *
     * @param workbook   当前workbook
     * @param sxssfSheet 当前sheet
     * @param stylesMap  当前style
     * @param data data
     */
    @ExcludeFromJacocoGeneratedReport
    protected void handleNormallyColStyle(SXSSFWorkbook workbook, SXSSFSheet sxssfSheet, Map<Integer, CellStyle> stylesMap, Map<Integer, String> data) {
        // Only columns that hold data in this row are touched, and the one-based key minus one
        // gives the zero-based column, so there is no shift; widths are converted as width*256
        // with no cap.
        Set<Integer> integers = data.keySet();
        this.getColHolder().getColProperty().entrySet()
                .stream().filter(i -> integers.contains(i.getKey() - 1))
                .forEach(entry -> {
                    int colIndex = entry.getKey() - 1;
                    Map<String, Object> value = entry.getValue();
                    if (value.get("style") != null && !isIgnoreStyle) {
                        sxssfSheet.setDefaultColumnStyle(colIndex, getCellStyleByStyleIndex(workbook, stylesMap, Integer.parseInt(String.valueOf(value.get("style")))));
                    }
                    if (value.get("colWidth") != null) {
                        if (!NumberUtils.isParsable(String.valueOf(value.get("colWidth")))) {
                            return;
                        }
                        double colWidth = Double.parseDouble(String.valueOf(value.get("colWidth")));
                        sxssfSheet.setColumnWidth(colIndex, (int) (colWidth * 8d * 32d));
                    }
                });
    }

    /**
     * Maps a source column to its output column: it is unchanged when hasErrorRow is set and
     * otherwise moves right by one, so 2 becomes 3.
     */
    @ExcludeFromJacocoGeneratedReport
    protected int countIndex(int index) {
        if (hasErrorRow) {
            return index;
        }
        index += 1;
        return index;
    }


    /**
     * 处理Excel数据校验
     *
     * @param cellValidations sheetNames set
     * @param sheets          列置放的sheet映射
     */
    protected void handleValidations(Set<CellValidation> cellValidations, Map<String, SXSSFSheet> sheets) {
        // For each validation, the range text is split on spaces and each part is parsed by
        // splitRange into column and one-based row values. Two values mean a single cell and four
        // values a block; any other count, or a -1, skips the part.
        for (CellValidation validation : cellValidations) {
            SXSSFSheet sheet = sheets.get(validation.getSheetName());
            DataValidationHelper helper = sheet.getDataValidationHelper();
            String refValidation = validation.getValidation();
            if (refValidation == null) {
                continue;
            }
            String[] rangeStrs = validation.getRange().toUpperCase().split(" ");
            if (rangeStrs.length <= 0) {
                continue;
            }
            for (String rg : rangeStrs) {
                List<Integer> ranges = splitRange(rg.split(":"));
                int rangeSize = ranges.size();
                CellRangeAddressList addressList = null;
                // 过滤索引超界行
                if (ranges.contains(-1)) {
                    continue;
                }
                if (rangeSize == 2) {
                    // Rows become zero-based here, while columns already carry the countIndex
                    // shift from CharsToNumber: B2:B5 without an error row gives rows 1 to 4 in
                    // column 2. The last column is capped at MAX_COL_COUNT.
                    addressList = new CellRangeAddressList(ranges.get(1) - 1, ranges.get(1) - 1, ranges.get(0), Math.min(MAX_COL_COUNT, ranges.get(0)));
                } else if (rangeSize == 4) {
                    addressList = new CellRangeAddressList(ranges.get(1) - 1, ranges.get(3) - 1, ranges.get(0), Math.min(MAX_COL_COUNT, ranges.get(2)));
                }
                if (addressList == null) {
                    continue;
                }
                DataValidation dataValidation = helper.createValidation(helper.createFormulaListConstraint(validation.getValidation()), addressList);
                // XSSF validations also get an error box; every valid part of the range becomes
                // its own DataValidation on the sheet.
                if (dataValidation instanceof XSSFDataValidation) {
                    dataValidation.setSuppressDropDownArrow(true);
                    dataValidation.setShowErrorBox(true);
                } else {
                    dataValidation.setSuppressDropDownArrow(false);
                }
                sheet.addValidationData(dataValidation);
            }

        }
    }

    /**
     * 将原模板中的合并单元格信息映射复制到新的
     *
     * @param sxssfSheet 当前sheet
     * @param mergeCellList 模板中原有的合并单元格
     */
    @ExcludeFromJacocoGeneratedReport
    protected void handleMergeCells(SXSSFSheet sxssfSheet, List<String> mergeCellList, Boolean isHasErrorCol, boolean currentSheetNeedErrorColum) {
        // Each merge moves one column right when the sheet needs an error column and none exists
        // yet; addMergedRegionUnsafe skips POI's overlap checks, so ranges are added as given.
        if (mergeCellList == null || mergeCellList.size() == 0) {
            return;
        }
        for (String mergeCell : mergeCellList) {
            CellRangeAddress cellAddresses = CellRangeAddress.valueOf(mergeCell);
            if (!isHasErrorCol && currentSheetNeedErrorColum) {
                cellAddresses.setFirstColumn(cellAddresses.getFirstColumn() + 1);
                cellAddresses.setLastColumn(cellAddresses.getLastColumn() + 1);
            }
            sxssfSheet.addMergedRegionUnsafe(cellAddresses);
        }
    }

    /**
     * 将原模板中的合并单元格信息映射复制到新的
     *
     * @param sxssfSheet    当前sheet
     * @param mergeCellList 模板中原有的合并单元格
     */

    protected void handleMergeCells(SXSSFSheet sxssfSheet, List<String> mergeCellList) {
        if (mergeCellList == null || mergeCellList.size() == 0) {
            return;
        }
        // Any merged region already on the sheet means its merges were copied, so calls for later
        // rows add nothing.
        if (sxssfSheet.getMergedRegions().size() > 0) {
            return;
        }
        for (String mergeCell : mergeCellList) {
            CellRangeAddress cellAddresses = CellRangeAddress.valueOf(mergeCell);
            sxssfSheet.addMergedRegion(cellAddresses);
        }
    }

    /**
     * 解析查询范围 *B2-K2*
     *
     * @param subRanges ["A1","A2"]
     * @return 列号与行号交替排列的列表
     */
    private List<Integer> splitRange(String[] subRanges) {
        // Each part, such as B2, is split at the first non-letter after its first character: the
        // letters go to CharsToNumber and the rest is parsed as the row, so B2:K2 gives [2, 2, 11,
        // 2] without an error row. A parse failure is logged and the values read so far are
        // returned, which can leave a count that handleValidations skips.
        List<Integer> ranges = new ArrayList<>();
        try {
            for (String subRange : subRanges) {
                int j = 0;
                int k = 1;
                int len = subRange.length();
                while (k < len) {
                    char c = subRange.charAt(k);

                    if (c >= 'A' && c <= 'Z') {
                        k++;
                    } else {
                        break;
                    }
                }
                // 列
                ranges.add(CharsToNumber(subRange.substring(j, k)));
                ranges.add(Integer.parseInt(subRange.substring(k)));
            }
        } catch (Throwable e) {
            LOGGER.error(e);
        }

        return ranges;
    }

    /**
     * 字母转阿拉伯数字
     *
     * @param letter 字母字符串
     * @return 阿拉伯数字
     */
    private int CharsToNumber(String letter) {
        // Base-26 value of the letters, with the start set by countIndex(0): with hasErrorRow A is
        // 0 and AA is 26, otherwise A is 1 and AA is 27. Input that is not letters, or a value
        // above Integer.MAX_VALUE, gives -1.
        if (letter == null || letter.isEmpty()) {
            return -1;
        }
        final String upperLetter = letter.toUpperCase();
        if (!upperLetter.matches("[A-Z]+")) {
            return -1;
        }
        long num = 0;
        long base = 1;
        for (int i = upperLetter.length() - 1; i >= 0; i--) {
            char ch = upperLetter.charAt(i);
            num += ((int) ch - 65 + countIndex(0)) * base;
            if (base > 1 && countIndex(0) == 0) {
                num += base;
            }
            base = base * 26;
            if (num > Integer.MAX_VALUE) {
                return -1;
            }
        }
        return (int) num;
    }

    protected SXSSFCell getCell(SXSSFRow row) {
        // Returns the first cell of the row, creating it when it is absent.
        return row.getCell(0) != null ? row.getCell(0) : row.createCell(0);
    }

    /**
     * 导入模板隐藏不需要的花名册下拉
     *
     * @param workbook 当前workbook
     */
    protected void ignoreSheet(SXSSFWorkbook workbook) {
        // Indexes of sheets whose names end in DDM are gathered while iterating the workbook and
        // hidden afterwards.
        Set<Integer> ddlSheetIndex = new HashSet<>();
        workbook.forEach(sheet -> {
            if (sheet.getSheetName().endsWith("DDM")) {
                ddlSheetIndex.add(workbook.getSheetIndex(sheet.getSheetName()));
            }
        });
        ddlSheetIndex.forEach(index -> workbook.setSheetHidden(index, true));
        ddlSheetIndex.clear();
    }

    /**
     * 初始化的workbook
     *
     * @param sxssfWorkbook 当前workbook
     * @param stylesMap     缓存的stylesMap
     */
    protected void initStylesMap(SXSSFWorkbook sxssfWorkbook, Map<Integer, CellStyle> stylesMap) {
        // Seeds the style cache with red, green and orange font styles under keys -1, -2 and -3,
        // kept apart from the source style indexes that getCellStyleByStyleIndex caches.
        CellStyle redCellStyle = sxssfWorkbook.createCellStyle();
        Font redFont = sxssfWorkbook.createFont();
        redFont.setColor(IndexedColors.RED.getIndex());
        redCellStyle.setFont(redFont);
        stylesMap.put(-1, redCellStyle);
        CellStyle greenCellStyle = sxssfWorkbook.createCellStyle();
        Font font = sxssfWorkbook.createFont();
        font.setColor(IndexedColors.GREEN.getIndex());
        greenCellStyle.setFont(font);
        stylesMap.put(-2, greenCellStyle);
        CellStyle orangeCellStyle = sxssfWorkbook.createCellStyle();
        Font orangeFont = sxssfWorkbook.createFont();
        orangeFont.setColor(IndexedColors.ORANGE.getIndex());
        orangeCellStyle.setFont(orangeFont);
        stylesMap.put(-3, orangeCellStyle);

    }

    @Override
    public void endDocument() throws SAXException {
        // The collected validations go to the handleDataValidation hook and are then cleared, so a
        // later document starts without them; comments are passed on as they are and may be null.
        handleDataValidation(dataValidations);
        dataValidations.clear();
        handleSheetComments(sheetComments);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // The text of one element may arrive in several calls, so it is appended to lastContents,
        // which startElement resets at each opening tag.
        lastContents = lastContents + new String(ch, start, length);
    }

    @SdkInternal
    public StylesTable getStylesTable() {
        return stylesTable;
    }

    @SdkInternal
    public void setStylesTable(StylesTable stylesTable) {
        this.stylesTable = stylesTable;
    }

    @SdkInternal
    public SharedStringsTable getSharedStringsTable() {
        return sst;
    }

    public void setSharedStringsTable(SharedStringsTable sst) {
        this.sst = sst;
    }

    @SdkInternal
    public ParsedRow getRowHolder() {
        return rowHolder;
    }

    @SdkInternal
    public void setRowHolder(ParsedRow holder) {
        this.rowHolder = holder;
    }

    @SdkInternal
    public ParsedCol getColHolder() {
        return colHolder;
    }

    @SdkInternal
    public void setColHolder(ParsedCol colHolder) {
        this.colHolder = colHolder;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public List<String> getEffectSheetNames() {
        return effectSheetNames;
    }

    public void setEffectSheetNames(List<String> effectSheetNames) {
        this.effectSheetNames = effectSheetNames;
    }

    public List<String> getAllSheetNames() {
        return allSheetNames;
    }

    public void setAllSheetNames(List<String> allSheetNames) {
        this.allSheetNames = allSheetNames;
    }

    public String getCurrentSheetName() {
        return currentSheetName;
    }

    /**
     * 新的sheet需调用此方法
     *
     * @param sheetName sheet名称
     */
    public void setCurrentSheetName(String sheetName) {
        // Only the row and column holders are replaced; counts, caches and collected validations
        // are kept across sheets.
        this.currentSheetName = sheetName;
        // 预留新增变量需要复原即可
        rowHolder = new ParsedRow();
        colHolder = new ParsedCol();
    }

    /**
     * 单元格数据类型
     */
    public enum XSSFDataType {
        /**
         * 布尔类型
         */
        BOOL,
        /**
         * 错误类型
         */
        ERROR,
        /**
         * 公式类型
         */
        FORMULA,
        /**
         * 内联字符串类型
         */
        INLINESTR,
        /**
         * sst类型
         */
        SSTINDEX,
        /**
         * 数字类型
         */
        NUMBER
    }

    /**
     * 行数据缓存器
     */
    public static class ParsedRow {
        /**
         * Cell text by zero-based column; endElement puts only non-empty values here.
         */
        Map<Integer, String> data = new HashMap<>();
        /**
         * 行号
         */
        private int rowNum;
        /**
         * 是否需要隐藏当前行
         */
        private boolean hideRow = false;
        /**
         * 行高
         */
        private float height = 20;
        /**
         * 单元格样式
         */
        private Map<Integer, Integer> cellStyles = new HashMap<>();
        /**
         * 单元格计算
         */
        private Map<Integer, String> cellCalculation = new HashMap<>();

        public Map<Integer, Integer> getStyles() {
            return cellStyles;
        }

        public void addCellStyles(Integer index, Integer styleIndex) {
            cellStyles.put(index, styleIndex);
        }

        public Map<Integer, String> getCellCalculation() {
            return cellCalculation;
        }

        /**
         * Formulas are recorded by endElement under the one-based column, unlike data and styles,
         * which use zero-based keys.
         */
        public void addCellCalculation(Integer index, String cellCalculation) {
            this.cellCalculation.put(index, cellCalculation);
        }

        public float getHeight() {
            return height;
        }

        public void setHeight(float height) {
            this.height = height;
        }

        public int getRowNum() {
            return rowNum;
        }

        public void setRowNum(int rowNum) {
            this.rowNum = rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }

        public boolean isEmpty() {
            // A row with no values, or with only blank ones, counts as empty.
            if (!data.isEmpty()) {
                for (String v : data.values()) {
                    if (StringUtils.isNotBlank(v)) {
                        return false;
                    }
                }
            }
            return true;
        }

        public String get(Integer i) {
            return data.get(i);
        }

        public boolean isHideRow() {
            return hideRow;
        }

        public void setHideRow(boolean hideRow) {
            this.hideRow = hideRow;
        }
    }

    /**
     * 列缓存器
     */
    public static class ParsedCol {

        /**
         * Per one-based column, a map holding the colWidth and style strings taken from the col
         * elements.
         */
        Map<Integer, Map<String, Object>> colProperty = new HashMap<>();

        public Map<Integer, Map<String, Object>> getColProperty() {
            return colProperty;
        }
    }

    /**
     * One list validation of a sheet: range holds the space-separated cell ranges and validation
     * holds the list formula.
     */
    public static class CellValidation {

        private final String sheetName;
        /**
         * 数据校验区域
         */
        private String range;
        /**
         * 校验规则
         */
        private String validation;

        public CellValidation(String sheetName) {
            this.sheetName = sheetName;
        }

        public String getSheetName() {
            return sheetName;
        }

        public String getRange() {
            return range;
        }

        public void setRange(String range) {
            this.range = range;
        }

        public String getValidation() {
            return validation;
        }

        public void setValidation(String validation) {
            this.validation = validation;
        }

        /**
         * The hash code will be used by HashSet
         *
         * @return hashCode
         */
        @Override
        public int hashCode() {
            // All three fields take part in hashCode and equals, so they are set before endElement
            // adds the object to the HashSet; changing one afterwards would leave it in the wrong
            // bucket.
            int hashcode = 1;
            hashcode = 31 * hashcode + (getSheetName() == null ? 0 : getSheetName().hashCode());
            hashcode = 31 * hashcode + (getRange() == null ? 0 : getRange().hashCode());
            hashcode = 31 * hashcode + (getValidation() == null ? 0 : getValidation().hashCode());
            return hashcode;
        }

        /**
         * The equals method will be used by HashSet
         *
         * @param obj other validation
         * @return T or False
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof CellValidation)) {
                return false;
            }
            CellValidation other = (CellValidation) obj;
            // Fields are compared pairwise, and a null field equals only a null field.
            return (getSheetName() != null ? getSheetName().equals(other.getSheetName()) : other.getSheetName() == null)
                    && (getRange() != null ? getRange().equals(other.getRange()) : other.getRange() == null)
                    && (getValidation() != null ? getValidation().equals(other.getValidation()) : other.getValidation() == null);
        }
    }
}
