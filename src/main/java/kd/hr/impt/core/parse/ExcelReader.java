/*
 * Streams the sheets of an .xlsx workbook through a SAX parser into a SheetHandler. readByWayType
 * opens the package read-only and first walks all sheets to hand their names to the handler. It
 * then takes a fresh sheet iterator and feeds each sheet in order to a ReaderWay chosen by a type
 * string. Every ReaderWay shares that iterator, the SheetHandler and the XML parser, so
 * getSheetName() inside a ReaderWay refers to the sheet the loop has just advanced to. The
 * variants differ in which sheets they skip, whether comments or the workbook part reach the
 * handler, and when reading stops.
 */
package kd.hr.impt.core.parse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.impt.core.init.ImportStart;

import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.Comments;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * @desc     读取excel——基于POI,支持.xlsx
 */
public class ExcelReader {

    private static final Log log = LogFactory.getLog(ExcelReader.class);
    /**
     * May be null; then the handler gets no effective sheet names and each ReaderWay is passed
     * null, which turns off the effective-sheet filter.
     */
    protected ImportStart importStart;

    public ExcelReader(ImportStart importStart){
        this.importStart = importStart;
    }

    /***
     * 遍历excel下所有的sheet
     * @param file
     * @param sheetHandler
     */
    public void read(File file, SheetHandler sheetHandler) throws OpenXML4JException, IOException, SAXException {
        // "common" is not a case in getReaderWay, so it falls through to the default
        // CommonReaderWay.
        this.readByWayType(file, sheetHandler, "common");
    }

    /**
     * @desc 支持以不同的方式进行读取
     * @param file
     * @param sheetHandler
     * @param readerWayType
     * @throws SAXException
     * @throws IOException
     * @throws OpenXML4JException
     */
    public void readByWayType(File file, SheetHandler sheetHandler, String readerWayType) throws SAXException, IOException, OpenXML4JException {
        log.info("ExcelReader_read_started.");
        log.info("ExcelReader_read_filePath=" + file.getPath());
        // This is a static POI setting, so it changes the inflate-ratio limit for every package
        // opened in this JVM afterwards, not only this file.
        ZipSecureFile.setMinInflateRatio(0.01d);//全局设置：保留POI默认的Zip bomb检查，大文件正常压缩比远低于1:100
        OPCPackage pkg = OPCPackage.open(file, PackageAccess.READ);
        try {
        XSSFReader xssfReader = new XSSFReader(pkg);
        // This first pass only collects names and leaves the iterator spent, which is why a fresh
        // one is requested below.
        XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) xssfReader.getSheetsData();
        //记录全部页签名称
        List<String> allSheetNames = new LinkedList<>();
        while (sheets.hasNext()) {
            sheets.next();
            String sheetName = sheets.getSheetName();
            allSheetNames.add(sheetName);
        }
        sheetHandler.setAllSheetNames(allSheetNames);
        if (this.importStart != null) {
            sheetHandler.setEffectSheetNames(this.importStart.getImportContext().getEffectSheetNames());
        }
        // The fresh iterator is the one handed to the ReaderWay and walked by the main loop.
        sheets = (XSSFReader.SheetIterator) xssfReader.getSheetsData();
        // In mergeCell mode the shared strings table is never set on the handler.
        if (!"mergeCell".equals(readerWayType)){ // 不是特殊情况，就要先读取共享字符串表
            sheetHandler.setSharedStringsTable((SharedStringsTable) xssfReader.getSharedStringsTable());
        }
        sheetHandler.setStylesTable(xssfReader.getStylesTable());
        // Names the JDK-internal Xerces SAX parser class explicitly; the features below turn on
        // secure processing and reject DOCTYPE declarations and external general and parameter
        // entities.
        XMLReader parser = XMLReaderFactory.createXMLReader("com.sun.org.apache.xerces.internal.parsers.SAXParser");
        parser.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
        parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parser.setContentHandler(sheetHandler);
        //按照要求构建相应的Reader
        ReaderWay readerWay = this.getReaderWay(readerWayType, sheetHandler, parser, sheets);
        try {
            //先处理合并单元格
            if (readerWay instanceof MergeCellReaderWay) {
                MergeCellReaderWay mergeCellReaderWay = (MergeCellReaderWay) readerWay;
                mergeCellReaderWay.handleWb(xssfReader.getWorkbookData());
            }
        } catch (KDBizException e) {
            // Error code "908" is logged and treated as non-fatal; any other business exception
            // closes the package and propagates, which ends the read.
            if (!e.getErrorCode().getCode().equals("908")) {
                pkg.close();
                throw e;
            } else {
                log.info(e.getMessage());
            }
        }
        while (sheets.hasNext()) {
            InputStream sheet = sheets.next();
            String sheetName = sheets.getSheetName();
            //判断是否需要终止解析
            if (readerWay.interrupt(sheet, sheetName)) {
                break;
            }
            try {
                List<String> effectSheetNames = this.importStart == null ? null : this.importStart.getImportContext().getEffectSheetNames();
                readerWay.handle(sheet, effectSheetNames, sheetName);
            } catch (KDBizException e) {
                // The same 908 rule applies per sheet: the failing sheet is dropped and the loop
                // moves on to the next.
                if (e.getErrorCode().getCode().equals("908")) {
                    log.info(e.getMessage());
                } else {
                    pkg.close();
                    throw e;
                }
            }
        }
        } finally {
            // Runs on every exit path, including the rethrows above.
            pkg.close();
        }
    }

    /**
     * @desc 读取方式
     */
    interface ReaderWay {
        /**
         * @desc 处理
         * @param sheet
         * @param effectSheetNames
         * @param sheetName
         * @throws IOException
         * @throws SAXException
         */
        void handle(InputStream sheet, List<String> effectSheetNames, String sheetName) throws IOException, SAXException;

        /**
         * @desc 是否终止
         * @param sheet
         * @param sheetName
         * @return
         */
        boolean interrupt(InputStream sheet, String sheetName);
    }

    /**
     * @desc 根据类型构建Reader
     * @param readerWayType
     * @param sheetHandler
     * @param parser
     * @param sheets
     * @return
     */
    private ReaderWay getReaderWay(String readerWayType, SheetHandler sheetHandler, XMLReader parser,
                                   XSSFReader.SheetIterator sheets) {
        // Blank or unrecognized types yield CommonReaderWay; a new instance is built per read, so
        // per-instance state such as SensitiveReaderWay's counter starts at zero each time.
        if (StringUtils.isBlank(readerWayType)){
            return new CommonReaderWay(sheetHandler, parser, sheets);
        }
        switch (readerWayType) {
            case "fail":
                return new FailReaderWay(sheetHandler, parser, sheets);
            case "sensitive":
                return new SensitiveReaderWay(sheetHandler, parser, sheets);
            case "mergeCell":
                return new MergeCellReaderWay(sheetHandler, parser, sheets);
            default:
                return new CommonReaderWay(sheetHandler, parser, sheets);
        }
    }

    /**
     * @desc 默认的Reader
     */
    static class CommonReaderWay implements ReaderWay {

        /**
         * These are the same objects readByWayType uses; the iterator is advanced by the caller's
         * loop, never here.
         */
        protected SheetHandler sheetHandler;
        protected XMLReader parser;
        protected XSSFReader.SheetIterator sheets;

        public CommonReaderWay(SheetHandler sheetHandler, XMLReader parser, XSSFReader.SheetIterator sheets) {
            this.sheetHandler = sheetHandler;
            this.parser = parser;
            this.sheets = sheets;
        }

        @Override
        public void handle(InputStream sheet, List<String> effectSheetNames, String sheetName) throws IOException, SAXException {
            //判断是否解析内容
            boolean canParse = !sheetName.endsWith("DDM");
            // Sheets whose names end with "DDM" are never parsed by this variant.
            if (!canParse) {
                return;
            }
            //只解析有效的sheet
            if (effectSheetNames != null && !effectSheetNames.contains(sheetName)) {
                return;
            }

            InputSource sheetSource = new InputSource(sheet);
            // The handler is told the sheet name before any SAX events of that sheet arrive.
            sheetHandler.setCurrentSheetName(sheets.getSheetName());
            //可能不同Sheet间存在间隔，如空行，所以存在通过sheetName判断是否空sheet
            if (StringUtils.isNotBlank(sheets.getSheetName())) {
                parser.parse(sheetSource);
                sheet.close();
            }
        }

        @Override
        public boolean interrupt(InputStream sheet, String sheetName) {
            //非空sheet才考虑是否终止
            if (StringUtils.isNotBlank(sheets.getSheetName())) {
                // The handler's own flag decides when to stop, for example once it has read enough
                // rows.
                return sheetHandler.isInterrupt();
            }
            // A blank sheet name ends the whole read, not just this sheet.
            return true;
        }


    }

    /**
     * @desc 校验失败场景Reader
     */
    static class FailReaderWay extends CommonReaderWay {

        public FailReaderWay(SheetHandler sheetHandler, XMLReader parser, XSSFReader.SheetIterator sheets) {
            super(sheetHandler, parser, sheets);
        }

        @Override
        public void handle(InputStream sheet, List<String> effectSheetNames, String sheetName) throws IOException, SAXException {
            // canParse is false only when all four tests fail: style is ignored, the sheet is not
            // effective, it is the first sheet, and its name lacks "DDM". With ignoreStyle true
            // and effective list ["B"], a first sheet "A" is skipped while "B" and a later sheet
            // "C" are parsed. Unlike CommonReaderWay, DDM sheets are parsed here.
            boolean canParse = !sheetHandler.isIgnoreStyle()
                    || effectSheetNames.contains(sheetName)
                    || !sheetName.equals(sheetHandler.getAllSheetNames().get(0))
                    || sheetName.endsWith("DDM");
            if (!canParse) {
                return;
            }
            InputSource sheetSource = new InputSource(sheet);
            String curSheetName = sheets.getSheetName();
            //可能不同Sheet间存在间隔，如空行，所以存在通过sheetName判断是否空sheet
            if (StringUtils.isNotBlank(curSheetName)) {
                sheetHandler.setCurrentSheetName(curSheetName);
                // The sheet's cell comments, if any, are registered under its name before parsing.
                Comments comments = sheets.getSheetComments();
                if (comments != null) {
                    sheetHandler.addSheetComments(curSheetName, (CommentsTable) comments);
                }
                parser.parse(sheetSource);
                sheet.close();
            }

        }
    }

    /**
     * @desc 处理合并单元格场景
     */
    @ExcludeFromJacocoGeneratedReport
    static class MergeCellReaderWay extends CommonReaderWay {

        public MergeCellReaderWay(SheetHandler sheetHandler, XMLReader parser, XSSFReader.SheetIterator sheets) {
            super(sheetHandler, parser, sheets);
        }

        @Override
        public void handle(InputStream sheet, List<String> effectSheetNames, String sheetName) throws IOException, SAXException {
            //DDM判断
            if (sheetName.endsWith("DDM")) {
                return;
            }
            InputSource sheetSource = new InputSource(sheet);
            sheetHandler.setCurrentSheetName(sheets.getSheetName());
            //可能不同Sheet间存在间隔，如空行，所以存在通过sheetName判断是否空sheet
            if (StringUtils.isNotBlank(sheets.getSheetName())) {
                parser.parse(sheetSource);
                sheet.close();
            }
        }

        /**
         * readByWayType calls this once before the sheet loop, so the same handler receives the
         * workbook XML events first.
         */
        public void handleWb(InputStream wb) throws IOException, SAXException {
            InputSource wbSource = new InputSource(wb);
            parser.parse(wbSource);
            wb.close();
        }
    }

    /**
     * @desc 脱敏场景
     */
    @ExcludeFromJacocoGeneratedReport
    static class SensitiveReaderWay extends CommonReaderWay{

        /**
         * Incremented on every handle call, whether or not the sheet is parsed, so only the very
         * first call passes the zero test.
         */
        private int count = 0;

        public SensitiveReaderWay(SheetHandler sheetHandler, XMLReader parser, XSSFReader.SheetIterator sheets) {
            super(sheetHandler, parser, sheets);
        }

        @Override
        public void handle(InputStream sheet, List<String> effectSheetNames, String sheetName) throws IOException, SAXException {
            //只需要解析第一个和敏感字段sheet
            if (count++ == 0 || (StringUtils.isNotBlank(sheetName) && StringUtils.equals(sheetName,"sensitive_fields_sheet"))) {
                super.handle(sheet, effectSheetNames, sheetName);
            }
        }
    }
}
