/*
 * Runs one batch of imported rows through a bill operation on a worker thread. It loads the
 * existing records for the batch's primary keys. It then either calls the operation once, or once
 * per creating organisation when the form is under base-data control. The operation key comes from
 * the context's submitOP option, and plugin events fire before and after each call. Two counters
 * shared with the dispatcher are kept balanced: dataCanStopFlag goes up in the constructor and
 * down once on each exit path, and childThreadMonitor goes up while call runs. The dispatcher's
 * child-thread semaphore is released in finally.
 */
package kd.hr.impt.core.save;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.plugin.AfterCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.util.ImportUtil;
import kd.hr.impt.core.init.ImportStart;

/**
 * @description 调用删除操作的任务类
 */
public class CallDeleteOperationTask implements Callable<Object> {

    private static final Log log = LogFactory.getLog(CallDeleteOperationTask.class);
    private ImportStart importStart;
    private List<ImportBillData> tempBilldatas;
    private String sheetName;
    /**
     * Built in call from the batch and the blank object's properties; used only to map failed
     * operation results back to sheet rows.
     */
    private Map<Object, Map<String, Object>> idMapRowIndex;
    /**
     * Primary key to row data, built in call and used in callOp to turn success pk ids into a
     * success count.
     */
    private Map<Object, ImportBillData> idAndbillDataMap;
    private AtomicInteger childThreadMonitor;
    /**
     * Counter shared across tasks; raised on construction so a queued batch counts before its
     * thread starts, and lowered just before the last operation call or on an early return.
     */
    private AtomicInteger dataCanStopFlag;
    private String formId;
    private InstoreDispatcher dispatcher;
    private boolean finishedCounted;

    /**
     * @param tempBilldatas
     *            要处理的单据数据
     * @param importStart
     *            导入启动对象
     * @param formId
     *            实体标识
     */
    public CallDeleteOperationTask(List<ImportBillData> tempBilldatas, ImportStart importStart,
                                   String formId, InstoreDispatcher dispatcher, AtomicInteger childThreadMonitor, AtomicInteger dataCanStopFlag) {
        super();
        this.childThreadMonitor = childThreadMonitor;
        this.dataCanStopFlag = dataCanStopFlag;
        // Raised here rather than in call, so a batch waiting in the pool already holds the
        // counter up.
        this.dataCanStopFlag.getAndIncrement();
        this.tempBilldatas = tempBilldatas;
        this.importStart = importStart;
        // The batch must be non-empty; get(0) throws on an empty list.
        this.sheetName = tempBilldatas.get(0).getSheetName();
        this.formId = formId;
        this.dispatcher = dispatcher;
    }

    @Override
    public Object call() {
        // Paired with the decrement in finally, so it counts only tasks that are running now.
        childThreadMonitor.getAndIncrement();
        long start = System.currentTimeMillis();
        MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
        log.info(CallDeleteOperationTask.class.getSimpleName() + "_started.");
        CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
        ImportContext importContext = importStart.getImportContext();
        boolean stopFlagLowered = false;
        try {
            dispatcher.getImportStart().getMonitor().addOtherListData(
                CallDeleteOperationTask.class.getSimpleName() + "_received", tempBilldatas.size());
            DynamicObject blankDynamicObject =
                    dispatcher.getEntityBlankDynamicObject().get(formId);
            log.info("before_getDynamicObjects_count=" + tempBilldatas.size());
            // Rows with no matching record are logged as row errors inside getDynamicObjects and
            // left out of the array.
            DynamicObject[] dynamicObjects = this.getDynamicObjects(tempBilldatas, importStart);
            log.info("after_getDynamicObjects_count=" + dynamicObjects.length);
            idAndbillDataMap = ImportUtil.initIdAndbillDataMapForSingle(this.tempBilldatas);
            idMapRowIndex = ImportUtil.initIdMapRowIndexForSingle(this.tempBilldatas,
                blankDynamicObject.getDynamicObjectType().getProperties());
            // With no record found, the whole batch counts as finished and the task returns;
            // finally still releases the semaphore.
            if (dynamicObjects == null || dynamicObjects.length == 0) {
                log.warn("getDynamicObjects_failed.count=" + tempBilldatas.size());
                importContext.addFinishedBillCount(ImportUtil.statisticsBillCount(tempBilldatas,
                    importContext.isEnableRowStatistics()));
                dataCanStopFlag.getAndDecrement();
                return null;
            }
            if (ImportServiceHelper.isBuBaseData(formId)) {
                ImportServiceHelper.setUseOrgFieldValue(dynamicObjects);
            }
            OperateOption operateOption = importContext.getOpParam().copy();
            if (BaseDataServiceHelper.checkBaseDataCtrl(formId)) {
                // 多组织基础资料的删除逻辑
                Map<String, List<DynamicObject>> map = groupByCreateOrg(dynamicObjects);
                Iterator<Map.Entry<String, List<DynamicObject>>> iterator = map.entrySet().iterator();
                int index = 1;
                while (iterator.hasNext()) {
                    Map.Entry<String, List<DynamicObject>> next = iterator.next();
                    DynamicObject[] subDys = next.getValue().toArray(new DynamicObject[] {});
                    // callOp hands the plugin event a copy of its operateOption argument and
                    // uses the copy that the plugin event returns.
                    operateOption.setVariableValue("createOrg", next.getKey());
                    // index is 1-based, so with three org groups the flag drops just before the
                    // third call.
                    if (index >= map.size()) {
                        this.dataCanStopFlag.getAndDecrement();
                        stopFlagLowered = true;
                    }
                    index++;
                    callOp(subDys, operateOption);
                }
            } else {
                this.dataCanStopFlag.getAndDecrement();
                stopFlagLowered = true;
                callOp(dynamicObjects, operateOption);
            }
        } catch (Throwable e) {
            importStart.getImportContext().addFinishedBillCount(ImportUtil.statisticsBillCount(tempBilldatas,
                importContext.isEnableRowStatistics()));
            log.error(CallDeleteOperationTask.class.getSimpleName() + "_exception.", e);
            importStart.writeErrorLog(e);
            ImportUtil.writeExceptionRowLog(tempBilldatas, importStart, e);
            if (!stopFlagLowered) {
                this.dataCanStopFlag.getAndDecrement();
            }
            return null;
        } finally {
            long end = System.currentTimeMillis() - start;
            this.importStart.getMonitor().addExpenseStatistics(
                CallDeleteOperationTask.class.getSimpleName(), end, false);
            childThreadMonitor.getAndDecrement();
            this.dispatcher.getChildThreadSemaphore().release();
        }
        return null;
    }

    private void callOp(DynamicObject[] dys, OperateOption operateOption) {
        ImportContext importContext = importStart.getImportContext();
        String submitOP = (String) importStart.getImportContext().getExtOption().get("submitOP");
        long start = System.currentTimeMillis();
        String extParam = (String) importContext.getExtOption().get("extParam");
        // Plugins receive a per-form copy of the op param and the op key, and may swap either one
        // before the call.
        BeforeCallOperationEventArgs args = new BeforeCallOperationEventArgs(importContext);
        args.setImportBillDatas(tempBilldatas);
        args.setDynamicObjects(dys);
        Map<String, String> submitOPMap = Maps.newHashMapWithExpectedSize(1);
        submitOPMap.put(formId, submitOP);
        args.setSubmitOPs(submitOPMap);
        Map<String, OperateOption> operateOptionMap = Maps.newHashMapWithExpectedSize(1);
        operateOptionMap.put(formId, operateOption.copy());
        args.setOperateOptions(operateOptionMap);
        HRImpPluginEngine.fireImptPluginEvent(importStart, "beforeCallOperation",
            args);
        operateOption = args.getOperateOptions().get(formId);
        submitOP = args.getSubmitOPs().get(formId);
        OperationServiceImpl im = new OperationServiceImpl();
        log.info("localInvokeOperation_dys.size=" + dys.length);
        // Set after the plugin event, so the extParam option always wins over any value a plugin
        // placed under that name.
        operateOption.setVariableValue("extParam", extParam);
        // 临近执行前判断是否被中断
        if (importStart.isStoped()) {
            return;
        }
        // 本地调用操作
        OperationResult result = im.localInvokeOperation(submitOP, dys, operateOption);
        AfterCallOperationEventArgs args2 = new AfterCallOperationEventArgs(importContext);
        args2.setDynamicObjects(dys);
        args2.setResult(result);
        HRImpPluginEngine.fireImptPluginEvent(importStart, "afterCallOperation",
            args2);
        // An afterCallOperation plugin may replace the result used for counting and error logging.
        result = args2.getResult();
        long spense = System.currentTimeMillis() - start;
        dispatcher.getSuggester().addExpenseTimes(spense);
        importStart.getMonitor().addExpenseStatistics("callDeleteOp", spense, false);
        // Success is counted through idAndbillDataMap, so only success pk ids present in this
        // batch add to the count.
        importContext.addSuccessedBillCount(CallSingleOperationTask.getSuccessedBillCount(
            result.getSuccessPkIds(), importContext, idAndbillDataMap));
        if (!finishedCounted) {
            finishedCounted = true;
            importStart.getImportContext().addFinishedBillCount(ImportUtil
                .statisticsBillCount(tempBilldatas, importContext.isEnableRowStatistics()));
        }
        if (!result.isSuccess()) {
            // 记录实体校验、操作执行错误日志
            ImportUtil.writeOperationResultLog(result, idMapRowIndex, dys, importStart, sheetName);
        }
    }

    /**
     * Matches each row to its stored record by primary key and keeps the order of the rows; a row
     * without a match gets a row error log instead.
     */
    public static DynamicObject[] getDynamicObjects(List<ImportBillData> tempBilldatas,
                                                    ImportStart importStart) {
        List<DynamicObject> billObjs = new ArrayList<>(tempBilldatas.size());
        Map<Object, DynamicObject> map = null;
        // 串行模式下按本批主键单独加载数据
        if (importStart.getImportContext().isSerialModel()) {
            map = Maps.newHashMapWithExpectedSize(tempBilldatas.size());
            List<Object> ids = tempBilldatas.stream().map(de -> de.getPkId())
                .collect(Collectors.toList());
            // 删除只处理主实体的数据
            DynamicObject[] dynamicObjects = ImportServiceHelper.loadDynamicObjects(ids,
                tempBilldatas.get(0).getMainEntityId());
            for (DynamicObject oldBill : dynamicObjects) {
                // Keys are stored as Long, so a row's pk must be a Long to match.
                map.put((Long) oldBill.getPkValue(), oldBill);
            }
        } else {
            // 并行模式下直接从缓存中获取
            map = importStart.getImportContext().getBaseDataContainer().getExistsEntityDyMap();
        }
        for (ImportBillData data : tempBilldatas) {
            DynamicObject oldBill = map.get(data.getPkId());
            if (oldBill != null) {
                billObjs.add(oldBill);
                // 移除掉已经处理过的数据
                map.remove(data.getPkId());
            } else {
                ImportRowErrorLog errResult = new ImportRowErrorLog(data.getSheetName(),
                    data.getStartIndex(), data.getEndIndex(),
                    "can not find dynamicObject from cache",
                    importStart.getImportContext().getImportLog());
                importStart.writeRowErrorLog(errResult);
            }
        }
        return billObjs.toArray(new DynamicObject[billObjs.size()]);
    }

    /**
     * 多组织下需要根据组织把待删除的单据进行分组，删除按组织进行
     */
    public static Map<String, List<DynamicObject>>
            groupByCreateOrg(DynamicObject[] dynamicObjects) {
        // Objects are grouped by the string value of createorg.id, so for example creating orgs
        // 100 and 200 give two lists, and each list gets its own operation call.
        Map<String, List<DynamicObject>> map =
                Arrays.asList(dynamicObjects).stream()
                    .collect(Collectors.groupingBy(item -> item.getString("createorg.id"),
                        Collectors.toList()));
        return map;
    }
}
