/*
 * Holds back validated bills until validation has finished: serial imports save nothing before
 * every bill was checked, and multi-sheet imports with relations need all sheets to join child
 * rows to their main rows. Bills are written per sheet to Algo data sets (columns seq, data = the
 * bill as JSON, and the relation fields of the sheet's entity), then released to the instore
 * queue: not at all when a serial import found invalid bills (check-only result), joined into
 * main bills for relation imports, or otherwise sheet by sheet in arrival order, unless a plug-in
 * pushes them itself in beforeTempStoreInstore.
 */
package kd.hr.impt.core.tempstore;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.plugin.AfterDataTempStoreArgs;
import kd.hr.impt.common.plugin.BeforeTempStoreInstoreArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.util.ImportUtil;
import kd.hr.impt.core.ImportWorker;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.parse.BillDataSizeAssessTask;

/**
 * 校验后数据暂存及入库分发
 */
public class TempStoreDispatcher extends ImportWorker {

    private static final Log log = LogFactory.getLog(TempStoreDispatcher.class);

    /**
     * Set while one sheet's data set carries placeholder columns; shared by all imports of the
     * JVM, so only one sheet at a time gets them. Reset when the import that set it ends.
     */
    public static volatile boolean hasExtentColum = false;

    /**
     * Whether this import set hasExtentColum.
     */
    private boolean ownsExtentColum = false;

    private static final String COL_SEQ = "seq";

    private static final String COL_DATA = "data";

    /**
     * Sheets above this many rows in total relate by joins instead of nested loops.
     */
    private static final int JOIN_ROW_THRESHOLD = 50000;

    /**
     * Builder, relation columns, placeholder count and next seq per sheet, in arrival order.
     */
    private final Map<String, SheetStore> sheetStores = new LinkedHashMap<>();

    /**
     * Sheet name to the seqs of rows cancelled because a related row failed validation.
     */
    private Map<String, Set<Integer>> validatefailedBillDatasForMEMS = Collections.emptyMap();

    public TempStoreDispatcher(ImportStart importStart) {
        // No child threads: the default end would otherwise wait for permits of a larger pool.
        super(TempStoreDispatcher.class.getSimpleName(), importStart, importStart.getTempStoreInQueue(),
            importStart.getStoreInQueue(), 0);
    }

    public Map<String, Set<Integer>> getValidatefailedBillDatasForMEMS() {
        return validatefailedBillDatasForMEMS;
    }

    @Override
    public Object call() {
        long start = System.currentTimeMillis();
        ImportContext ctx = importStart.getImportContext();
        MethodUtil.syncRequestTraceId(ctx.getRc());
        Map<String, DataSet> dataSetMap = new LinkedHashMap<>();
        try {
            while (!importStart.isStoped() && !isEnd) {
                List<ImportBillData> batch = getBatchData(1000);
                if (!batch.isEmpty()) {
                    store(batch);
                }
            }
            importStart.getMonitor().addExpenseStatistics(getName() + "_store", System.currentTimeMillis() - start, true);
            if (!importStart.isStoped()) {
                sheetStores.forEach((sheetName, store) -> dataSetMap.put(sheetName, store.builder.build()));
                fireAfterDataTempStore(dataSetMap);
                dispatch(dataSetMap);
            }
        } catch (Throwable e) {
            log.error(e);
            importStart.writeErrorLog(e);
            interruptMainThread();
        } finally {
            closeQuietly(dataSetMap);
            if (ownsExtentColum) {
                ownsExtentColum = false;
                hasExtentColum = false;
            }
        }
        end();
        importStart.getMonitor().addExpenseStatistics(getName(), System.currentTimeMillis() - start, true);
        return null;
    }

    private void dispatch(Map<String, DataSet> dataSetMap) {
        ImportContext ctx = importStart.getImportContext();
        // A serial import without partial instore only checks, unless every bill passed.
        if (ctx.isSerialModel() && !ctx.issMPartInstore()
            && ctx.getSuccessedValidateBillCount().get() < ctx.getTotalBillCount()) {
            log.info("TempStoreDispatcher_validate_only,successedValidate=" + ctx.getSuccessedValidateBillCount().get()
                + ",total=" + ctx.getTotalBillCount());
            return;
        }
        if (ctx.isNeedRelationInStoreForMEMS()) {
            validatefailedBillDatasForMEMS =
                EntityRelationInStoreService.validateRelationEntityData(dataSetMap, ctx.getTpl(), this);
            if (ctx.getTotalRowCount() > JOIN_ROW_THRESHOLD) {
                EntityRelationInStoreService.relateTempDataByJoin(dataSetMap, ctx.getTpl(), this);
            } else {
                EntityRelationInStoreService.relateTempDataByNestLoop(dataSetMap, ctx.getTpl(), this);
            }
            return;
        }
        if (!fireBeforeTempStoreInstore(dataSetMap)) {
            dataSetMap.values().forEach(this::replay);
        }
    }

    /**
     * Appends a batch to the data sets of its bills' sheets.
     */
    private void store(List<ImportBillData> batch) {
        for (ImportBillData bill : batch) {
            if (importStart.isStoped()) {
                return;
            }
            SheetStore store = sheetStores.computeIfAbsent(bill.getSheetName(), this::createStore);
            Object[] row = new Object[2 + store.relationFields.size() + store.extentColumns];
            row[0] = store.seq++;
            // Written as JSON text: typed values such as dates come back in their plain JSON form.
            row[1] = JSONObject.toJSONString(bill, SerializerFeature.WriteMapNullValue);
            int i = 2;
            JSONObject entityData = bill.getData().getJSONObject(bill.getMainEntityId());
            for (String field : store.relationFields) {
                Object value = entityData == null ? null : ImportUtil.getBillDataValue(field, entityData);
                row[i++] = value == null ? null : String.valueOf(value);
            }
            for (int j = 0; j < store.extentColumns; j++) {
                row[i++] = false;
            }
            store.builder.append(row);
        }
    }

    private SheetStore createStore(String sheetName) {
        ImportContext ctx = importStart.getImportContext();
        String entityId = ctx.getSheetEntityMap().get(sheetName);
        Set<String> relationFields = new LinkedHashSet<>();
        Map<String, String> relationFieldMap = ctx.getEntityRelationField();
        String relation = relationFieldMap == null || entityId == null ? null : relationFieldMap.get(entityId);
        if (relation != null && !relation.isEmpty()) {
            String mainEntityId = ctx.getTpl().getString("entity.id");
            String[] split = relation.split(",");
            if (entityId.equalsIgnoreCase(mainEntityId)) {
                // The main sheet holds every main field the children join on.
                for (String field : split) {
                    if (!field.isEmpty()) {
                        relationFields.add(field);
                    }
                }
            } else {
                // A child sheet holds its own field of the "childField,mainField" pair.
                relationFields.add(split[0]);
            }
        }
        int extentColumns = extentColumnCount(sheetName, 2 + relationFields.size());
        String[] fields = new String[2 + relationFields.size() + extentColumns];
        DataType[] types = new DataType[fields.length];
        fields[0] = COL_SEQ;
        types[0] = DataType.LongType;
        fields[1] = COL_DATA;
        types[1] = DataType.StringType;
        int i = 2;
        for (String field : relationFields) {
            fields[i] = field;
            types[i++] = DataType.StringType;
        }
        for (int j = 0; j < extentColumns; j++) {
            fields[i] = "@" + j;
            types[i++] = DataType.BooleanType;
        }
        DataSetBuilder builder = Algo.create("import_tempstore_".concat(UUID.randomUUID().toString()))
            .createDataSetBuilder(new RowMeta(fields, types));
        log.info("TempStoreDispatcher_createStore,sheet=" + sheetName + ",relationFields=" + relationFields
            + ",extentColumns=" + extentColumns);
        return new SheetStore(builder, new ArrayList<>(relationFields), extentColumns);
    }

    /**
     * Placeholder columns that push a sheet's data set past the in-memory cell limit, so it is
     * spilled to disk, when the size assessed during parsing exceeds the free heap (less a 3 GB
     * reserve). Only one sheet of the JVM gets them at a time.
     */
    private int extentColumnCount(String sheetName, int usedColumns) {
        ImportContext ctx = importStart.getImportContext();
        if (hasExtentColum || !BillDataSizeAssessTask.canTriggerBillDataSizeAssess(ctx)) {
            return 0;
        }
        Map<String, Integer> assessed = ctx.getSheetDataSizeMap() == null ? null : ctx.getSheetDataSizeMap().get(sheetName);
        if (assessed == null) {
            return 0;
        }
        int totalCount = assessed.getOrDefault(BillDataSizeAssessTask.TOTAL_COUNT, 0);
        int totalSize = assessed.getOrDefault(BillDataSizeAssessTask.TOTAL_SIZE, 0);
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        long availableMB = (heap.getMax() - heap.getUsed()) / 1024 / 1024 - 3024L;
        if (totalCount <= 0 || totalSize <= availableMB) {
            return 0;
        }
        synchronized (TempStoreDispatcher.class) {
            if (hasExtentColum) {
                return 0;
            }
            hasExtentColum = true;
            ownsExtentColum = true;
        }
        int perSize = Math.max(1, assessed.getOrDefault(BillDataSizeAssessTask.PER_SIZE, 1));
        long diffCount = (totalSize - availableMB) * 1024 * 1024 / perSize;
        long needFillCells = (long) AlgoConfiguration.MM_LIMIT_GLOBALMAXCELLS.getInt() - (long) totalCount * usedColumns;
        importStart.getMonitor().getImportTrace().getOther().put("tempStoreExtentColum", sheetName);
        return (int) Math.max(0, Math.ceil((double) (needFillCells + diffCount) / totalCount));
    }

    private void fireAfterDataTempStore(Map<String, DataSet> dataSetMap) {
        ImportContext ctx = importStart.getImportContext();
        Map<String, DataSet> copies = copies(dataSetMap);
        AfterDataTempStoreArgs args = new AfterDataTempStoreArgs(ctx);
        args.setDatas(copies);
        args.setEntitySheetMap(MethodUtil.reversalMap(ctx.getSheetEntityMap()));
        args.setImportLog(ctx.getImportLog());
        try {
            HRImpPluginEngine.fireImptPluginEvent(importStart, "afterDataTempStore", args);
        } finally {
            closeQuietly(copies);
        }
    }

    /**
     * Lets plug-ins push the stored bills themselves. A plug-in that takes over calls pushInstore
     * with an empty list when it is done; then the default replay is skipped.
     */
    private boolean fireBeforeTempStoreInstore(Map<String, DataSet> dataSetMap) {
        ImportContext ctx = importStart.getImportContext();
        if (ctx.getUserPluginInstances() == null || ctx.getUserPluginInstances().isEmpty()) {
            return false;
        }
        Map<String, DataSet> copies = copies(dataSetMap);
        Semaphore syncSemaphore = new Semaphore(0);
        BeforeTempStoreInstoreArgs args = new BeforeTempStoreInstoreArgs(ctx);
        args.setDatas(copies);
        args.setSheetEntityMap(new HashMap<>(ctx.getSheetEntityMap()));
        args.setDispatcher(this);
        args.setSyncSemaphore(syncSemaphore);
        // In sequence instore each pushed group waits until the previous one left the queue.
        if (ctx.isEnableSequenceInstore()) {
            args.setGroupSemaphore(new Semaphore(0));
        }
        try {
            HRImpPluginEngine.fireImptPluginEvent(importStart, "beforeTempStoreInstore", args);
        } finally {
            closeQuietly(copies);
        }
        return syncSemaphore.availablePermits() > 0;
    }

    /**
     * Pushes a sheet's stored bills in the order they were stored.
     */
    private void replay(DataSet dataSet) {
        Iterator<Row> iterator = dataSet.iterator();
        while (iterator.hasNext() && !importStart.isStoped()) {
            Row row = iterator.next();
            ImportBillData bill = JSONObject.parseObject((String) row.get(COL_DATA), ImportBillData.class);
            putToOutQueue(bill, 100);
        }
    }

    /**
     * Copies for plug-ins, so the data sets kept here can still be read afterwards.
     */
    private static Map<String, DataSet> copies(Map<String, DataSet> dataSetMap) {
        Map<String, DataSet> copies = new LinkedHashMap<>(dataSetMap.size());
        dataSetMap.forEach((sheetName, ds) -> copies.put(sheetName, ds.copy()));
        return copies;
    }

    private static void closeQuietly(Map<String, DataSet> dataSets) {
        for (DataSet ds : dataSets.values()) {
            try {
                ds.close();
            } catch (Throwable e) {
                log.warn("TempStoreDispatcher_close_dataSet_error:" + e.getMessage());
            }
        }
    }

    /**
     * Write state of one sheet.
     */
    private static class SheetStore {
        private final DataSetBuilder builder;
        private final List<String> relationFields;
        private final int extentColumns;
        private int seq = 0;

        SheetStore(DataSetBuilder builder, List<String> relationFields, int extentColumns) {
            this.builder = builder;
            this.relationFields = relationFields;
            this.extentColumns = extentColumns;
        }
    }
}
