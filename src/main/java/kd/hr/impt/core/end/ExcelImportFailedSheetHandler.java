/*
 * Builds the downloadable result workbooks for an import by replaying parsed rows of the uploaded
 * Excel file into one or two streaming workbooks. One workbook always holds only the failed rows,
 * compacted under the header. The other is a copy of all rows with a result column, and it is
 * built only when some bills succeeded. For each data row, handleSheet decides where it lands and
 * what result text goes into column 0, and countIndex shifts every other column right to make
 * room. When the last sheet ends, endDocument writes each workbook to a temp file, uploads it, and
 * records the URL in the import context and the task cache.
 */
package kd.hr.impt.core.end;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.bos.util.FileNameUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.parse.SheetHandler;

import org.apache.commons.lang3.Range;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheet;
import org.xml.sax.SAXException;

/**
 * describe. 导出导入失败数据，类似这种 UserModel 模型
 */
@SuppressWarnings({"all"})
public class ExcelImportFailedSheetHandler extends SheetHandler {

    private static final Log LOGGER = LogFactory.getLog(ExcelImportFailedSheetHandler.class);
    /**
     * 生成全部数据文件时串行执行
     */
    protected Semaphore allReporterGenerateSemaphore = new Semaphore(1);

    // Exposed so other code can coordinate with the background full-data upload, which holds the
    // single permit from before generateFileUrl starts until it returns or fails.
    public Semaphore getAllReporterGenerateSemaphore() {
        return allReporterGenerateSemaphore;
    }

    // Always created, because a failed-rows file is produced even when every bill succeeded.
    private final SXSSFWorkbook sxssfWorkbookOfErr;

    // Stays null when isOnlyErrorReport is true, so every use of it is guarded by that flag.
    private SXSSFWorkbook sxssfWorkbook = null;
    private final Map<String, SXSSFSheet> sheetsMap = new HashMap<>(); // 原文件的sheet
    private final Map<String, SXSSFSheet> sheetsOfErrMap = new HashMap<>();; // 错误文件的sheet
    private final Map<String, SXSSFRow> nameRowsMap = new HashMap<>(); // 获取sheet名称对应的第N行的行信息，方便添加注释
    // Next free row in the failed-rows file. It is reset to 5 on the first sheet and 4 on others,
    // or to the row after the configured field-name row for local-upload templates, so compacted
    // error rows start right below the header.
    private int curErrorLineNum = 0;
    private int curErrorBillNum = 0;
    // Set on row 0 of each sheet by comparing the template number with the sheet's first cell. It
    // holds the value from the most recently started sheet.
    private boolean isFirstSheet = true;
    // Recomputed on every handleSheet call and read by countIndex. The full-data workbook always
    // needs the column; the failed-rows workbook needs it only when the sheet has logged errors.
    private boolean currentSheetNeedErrorColum = true;
    private final Map<Integer, CellStyle> stylesOfAllMap = new ConcurrentHashMap<>();//原文件的样式
    private final Map<Integer, CellStyle> stylesOfErrMap = new ConcurrentHashMap<>();//错误文件的样式

    /**
     * 错误文件里错误日志的范围信息
     */
    private final Map<String, Map<Integer, Range<Integer>>> errIndexOfSheet = new ConcurrentHashMap<>();

    /**
     * 错误文件里错误日志范围关联数据行（源文件）的映射信息
     */
    private final Map<String, Map<Range<Integer>, Set<String>>> errIndexRangeOfSheet = new ConcurrentHashMap<>();

    /**
     * 传入的Reporter
     */
    private final Reporter importWorker;

    /**
     * 是否只生成错误文件
     */
    private final boolean isOnlyErrorReport;

    private String templateNum; //模板编号

    // Collects the template number and the POI settings before any row arrives. The streaming
    // workbooks keep 5000 rows in memory and compress their temp files. The cell-style cache is
    // warmed on a pool thread while initStylesMap fills the same map here, which is why the maps
    // are concurrent; a workbook's styles are changed and written under the workbook's lock.
    public ExcelImportFailedSheetHandler(Reporter importWorker, StylesTable stylesTable) {
        this.importWorker = importWorker;
        ImportContext importContext = importWorker.getImportStart().getImportContext();
        templateNum = importContext.getTpl().getString("number");
        // For "full" source templates, the suffix after the last underscore is dropped so the
        // number matches the one written in the sheet's first row.
        if ("full".equalsIgnoreCase(importContext.getTpl().getString("source"))) {
            templateNum = templateNum.substring(0, templateNum.lastIndexOf("_"));
        }
        boolean useSharedStringTable = importContext.getSysParam().getBoolean("usesharedstringstable");
        importWorker.getImportStart().getMonitor().getImportTrace().getOther().put("usesharedstringstable", useSharedStringTable);
        sxssfWorkbookOfErr = new SXSSFWorkbook(null, 5000, true, useSharedStringTable);
        // Styles whose cloning hits POI's number-format NullPointerException are only logged and
        // left out of the map.
        ThreadPools.executeOnce("ExcelImportFailedSheetHandler.initCellStyleOfErr", () -> {
            synchronized (sxssfWorkbookOfErr) {
            for (int i = 0; i < stylesTable.getNumCellStyles(); i++) {
                if (stylesOfErrMap.get(i) == null) {
                    try {
                        CellStyle cs = sxssfWorkbookOfErr.createCellStyle();
                        cs.cloneStyleFrom(stylesTable.getStyleAt(i));
                        stylesOfErrMap.put(i, cs);
                    } catch (NullPointerException ignore) {
                        LOGGER.warn("pre-clone cell style failed for error report, styleIndex:{}, reason: POI number format NPE", i, ignore);
                    }
                }
            }
            }
        });

        synchronized (sxssfWorkbookOfErr) {
            initStylesMap(sxssfWorkbookOfErr, stylesOfErrMap);
        }

        // Decides whether the full-data workbook is needed at all.
        int successedBillCount = importContext.getSuccessedBillCount().get();
        if (importContext.isSerialModel()) {
            int successedValidateBillCount = importContext.getSuccessedValidateBillCount().get();
            int totalBillCount = importContext.getTotalBillCount();
            // 部分校验成功时，同时生成全部数据文件
            if (0 < successedValidateBillCount && successedValidateBillCount < totalBillCount) {
                this.isOnlyErrorReport = false;
            } else {
                // If every bill validated and at least one was saved, the full file is produced
                // too. With 0 validated out of 10, only the failed-rows file is produced.
                this.isOnlyErrorReport = successedValidateBillCount != totalBillCount || successedBillCount == 0;
            }
        } else {
            // successedBillCount == 0 ==> only error report
            this.isOnlyErrorReport = successedBillCount == 0;
        }

        //仅生成错误文件时，无需初始化sxssfWorkbook
        if (!isOnlyErrorReport) {
            this.sxssfWorkbook = new SXSSFWorkbook(null, 5000, true, useSharedStringTable);
            ThreadPools.executeOnce("ExcelImportFailedSheetHandler.initCellStyleOfAll", () -> {
                synchronized (sxssfWorkbook) {
                for (int i = 0; i < stylesTable.getNumCellStyles(); i++) {
                    if (stylesOfAllMap.get(i) == null) {
                        try {
                            CellStyle cs = sxssfWorkbook.createCellStyle();
                            cs.cloneStyleFrom(stylesTable.getStyleAt(i));
                            stylesOfAllMap.put(i, cs);
                        } catch (NullPointerException ignore) {
                            LOGGER.warn("pre-clone cell style failed for full report, styleIndex:{}, reason: POI number format NPE", i, ignore);
                        }
                    }
                }
                }
            });
            synchronized (sxssfWorkbook) {
                initStylesMap(sxssfWorkbook, stylesOfAllMap);
            }
        }


    }

    // ============================= START ================================= //

    @Override
    public void handleRow(ParsedRow row) {
        // Progress log every 50000 rows.
        if (row.getRowNum() % 50000 == 0) LOGGER.info("Reporter_handleRow_rowNumber:{}", row.getRowNum());
        // 处理原文件
        if (!this.isOnlyErrorReport) {
            // The same parsed row is replayed into both workbooks. The boolean marks the full-data
            // copy (true) versus the failed-rows copy (false).
            initBook(sxssfWorkbook, sheetsMap, stylesOfAllMap, row, true);
        }
        // 处理错误文件
        initBook(sxssfWorkbookOfErr, sheetsOfErrMap, stylesOfErrMap, row, false);
    }

    // Called once per row per target workbook. Row 0 sets up the sheet layout, the field-name row
    // gets the result header, and later rows get a result cell before their values are copied to
    // the row chosen by writeErrCell.
    @Override
    public void handleSheet(ParsedRow row, SXSSFWorkbook sxssfWorkbook, SXSSFSheet sxssfSheet,
                            Map<Integer, CellStyle> stylesMap, boolean isAllData) {

        ImportLog importLog = this.importWorker.getImportStart().getImportContext().getImportLog();
        ConcurrentHashMap<Integer, ImportRowErrorLog> errorLog = importLog.getRowErrors().get(getCurrentSheetName());
        Map<Integer, Range<Integer>> errIndex = errIndexOfSheet.get(getCurrentSheetName());
        Map<Range<Integer>, Set<String>> errIndexRangeMap = errIndexRangeOfSheet.get(getCurrentSheetName());
        // Builds the per-sheet error lookup only once and reuses it for the second workbook.
        // Example: an error logged with start 10, end 12 and error index 11 maps rows 10, 11 and
        // 12 to the range [10..12], and maps that range to {"11"}. A second error with the same
        // bounds adds its index to the same set, because equal ranges are equal keys.
        if (errIndex == null && errorLog != null) {
            errIndex = Maps.newLinkedHashMapWithExpectedSize(errorLog.size());
            errIndexRangeMap = Maps.newLinkedHashMapWithExpectedSize(errorLog.size());
            final Map<Integer, Range<Integer>> finalErrIndex = errIndex;
            final Map<Range<Integer>, Set<String>> finalErrIndexRangeMap = errIndexRangeMap;
            errorLog.values().forEach(e -> {
                Range<Integer> range = Range.between(e.getStartIndex(), e.getEndIndex());
                for (int i = e.getStartIndex(); i <= e.getEndIndex(); i++) {
                    finalErrIndex.put(i, range);
                }
                Set<String> errSet = finalErrIndexRangeMap.getOrDefault(range, Sets.newHashSet());
                errSet.add(String.valueOf(e.getErrorIndex()));
                finalErrIndexRangeMap.put(range, errSet);
            });
            // putIfAbsent keeps the first map stored for a sheet, so a later build never replaces
            // it.
            errIndexOfSheet.putIfAbsent(getCurrentSheetName(), finalErrIndex);
            errIndexRangeOfSheet.putIfAbsent(getCurrentSheetName(), errIndexRangeMap);
        }

        currentSheetNeedErrorColum = isAllData || errorLog != null && errorLog.size() != 0;
        int currRowNum = row.getRowNum();
        if (currRowNum == 0) {
            // 判断是否已有错误列，以及是否为首个sheet
            hasErrorRow = StringUtils.isEmpty(HIESUtil.getSplitValue(row.get(0)));
            isFirstSheet = templateNum.equals(HIESUtil.getSplitValue(row.get(hasErrorRow ? 1 : 0)));
            curErrorLineNum = isFirstSheet ? 5 : 4;
            handleMergeCells(sxssfSheet, getMergeCellList().get(getCurrentSheetName()), hasErrorRow, currentSheetNeedErrorColum);
            // 处理下每个 sheet 的列的宽度、样式等
            handleDataColStyle(sxssfWorkbook, sxssfSheet, stylesMap, hasErrorRow);
        }

        // Zero-based index of the field-name row: 4 on the first sheet and 3 on others. Rows after
        // it are data.
        int sheetReadRow = isFirstSheet ? 4 : 3;
        DynamicObject tpl = this.importWorker.getImportStart().getImportContext().getTpl();
        // 本地模板需要自定义开始行
        if ("localupload".equalsIgnoreCase(tpl.getString("tplgenmode"))) {
            // Local-upload templates use the configured start row minus 2. The default of 6 gives
            // 4, the same as a first sheet.
            sheetReadRow = importWorker.getImportStart().getImportContext().getReadRowOfSheetName()
                    .getOrDefault(getCurrentSheetName(), 6) - 2;
            if (currRowNum == 0) {
                curErrorLineNum = sheetReadRow + 1;
            }
        }
        if (currRowNum == sheetReadRow) {
            SXSSFRow curRow = getRow(sxssfSheet, currRowNum);
            // Remembered so handleSheetComments can attach the field comments to this header row
            // later.
            nameRowsMap.put(getCurrentSheetName(), curRow);
            // 首行是字段名，从第二列设置，第一列用来显示校验结果
            if (currentSheetNeedErrorColum) {
                SXSSFCell cell = curRow.createCell(0);
                ImportContext importContext = this.importWorker.getImportStart().getImportContext();
                // Serial imports that were not part of an in-storage run and did not validate
                // every bill label the column as a validation result. All other imports label it
                // as an import result.
                if (importContext.isSerialModel() && !importContext.issMPartInstore()
                        && importContext.getSuccessedValidateBillCount().get() != importContext.getTotalBillCount()) {
                    cell.setCellValue(ResManager.loadKDString("校验结果", "ExcelImportFailedSheetHandler_4", "hrmp-hies-import"));
                } else {
                    cell.setCellValue(ResManager.loadKDString("导入结果", "ExcelImportFailedSheetHandler_0", "hrmp-hies-import"));
                }
                // 128 * 100 = 12800 in units of 1/256 character, so the result column is 50
                // characters wide.
                sxssfSheet.setColumnWidth(0, 128 * 100);
            }
        } else if (currRowNum > sheetReadRow) {
            // 写入具体的错误信息
            int curLine = writeErrCell(sxssfSheet, stylesMap, isAllData, currRowNum, errorLog, errIndex, errIndexRangeMap, row);
            // A negative row means the failed-rows file skips this source row entirely, so its
            // values are not copied.
            if (curLine < 0) {
                return;
            }
            // From here on, currRowNum is the target row, which differs from the source row in the
            // compacted failed-rows file.
            currRowNum = curLine;
        }
        // Data rows may skip copying styles when isIgnoreStyle is set. Header rows always keep
        // their style.
        handleCorrectRow(row, sxssfWorkbook, sxssfSheet, stylesMap, currRowNum, currRowNum > sheetReadRow && isIgnoreStyle());
    }

    // Returns the target row number for the source row, or -1 when the row is left out. In the
    // failed-rows workbook it also advances curErrorLineNum for every row it writes.
    @ExcludeFromJacocoGeneratedReport
    private int writeErrCell(final SXSSFSheet sxssfSheet, final Map<Integer, CellStyle> stylesMap, final boolean isAllData,
                             int currRowNum, final ConcurrentHashMap<Integer, ImportRowErrorLog> errorLog, final Map<Integer, Range<Integer>> errIndex,
                             final Map<Range<Integer>, Set<String>> errIndexRangeMap, final ParsedRow row) {
        SXSSFRow curRow;
        SXSSFCell cell;
        int sourceRowNum = currRowNum;
        // Error logs are keyed by 1-based sheet row, while currRowNum is 0-based, so source row 9
        // looks up key 10.
        ImportRowErrorLog rowErrLog = errorLog == null ? null : errorLog.get(currRowNum + 1);
        if (rowErrLog != null) {
            // 如果是无效的行也写一列校验结果的内容
            String mergeLogStr;
            // A message over 4000 characters is cut to 3996 characters plus "...", which gives
            // 3999 characters.
            if (rowErrLog.getMsg().length() > 4000) {
                mergeLogStr = rowErrLog.getMsg().substring(0, 4000 - 4);
                mergeLogStr = mergeLogStr.concat("...");
            } else {
                mergeLogStr = rowErrLog.getMsg();
            }
            if (isAllData) {
                curRow = getRow(sxssfSheet, currRowNum);
                cell = getCell(curRow);
            } else {
                // In the failed-rows file, errors are stacked from curErrorLineNum downward
                // regardless of their source position.
                curRow = getRow(sxssfSheet, this.curErrorLineNum);
                cell = getCell(curRow);
                this.curErrorBillNum = curErrorLineNum;
                currRowNum = curErrorLineNum;
                ++this.curErrorLineNum;
            }
            curRow.setHidden(row.isHideRow());// 隐藏状态跟随原行
            cell.setCellValue(mergeLogStr);
            // Style keys -1, -2 and -3 are the result-cell styles for error, success, and
            // related-failure rows, as used in this method.
            cell.setCellStyle(stylesMap.get(-1));
        } else {
            if (isAllData) {
                // 如果是正确的数据，同样写入标记
                if (errorLog != null) {
                    // A row with no error of its own that falls inside a logged error range
                    // validated fine but failed together with its group. Its cell names the source
                    // rows that carry the errors.
                    Range<Integer> range = errIndex.get(currRowNum + 1);
                    if (range != null) {
                        Set<String> errSet = errIndexRangeMap.get(range);
                        curRow = getRow(sxssfSheet, currRowNum);
                        cell = getCell(curRow);
                        String s = String.format(ResManager.loadKDString(
                                        "校验成功，导入失败，与之关联的数据行：第%s行存在错误数据。",
                                        "ExcelImportFailedSheetHandler_7", "hrmp-hies-import"),
                                String.join("、", errSet));
                        cell.setCellValue(s);
                        cell.setCellStyle(stylesMap.get(-3));
                        return currRowNum;
                    }
                }
                // Rows outside every error range, or any row in a sheet with no error log, are
                // marked as successful.
                curRow = getRow(sxssfSheet, currRowNum);
                cell = getCell(curRow);
                cell.setCellValue(ResManager.loadKDString("成功", "ExcelImportFailedSheetHandler_1", "hrmp-hies-import"));
                cell.setCellStyle(stylesMap.get(-2));
            } else {
                // 只取有错误数据，需要重新定位
                if (errorLog != null) {
                    // Related rows are kept in the failed-rows file too. The rows they refer to
                    // are renumbered to the compacted position.
                    Range<Integer> range = errIndex.get(currRowNum + 1);
                    if (range != null) {
                        Set<String> errSet = errIndexRangeMap.get(range);
                        Set<String> adjustedErrSet = Sets.newLinkedHashSet();
                        for (String errIdx : errSet) {
                            int sourceErrIdx = Integer.parseInt(errIdx);
                            int adjustedIdx = this.curErrorLineNum + sourceErrIdx - sourceRowNum;
                            adjustedErrSet.add(String.valueOf(adjustedIdx));
                        }
                        curRow = getRow(sxssfSheet, this.curErrorLineNum);
                        cell = getCell(curRow);
                        String s = String.format(ResManager.loadKDString(
                                        "校验成功，导入失败，与之关联的数据行：第%s行存在错误数据。",
                                        "ExcelImportFailedSheetHandler_7", "hrmp-hies-import"),
                                String.join("、", adjustedErrSet));
                        cell.setCellValue(s);
                        cell.setCellStyle(stylesMap.get(-3));
                        // The post-increment returns the row just written and moves the next free
                        // row down by one.
                        return this.curErrorLineNum++;
                    }
                }
                return -1;
            }
        }
        return currRowNum;
    }


    // Runs at the end of each sheet. It fixes the sheet's dimension and, after the last sheet,
    // writes and uploads the files.
    @Override
    public void endDocument() throws SAXException {
        LOGGER.info("Reporter_endDocument_sheetName:{},stylesOfAllMap_size:{},stylesOfErrMap_size:{}",
                getCurrentSheetName(), stylesOfAllMap.size(), stylesOfErrMap.size());
        super.endDocument();
        // 设置sheet样式属性
        XSSFSheet xssfSheet = this.sxssfWorkbookOfErr.getXSSFWorkbook().getSheet(getCurrentSheetName());
        if (xssfSheet != null) {
            // The column count gains one when the result column was inserted rather than already
            // present. The number is converted to a column letter for the "A1:" dimension
            // reference.
            String ref = HIESUtil.tranDecimalToBase26(hasErrorRow ? getColCount() : getColCount() + 1);
            if (!isOnlyErrorReport) {
                CTWorksheet ctSheet = sxssfWorkbook.getXSSFWorkbook().getSheet(getCurrentSheetName()).getCTWorksheet();
                ctSheet.getDimension().setRef("A1:".concat(ref).concat(String.valueOf(getRowCount())));
            }
            CTWorksheet ctSheet = sxssfWorkbookOfErr.getXSSFWorkbook().getSheet(getCurrentSheetName()).getCTWorksheet();
            ctSheet.getDimension().setRef("A1:".concat(ref).concat(String.valueOf(getRowCount())));
        }

        // Only the last sheet in getAllSheetNames triggers file generation, so every earlier sheet
        // must already have been replayed.
        String lastsheet = getAllSheetNames().get(getAllSheetNames().size() - 1);
        if (getCurrentSheetName() != null && getCurrentSheetName().equals(lastsheet)) {
            if (!isOnlyErrorReport) {
                ignoreSheet(sxssfWorkbook);
            }
            ignoreSheet(sxssfWorkbookOfErr);
            // 最后一个 sheet 了，写入文件
            LOGGER.info("Reporter_before_write_file.");
            try {
                if (!isOnlyErrorReport) {
                    // The full-data file is written on a pool thread under the semaphore, taken
                    // here so that the Reporter's wait cannot come first, while the failed-rows
                    // file is written on the current thread. A failure in either is only logged.
                    this.allReporterGenerateSemaphore.acquire();
                    ThreadPools.executeOnce("ExcelImportFailedSheetHandler.endDocument.generateFileUrl", () -> {
                        try {
                            generateFileUrl(sxssfWorkbook, true);
                        } catch (Throwable throwable) {
                            LOGGER.error(throwable);
                        } finally {
                            this.allReporterGenerateSemaphore.release();
                        }
                    });
                }
                generateFileUrl(sxssfWorkbookOfErr, false);
                LOGGER.info("Reporter_after_write_file.");
            } catch (Throwable e) {
                // 写入文件失败也不影响其他的功能
                LOGGER.error(e);
            }
        }
    }

    // Writes the workbook to a temp file and uploads it through the attachment file service. The
    // URL is stored in the import context and the task cache under a key chosen by isAllData. The
    // workbook is disposed afterwards, so it cannot be written again.
    @ExcludeFromJacocoGeneratedReport
    private void generateFileUrl(SXSSFWorkbook workbook, boolean isAllData) throws IOException {
        if (this.getActiveTab() != null) {
            try {
                // An active tab name that has no matching sheet is only logged, and the default
                // active sheet is kept.
                workbook.setActiveSheet(workbook.getSheetIndex(this.getActiveTab()));
            } catch (Exception e) {
                LOGGER.error("setActiveSheet_activeTab=" + this.getActiveTab(), e);
            }
        }
        ImportStart importStart = this.importWorker.getImportStart();
        ImportContext importContext = importStart.getImportContext();
        File temp = File.createTempFile(UUID.randomUUID().toString(), "xlsx");
        // The input stream is opened on the same temp file, but it is read only by the upload,
        // which runs after workbook.write has filled the file.
        try (FileOutputStream fos = new FileOutputStream(temp); FileInputStream fis = new FileInputStream(temp);) {
            synchronized (workbook) {
                workbook.write(fos);
            }
            String firstFileName = ResManager.loadKDString("导入失败_", "ExcelImportFailedSheetHandler_2", "hrmp-hies-import");
            // The success prefix is used only when every bill was saved.
            if (importStart.getImportContext().getSuccessedBillCount().intValue() == importStart.getImportContext().getTotalBillCount()) {
                // 全部导入成功时使用成功前缀
                firstFileName = ResManager.loadKDString("导入成功_", "ExcelImportFailedSheetHandler_3", "hrmp-hies-import");
            }
            LocalDate now = LocalDate.now();
            // The name is the prefix, the uploaded file name up to its first dot, and the month
            // and day. Example: "staff.v2.xlsx" imported on 3 July gives the prefix plus
            // "staff_0703.xlsx".
            String fileName = firstFileName.concat(importContext.getFileName().split("\\.")[0]).concat("_")
                .concat(String.format("%02d%02d", now.getMonthValue(), now.getDayOfMonth())).concat(".xlsx");
            RequestContext rc = RequestContext.getOrCreate();
            // A random UUID after the form id keeps storage paths distinct between uploads of the
            // same name.
            String path = FileNameUtils.getExportFileName(rc.getTenantId(), rc.getAccountId(), importContext.getAppId(), importContext.getMainFormId() + UUID.randomUUID().toString(), fileName);
            String uploadUrl = FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, path, fis));
            LOGGER.info("ExcelImportFailedSheetHandler.generateFileUrl,uploadUrl:{},isAllData:{}",
                uploadUrl, isAllData);
            if (isAllData) {
                importContext.setErrorFileForAllData(uploadUrl);
                writeUrlCache("errorFileForAllData", uploadUrl);
            } else {
                importContext.setErrorFileForErrorData(uploadUrl);
                writeUrlCache("errorFileForErrorData", uploadUrl);
            }
        } finally {
            // 释放临时文件
            workbook.dispose();
            try {
                ImportFileUtil.deleteLocalTempFile(temp.getPath());
            } catch (Throwable e) {
                // 异常不阻塞主流程
                LOGGER.error(e);
            }
        }
    }

    /**
     * 多个线程会写入文件URL缓存，使用同步方法
     *
     * @param key key
     * @param url url
     */
    private synchronized void writeUrlCache(String key, String url) {
        // Reads the task's URL map, adds or overwrites one key, and puts the map back. Without the
        // lock, the background full-data upload and the failed-rows upload could each read the old
        // map, and one URL would be lost.
        ImportStart importStart = this.importWorker.getImportStart();
        IHRAppCache hRAppCache = HRAppCache.get("hies");
        String taskCachePath = MethodUtil.getTaskCachePath(String.valueOf(importStart.getImportContext().getTaskPkId()), ImportCacheKeyType.IMPORT, "urls");
        @SuppressWarnings("unchecked")
        Map<String, String> customData = hRAppCache.get(taskCachePath, Map.class);
        if (customData == null) {
            customData = Maps.newHashMapWithExpectedSize(2);
        }
        customData.put(key, url);
        hRAppCache.put(taskCachePath, customData);
    }

    // Copies the source sheets' data validations into each workbook that is being built.
    @Override
    public void handleDataValidation(final Set<CellValidation> validations) {
        if (!isOnlyErrorReport) {
            handleValidations(validations, sheetsMap);
        }
        handleValidations(validations, sheetsOfErrMap);
    }

    @Override
    public void handleSheetComments(Map<String, CommentsTable> commentsTableMap) {
        if (!isOnlyErrorReport) {
            // The header row is 5 or 4 depending on isFirstSheet, which holds the value from the
            // most recently started sheet.
            handleSheetComments(sxssfWorkbook, nameRowsMap, isFirstSheet ? 5 : 4);
        }
        handleSheetComments(sxssfWorkbookOfErr, nameRowsMap, isFirstSheet ? 5 : 4);
        // 释放批注
        if (commentsTableMap != null) {
            // Cleared once the comments are copied, so the parsed comment tables can be freed.
            commentsTableMap.clear();
        }
    }

    // ============================= END ================================= //

    /**
     * 需要错误列时，列索引后移1列
     */
    @Override
    protected int countIndex(int col) {
        // Example: with a new result column in front, source column 0 is written to column 1. When
        // the sheet already had the column, or this workbook's sheet needs none, indexes are
        // unchanged.
        if (!hasErrorRow && currentSheetNeedErrorColum) {
            col++;
            return col;
        }
        return col;
    }

}
