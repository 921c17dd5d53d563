/*
 * Worker that produces the import report from the uploaded Excel file. call makes sure a local
 * copy exists, then reads it once with MergeCellReadSheetHandler to gather the styles table,
 * merged cells and the active tab. It hands those to ExcelImportFailedSheetHandler and reads the
 * file a second time to write the report, waiting on the handler's semaphore until generation
 * finishes. Whether or not this succeeds, the finally block records elapsed time, saves the report
 * URLs and error logs on the task record, and deletes the local temp file. Exceptions are written
 * to the import log instead of being thrown.
 */
package kd.hr.impt.core.end;

import java.io.File;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.business.TaskInfoHelper;
import kd.hr.hies.common.dto.TaskInfo;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.core.ImportWorker;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.parse.ExcelReader;

/**
 * 遍历所有的sheet的行，然后判断行是否失败，如果失败可以选择拷贝当前行的数据
 */

public class Reporter extends ImportWorker {

    private static final Log LOGGER = LogFactory.getLog(Reporter.class);

    public Reporter(ImportStart importStart) {
        super(Reporter.class.getSimpleName(), importStart, null, null, 0);
    }

    @Override
    public Object call() throws Exception {
        long start = System.currentTimeMillis();
        ImportContext importContext = importStart.getImportContext();
        MethodUtil.syncRequestTraceId(importContext.getRc());
        LOGGER.info(name + "_started.");
        try {
            File file = new File(importContext.getFileLocalPath());
            // If the local copy is missing, it is downloaded again and the new path is stored on
            // the context, so the later deletion targets that path.
            if (!file.exists()) {
                String localPatch = ImportFileUtil.downloadFile(importContext.getFilePath());
                importContext.setFileLocalPath(localPatch);
                file = new File(localPatch);
            }

            // 生成Styles信息
            MergeCellReadSheetHandler mergeCellReadSheetHandler = new MergeCellReadSheetHandler();
            // This first pass must finish before the failure handler is built, because the
            // handler's constructor needs the styles table collected here.
            new ExcelReader(importStart).readByWayType(file, mergeCellReadSheetHandler, "mergeCell");
            // 写报告

            ExcelImportFailedSheetHandler excelImportFailedSheetHandler = new ExcelImportFailedSheetHandler(this,
                mergeCellReadSheetHandler.getStylesTable());
            excelImportFailedSheetHandler.getMergeCellList().putAll(mergeCellReadSheetHandler.getMergeCellList());
            excelImportFailedSheetHandler.setActiveTab(mergeCellReadSheetHandler.getActiveTab());

            // 总行数较多时不保留excel格式
            Map<String, Integer> sheetRowCountMap = importContext.getSheetRowCountMap();
            // The per-sheet row counts are summed; for example, 30000 + 25000 = 55000 exceeds
            // 50000, so the report is written without styles.
            int totalCount = sheetRowCountMap.values().stream().mapToInt(v -> v).sum();
            if (totalCount > 50000) {
                excelImportFailedSheetHandler.setIgnoreStyle(true);
            }
            LOGGER.info("Reporter_begin_write.");
            new ExcelReader(importStart).readByWayType(file, excelImportFailedSheetHandler, "fail");
            // Blocks until the handler releases the semaphore, so the finally block cannot update
            // URLs or delete the file while the report is still being generated.
            excelImportFailedSheetHandler.allReporterGenerateSemaphore.acquire();
            LOGGER.info("Reporter_end_cost_time:{}", System.currentTimeMillis() - start);
        } catch (Throwable exception) {
            LOGGER.error(name + "-call() error:", exception);
            importStart.writeErrorLog(exception);
            return null;
        } finally {
            // Statistics, URL update and temp-file deletion also run after a failure;
            // updateFileUrl catches its own errors, so deletion is always reached.
            importStart.getMonitor().addExpenseStatistics(getName(), System.currentTimeMillis() - start, true);
            updateFileUrl(importStart);
            // 当导入完成后删除本地临时文件
            ImportFileUtil.deleteLocalTempFile(importStart.getImportContext().getFileLocalPath());
        }
        return null;
    }

    /**
     * 更新错误文件的下载地址
     */
    private void updateFileUrl(ImportStart importStart) {
        try {
            TaskInfo info = new TaskInfo();
            ImportContext importContext = importStart.getImportContext();
            info.setId(importContext.getTaskPkId());
            info.setAlldatafileurl(importStart.getImportContext().getErrorFileForAllData());
            info.setErrdatafileurl(importStart.getImportContext().getErrorFileForErrorData());
            // Collected system error messages are stored on the task as one JSON string.
            info.setSystemerrlog(SerializationUtils.toJsonString(importContext.getImportLog().getErrorLogs()));
            LOGGER.info("kd.hr.impt.core.end.Reporter.updateFileUrl,ErrorFileForAllData:{},ErrorFileForErrorData:{}",
                info.getAlldatafileurl(), info.getErrdatafileurl());
            TaskInfoHelper.doUpdate(info);

        } catch (Throwable e) {
            LOGGER.error("saveTaskInfo_exception.", e);
            importStart.writeErrorLog(e);
        }
    }
}
