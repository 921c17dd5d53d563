/*
 * Runs the pre-sort stage of an import. It takes parsed bill batches from the pre-sort input queue
 * and splits them by sheet when more than one sheet is active. Rows that need ordering are stored
 * through PreSortAlgoManager; the rest go straight on to the validate queue. Once input ends, it
 * builds the stored DataSets and takes group order either from the afterSortDataTempStore plugin
 * event or from a topological sort over self-referencing F7 fields. It then replays the stored
 * rows group by group to the output queue, and can block after each group on a sync-lock package.
 */
package kd.hr.impt.core.preSortStore;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.hies.common.dto.WriteRowLogParam;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.SyncLockDataPackage;
import kd.hr.impt.common.plugin.AfterSortDataTempStoreArgs;
import kd.hr.impt.common.plugin.CustomPreSortParam;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.util.ImportUtil;
import kd.hr.impt.core.ImportQueue;
import kd.hr.impt.core.ImportWorker;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.preSortStore.algo.PreSortAlgoManager;

public class PreSortStoreManager extends ImportWorker {

    private static final Log log = LogFactory.getLog(PreSortStoreManager.class);
    /**
     * Static, so it is shared by every instance in the JVM. Only the algorithm manager that set it
     * clears it, when call ends.
     */
    public static volatile boolean hasExtentColum = false;

    /**
     * 最新解析的单据数据
     */
    protected LinkedHashMap<String, ImportQueue<ImportBillData>> groupImportBillData = Maps.newLinkedHashMap();

    /**
     * Owns the DataSet builders, the built DataSets keyed by sheet name, and the per-entity sort
     * column maps that every later step reads.
     */
    private PreSortAlgoManager algoManager;


    /**
     * Reads from the pre-sort input queue and writes to the validate input queue. The algorithm
     * manager is built with the custom pre-sort parameter only when the import context carries
     * one.
     */
    public PreSortStoreManager(ImportStart importStart) {
        super(PreSortStoreManager.class.getSimpleName(), importStart, importStart.getPreSortInQueue(), importStart.getValidateInQueue(), 0);
        CustomPreSortParam customPreSortParam = importStart.getImportContext().getCustomPreSortParam();
        if (customPreSortParam != null) {
            this.algoManager = new PreSortAlgoManager(importStart, customPreSortParam);
        } else {
            this.algoManager = new PreSortAlgoManager(importStart);
        }
    }

    public PreSortAlgoManager getAlgoManager() {
        return this.algoManager;
    }


    /*
        A B C D 分别代表解析出的一行单据数据
        第一种 不需要单据内排序
          dataQueue
              |
          [A B C D]
              |
            save

        第二种  需要单据内排序 但是 entity_sheet 只有一个或者0个，意味着不存在跨entity_sheet 的关联排序
          dataQueue
              |
            save(单据内排序)
            |   |
          [A B] [C D]
           |     |
         save1 save1

        第三种  需要单据内排序 且存在多个entity_sheet ,需要进行 跨entity_sheet 的关联排序
          dataQueue
              |
      groupImportBillData
           |   |     |
          [A] [B]   [C D]
           |   |     |
         save1 save1 save1
     */
    @Override
    public Object call() {
        // Start time for the total duration recorded under this worker's name at the end of call.
        long start = System.currentTimeMillis();
        // Copies the request trace id onto this worker thread so its log lines share the import's
        // trace.
        MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
        log.info(this.name + "_started.");
        // 循环解析出来的单据数据 放到运算队列
        while (!importStart.isStoped() && !isEnd) {
            try {
                // Takes at most 1000 bills per pass from the input queue.
                List<ImportBillData> tempBilldatas = super.getBatchData(1000);
                log.debug(this.name + "_receivedTempBilldatas.count=" + tempBilldatas.size());
                List<String> effectSheetNames = importStart.getImportContext().getEffectSheetNames();

                // Only with more than one effective sheet are bills split into per-sheet queues.
                // With zero or one sheet, the whole batch goes through analysis and save in one
                // step.
                if (CollectionUtils.isNotEmpty(effectSheetNames) && effectSheetNames.size() > 1) {
                    groupImportBillData(tempBilldatas);
                    for (Map.Entry<String, ImportQueue<ImportBillData>> entry : groupImportBillData.entrySet()) {
                        ImportQueue<ImportBillData> dataQueue = entry.getValue();
                        // Converts the sheet-name key to the entity number that pushToSave uses to
                        // choose between sorting and pass-through.
                        String entityNumber = importStart.getImportContext().getSheetEntityMap().get(entry.getKey());
                        pushToSave(dataQueue, entityNumber);
                    }
                } else {
                    if (tempBilldatas.size() > 0) {
                        // Uses the first bill's main entity id for the whole batch. The size check
                        // above keeps get(0) from running on an empty batch.
                        PreSortUtil.analysisBillDataIsNewOrUpdate(tempBilldatas, tempBilldatas.get(0).getMainEntityId(), importStart);
                        // 创建数据集
                        algoManager.createDataSetBuilder(tempBilldatas);
                        getAlgoManager().save(tempBilldatas);
                    }
                }
            } catch (Throwable e) {
                // The exception is logged and recorded and the main thread is interrupted. The
                // loop then re-checks isStoped and isEnd and goes on only if neither is set.
                log.error(e);
                importStart.writeErrorLog(e);
                interruptMainThread();
            }
        }
        try {
            printGroupImportBillData();
            long start2 = System.currentTimeMillis();
            // Turns the accumulated builders into DataSets. It must run after every batch has been
            // saved and before any sorting step reads getDataSetMap.
            algoManager.buildDataSet();
            importStart.getMonitor().getImportTrace().getPreSort().put("buildDataSet", System.currentTimeMillis() - start2);
            log.info("sortAlgoManager.buildDataSet_finished.");

            Map<String, String> errorMap;
            // Returns straight after end(), the DataSet close and the flag release, so the other
            // steps from super.end() onward do not run on this path.
            if (importStart.isStoped()) {
                end();
                algoManager.getDataSetMap().values().forEach(dataSet -> dataSet.close());
                algoManager.releaseExtentColum();
                return null;
            }
            // With a custom parameter, the plugin's sortResult alone decides the groups. An empty
            // result pushes nothing and only logs a warning.
            if (importStart.getImportContext().getCustomPreSortParam() != null) {
                AfterSortDataTempStoreArgs args = afterSortDataTempStore();
                errorMap = args.getErrorMap();
                if (!ObjectUtils.isEmpty(args.getSortResult())) {
                    customPushData(args.getSortResult());
                } else {
                    log.warn("sortAlgoManager.buildDataSet_finished.but_sortResult_is_null.");
                }

            } else {
                errorMap = defaultSortAndPushData();
            }
            // writeErrorLog looks up each key of this map in getDataSetMap.
            if (errorMap != null) {
                writeErrorLog(errorMap);
            }
        } catch (Throwable e) {
            log.error(e);
            importStart.writeErrorLog(e);
            interruptMainThread();
        }
        // Reached after success and after a caught failure, because the catch above does not
        // rethrow.
        super.end();
        algoManager.releaseExtentColum();
        // Closes every DataSet the algorithm manager built; all earlier reads went through copies.
        algoManager.getDataSetMap().values().forEach(dataSet -> dataSet.close());
        importStart.getMonitor().getImportTrace().getPreSort().put(this.getName(), System.currentTimeMillis() - start);
        return null;
    }


    /**
     * 默认预排序流程
     */
    Map<String, String> defaultSortAndPushData() throws InterruptedException {
        // Errors collected here let one entity fail without stopping the others.
        Map<String, String> errorMap = Maps.newLinkedHashMap();
        ImportContext importContext = getImportStart().getImportContext();
        // Inverse of sheetEntityMap, mapping entity number to sheet name, which is the key of
        // getDataSetMap.
        LinkedHashMap<String, String> reversalMap = MethodUtil.reversalMap(importContext.getSheetEntityMap());
        LinkedHashMap<String, DataSet> dataSetMap = algoManager.getDataSetMap();
        // Maps each entity to the set of columns that take part in ordering. The set holds the
        // main field as well as the dependency fields.
        Map<String, Set<String>> extentColumsMap = algoManager.getExtentColumsMap();

        // f7 参照字段是否自己类型的检测
        errorMap.putAll(validateF7RefSelf());

        for (Map.Entry<String, Set<String>> entityItem : extentColumsMap.entrySet()) {
            String entityId = entityItem.getKey();
            // The main field is the column whose value identifies a row. Dependency columns refer
            // to that value.
            String mainField = algoManager.getF7BaseDataFormatField().get(entityId);

            // No DataSet means no rows were stored for this entity's sheet, so there is nothing to
            // sort.
            DataSet dataSet = dataSetMap.get(reversalMap.get(entityId));

            if (dataSet == null) {
                continue;
            }
            // Entities rejected by validateF7RefSelf are skipped here, so none of their rows are
            // pushed by this method.
            if (errorMap.containsKey(entityId)) {
                continue;
            }
            // Each row lands in exactly one bucket: sortData (fed to the topological sort),
            // updateSet, mainFieldNullSet or dependencyFieldNullSet.
            List<Map<String, Object>> sortData = new LinkedList<>();
            Set<Integer> updateSet = new HashSet<>(16);
            Set<Integer> mainFieldNullSet = new HashSet<>(16);
            Set<Integer> dependencyFieldNullSet = new HashSet<>(16);

            List<String> dependencyFields = new ArrayList<>(entityItem.getValue());
            // Example: columns {number, parent} with main field number leave dependencyFields =
            // [parent].
            dependencyFields.remove(mainField);

            // Iterates a copy so the stored DataSet can still be filtered later by
            // pushDataToOutQueue. The copy is closed by try-with-resources.
            try (DataSet copyDs = dataSet.copy()) {
                Iterator<Row> ir = copyDs.iterator();
                // A stop request ends the scan early and leaves sortData partial.
                while (ir.hasNext() && !importStart.isStoped()) {
                    Row row = ir.next();
                    boolean isUpdate = row.getBoolean("is_update");
                    Map<String, Object> rowData = Maps.newLinkedHashMap();
                    rowData.put("seq", row.get("seq"));
                    boolean hasAdded = false;

                    // The first matching rule wins: an update row, then a null main field, then a
                    // null dependency value. A null dependency only diverts the row when there is
                    // exactly one dependency field. Example: a new row with seq 5, number "A" and
                    // parent null, where parent is the only dependency, goes to
                    // dependencyFieldNullSet.
                    for (String field : entityItem.getValue()) {
                        if (isUpdate) {
                            updateSet.add(row.getInteger("seq"));
                            hasAdded = true;
                            break;
                        }
                        if (field.equals(mainField) && row.get(mainField) == null) {
                            mainFieldNullSet.add(row.getInteger("seq"));
                            hasAdded = true;
                            break;
                        }
                        if (dependencyFields.size() == 1 && row.get(field) == null && dependencyFields.contains(field)) {
                            dependencyFieldNullSet.add(row.getInteger("seq"));
                            hasAdded = true;
                            break;
                        }
                    }
                    // A row kept for sorting carries its seq plus the value of every ordering
                    // column.
                    if (!hasAdded) {
                        for (String field : entityItem.getValue()) {
                            rowData.put(field, row.get(field));
                        }
                        sortData.add(rowData);
                    }
                }
            }

            log.info("初始化拓扑排序图 参数,dependencyFields:{},mainField:{}", dependencyFields, mainField);
            // Produces groups of main-field values. defaultPushData emits them in list order, one
            // filter pass per group.
            TopologicalSortGrouping sortGrouping = new TopologicalSortGrouping(sortData, dependencyFields, mainField);
            String sheetName = reversalMap.get(entityId);
            List<List<String>> sortList = new LinkedList<>();
            // A sort failure is recorded under the sheet name and skips only this entity. Its rows
            // are then written as error rows by writeErrorLog.
            try {
                sortList = sortGrouping.sortWithGrouping();
            } catch (Throwable e) {
                log.warn("TopologicalSortGrouping 预排序失败 entity=" + entityId, e);
                errorMap.put(sheetName, e.getMessage());
                continue;
            }
            defaultPushData(sortList, sheetName, mainFieldNullSet, dependencyFieldNullSet, updateSet);
        }
        return errorMap;
    }

    void customPushData(LinkedHashMap<String, List<List<Integer>>> sortResult) throws InterruptedException {
        // Keys are sheet names and serve as getDataSetMap keys. LinkedHashMap iteration emits
        // sheets in the order the plugin inserted them.
        log.info("customPushData_start.sortResult.size:{}", sortResult.size());
        for (Map.Entry<String, List<List<Integer>>> entry : sortResult.entrySet()) {
            customPushData(entry.getValue(), entry.getKey());
        }
    }

    void defaultPushData(List<List<String>> sortList, String sheetName, Set<Integer> mainFieldNullSet,
                         Set<Integer> dependencyFieldNullSet, Set<Integer> updateSet) throws InterruptedException {
        // Emission order is: rows with a null single dependency, then the sorted groups in order,
        // then rows with a null main field, then update rows. Each block is one pushDataToOutQueue
        // call, so each block can end with a sync-lock wait.
        log.info("defaultPushData_start.sortList.size:{},mainFieldNullSet.size:{},dependencyFieldNullSet.size:{}",
                sortList.size(), mainFieldNullSet.size(), dependencyFieldNullSet.size());
        // The trace keys are overwritten for each entity, so the trace keeps the values of the
        // last entity processed.
        importStart.getMonitor().getImportTrace().getPreSort().put("sortListCount", sortList.size());
        AtomicInteger count = new AtomicInteger(0);
        AtomicInteger groupCount = new AtomicInteger(0);
        if (dependencyFieldNullSet.size() > 0) {
            groupCount.incrementAndGet();
            // These rows never entered the sort, so they are selected by seq rather than by
            // main-field value.
            QFilter qFilter = new QFilter("seq", "in", dependencyFieldNullSet);
            pushDataToOutQueue(qFilter, sheetName, count);
        }

        for (List<String> group : sortList) {
            groupCount.incrementAndGet();
            Map<String, String> sheetEntityMap = importStart.getImportContext().getSheetEntityMap();
            // Re-derives the same main field through the sheet-to-entity map, because each group
            // holds main-field values.
            String formatField = algoManager.getF7BaseDataFormatField().get(sheetEntityMap.get(sheetName));
            QFilter qFilter = new QFilter(formatField, "in", group);
            pushDataToOutQueue(qFilter, sheetName, count);
        }

        if (mainFieldNullSet.size() > 0) {
            groupCount.incrementAndGet();
            QFilter qFilter = new QFilter("seq", "in", mainFieldNullSet);
            pushDataToOutQueue(qFilter, sheetName, count);
        }

        if (updateSet.size() > 0) {
            groupCount.incrementAndGet();
            QFilter qFilter = new QFilter("seq", "in", updateSet);
            pushDataToOutQueue(qFilter, sheetName, count);
        }
        log.info("defaultPushData_end.count:{}", count.get());
        importStart.getMonitor().getImportTrace().getPreSort().put("pushDataTotalCount", count.get());
        importStart.getMonitor().getImportTrace().getPreSort().put("sortListGroupCount", groupCount.get());

    }

    void customPushData(List<List<Integer>> sortList, String sheetName) throws InterruptedException {
        importStart.getMonitor().getImportTrace().getPreSort().put("sortListCount", sortList.size());
        AtomicInteger groupCount = new AtomicInteger(0);
        AtomicInteger count = new AtomicInteger(0);

        // Each inner list holds seq numbers. Empty groups are skipped, which also avoids a
        // sync-lock wait for them, and groupCount counts only non-empty groups.
        for (List<Integer> group : sortList) {
            if (group.isEmpty()) {
                continue;
            }
            groupCount.incrementAndGet();
            QFilter qFilter = new QFilter("seq", "in", group);
            pushDataToOutQueue(qFilter, sheetName, count);
        }
        log.info("customPushData_end.count:{}", count.get());
        importStart.getMonitor().getImportTrace().getPreSort().put("pushDataTotalCount", count.get());
        importStart.getMonitor().getImportTrace().getPreSort().put("sortListGroupCount", groupCount.get());
    }

    void pushDataToOutQueue(QFilter qFilter, String sheetName, AtomicInteger count) throws InterruptedException {
        // Filters a fresh copy, so the stored DataSet stays intact for the next group. The copy is
        // closed when the block exits.
        try (DataSet groupDs = algoManager.getDataSetMap().get(sheetName).copy().filter(qFilter.tryConvertToAlgoExpression())) {
            Iterator<Row> iterator = groupDs.iterator();
            while (iterator.hasNext() && !importStart.isStoped()) {
                Row next = iterator.next();
                // The data column holds the serialized ImportBillData, which is rebuilt for each
                // row.
                String json = (String) next.get("data");
                ImportBillData billData = JSONObject.parseObject(json, ImportBillData.class);
                // When the template's import type is updateandnew, that op type is forced onto
                // every emitted bill.
                String tmpltype = importStart.getImportContext().getTpl().getString("importtype");
                if ("updateandnew".equals(tmpltype)) {
                    billData.setOpType("updateandnew");
                }
                putToOutQueue(billData);
                count.incrementAndGet();
            }
        }
        // In parallel mode, and without MEMS relation storage, a SyncLockDataPackage follows each
        // group and this thread waits on its monitor. The next group is only sent after another
        // thread calls notify on that package, so the groups are stored in order.
        if (!importStart.getImportContext().isSerialModel() && !importStart.getImportContext().isNeedRelationInStoreForMEMS()) {
            log.info("同步锁控制分组同步入库");
            SyncLockDataPackage syncLock = new SyncLockDataPackage();
            synchronized (syncLock) {
                putToOutQueue(syncLock);
                syncLock.wait();
            }
        }
    }

    void pushToSave(ImportQueue<ImportBillData> dataQueue, String entityNumber) {
        // Drains only as many items as the queue held at this moment.
        int size = dataQueue.getQueue().size();
        List<ImportBillData> dataCall = new ArrayList<>(size);
        dataQueue.getQueue().drainTo(dataCall, size);
        // Returning on an empty drain keeps get(0) below from failing.
        if (dataCall.isEmpty()) {
            return;
        }

        log.info("preSort_pushToSave__dataCall.count=" + dataCall.size());

        // 跨实体预排序 && 单据内排序
        CustomPreSortParam customPreSortParam = importStart.getImportContext().getCustomPreSortParam();
        // Rows go through storage for sorting when the entity has ordering columns, or when a
        // custom parameter exists and does not exclude the entity. Otherwise the whole list goes
        // straight to the output queue unsorted.
        if (algoManager.getExtentColumsMap().containsKey(entityNumber) || (customPreSortParam != null && !customPreSortParam.getExcludeEntity().contains(entityNumber))) {
            PreSortUtil.analysisBillDataIsNewOrUpdate(dataCall, dataCall.get(0).getMainEntityId(), importStart);
            algoManager.createDataSetBuilder(dataCall);
            getAlgoManager().save(dataCall);
        } else {
            putToOutQueue(dataCall);
        }
    }

    void groupImportBillData(List<ImportBillData> importBillDataList) {
        for (ImportBillData importBillData : importBillDataList) {
            // Creates one bounded queue per sheet name on first sight, with capacity from
            // MCConfigConstant.getQueueSize(). LinkedHashMap keeps first-seen sheet order, and
            // call iterates in that order.
            ImportQueue<ImportBillData> tempdataQueue = groupImportBillData.get(importBillData.getSheetName());
            if (null == tempdataQueue) {
                tempdataQueue = new ImportQueue<ImportBillData>(name + "_groupQueue-".concat(importBillData.getSheetName()),
                        new LinkedBlockingQueue<ImportBillData>(MCConfigConstant.getQueueSize()), importStart);
                groupImportBillData.put(importBillData.getSheetName(), tempdataQueue);
            }
            // When putOnce reports failure, the sheet queue is flushed through pushToSave and the
            // bill is put once more. The second result is not checked. The flush passes the bill's
            // main entity id as the entity number.
            boolean result = tempdataQueue.putOnce(importBillData);
            if (!result) {
                pushToSave(tempdataQueue, importBillData.getMainEntityId());
                tempdataQueue.putOnce(importBillData);
            }
        }
    }

    /**
     * 执行后置事件afterSortDataTempStore
     */
    AfterSortDataTempStoreArgs afterSortDataTempStore() {
        ImportContext importContext = importStart.getImportContext();
        Map<String, DataSet> dataSetMap = algoManager.getDataSetMap();
        // For each entity, holds the unique-key field list that the plugin receives together with
        // the data.
        Map<String, List<String>> fieldUniqueKeyListMap = Maps.newHashMapWithExpectedSize(6); //映射管理
        Iterator<Map.Entry<String, DataSet>> it = dataSetMap.entrySet().iterator();
        Map<String, DataSet> datas = Maps.newHashMapWithExpectedSize(dataSetMap.size());
        while (it.hasNext()) {
            Map.Entry<String, DataSet> next = it.next();
            String entityId = importContext.getSheetEntityMap().get(next.getKey());
            // The plugin gets copies, so its iteration does not consume the stored DataSets that
            // pushDataToOutQueue later filters.
            datas.put(next.getKey(), next.getValue().copy());
            fieldUniqueKeyListMap.put(entityId, PreSortUtil.getFieldUniqueKeyList(entityId, importStart));
        }
        AfterSortDataTempStoreArgs args = new AfterSortDataTempStoreArgs(importContext);
        // The JSON round trip builds a separate map, so reversing it for the plugin leaves the
        // context's sheetEntityMap untouched.
        String json = JSONObject.toJSONString(importContext.getSheetEntityMap());
        Map<String, String> clone = JSONObject.parseObject(json, new TypeReference<Map<String, String>>() {
        });
        args.setEntitySheetMap(MethodUtil.reversalMap(clone));
        args.setDatas(datas);
        args.setFieldUniqueKeyListMap(fieldUniqueKeyListMap);
        args.setImportLog(importStart.getImportContext().getImportLog());

        // The event fires synchronously. The returned args carry the plugin's sortResult and
        // errorMap back to call.
        HRImpPluginEngine.fireImptPluginEvent(importStart, "afterSortDataTempStore", args);
        datas.values().forEach(DataSet::close);

        return args;
    }


    void printGroupImportBillData() {
        if (groupImportBillData == null || groupImportBillData.size() <= 0)
            return;
        // Produces a line such as "groupImportBillData_queue_size,<queue name>=0,".
        StringBuilder builder = new StringBuilder("groupImportBillData_queue_size,");
        groupImportBillData.values()
                .forEach(queue -> builder.append(queue.getName()).append("=").append(queue.getQueue().size()).append(","));
        log.info(builder.toString());
    }

    /**
     * f7 是否为实体自身校验
     */
    Map<String, String> validateF7RefSelf() {
        Map<String, String> errors = Maps.newHashMap();
        ImportContext importContext = importStart.getImportContext();
        // Recomputes the self-referencing F7 fields from the template configuration instead of
        // reading the algorithm manager's map.
        Map<String, Set<String>> extentColumsMap = ImportUtil.parsef7RefSelf(importStart.getImportContext().getTplFieldConfig());
        extentColumsMap.forEach((entityId, fields) -> {
            // Holds the first non-empty import format seen among the entity's fields. Every later
            // field is compared against it.
            String baseDataFormat = "";
            for (String field : fields) {
                String baseDataFormat1 = ImportUtil.getBaseDataFormat(entityId, field, importContext.getTplFieldConfig(), importContext.getExtF7Imptattrs());
                if (baseDataFormat == "") {
                    baseDataFormat = baseDataFormat1;
                }
                // A format of "id" makes the entity unsortable. Because the first format persists,
                // this error is put again on each later field.
                if (baseDataFormat.equalsIgnoreCase("id")) {
                    errors.put(entityId, String.format(ResManager.loadKDString("系统检测到实体“%1$s”依赖字段“%2$s”存在导入属性配置为“内码”情形而无法排序，请检查上传文件。", "PreSortStoreManager_0", "hrmp-hies-import", new Object[0]), entityId, String.join(",", fields)));
                }
                // A later field whose format differs from the first one gives the "inconsistent"
                // error. Example: parent set to number and manager set to name. Errors are keyed
                // by entity id, and a later message replaces an earlier one.
                if (HRStringUtils.isNotEmpty(baseDataFormat)) {
                    if (baseDataFormat.equals(baseDataFormat1)) {
                        continue;
                    }
                    errors.put(entityId, String.format(ResManager.loadKDString("系统检测到实体“%1$s”依赖字段“%2$s”存在导入属性配置不一致情形而无法排序，请检查上传文件。", "PreSortStoreManager_1", "hrmp-hies-import", new Object[0]), entityId, String.join(",", fields)));
                }
            }
        });
        return errors;
    }


    void writeErrorLog(Map<String, String> errorMap) {
        errorMap.forEach((key, errorMsg) -> {
            // Keys are sheet names, or entity ids for entities rejected by validateF7RefSelf.
            String sheetName = algoManager.getDataSetMap().containsKey(key) ? key
                    : MethodUtil.reversalMap(importStart.getImportContext().getSheetEntityMap()).get(key);
            DataSet dataSet = algoManager.getDataSetMap().get(sheetName);
            if (dataSet == null) {
                return;
            }
            // Every stored row of a failed sheet becomes a row-log entry with code 43 and the
            // sheet's message, spanning the bill's start to end index.
            try (DataSet copyDs = dataSet.copy()) {
                Iterator<Row> ir = copyDs.iterator();
                while (ir.hasNext()) {
                    Row next = ir.next();
                    String json = (String) next.get("data");
                    ImportBillData billData = JSONObject.parseObject(json, ImportBillData.class);
                    WriteRowLogParam param = new WriteRowLogParam(sheetName, billData.getStartIndex(), billData.getEndIndex(),
                            billData.getStartIndex(), 43, errorMsg);
                    importStart.getImportContext().getImportLog().writeRowLog(param);
                    // Counts these bills as finished, so progress totals still reach completion
                    // even though the bills are never pushed downstream.
                    importStart.getImportContext().addFinishedBillCount(ImportUtil.statisticsBillCount(billData, importStart.getImportContext().isEnableRowStatistics()));
                }
            }

        });
    }


}
