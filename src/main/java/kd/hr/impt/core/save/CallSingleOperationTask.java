/*
 * Imports one batch of spreadsheet rows for a single form on a worker thread. The rows are
 * converted into DynamicObjects and passed through a conditional must-input check, then through
 * the AfterConvertDynamicObjects, beforeCallOperation and afterCallOperation plugin events, and
 * are finally saved through a local operation call. Success and finished counts and per-row errors
 * are recorded in the shared ImportContext. The task shares three things with its dispatcher:
 * childThreadMonitor rises while call runs, dataCanStopFlag is raised at construction and lowered
 * on the exit paths, and the dispatcher's semaphore is always released when call ends.
 */
package kd.hr.impt.core.save;

import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hies.common.util.LogUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.plugin.AfterCallOperationEventArgs;
import kd.hr.impt.common.plugin.AfterConvertDynamicObjectsEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.util.ImportUtil;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.save.validate.MustInputWithConditionForSingleValidator;

import org.apache.commons.lang3.ObjectUtils;

/**
 * One instance handles one batch. The maps built in call are read by callOp, so callOp only works
 * after call has filled them.
 */
public class CallSingleOperationTask implements Callable<Object> {
    private static final Log log = LogFactory.getLog(CallSingleOperationTask.class);
    private ImportStart importStart;
    private List<ImportBillData> tempBilldatas;
    private String sheetName;
    /**
     * Primary key of each converted object mapped to its row-index data. callOp takes a per-group
     * subset of it so that operation errors can be written against the right spreadsheet rows.
     */
    private Map<Object, Map<String, Object>> idMapRowIndex;
    /**
     * Primary key mapped to the source ImportBillData. It is used by the must-input validator, by
     * the lookup of related rows in callOp and by row-based success counting.
     */
    private Map<Object, ImportBillData> idAndbillDataMap;
    private AtomicInteger childThreadMonitor;
    /**
     * This counter is raised here in the constructor rather than in call, so a batch counts as
     * outstanding from the moment it is created until it finishes, even while it waits to run.
     */
    private AtomicInteger dataCanStopFlag;
    private String formId;
    private InstoreDispatcher dispatcher;

    /**
     * tempBilldatas must be non-empty, because the sheet name is read from its first element; an
     * empty list throws IndexOutOfBoundsException here.
     */
    public CallSingleOperationTask(List<ImportBillData> tempBilldatas, ImportStart importStart, String formId,
        InstoreDispatcher dispatcher, AtomicInteger childThreadMonitor, AtomicInteger dataCanStopFlag) {
        this.childThreadMonitor = childThreadMonitor;
        this.dataCanStopFlag = dataCanStopFlag;
        this.dataCanStopFlag.getAndIncrement();
        this.tempBilldatas = tempBilldatas;
        this.sheetName = tempBilldatas.get(0).getSheetName();
        this.importStart = importStart;
        this.formId = formId;
        this.dispatcher = dispatcher;
    }

    @Override
    public Object call() {
        childThreadMonitor.getAndIncrement();
        long start = System.currentTimeMillis();
        // Copies the request trace id into this worker thread so its log lines correlate with the
        // import request.
        MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
        log.info(getClass().getSimpleName() + "_started.");
        CachedLoadReferenceObjectManager.disableRefBasedataCache(true);

        ImportContext importContext = importStart.getImportContext();
        try {
            dispatcher.getImportStart().getMonitor()
                .addOtherListData(getClass().getSimpleName() + "_received", tempBilldatas.size());
            // Gets the blank template object for this form. The converter builds from it, and its
            // property list also drives the row-index map.
            DynamicObject blankDynamicObject = dispatcher.getEntityBlankDynamicObject().get(formId);
            DataConvertDynamicObject convert = new DataConvertDynamicObject(importStart, dispatcher);

            log.info("before_convert.toDynamicObject_count=" + tempBilldatas.size());
            DynamicObject[] dynamicObjects = convert.toDynamicObject(tempBilldatas, null, blankDynamicObject);
            log.info("after_convert.toDynamicObject_count=" + dynamicObjects.length);

            // 单据行和billdata保存下来，下一步组件校验会使用
            idAndbillDataMap = ImportUtil.initIdAndbillDataMapForSingle(tempBilldatas);
            idMapRowIndex = ImportUtil.initIdMapRowIndexForSingle(tempBilldatas,
                blankDynamicObject.getDynamicObjectType().getProperties());
            // If nothing converts, the whole batch is counted as finished but not succeeded. The
            // finally block still runs, so the semaphore is released on this early return.
            if (dynamicObjects == null || dynamicObjects.length == 0) {
                log.warn("convert.toDynamicObject_failed.count=" + tempBilldatas.size());
                importContext.addFinishedBillCount(
                    ImportUtil.statisticsBillCount(tempBilldatas, importContext.isEnableRowStatistics()));
                dataCanStopFlag.getAndDecrement();
                return null;
            }
            // 如果此次在基础资料导入场景，需要设置业务组织字段
            if (ImportServiceHelper.isBuBaseData(formId)) {
                ImportServiceHelper.setUseOrgFieldValue(dynamicObjects);
            }

            // 必填项统一校验，单据集合
            MustInputWithConditionForSingleValidator mustInputValidator =
                new MustInputWithConditionForSingleValidator(dynamicObjects, dispatcher.getImportStart(),
                    idAndbillDataMap);
            // The validator returns only the objects that pass; rejected ones are dropped from the
            // array used afterwards.
            dynamicObjects = mustInputValidator.validateForSingle();
            log.info("after_convert.toDynamicObject_count=" + dynamicObjects.length);
            if (dynamicObjects.length == 0) {
                log.warn("DynamicMustInputValidator_failed.count=" + tempBilldatas.size());
                importContext.addFinishedBillCount(
                    ImportUtil.statisticsBillCount(tempBilldatas, importContext.isEnableRowStatistics()));
                dataCanStopFlag.getAndDecrement();
                return null;
            }

            // 数据转换完毕
            AfterConvertDynamicObjectsEventArgs args = new AfterConvertDynamicObjectsEventArgs(importContext);
            args.setImportBillDatas(tempBilldatas);
            // The objects are wrapped in a single group named "default". Plugins may split or
            // replace the groups, and callOp processes whatever map comes back.
            Map<String, DynamicObject[]> groupDys = Maps.newHashMapWithExpectedSize(1);
            groupDys.put("default", dynamicObjects);
            args.setDynamicObjects(groupDys);
            HRImpPluginEngine.fireImptPluginEvent(importStart, "AfterConvertDynamicObjects", args);
            // 调用操作
            callOp(args.getDynamicObjects());
        } catch (Throwable e) {
            importStart.getImportContext()
                .addFinishedBillCount(ImportUtil.statisticsBillCount(tempBilldatas, importContext.isEnableRowStatistics()));
            log.error(getClass().getSimpleName() + "_exception.", e);
            importStart.writeErrorLog(e);
            ImportUtil.writeExceptionRowLog(tempBilldatas, importStart, e);
            dataCanStopFlag.getAndDecrement();
            return null;
        } finally {
            // Runs on every exit path, including the early returns. It records the elapsed time,
            // marks this task as no longer running and frees a semaphore slot for the next batch.
            long end = System.currentTimeMillis() - start;
            importStart.getMonitor().addExpenseStatistics(getClass().getSimpleName(), end, false);
            childThreadMonitor.getAndDecrement();
            dispatcher.getChildThreadSemaphore().release();
        }
        // 错误日志在执行过程中处理
        return null;
    }

    /**
     * 单据导入
     */
    private void callOp(Map<String, DynamicObject[]> groupDys) {
        ImportContext importContext = importStart.getImportContext();
        // extParam is read once and set on each group's operation option just before the invoke.
        String extParam = (String)importContext.getExtOption().get("extParam");
        String submitOP = (String)importStart.getImportContext().getExtOption().get("submitOP");
        OperateOption operateOption = importContext.getOpParam();
        int index = 1;
        Iterator<Map.Entry<String, DynamicObject[]>> iterator = groupDys.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, DynamicObject[]> next = iterator.next();
            DynamicObject[] dynamicObjects = next.getValue();
            long start1 = System.currentTimeMillis();
            List<ImportBillData> relateBilldatas = null;
            try {
                if (index++ >= groupDys.size()) {
                    dataCanStopFlag.getAndDecrement();
                }

                relateBilldatas = ImportUtil.getRelateBilldatasForSingle(dynamicObjects, idAndbillDataMap);
                // Restricts the row-index map to this group's primary keys. A key with no entry is
                // stored with a null value.
                Map<Object, Map<String, Object>> subIdMapRowIndex =
                    Maps.newHashMapWithExpectedSize(dynamicObjects.length);
                for (DynamicObject dy : dynamicObjects) {
                    subIdMapRowIndex.put(dy.getPkValue(), idMapRowIndex.get(dy.getPkValue()));
                }
                log.info(
                    "dynamicObjects_localInvokeOperation_subIdMapRowIndex.size=" + subIdMapRowIndex.size());
                BeforeCallOperationEventArgs args = new BeforeCallOperationEventArgs(importContext);
                args.setGroupName(next.getKey());
                args.setImportBillDatas(relateBilldatas);
                args.setDynamicObjects(dynamicObjects);
                Map<String, String> submitOPMap = Maps.newHashMapWithExpectedSize(1);
                submitOPMap.put(formId, submitOP);
                args.setSubmitOPs(submitOPMap);
                // 这里将operateOption设置到Map里面防止被修改
                Map<String, OperateOption> operateOptionMap = Maps.newHashMapWithExpectedSize(1);
                // A copy is handed to plugins, so changes they make do not reach the context's
                // shared option or other groups.
                operateOptionMap.put(formId, importContext.getOpParam().copy());
                args.setOperateOptions(operateOptionMap);
                HRImpPluginEngine.fireImptPluginEvent(importStart, "beforeCallOperation", args);
                dynamicObjects = args.getDynamicObjects();
                // If a plugin empties the group, the rows of this group and of all later groups are
                // counted as finished and the method returns without processing any later groups.
                if (ObjectUtils.isEmpty(dynamicObjects)) {
                    log.warn("beforeCallOperationEvent_after dynamicObjects_is_null");
                    int remainingCount = importContext.isEnableRowStatistics()
                        ? ImportUtil.statisticsBillCount(relateBilldatas, importContext.isEnableRowStatistics())
                        : next.getValue().length;
                    while (iterator.hasNext()) {
                        DynamicObject[] restDys = iterator.next().getValue();
                        remainingCount += importContext.isEnableRowStatistics()
                            ? ImportUtil.statisticsBillCount(
                                ImportUtil.getRelateBilldatasForSingle(restDys, idAndbillDataMap),
                                importContext.isEnableRowStatistics())
                            : restDys.length;
                    }
                    importContext.addFinishedBillCount(remainingCount);
                    if (index <= groupDys.size()) {
                        dataCanStopFlag.getAndDecrement();
                    }
                    return;
                }
                // Plugins may replace both the option and the operation key; the operation read
                // back applies to this group only, and each group is offered the configured one.
                operateOption = args.getOperateOptions().get(formId);
                String groupSubmitOP = args.getSubmitOPs().get(formId);
                OperationServiceImpl operationService = new OperationServiceImpl();
                log.info("localInvokeOperation_dynamicObjects.size=" + dynamicObjects.length);

                // 设置扩展参数
                operateOption.setVariableValue("extParam", extParam);
                // Once the import is stopped, the method returns without invoking the operation
                // and without adding to the finished count.
                if (!importStart.isStoped()) {
                    OperationResult result =
                        operationService.localInvokeOperation(groupSubmitOP, dynamicObjects, operateOption);
                    log.info("localInvokeOperation_OperationResult.getBillNos.size={} getSuccessPkIds.size={}",
                        result.getBillNos().size(), result.getSuccessPkIds().size());

                    AfterCallOperationEventArgs afterArgs = new AfterCallOperationEventArgs(importContext);
                    afterArgs.setDynamicObjects(dynamicObjects);
                    afterArgs.setResult(result);
                    HRImpPluginEngine.fireImptPluginEvent(importStart, "afterCallOperation", afterArgs);
                    // A plugin may substitute its own result, and all counting below uses that
                    // result.
                    result = afterArgs.getResult();

                    long spense = System.currentTimeMillis() - start1;
                    // The group's elapsed time is reported to the dispatcher's suggester as well
                    // as to the monitor.
                    dispatcher.getSuggester().addExpenseTimes(spense);
                    importStart.getMonitor().addExpenseStatistics("callOp", spense, false);
                    log.info("OperationResult_result.getSuccessPkIds()=" + result.getSuccessPkIds().size());

                    importContext.addSuccessedBillCount(
                        getSuccessedBillCount(result.getSuccessPkIds(), importContext, idAndbillDataMap));
                    if (!result.isSuccess()) {
                        // Writes the failure messages against spreadsheet rows, using only this
                        // group's subset of the row-index map.
                        ImportUtil.writeOperationResultLog(result, subIdMapRowIndex, dynamicObjects, importStart,
                            this.sheetName);
                    }
                    // 返回的result是isSuccess=true,但是result既有successPkIds，又有fail的billno与message
                    if (dynamicObjects.length > result.getSuccessPkIds().size() && result.isSuccess()) {
                        log.info("OperationResult_result,异常返回结果场景 result:{}", LogUtil.getObjectData(result));
                    }
                    // With row statistics on, the related rows are counted; otherwise the count is
                    // the number of objects submitted.
                    importStart.getImportContext().addFinishedBillCount(importContext.isEnableRowStatistics()
                        ? ImportUtil.statisticsBillCount(relateBilldatas, importContext.isEnableRowStatistics())
                        : dynamicObjects.length);
                } else {
                    return;
                }
            } catch (Throwable e) {
                // relateBilldatas or dynamicObjects may still be null if the failure happened
                // early, so the count falls back to 0 when row statistics are off.
                importStart.getImportContext().addFinishedBillCount(
                    importContext.isEnableRowStatistics() ? ImportUtil.statisticsBillCount(relateBilldatas, importContext.isEnableRowStatistics()) : dynamicObjects == null ? 0 : dynamicObjects.length);
                log.error(getClass().getSimpleName() + "_exception.", e);
                importStart.writeErrorLog(e);
                ImportUtil.writeExceptionRowLog(relateBilldatas, importStart, e);
            }
        }
    }

    /**
     * With row statistics on, each successful primary key adds the number of rows its bill spans.
     * For example, bills spanning rows 4–6 and 7–7 give 3 + 1 = 4, and keys without a mapped bill
     * add nothing. With row statistics off, the result is the number of successful keys. An
     * AtomicInteger is used because the lambda can only update an effectively final holder.
     */
    public static int getSuccessedBillCount(List<Object> successPkids, ImportContext importContext,
        Map<Object, ImportBillData> idAndbillDataMap) {
        if (importContext.isEnableRowStatistics()) {
            // 按行统计时累加每张成功单据所占的行数
            AtomicInteger count = new AtomicInteger();
            successPkids.forEach(pkid -> {
                ImportBillData billData = idAndbillDataMap.get(pkid);
                if (billData != null) {
                    count.addAndGet(billData.getEndIndex() - billData.getStartIndex() + 1);
                }
            });
            return count.get();
        } else {
            return successPkids.size();
        }
    }
}
