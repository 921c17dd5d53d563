/*
 * Runs as the store-in worker: it prepares per-form blank data entities, combo-item lookups and
 * operation options, then loops, pulling ready bills and handing them to operation tasks. On each
 * pass it asks the InstoreDataFlowSuggester for a thread target and a batch target. It waits 500
 * ms while the running child tasks already meet the thread target, and otherwise fetches a batch.
 * With several effective sheets, bills are regrouped into per-sheet queues so that every submitted
 * batch holds one sheet's bills; a single-sheet batch goes straight to submitToCallOpTask, which
 * routes bills to multi-entity, delete or single-entity tasks. When the loop ends, end records
 * whether the task can still be stopped and wakes a thread waiting on the shared sync lock.
 */
package kd.hr.impt.core.save;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.hies.common.enu.OprType;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.core.ImportQueue;
import kd.hr.impt.core.ImportWorker;
import kd.hr.impt.core.init.ImportStart;

/**
 * 数据入库调度器
 */
public class InstoreDispatcher extends ImportWorker {

    private static final Log log = LogFactory.getLog(InstoreDispatcher.class);

    /**
     * Passed to every operation task; if it is still 0 or below when the loop ends, end marks the
     * import as one the user can no longer terminate.
     */
    protected AtomicInteger dataCanStopFlag =  new AtomicInteger(0);

    /**
     * 缓存所有单据信息，主要为始化下拉列表项，动态对业务对象setValue时，以便显示文本时可以获取真实值
     */
    protected Table<String, String, Map<String, String>> comboItems = HashBasedTable.create();// 缓存下拉项

    /**
     * Per-sheet queues keyed by sheet name and created on demand by groupImportBillData; insertion
     * order fixes the order in which sheets are offered to submitTask on each pass.
     */
    protected LinkedHashMap<String, ImportQueue<ImportBillData>> groupImportBillData = Maps.newLinkedHashMap();

    /**
     * Time of the first hand-off to an operation task; it is set once and never reset.
     */
    protected Date callopStartTime;

    public Date getCallopStartTime() {
        return callopStartTime;
    }

    /**
     * entityBlankDynamicObjectSemaphore 会被多线程使用。 赋值后立即释放，只是第一个进入线程使用
     */
    protected Semaphore entityBlankDynamicObjectSemaphore = new Semaphore(1);

    /**
     * Maps form id to a blank data entity whose top-level entry rows are removed;
     * waiteInitEntityBlankDynamicObject fills it and initComboItems reads it.
     */
    protected Map<String, DynamicObject> entityBlankDynamicObject = Maps.newHashMapWithExpectedSize(6);

    /**
     * Maps entity id to sheet name, the inverse of the context's sheet-entity map, and is built by
     * initEntitySheetMap.
     */
    protected Map<String, String> entitySheetMap = Maps.newHashMapWithExpectedSize(6);

    protected InstoreDataFlowSuggester suggester;

    public InstoreDispatcher(ImportStart importStart, int workerMaxThread) {
        this(InstoreDispatcher.class.getSimpleName(), importStart, workerMaxThread);
    }

    /**
     * The suggester is seeded at once so that its targets hold tier values before call starts; it
     * receives the workerMaxThread field as set by the superclass constructor.
     */
    public InstoreDispatcher(String name, ImportStart importStart, int workerMaxThread) {
        super(name, importStart, importStart.getStoreInQueue(), null, workerMaxThread);
        suggester = new InstoreDataFlowSuggester(importStart, this.workerMaxThread);
        suggester.initDataFlowSuggest();
    }

    public int getWorkerMaxThread() {
        return workerMaxThread;
    }

    public Table<String, String, Map<String, String>> getComboItems() {
        return comboItems;
    }

    public Semaphore getEntityBlankDynamicObjectSemaphore() {
        return entityBlankDynamicObjectSemaphore;
    }

    public InstoreDataFlowSuggester getSuggester() {
        return suggester;
    }

    public void setSuggester(InstoreDataFlowSuggester suggester) {
        this.suggester = suggester;
    }

    public Map<String, DynamicObject> getEntityBlankDynamicObject() {
        return entityBlankDynamicObject;
    }

    public Map<String, String> getEntitySheetMap() {
        return entitySheetMap;
    }

    /**
     * Setup order matters, because initComboItems reads the properties of the blank entities built
     * just before it. A setup failure is logged, written to the import error log and interrupts
     * the main thread.
     */
    @Override
    public Object call() {
        long start = System.currentTimeMillis();
        MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());

        log.info(name + "_started.");
        try {
            initEntitySheetMap();
            setOperateOption();
            waiteInitEntityBlankDynamicObject();
            initComboItems();
        } catch (Throwable e) {
            log.error(e);
            importStart.writeErrorLog(e);
            //通知主线程停止
            super.interruptMainThread();
        }
        // 处理可以入库的数据
        while (!importStart.isStoped() && !isEnd) {
            try {
                // The targets are recomputed before every pass from the latest call durations.
                suggester.runDataFlowSuggest();
                // Back-pressure: while the running child tasks counted in childThreadMonitor
                // already reach the thread target, the loop sleeps 500 ms instead of fetching more
                // data.
                if (suggester.getSuggestThreads() <= childThreadMonitor.get()) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(500);
                    } catch (InterruptedException e) {
                        log.error(e);
                    }
                } else {
                    int suggestBatchSize = suggester.getSuggestBatchSize();
                    List<ImportBillData> tempBilldatas = getBatchData(suggestBatchSize);
                    log.info(name + "_receivedTempBilldatas.count=" + tempBilldatas.size());
                    List<String> effectSheetNames = importStart.getImportContext().getEffectSheetNames();
                    //多个有效页签时，按页签分组后提交
                    if (CollectionUtils.isNotEmpty(effectSheetNames) && effectSheetNames.size() > 1) {
                        groupImportBillData(tempBilldatas);
                        Iterator<Map.Entry<String, ImportQueue<ImportBillData>>> iterator = groupImportBillData.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, ImportQueue<ImportBillData>> next = iterator.next();
                            ImportQueue<ImportBillData> dataQueue = next.getValue();
                            log.info("groupImportBillData_key:{}", next.getKey());
                            submitTask(dataQueue, suggestBatchSize);
                        }
                    } else {
                        // Single-sheet path: the whole fetched batch is submitted at once, using
                        // the main entity id of its first bill.
                        if (callopStartTime == null) {
                            callopStartTime = new Date();
                        }
                        if (tempBilldatas.size() > 0) {
                            submitToCallOpTask(tempBilldatas.get(0).getMainEntityId(), tempBilldatas);
                        }
                    }
                }
            } catch (Throwable e) {
                log.error(e);
                importStart.writeErrorLog(e);
                interruptMainThread();
            } finally {
                // Runs after every pass, including passes that failed.
                releaseSyncLock();
            }
        }
        // The elapsed time of the whole run is recorded under this worker's name.
        end();
        importStart.getMonitor().addExpenseStatistics(this.getName(), (System.currentTimeMillis() - start), true);
        return null;
    }

    @Override
    protected void end() {
        //没有可中断的数据时，禁止用户终止任务
        if (dataCanStopFlag.get() <= 0) {
            importStart.getImportContext().setCanUserTerminate(false);
            IHRAppCache cache = HRAppCache.get("hies");
            cache.put(MethodUtil.getTaskCachePath(String.valueOf(importStart.getImportContext().getTaskPkId()), OprType.IMPORT.getValue(), "status"), "canotstop");
        }
        super.end(workerMaxThread);
        // Wakes one thread waiting on importStart.syncLock once the superclass end has run.
        synchronized (importStart.syncLock) {
            importStart.syncLock.notify();
        }
        // Logs how many bills are still left in each per-sheet queue.
        if (groupImportBillData != null && groupImportBillData.size() > 0) {
            StringBuilder builder = new StringBuilder("groupImportBillData_queue_size,");
            groupImportBillData.values().forEach(queue -> builder.append(queue.getName()).append("=").append(queue.getQueue().size())
                    .append(","));
            log.info(builder.toString());
        }
    }

    @ExcludeFromJacocoGeneratedReport
    protected void submitTask(ImportQueue<ImportBillData> dataQueue, int suggestBatchSize) {
        //待生效，调用操作服务
        List<ImportBillData> dataCall = new ArrayList<>(0);
        int size = dataQueue.getQueue().size();
        // A queue is drained whole once the worker has ended, or at any time while sequential
        // store-in is on. Otherwise it is drained only when it holds at least suggestBatchSize
        // bills, and then exactly that many. With a batch of 500, a queue of 1200 gives 500 and
        // keeps 700, while a queue of 300 waits.
        if (isEnd && size > 0 || importStart.getImportContext().isEnableSequenceInstore() && size > 0) {
            if (callopStartTime == null) {
                callopStartTime = new Date();
            }
            dataCall = new ArrayList<>(size);
            dataQueue.getQueue().drainTo(dataCall, size);
            log.info("submitTask_isEnd_dataCall.count=" + dataCall.size());
        } else if (size >= suggestBatchSize) {
            if (callopStartTime == null) {
                callopStartTime = new Date();
            }
            dataCall = new ArrayList<>(suggestBatchSize);
            dataQueue.getQueue().drainTo(dataCall, suggestBatchSize);
            log.info("submitTask_suggestBatchSize_dataCall.count=" + dataCall.size());
        }
        if (dataCall.size() > 0) {
            // The entity id is taken from the first drained bill.
            String entityId = dataCall.get(0).getMainEntityId();
            submitToCallOpTask(entityId, dataCall);
        }
    }

    @ExcludeFromJacocoGeneratedReport
    protected void submitToCallOpTask(String entityId, List<ImportBillData> dataCall) {
        log.info("submitToCallOpTask_dataCall.count=" + dataCall.size());
        ImportContext importContext = importStart.getImportContext();
        String entitytype = importContext.getTpl().getString("entitytype");
        String mainEntityId = importContext.getTpl().getString("entity.id");
        // 含多个实体数据的单据拆出来，单独走多实体操作任务
        List<ImportBillData> hasChildDatas = new LinkedList<>();
        // For MESS templates, and for MEMS templates that need relation store-in when the batch
        // targets the template's main entity, bills carrying more than one data entry are moved
        // from dataCall into hasChildDatas. For example, 10 bills of which 3 have child data give
        // one multi-entity task for 3 and one other task for 7.
        if ("MESS".equals(entitytype) || ("MEMS".equals(entitytype) && importContext.isNeedRelationInStoreForMEMS() && entityId.equalsIgnoreCase(mainEntityId))) {
            Iterator<ImportBillData> iterator = dataCall.iterator();
            while (iterator.hasNext()) {
                ImportBillData next = iterator.next();
                if (next.getData().size() > 1) {
                    hasChildDatas.add(next);
                    iterator.remove();
                }
            }
        }
        if (hasChildDatas.size() > 0) {
            log.info("submitToCallOpTask_CallMultiOperationTask_dataCall.count=" + hasChildDatas.size());
            // The batch multi-entity task is chosen when the context enables batched multi-entity
            // calls.
            Callable<Object> task = importContext.isEnableBatchMultiCallOp() ? new CallBatchMultiOperationTask(hasChildDatas, importStart, this, childThreadMonitor, dataCanStopFlag) :
                    new CallMultiOperationTask(hasChildDatas, importStart, this, childThreadMonitor, dataCanStopFlag);
            super.submitWithTimeOut(task);
        }
        if (dataCall.size() > 0) {
            String importtype = importStart.getImportContext().getTpl().getString("importtype");
            Callable<Object> task;
            // A delete template uses the delete task for the remaining bills; every other import
            // type uses the single-entity task.
            if ("delete".equals(importtype)) {
                log.info("submitToCallOpTask_CallDeleteOperationTask_dataCall.count=" + dataCall.size());
                task = new CallDeleteOperationTask(dataCall, importStart, entityId, this, childThreadMonitor, dataCanStopFlag);
            } else {
                log.info("submitToCallOpTask_CallSingleOperationTask_dataCall.count=" + dataCall.size());
                task = new CallSingleOperationTask(dataCall, importStart, entityId, this, childThreadMonitor, dataCanStopFlag);
            }
            super.submitWithTimeOut(task);
        }
    }

    @ExcludeFromJacocoGeneratedReport
    protected void groupImportBillData(List<ImportBillData> importBillDataList) {
        for (ImportBillData data : importBillDataList) {
            // Queues are bounded by the configured queue size. When putOnce reports a full queue,
            // submitTask gets a chance to drain a batch and the bill is offered once more.
            ImportQueue<ImportBillData> tempdataQueue = groupImportBillData.get(data.getSheetName());
            if (tempdataQueue == null) {
                tempdataQueue = new ImportQueue<>(name + "_groupQueue-".concat(data.getSheetName()), new LinkedBlockingQueue<>(MCConfigConstant.getQueueSize()), importStart);
                groupImportBillData.put(data.getSheetName(), tempdataQueue);
            }
            boolean result = tempdataQueue.putOnce(data);
            if (!result) {
                submitTask(tempdataQueue, suggester.getSuggestBatchSize());
                tempdataQueue.putOnce(data);
            }
        }
    }

    protected void setOperateOption() {
        ImportContext importContext = importStart.getImportContext();
        // The option is built only once; an option already on the context is kept. The template's
        // importtype is renamed for the operation service, update to override and updateandnew to
        // overridenew, and any other value passes through unchanged.
        if (importContext.getOpParam() == null) {
            OperateOption option = OperateOption.create();
            String importtype = (String) importContext.getTpl().get("importtype");
            switch (importtype) {
                case "update": {
                    importtype = "override";
                    break;
                }
                case "updateandnew": {
                    importtype = "overridenew";
                    break;
                }
                default:
                    // ignore
                    break;
            }
            option.setVariableValue("importtype", importtype);
            // Sets autogeneratebillno, ignorewarn, ignoreinteraction, importtag_of_datasource,
            // ishasright and both skipCheck permission flags to true, and passes the app id as
            // currbizappid.
            option.setVariableValue("autogeneratebillno", String.valueOf(true));
            option.setVariableValue("currbizappid", importStart.getImportContext().getAppId());
            option.setVariableValue("ignorewarn", String.valueOf(true));
            option.setVariableValue("ignoreinteraction", String.valueOf(true));
            option.setVariableValue("importtag_of_datasource", String.valueOf(true));
            option.setVariableValue("ishasright", "true");
            option.setVariableValue("skipCheckDataPermission", String.valueOf(true));
            option.setVariableValue("skipCheckSpecialDataPermission", String.valueOf(true));
            importContext.setOpParam(option);
        }
    }

    protected void waiteInitEntityBlankDynamicObject() throws InterruptedException {
        // The single permit lets one caller build the map at a time; a caller that cannot get it
        // within 20 minutes fails with error code 902. The permit is released after the map is
        // filled.
        if (!entityBlankDynamicObjectSemaphore.tryAcquire(20, TimeUnit.MINUTES)) {
            throw new KDException(new ErrorCode("902", "waiteInitEntityBlankDynamicObject_timeout."));
        }
        Map<String, IFormView> formIdEntityFormViewMap = importStart.getImportContext().getFormIdEntityFormViewMap();
        Iterator<Map.Entry<String, IFormView>> iterator = formIdEntityFormViewMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, IFormView> next = iterator.next();
            IDataModel model = next.getValue().getModel();
            // Each form's model gets new data inside beginInit and endInit, flagged through the
            // MODEL_INIT_BY_WEBAPI context variable.
            model.putContextVariable("MODEL_INIT_BY_WEBAPI", Boolean.TRUE);
            model.beginInit();
            model.createNewData();
            model.endInit();
            // Top-level entries are emptied, while sub-entries are skipped, so the blank object
            // carries no default rows; a failed delete is only logged.
            model.getDataEntityType().getAllEntities().values().forEach(enti -> {
                if (enti instanceof EntryType && !(enti instanceof SubEntryType)) {
                    try {
                        model.deleteEntryData(enti.getName());
                    } catch (Exception e) {
                        log.error(e);
                    }
                }
            });
            entityBlankDynamicObject.put(next.getKey(), model.getDataEntity());
        }
        entityBlankDynamicObjectSemaphore.release();
    }

    protected void initComboItems() {
        // For every blank entity, maps each combo property's localized display text to its stored
        // value, keyed by form id and property name; properties inside an entry are scanned one
        // level deep. A header property and an entry property with the same name share one cell,
        // and the later put wins.
        Iterator<Map.Entry<String, DynamicObject>> iterator = entityBlankDynamicObject.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, DynamicObject> next = iterator.next();
            DynamicObjectType dynamicObjectType = next.getValue().getDynamicObjectType();
            dynamicObjectType.getProperties().forEach(prop -> {
                if (prop instanceof ComboProp) {
                    Map<String, String> itmes = new HashMap<>(16);
                    comboItems.put(next.getKey(), prop.getName(), itmes);
                    ComboProp temp = (ComboProp) prop;
                    for (ValueMapItem item : temp.getComboItems()) {
                        itmes.put(item.getName().getLocaleValue(), item.getValue());
                    }
                } else if (prop instanceof EntryProp) {
                    EntryProp entryProp = (EntryProp) prop;
                    entryProp.getDynamicCollectionItemPropertyType().getProperties().forEach(prop2 -> {
                        if (prop2 instanceof ComboProp) {
                            Map<String, String> itmes1 = new HashMap<>(16);
                            comboItems.put(next.getKey(), prop2.getName(), itmes1);
                            ComboProp temp1 = (ComboProp) prop2;
                            for (ValueMapItem item1 : (List<ValueMapItem>) temp1.getComboItems()) {
                                itmes1.put(item1.getName().getLocaleValue(), item1.getValue());
                            }
                        }
                    });
                }
            });
        }
    }

    protected void initEntitySheetMap() {
        // Inverts sheet-to-entity into entity-to-sheet; if two sheets name the same entity, the
        // one iterated last wins.
        Iterator<Map.Entry<String, String>> iterator = importStart.getImportContext().getSheetEntityMap().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            entitySheetMap.put(next.getValue(), next.getKey());
        }
    }


}
