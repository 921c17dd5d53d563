/*
 * Converts one batch of import bill rows into per-entity dynamic objects and saves each converted
 * record through the platform operation service. call converts the rows and runs the conditional
 * must-input check across entities. It then fires the conversion plugin event and hands the
 * records to callOp. callOp invokes the submit operation entity by entity inside one new
 * transaction per record, and rolls the whole record back when any entity fails. Counters shared
 * with the dispatcher track progress: dataCanStopFlag is raised at construction and lowered on
 * each finishing path, and childThreadMonitor is up while call runs. One dispatcher semaphore
 * permit is released in finally on every exit.
 */
package kd.hr.impt.core.save;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.constant.MCConfigConstant;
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

/**
 * @Description 调用多实体save接口
 */
@ExcludeFromJacocoGeneratedReport
public class CallMultiOperationTask implements Callable<Object> {
    private static final Log log = LogFactory.getLog(CallMultiOperationTask.class);
    private ImportStart importStart;
    /**
     * The batch this task saves; it must be non-empty because the constructor reads the sheet name
     * of its first element.
     */
    private List<ImportBillData> tempBilldatas;

    /**
     * Fallback sheet for error rows when the dispatcher's entity-to-sheet map has no entry for an
     * entity id.
     */
    private String mainSheetName;
    /**
     * Keyed by primary key value; the "entity" value is a comma-separated string whose first three
     * parts are parsed as integers when row errors are written.
     */
    private Map<Object, Map<String, Object>> idMapRowIndex;
    /**
     * Built from tempBilldatas in call and only passed to the must-input validator.
     */
    private Map<Object, ImportBillData> idAndbillDataMap;

    /**
     * Incremented when call starts and decremented in its finally block, so it is non-zero while
     * this task is executing.
     */
    private AtomicInteger childThreadMonitor;
    /**
     * Raised in the constructor, so the task counts as pending from creation rather than from when
     * it starts to run.
     */
    private AtomicInteger dataCanStopFlag;

    private InstoreDispatcher dispatcher;

    /**
     * An empty list makes get(0) throw after dataCanStopFlag has already been incremented.
     */
    public CallMultiOperationTask(List<ImportBillData> tempBilldatas, ImportStart importStart, InstoreDispatcher dispatcher,
                                  AtomicInteger childThreadMonitor, AtomicInteger dataCanStopFlag) {
        this.childThreadMonitor = childThreadMonitor;
        this.dataCanStopFlag = dataCanStopFlag;
        this.dataCanStopFlag.getAndIncrement();
        this.tempBilldatas = tempBilldatas;
        this.mainSheetName = tempBilldatas.get(0).getSheetName();

        this.importStart = importStart;
        this.dispatcher = dispatcher;
    }

    @Override
    public Object call() {
        childThreadMonitor.getAndIncrement();
        long start = System.currentTimeMillis();
        // Copies the request trace id from the import context onto the worker thread so its log
        // lines join the import's trace.
        MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
        log.info(CallMultiOperationTask.class.getSimpleName() + "_started.");
        CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
        ImportContext importContext = importStart.getImportContext();

        // Stays 0 until the bill counts are summed below, so a failure before that point adds
        // nothing to the finished count.
        int totalCount = 0;
        try {
            dispatcher.getImportStart().getMonitor().addOtherListData(CallMultiOperationTask.class.getSimpleName() + "_received", tempBilldatas.size());

            // step 1. 初始化idAndbillDataMap、idMapRowIndex
            CombineDataConvertDynamicObject convert = new CombineDataConvertDynamicObject(importStart, dispatcher);
            log.info("before_convert.toDynamicObject_count=" + tempBilldatas.size());
            // Each map is one record: entity ids map to List<DynamicObject> values, and the "id"
            // key is later used to look up the record's bill count.
            List<Map<String, Object>> dynamicObjects = convert.toDynamicObject(tempBilldatas, dispatcher.getEntityBlankDynamicObject());
            log.info("after_convert.toDynamicObject_count=" + dynamicObjects.size());

            this.idAndbillDataMap = ImportUtil.initIdAndbillDataMapForMulti(tempBilldatas);
            this.idMapRowIndex = ImportUtil.initIdMapRowIndexForMulti(tempBilldatas, dispatcher);

            // 多实体必录校验
            MustInputWithConditionForMultiValidator mustInputValidator =
                    new MustInputWithConditionForMultiValidator(dynamicObjects, dispatcher.getImportStart(), idAndbillDataMap);
            // Any entity failing the check abandons the whole batch before anything is saved.
            List<String> failedEntityIDs = mustInputValidator.validateForMulti();
            if (!ObjectUtils.isEmpty(failedEntityIDs)) {//子分录必录校验未通过
                String errorMsg = ResManager.loadKDString("存在校验错误。", "CallBatchMultiOperationTask_1", "hrmp-hies-import");
                // Failed entities are skipped inside relateEntityRecordErrorLog, so this writes
                // the generic message against the rows of every other entity in the batch.
                for (Map<String, Object> entitys : dynamicObjects) {
                    relateEntityRecordErrorLog(entitys, failedEntityIDs, errorMsg, importContext);
                }
                //更新最新处理进度
                log.info("after_DynamicMustInputForMultiValidator_count=" + dynamicObjects.size());
                log.info("convert.toDynamicObject_failed.count=" + tempBilldatas.size());
                // Every bill of the abandoned batch is reported as finished.
                totalCount = ImportUtil.initIdBillCountMapForMulti(this.tempBilldatas, importContext).values().stream().mapToInt(m -> m).sum();
                importContext.addFinishedBillCount(totalCount);
                dataCanStopFlag.getAndDecrement();
                return null;
            }

            // 2.通知插件
            // 2.1通知转换完成插件
            AfterConvertDynamicObjectsEventArgs convertArgs = new AfterConvertDynamicObjectsEventArgs(importContext);
            convertArgs.setImportBillDatas(this.tempBilldatas);
            Map<String, List<Map<String, Object>>> groupDys = Maps.newHashMapWithExpectedSize(1);
            // callOp iterates this same map object, so whatever it holds after the
            // AfterConvertDynamicObjects event is what gets saved.
            groupDys.put("default", dynamicObjects);
            convertArgs.setMutilDynamicObjects(groupDys);
            HRImpPluginEngine.fireImptPluginEvent(importStart, "AfterConvertDynamicObjects", convertArgs);

            // 3. 完成退出
            Map<Object, Integer> idBillCountMap = ImportUtil.initIdBillCountMapForMulti(this.tempBilldatas, importContext);
            // Sums the per-record bill counts; for counts {r1: 2, r2: 3} the total is 5, which the
            // catch block reports as finished if a later step throws.
            totalCount = idBillCountMap.values().stream().mapToInt(m -> m).sum();
            // An empty conversion result leaves nothing to save, so the whole batch is reported as
            // finished.
            if (dynamicObjects == null || dynamicObjects.size() == 0) {
                log.info("convert.toDynamicObject_failed.count=" + tempBilldatas.size());
                //更新最新处理进度
                importContext.addFinishedBillCount(totalCount);
                dataCanStopFlag.getAndDecrement();
                return null;
            }

            // A stopped import skips saving; the finally block still runs.
            if (importStart.isStoped()) {
                return null;
            }

            // 4. 调用接口
            callOp(groupDys, idBillCountMap);

        } catch (Throwable e) {
            //更新最新处理进度
            importStart.getImportContext().addFinishedBillCount(totalCount);
            // Reached by failures outside callOp's per-record handling, such as conversion,
            // validation or a plugin event. Every row of the batch gets an exception entry.
            log.error(CallMultiOperationTask.class.getSimpleName() + "_exception.", e);
            this.importStart.writeErrorLog(e);
            ImportUtil.writeExceptionRowLog(this.tempBilldatas, importStart, e);
            dataCanStopFlag.getAndDecrement();
            return null;
        } finally {
            // Runs on every exit, including the early returns, so the monitor and semaphore are
            // always updated.
            long end = (System.currentTimeMillis() - start);
            importStart.getMonitor().addExpenseStatistics(CallMultiOperationTask.class, end, false);
            childThreadMonitor.getAndDecrement();
            dispatcher.getChildThreadSemaphore().release();
        }
        return null;
    }

    /**
     * 关联到实体记录错误日志
     *
     * @param entitys
     * @param failedEntityIDs
     * @param errorMsg
     * @param importContext
     */
    @ExcludeFromJacocoGeneratedReport
    private void relateEntityRecordErrorLog(Map<String, Object> entitys, List<String> failedEntityIDs, String errorMsg, ImportContext importContext) {
        // Only List-valued entries are entity collections; other keys such as "id" are ignored.
        Iterator<Map.Entry<String, Object>> iterator = entitys.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            if (next.getValue() instanceof List) {
                // 跳过失败的实体，只为其余实体记录错误
                if (failedEntityIDs.contains(next.getKey())) {
                    // Failed entities already have their own errors from the validator or from the
                    // operation result log. A null in the list matches no key, so every entity is
                    // then logged.
                    continue;
                }
                String sheetName = dispatcher.getEntitySheetMap().get(next.getKey());
                if (StringUtils.isEmpty(sheetName)) {
                    sheetName = this.mainSheetName;
                }
                List<DynamicObject> collection = (List<DynamicObject>) next.getValue();
                for (DynamicObject dy : collection) {
                    //关联子分录到实体
                    Map<String, Object> entryMap = idMapRowIndex.get(dy.getPkValue());
                    if (entryMap != null) {
                        String entityRowIndex = (String) entryMap.get("entity");
                        String[] split = StringUtils.split(entityRowIndex, ",");
                        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(next.getKey());
                        // The three parsed parts of the "entity" string are passed as integers,
                        // with the entity's display name and the message.
                        DataValidateServiceHelper.writeRowErrorLog(39, importContext.getImportLog(), sheetName,
                                Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]), dataEntityType.getDisplayName(), errorMsg);
                    }
                }

            }
        }
    }

    /**
     * 数据组装完成，调用单据单次事务性接口，进行保存和提交
     *
     * @param groupDys
     */
    private void callOp(Map<String, List<Map<String, Object>>> groupDys, Map<Object, Integer> idBillCountMap) {
        ImportContext importContext = this.importStart.getImportContext();
        // Defaults for every entity; the per-entity values the plugin leaves in beforeArgs can
        // replace them inside the loop.
        String submitOP = (String) importContext.getExtOption().get("submitOP");
        OperateOption operateOption = importContext.getOpParam();
        // 每条数据调用save、submit接口
        Iterator<Map.Entry<String, List<Map<String, Object>>>> groupIterator = groupDys.entrySet().iterator();
        while (groupIterator.hasNext()) {
            Map.Entry<String, List<Map<String, Object>>> groupEntry = groupIterator.next();
            List<Map<String, Object>> dataList = groupEntry.getValue();

            // 2.1 通知数据组装完成插件
            BeforeCallOperationEventArgs beforeArgs = new BeforeCallOperationEventArgs(importContext);
            beforeArgs.setImportBillDatas(this.tempBilldatas);
            beforeArgs.setDynamicObjects(dataList.toArray());
            Map<String, IFormView> formIdEntityFormViewMap = importContext.getFormIdEntityFormViewMap();
            Map<String, String> submitOPMap = Maps.newHashMapWithExpectedSize(formIdEntityFormViewMap.size());
            Map<String, OperateOption> operateOptionMap = Maps.newHashMapWithExpectedSize(formIdEntityFormViewMap.size());
            // Every form id starts with the same submit operation and its own copy of opParam, so
            // a plugin can change one entity's options without touching the others.
            formIdEntityFormViewMap.forEach((formId, formView) -> {
                submitOPMap.put(formId, (String) importStart.getImportContext().getExtOption().get("submitOP"));
                operateOptionMap.put(formId, importContext.getOpParam().copy());
            });
            beforeArgs.setSubmitOPs(submitOPMap);
            beforeArgs.setOperateOptions(operateOptionMap);
            HRImpPluginEngine.fireImptPluginEvent(importStart, "beforeCallOperation", beforeArgs);

            // Counts records from 1 so that reaching dataList.size() marks the last record.
            int index = 1;
            for (Map<String, Object> entitys : dataList) {
                if (importStart.isStoped()) {
                    break;
                }
                // 1、记录已调用操作的实体，方便回滚后记录错误日志
                LinkedHashMap<String, List<DynamicObject>> hasCallOpEntitys = new LinkedHashMap<>();

                // 2、处理最后一条数据前先置可退出标识
                if (index >= dataList.size()) {
                    dataCanStopFlag.getAndDecrement();
                }
                index++;
                long callStart = System.currentTimeMillis();
                int entitySize = 0;
                String failedEntityID = null;

                // Bill count for this record, added to the success and finished totals once the
                // transaction ends.
                Integer count = idBillCountMap.get(entitys.get("id"));
                // Each record gets its own new transaction, so a failure rolls back only that
                // record's entities while earlier records stay committed.
                try (TXHandle txHandle = TX.requiresNew()) {
                    try {
                        // 新增的单据按照层级结构排序
                        LinkedHashMap<String, Object> newEntitys = ImportUtil.createNewOrderBySeq(entitys, importContext);
                        Iterator<Map.Entry<String, Object>> iterator = newEntitys.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, Object> next = iterator.next();
                            if (next.getValue() instanceof List) {
                                List<DynamicObject> collection = (List<DynamicObject>) next.getValue();
                                // Limits the row positions to this entity's objects so the result
                                // log attaches errors to the right rows.
                                Map<Object, Map<String, Object>> subIdMapRowIndex = Maps.newHashMapWithExpectedSize(collection.size());
                                collection.forEach(dy -> subIdMapRowIndex.put(dy.getPkValue(), idMapRowIndex.get(dy.getPkValue())));

                                log.info("entity_localInvokeOperation_subIdMapRowIndex.size=" + subIdMapRowIndex.size());
                                // 执行每个实体提交操作时，允许动态调整submitOP、operateOption参数。
                                String childSubmitOP = beforeArgs.getSubmitOPs().get(next.getKey());
                                if (StringUtils.isNotEmpty(childSubmitOP)) {
                                    submitOP = childSubmitOP;
                                }
                                OperateOption childOperateOption = beforeArgs.getOperateOptions().get(next.getKey());
                                if (childOperateOption != null) {
                                    operateOption = childOperateOption;
                                }

                                OperationServiceImpl operationService = new OperationServiceImpl();
                                entitySize += collection.size();
                                log.info("entity_localInvokeOperation_collection.size()=" + collection.size() + ",entityId=" + next.getKey());
                                DynamicObject[] dys = collection.toArray(new DynamicObject[]{});

                                // 基础资料写入使用组织字段的值
                                if (ImportServiceHelper.isBuBaseData(next.getKey())) {
                                    ImportServiceHelper.setUseOrgFieldValue(dys);
                                }

                                OperationResult result = null;
                                long invokeStart = System.currentTimeMillis();
                                // Entities listed here run with the transaction suspended, so
                                // their writes are not undone when a later entity fails.
                                if (importContext.getExcludeMultiEntityDbTran() != null && importContext.getExcludeMultiEntityDbTran().contains(next.getKey())) {
                                    // 挂起当前事务后调用操作
                                    try (TXHandle handle = TX.notSupported()) {
                                        result = operationService.localInvokeOperation(submitOP, dys, operateOption);
                                    }
                                } else {
                                    result = operationService.localInvokeOperation(submitOP, dys, operateOption);
                                }
                                long invokeCost = (System.currentTimeMillis() - invokeStart);
                                dispatcher.getSuggester().addExpenseTimes(invokeCost);
                                // Added before the success check, so the entity whose operation
                                // failed is also passed to the rollback plugin.
                                hasCallOpEntitys.put(next.getKey(), collection);

                                // 允许插件调整接口调用后的结果
                                AfterCallOperationEventArgs afterArgs = new AfterCallOperationEventArgs(importContext);
                                afterArgs.setDynamicObjects(dys);
                                afterArgs.setResult(result);
                                HRImpPluginEngine.fireImptPluginEvent(importStart, "afterCallOperation", afterArgs);
                                // The plugin may replace the result, and the replaced result
                                // decides success.
                                result = afterArgs.getResult();

                                if (!result.isSuccess()) {
                                    failedEntityID = next.getKey();
                                    String sheetName = dispatcher.getEntitySheetMap().get(next.getKey());
                                    if (StringUtils.isEmpty(sheetName)) {
                                        sheetName = this.mainSheetName;
                                    }
                                    ImportUtil.writeOperationResultLog(result, subIdMapRowIndex, dys, importStart, sheetName);
                                    // Throwing moves control to the catch block, which marks the
                                    // rollback. failedEntityID keeps that entity's rows from being
                                    // logged a second time.
                                    throw new KDBizException(new ErrorCode("907", ResManager.loadKDString("事务回滚。", "CallMultiOperationTask_1", "hrmp-hies-import")));
                                }
                            }
                        }
                        // Reached only when every entity in the record succeeded.
                        txHandle.commit();
                        long txCost = (System.currentTimeMillis() - callStart);
                        importStart.getMonitor().addExpenseStatistics("callMultiOp_tran", txCost, false);
                        importContext.addSuccessedBillCount(count);
                        importStart.getImportContext().addFinishedBillCount(count);
                    } catch (Throwable e) {
                        /* 事务执行异常，事务回滚 */
                        txHandle.markRollback();
                        importStart.getImportContext().addFinishedBillCount(count);
                        log.info("CallMultiOperationTask_handler_a_exception:" + e.getMessage());
                        log.error(e);
                        String errorMsg = e.getMessage();
                        if (StringUtils.isNotEmpty(e.getMessage())) {
                            // Only the first piece of the message split on "SQL:" is written as
                            // the row error text.
                            String[] split = StringUtils.split(e.getMessage(), "SQL:");
                            if (split.length > 0) {
                                errorMsg = split[0];
                            }
                        }

                        // When the failure was not an operation result, failedEntityID is still
                        // null, so every entity's rows get the message.
                        relateEntityRecordErrorLog(entitys, Collections.singletonList(failedEntityID), errorMsg, importContext);

                        //通知插件处理扩展数据回滚
                        AfterDbTanRollbackEventArgs rollbackArgs = new AfterDbTanRollbackEventArgs();
                        rollbackArgs.setHasCallOpEntitys(hasCallOpEntitys);
                        HRImpPluginEngine.fireImptPluginEvent(importStart, "afterDbTanRollback", rollbackArgs);
                    }
                }

                // entitySize counts the objects passed to operations for this record up to the
                // point of failure. Going over the configured maximum flags the import trace with
                // "hasBigTransaction".
                if (entitySize > MCConfigConstant.getCallOpMaxBatchSize()) {
                    log.warn("MultiEntity_Transaction_localInvokeOperation_totalCount=" + entitySize);
                    importStart.getMonitor().getImportTrace().getOther().put("hasBigTransaction", true);
                }
            }
        }
    }
}
