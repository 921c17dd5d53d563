/*
 * Imports one batch of bill data in which each bill can span several entities, and saves the whole
 * batch as a single all-or-nothing unit. The batch is converted into per-entity dynamic objects
 * and checked for required fields, and plugin events fire before and after conversion. Then,
 * inside one new transaction, the submit operation runs entity by entity, and the transaction
 * commits only if every operation succeeds. The dispatcher supplies blank entity templates, the
 * entity-to-sheet map, the timing suggester and the child-thread semaphore. ImportStart supplies
 * the context, the monitor, the stop flag and the error logs. Row-index maps built from the bill
 * data let failures be written against spreadsheet positions.
 */
package kd.hr.impt.core.save;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.plugin.AfterCallOperationEventArgs;
import kd.hr.impt.common.plugin.AfterConvertDynamicObjectsEventArgs;
import kd.hr.impt.common.plugin.AfterDbTanRollbackEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.util.ImportUtil;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.save.validate.MustInputWithConditionForMultiValidator;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

@ExcludeFromJacocoGeneratedReport
public class CallBatchMultiOperationTask implements Callable<Object> {
    private static final Log log = LogFactory.getLog(CallBatchMultiOperationTask.class);

    private ImportStart importStart;

    /**
     * Bills handled by this task. The list must be non-empty, because the constructor reads the
     * first element's sheet name.
     */
    private List<ImportBillData> tempBilldatas;

    /**
     * Fallback sheet for error logs when the dispatcher's entity-to-sheet map has no sheet for an
     * entity key.
     */
    private String mainSheetName;

    /**
     * Row-index lookup used by both error-log paths. It is keyed by the bill pk id for JSONObject
     * values and by each array row's "id" for JSONArray values. Each inner map must hold an
     * "entity" value made of three comma-separated integers.
     */
    private Map<Object, Map<String, Object>> idMapRowIndex;
    private Map<Object, ImportBillData> idAndbillDataMap;

    /**
     * Counts tasks currently inside call(). It is incremented first thing in call() and
     * decremented in the finally block, so it always returns to its earlier value.
     */
    private AtomicInteger childThreadMonitor;
    /**
     * Incremented as soon as the task is constructed, before it runs. call() decrements it on the
     * validation-failure, empty-conversion and exception returns.
     */
    private AtomicInteger dataCanStopFlag;

    private InstoreDispatcher dispatcher;

    public CallBatchMultiOperationTask(List<ImportBillData> tempBilldatas, ImportStart importStart,
                                       InstoreDispatcher dispatcher, AtomicInteger childThreadMonitor,
                                       AtomicInteger dataCanStopFlag) {
        this.childThreadMonitor = childThreadMonitor;

        this.dataCanStopFlag = dataCanStopFlag;
        // Counting at construction time means a task that is queued but not yet started is already
        // included.
        this.dataCanStopFlag.getAndIncrement();

        this.tempBilldatas = tempBilldatas;
        // Taken from the first bill only, so a batch mixing sheets reports unmapped entities under
        // that first sheet.
        this.mainSheetName = tempBilldatas.get(0).getSheetName();
        this.importStart = importStart;
        this.dispatcher = dispatcher;
    }

    @Override
    public Object call() {
        childThreadMonitor.getAndIncrement();
        long start = System.currentTimeMillis();

        // Copies the request trace id onto this worker thread so that its log lines join the
        // originating request.
        MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
        log.info(CallBatchMultiOperationTask.class.getSimpleName() + "_started.");
        // Called before conversion so that reference lookups made during conversion and saving
        // skip the reference base-data cache.
        CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
        ImportContext importContext = importStart.getImportContext();
        // Stays 0 until the bill counts are summed below. Failures before that point, such as
        // conversion exceptions, therefore add nothing to the finished count.
        int totalCount = 0;
        try {
            dispatcher.getImportStart().getMonitor().addOtherListData(
                    CallBatchMultiOperationTask.class.getSimpleName() + "_received",
                    this.tempBilldatas.size());
            CombineDataConvertDynamicObject convert = new CombineDataConvertDynamicObject(importStart, dispatcher);

            log.info("before_convert.toDynamicObject_count=" + tempBilldatas.size());

            // Each returned map belongs to one bill and maps entity keys to values. Only values
            // that are Lists of DynamicObject are saved or logged later.
            List<Map<String, Object>> dynamicObjects = convert.toDynamicObject(tempBilldatas,
                    dispatcher.getEntityBlankDynamicObject());
            log.info("after_convert.toDynamicObject_count=" + dynamicObjects.size());

            this.idAndbillDataMap = ImportUtil.initIdAndbillDataMapForMulti(tempBilldatas);

            // Must be built before either error-log path runs, because both look rows up by the
            // converted objects' pk values.
            this.idMapRowIndex = this.initIdMapRowIndex(tempBilldatas);
            // 必填校验，若有校验错误则记录错误对象行号
            MustInputWithConditionForMultiValidator mustInputValidator =
                    new MustInputWithConditionForMultiValidator(dynamicObjects, dispatcher.getImportStart(),
                            this.idAndbillDataMap);
            // Any failed id rejects the whole batch, because the bills are saved together.
            List<String> failedEntityIDs = mustInputValidator.validateForMulti();
            if (!ObjectUtils.isEmpty(failedEntityIDs)) {
                // 查找设置状态的bill，写错误日志，计入数据失败
                String errorMsg = ResManager.loadKDString("存在校验错误。",
                        "CallBatchMultiOperationTask_0", "hrmp-hies-import");
                // Writes the message against every converted row that has a row index, not just
                // the rows that failed.
                relateEntityRecordErrorLog(dynamicObjects, errorMsg, importContext);

                log.info("convert.toDynamicObject_failed.count=" + tempBilldatas.size());
                // Every bill of the abandoned batch is reported as finished.
                totalCount = ImportUtil.initIdBillCountMapForMulti(tempBilldatas, importContext).values().stream().mapToInt(m -> m).sum();
                importContext.addFinishedBillCount(totalCount);
                dataCanStopFlag.getAndDecrement();
                return null;
            }
            // 组装数据之后，回调插件方法，可在此方法实现将组装的数据加入自定义校验队列
            AfterConvertDynamicObjectsEventArgs convertArgs = new AfterConvertDynamicObjectsEventArgs(importContext);
            convertArgs.setImportBillDatas(tempBilldatas);
            // All objects go into one group named "default", and callOp walks the groups in this
            // map.
            Map<String, List<Map<String, Object>>> groupDys = Maps.newHashMapWithExpectedSize(1);
            groupDys.put("default", dynamicObjects);
            convertArgs.setMutilDynamicObjects(groupDys);
            HRImpPluginEngine.fireImptPluginEvent(importStart, "AfterConvertDynamicObjects", convertArgs);

            // 获取idBillCountMap
            Map<Object, Integer> idBillCountMap = ImportUtil.initIdBillCountMapForMulti(tempBilldatas, importContext);
            for (Integer value : idBillCountMap.values()) {
                totalCount = totalCount + value;
            }

            if (dynamicObjects == null || dynamicObjects.size() == 0) {
                log.info("convert.toDynamicObject_failed.count=" + tempBilldatas.size());
                importContext.addFinishedBillCount(totalCount);
                dataCanStopFlag.getAndDecrement();
                return null;
            }
            // A stopped import returns here without touching the counters; the finally block still
            // releases the permit.
            if (importStart.isStoped()) {
                return null;
            }
            callOp(groupDys, dynamicObjects, totalCount);
        } catch (Throwable e) {
            importStart.getImportContext().addFinishedBillCount(totalCount);
            log.error(CallBatchMultiOperationTask.class.getSimpleName() + "_exception.", e);
            importStart.writeErrorLog(e);
            ImportUtil.writeExceptionRowLog(this.tempBilldatas, this.importStart, e);
            dataCanStopFlag.getAndDecrement();
            return null;
        } finally {
            long end = System.currentTimeMillis() - start;
            importStart.getMonitor().addExpenseStatistics(CallBatchMultiOperationTask.class, end, false);
            childThreadMonitor.getAndDecrement();
            this.dispatcher.getChildThreadSemaphore().release();
        }
        return null;
    }

    /**
     * Builds the map used to place errors on spreadsheet rows. For each entry key of a bill, the
     * value stored under that key is processed with the blank template registered for that key. The
     * template's properties and the bill's start and end indexes go to
     * ImportUtil.getEntryRowIndex. Because map.put replaces existing keys, the last iteration
     * decides a key's result. Each value must be a JSONObject or a JSONArray of JSONObjects, or
     * the cast throws.
     */
    private Map<Object, Map<String, Object>> initIdMapRowIndex(List<ImportBillData> tempBilldatas) {
        Map<Object, Map<String, Object>> map = Maps.newHashMapWithExpectedSize(tempBilldatas.size());
        for (ImportBillData data : tempBilldatas) {
            Iterator<Entry<String, Object>> entryIterator = data.getData().entrySet().iterator();
            while (entryIterator.hasNext()) {
                Entry<String, Object> entry = entryIterator.next();
                Object val = entry.getValue();
                    // A single object is treated as the bill's header row and filed under the
                    // bill's pk id.
                    if (val instanceof JSONObject) {
                        JSONObject obj = (JSONObject) val;
                        DynamicObject blankDynamicObject =
                                this.dispatcher.getEntityBlankDynamicObject().get(entry.getKey());
                        Map<String, Object> childMap = ImportUtil.getEntryRowIndex(data.getStartIndex(),
                                data.getEndIndex(), obj, blankDynamicObject.getDynamicObjectType().getProperties());
                        map.put(data.getPkId(), childMap);
                    } else {
                        // Each array element is an entry row filed under its own "id". This is the
                        // key a saved DynamicObject's pk value later matches.
                        JSONArray valarr = (JSONArray) val;
                        Iterator<Object> iterator = valarr.iterator();
                        while (iterator.hasNext()) {
                            JSONObject next = (JSONObject) iterator.next();
                            DynamicObject blankDynamicObject =
                                    this.dispatcher.getEntityBlankDynamicObject().get(entry.getKey());
                            Map<String, Object> childMap = ImportUtil.getEntryRowIndex(data.getStartIndex(),
                                    data.getEndIndex(), next, blankDynamicObject.getDynamicObjectType().getProperties());
                            map.put(next.get("id"), childMap);
                        }
                    }
            }
        }
        return map;
    }

    /**
     * Counts the objects in each bill: one for each single-object value, plus the length of each
     * array value. For example, a header object plus an array of 3 rows gives 4 for that bill's pk
     * id.
     */
    private Map<Object, Integer> initIdBillCountMap() {
        Map<Object, Integer> idBillCountMap = Maps.newHashMapWithExpectedSize(tempBilldatas.size());
        for (ImportBillData data : tempBilldatas) {
            int count = 0;
            Collection<Object> values = data.getData().values();
            for (Object val : values) {
                if (val instanceof JSONObject) {
                    // 单据、头实体
                    count++;
                    continue;
                }
                JSONArray valarr = (JSONArray) val;
                count = count + valarr.size();
            }
            idBillCountMap.put(data.getPkId(), count);
        }
        return idBillCountMap;
    }

    /**
     * 关联实体数据记录错误日志，并计数数据导入失败条数
     */
    @ExcludeFromJacocoGeneratedReport
    private void relateEntityRecordErrorLog(List<Map<String, Object>> dynamicObjects,
                                            String errorMsg, ImportContext importContext) {
        // 查找设置状态的bill，写错误日志，计入数据失败
        errorMsg = errorMsg == null ? "" : errorMsg;
        for (Map<String, Object> entitys : dynamicObjects
        ) {
            Iterator<Entry<String, Object>> iterator = entitys.entrySet().iterator();
            // 先按照实体类型遍历，关联Excel实体品类标识，获取sheet，关联id-行索引map获取行索引，写日志
            while (iterator.hasNext()) {
                Entry<String, Object> entry = iterator.next();
                if (entry.getValue() instanceof List) {
                    // 多条数据
                    String sheetName = dispatcher.getEntitySheetMap().get(entry.getKey());
                    if (StringUtils.isEmpty(sheetName)) {
                        sheetName = mainSheetName;
                    }
                    @SuppressWarnings("unchecked")
                    List<DynamicObject> collection = (List<DynamicObject>) entry.getValue();
                    for (DynamicObject dy : collection) {
                        Map<String, Object> entryMap = this.idMapRowIndex.get(dy.getPkValue());
                        if (entryMap != null) {
                            // Supplies the entity's display name, which is written alongside the
                            // row position.
                            MainEntityType dataEntityType =
                                    MetadataServiceHelper.getDataEntityType(entry.getKey());
                            String entityRowIndex = (String) entryMap.get("entity");
                            String[] split = StringUtils.split(entityRowIndex, ",");
                            DataValidateServiceHelper.writeRowErrorLog(39, importContext.getImportLog(),
                                    sheetName, Integer.parseInt(split[0]), Integer.parseInt(split[1]),
                                    Integer.parseInt(split[2]),
                                    dataEntityType.getDisplayName(), errorMsg);
                        }
                    }
                }
            }
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private LinkedHashMap<String, Object> createNewOrderBySeq(Map<String, Object> entitys) {
        LinkedHashMap<String, Object> newEntitys = Maps.newLinkedHashMapWithExpectedSize(entitys.size());

        List<String> multiEntityDbTranSeq = importStart.getImportContext().getMultiEntityDbTranSeq();
        if (CollectionUtils.isEmpty(multiEntityDbTranSeq)) {
            entitys.forEach((key, val) -> newEntitys.put(key, val));
        } else {
            multiEntityDbTranSeq.forEach(key -> {
                Object val = entitys.get(key);
                if (val != null) {
                    newEntitys.put(key, val);
                }
            });
            entitys.forEach((key, val) -> {
                if (!newEntitys.containsKey(key)) {
                    newEntitys.put(key, val);
                }
            });
        }
        return newEntitys;
    }

    /**
     * Runs every entity's operation inside one requiresNew transaction. If any operation fails or
     * anything throws, the transaction is marked for rollback and every row in the batch is logged
     * as failed.
     */
    private void callOp(Map<String, List<Map<String, Object>>> groupDys, List<Map<String, Object>> dynamicObjects,
                        int totalCount) {
        ImportContext importContext = importStart.getImportContext();
        // These are the defaults; each entity may swap them for a plugin-supplied value below.
        String submitOP = (String) importContext.getExtOption().get("submitOP");
        OperateOption operateOption = importContext.getOpParam();

        /* 事务回滚后，需要获取当前已调用操作的实体Id集合，如果要执行一些扫尾操作，
         * 比如说清理第三方缓存多实体的缓存之类的操作，在当前回滚事务后触发的afterDbTanRollback事件中，
         * 插件开发者可以从事件获得当前已调用操作的实体集合。
         */
        LinkedHashMap<String, List<DynamicObject>> hasCallOpEntitys = new LinkedHashMap<>();

        // requiresNew keeps this batch's commit or rollback separate from any transaction already
        // open on the thread. try-with-resources closes the handle.
        try (TXHandle header = TX.requiresNew()) {
            try {
                for (Entry<String, List<Map<String, Object>>> mapEntry : groupDys.entrySet()) {
                    List<Map<String, Object>> dyslist = mapEntry.getValue();
                    BeforeCallOperationEventArgs beforeCallArgs = new BeforeCallOperationEventArgs(importContext);
                    beforeCallArgs.setImportBillDatas(this.tempBilldatas);
                    beforeCallArgs.setDynamicObjects(dyslist.toArray());

                    Map<String, IFormView> formIdEntityFormViewMap = importContext.getFormIdEntityFormViewMap();
                    Map<String, String> submitOPMap = Maps.newHashMapWithExpectedSize(formIdEntityFormViewMap.size());
                    Map<String, OperateOption> operateOptionMap =
                            Maps.newHashMapWithExpectedSize(formIdEntityFormViewMap.size());

                    // Every form id starts with the same submit operation and its own copy of the
                    // operation options. A plugin can then change one entity's settings in
                    // beforeCallOperation without changing the others.
                    formIdEntityFormViewMap.forEach((formId, formView) -> {
                        submitOPMap.put(formId, (String) importStart.getImportContext().getExtOption().get("submitOP"));
                        operateOptionMap.put(formId, importContext.getOpParam().copy());
                    });
                    beforeCallArgs.setSubmitOPs(submitOPMap);
                    beforeCallArgs.setOperateOptions(operateOptionMap);

                    HRImpPluginEngine.fireImptPluginEvent(importStart, "beforeCallOperation", beforeCallArgs);

                    // Merges every bill's list for the same entity key into one list, so each
                    // entity is operated on once for the whole batch. LinkedList keeps bill order.
                    Map<String, Object> batchEntitys = Maps.newHashMapWithExpectedSize(formIdEntityFormViewMap.size());
                    for (Map<String, Object> entitys : dyslist) {
                        entitys.forEach((key, val) -> {
                            if (val instanceof List) {
                                Object entityList =
                                        batchEntitys.computeIfAbsent(String.valueOf(key), entityId -> new LinkedList<>());
                                List list = (List) entityList;
                                list.addAll((List) val);
                            }
                        });
                    }

                    // Applies the configured entity sequence, which decides the order in which
                    // operations run inside the transaction.
                    LinkedHashMap<String, Object> newBatchEntitys = createNewOrderBySeq(batchEntitys);
                    long batchStart = System.currentTimeMillis();

                    Iterator<Entry<String, Object>> iterator = newBatchEntitys.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Entry<String, Object> entry = iterator.next();
                        List<DynamicObject> collection = (List<DynamicObject>) entry.getValue();

                        // submitOP and operateOption are not reset for each entity. An entity with
                        // no override keeps the value used for the previous entity.
                        String childSubmitOP = beforeCallArgs.getSubmitOPs().get(entry.getKey());

                        if (StringUtils.isNotEmpty(childSubmitOP)) {
                            submitOP = childSubmitOP;
                        }

                        OperateOption childOperateOption = beforeCallArgs.getOperateOptions().get(entry.getKey());

                        if (childOperateOption != null) {
                            operateOption = childOperateOption;
                        }

                        OperationServiceImpl operationService = new OperationServiceImpl();
                        log.debug("entity_localInvokeOperation_collection.size()=" + collection.size() + ",entityId="
                                + entry.getKey());

                        DynamicObject[] dys = collection.toArray(new DynamicObject[0]);

                        // Business-unit base data has its use-org field filled in before the
                        // operation runs.
                        if (ImportServiceHelper.isBuBaseData(entry.getKey())) {
                            ImportServiceHelper.setUseOrgFieldValue(dys);
                        }
                        // 如果停止枚举导入则把还没开始的事务在这里就退出吧
                        if (importStart.isStoped()) {
                            // The transaction is rolled back, so no entity of this batch is kept.
                            header.markRollback();
                            AfterDbTanRollbackEventArgs stopRollbackArgs = new AfterDbTanRollbackEventArgs();
                            stopRollbackArgs.setHasCallOpEntitys(hasCallOpEntitys);
                            HRImpPluginEngine.fireImptPluginEvent(importStart, "afterDbTanRollback", stopRollbackArgs);
                            return;
                        }

                        OperationResult result = null;

                        long callStart = System.currentTimeMillis();

                        // Entities listed in the exclusion set run under TX.notSupported. Their
                        // operation therefore happens outside this batch transaction and is not
                        // undone by its rollback.
                        if (importContext.getExcludeMultiEntityDbTran() != null &&
                                importContext.getExcludeMultiEntityDbTran().contains(entry.getKey())) {
                            try (TXHandle notSupportedTx = TX.notSupported()) {
                                result = operationService.localInvokeOperation(submitOP, dys, operateOption);
                            }
                        } else {
                            result = operationService.localInvokeOperation(submitOP, dys, operateOption);
                        }

                        long elapsed = System.currentTimeMillis() - callStart;

                        // Feeds this call's duration to the dispatcher's suggester.
                        dispatcher.getSuggester().addExpenseTimes(elapsed);

                        // Recorded before the result is checked, so the rollback event also lists
                        // the entity whose operation failed.
                        hasCallOpEntitys.put(entry.getKey(), collection);

                        AfterCallOperationEventArgs afterCallArgs = new AfterCallOperationEventArgs(importContext);
                        afterCallArgs.setDynamicObjects(dys);
                        afterCallArgs.setResult(result);
                        HRImpPluginEngine.fireImptPluginEvent(importStart, "afterCallOperation", afterCallArgs);

                        // A plugin may replace the result in afterCallOperation, and the
                        // replacement is the one checked below.
                        result = afterCallArgs.getResult();

                        // On failure, writes the operation's row messages under the entity's
                        // sheet, or the main sheet. It then throws so that the catch block below
                        // rolls back every entity already saved in this transaction.
                        if (!result.isSuccess()) {
                            String sheetName = dispatcher.getEntitySheetMap().get(entry.getKey());
                            if (StringUtils.isEmpty(sheetName)) {
                                sheetName = mainSheetName;
                            }
                            ImportUtil.writeOperationResultLog(result, this.idMapRowIndex, dys, this.importStart,
                                    sheetName);
                            throw new KDBizException(
                                    new ErrorCode("907",
                                            ResManager.loadKDString("事务回滚。", "CallMultiOperationTask_1",
                                                    "hrmp-hies-import")));
                        }
                    }
                    // Reached only after every entity succeeded.
                    // Success and finished counts both grow by the batch's full bill count.
                    header.commit();
                    long batchElapsed = System.currentTimeMillis() - batchStart;
                    importStart.getMonitor().addExpenseStatistics("callBatchMultiOp_tran", batchElapsed, false);

                    importContext.addSuccessedBillCount(totalCount);
                    importStart.getImportContext().addFinishedBillCount(totalCount);
                }

            } catch (Throwable e) {
                // 标记子事务为回滚
                header.markRollback();
                // Only the finished count grows here, so failed bills add nothing to the success
                // count.
                importStart.getImportContext().addFinishedBillCount(totalCount);
                log.info(CallBatchMultiOperationTask.class.getSimpleName() + "_handler_a_exception:" + e.getMessage());
                log.error(e);
                String errorMsg = e.getMessage();
                // The message is split on "SQL:" and the first piece becomes the row message. An
                // empty message is passed on unchanged.
                if (StringUtils.isNotEmpty(e.getMessage())) {
                    String[] split = StringUtils.split(e.getMessage(), "SQL:");
                    if (split.length > 0) {
                        errorMsg = split[0];
                    }
                }
                // Every row of the batch gets the message, because the rollback discards the whole
                // batch.
                relateEntityRecordErrorLog(dynamicObjects, errorMsg, importContext);

                // Gives rollback listeners the entities already operated on, so they can clean up
                // work done outside the rolled-back transaction.
                AfterDbTanRollbackEventArgs rollbackArgs = new AfterDbTanRollbackEventArgs();
                rollbackArgs.setHasCallOpEntitys(hasCallOpEntitys);
                HRImpPluginEngine.fireImptPluginEvent(importStart, "afterDbTanRollback", rollbackArgs);
            }
        }

    }
}
