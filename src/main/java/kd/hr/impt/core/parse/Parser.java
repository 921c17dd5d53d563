/*
 * Worker that parses the uploaded import file after preparing the per-entity entry field lists
 * that BillDataSizeAssessTask reads. call() builds the entity entry field map from the template,
 * waits on the download semaphore and, for .xlsx files, reads through an EasyExcelReader given
 * this parser. Success ends the worker through end(). Any failure is logged, written to the error
 * log and interrupts the main thread instead.
 */
package kd.hr.impt.core.parse;

import com.google.common.collect.Maps;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.core.ImportWorker;
import kd.hr.impt.core.init.ImportStart;

/**
 * @desc Excel解析
 */
public class Parser extends ImportWorker {

    private static final Log LOGGER = LogFactory.getLog(Parser.class);
    /**
     * 文件下载信号量，解析前需等待文件下载完成
     */
    private Semaphore fileDownloadSemaphore = new Semaphore(1);

    /**
     * 各实体下的分录字段key，以逗号拼接
     */
    private Map<String, String> entityEntryFields;
    /**
     * 抽样sheet数据
     */
    private Map<String, List<ImportBillData>> sheetDataSamplingMap = new HashMap<>(6);

    public Parser(ImportStart importStart) {
        super(Parser.class.getSimpleName(), importStart, null, null, 0);
    }

    public Semaphore getFileDownloadSemaphore() {
        return fileDownloadSemaphore;
    }

    public Map<String, String> getEntityEntryFields() {
        return entityEntryFields;
    }

    public Map<String, List<ImportBillData>> getSheetDataSamplingMap() {
        return sheetDataSamplingMap;
    }

    @Override
    public Object call() throws Exception {
        long start = System.currentTimeMillis();

        MethodUtil.syncRequestTraceId(this.importStart.getImportContext().getRc());
        ImportContext importContext = this.importStart.getImportContext();
        LOGGER.info(Parser.class.getSimpleName() + "_started.");

        try {
            this.initEntityEntryFields();
            this.resolveExcel();
            // end() is reached only if initialization and reading finished without throwing.
            super.end();
        } catch (Throwable exception) {
            LOGGER.error("Parser-call() error:", exception);
            importStart.writeErrorLog(exception);
            super.interruptMainThread();
        }

        this.importStart.getMonitor().addExpenseStatistics(this.getName(), System.currentTimeMillis() - start, true);

        return null;
    }

    /**
     * 解析Excel文件
     *
     * @throws InterruptedException
     */
    protected void resolveExcel() throws InterruptedException {
        ImportContext importContext = this.importStart.getImportContext();
        // 等待文件下载
        this.fileDownloadSemaphore.acquire();
        this.fileDownloadSemaphore.release();

        File file = new File(importContext.getFileLocalPath());
        // Other file types are not read, and call() still goes on to end().
        if (importContext.getFileType().equalsIgnoreCase(".xlsx")) {
            EasyExcelReader reader = new EasyExcelReader(this);
            reader.read(file);
        }
    }

    /**
     * 初始化实体和分录关系
     */
    private void initEntityEntryFields() {
        DynamicObject tpl = this.importStart.getImportContext().getTpl();
        String mainid = tpl.getString("entity.id");
        DynamicObjectCollection entityrelation = tpl.getDynamicObjectCollection("entityrelation");
        // Sized for the main entity plus one entry per row of "entityrelation".
        entityEntryFields = Maps.newHashMapWithExpectedSize(entityrelation.size() + 1);
        this.addEntityEntryFields(mainid);
        for (DynamicObject child : entityrelation) {
            String childId = child.getString("rentity.id");
            this.addEntityEntryFields(childId);
        }
    }

    /**
     * 添加实体下分录到集合
     *
     * @param entityId
     */
    private void addEntityEntryFields(String entityId) {
        MainEntityType dataEntityType = (MainEntityType) EntityMetadataCache.getDataEntityType(entityId);
        StringBuilder builder = new StringBuilder();
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        properties.forEach(pro -> {
            // Only entry properties are listed, each followed by a comma, for example
            // "entryA,entryB,", which matches the key-plus-comma lookup in maxEntityRow; an entity
            // without entries maps to an empty string.
            if (pro instanceof EntryProp) {
                builder.append(pro.getName()).append(",");
            }
        });
        // A related entity with the same id as one already added overwrites that entry.
        entityEntryFields.put(entityId, builder.toString());
    }
}
