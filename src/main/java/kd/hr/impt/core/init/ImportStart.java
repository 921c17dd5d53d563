/*
 * Coordinates a single import run: it owns a thread pool, four bounded queues that link the
 * pipeline stages, and a map of workers keyed by name. start fires a plugin event and builds the
 * queues, then points the parser at either the presort or the validate queue. It submits the
 * monitor, progresser, parser, validator, instore dispatcher and time analyser, plus the presort
 * and temp-store workers when those are configured. It then blocks on syncLock until another
 * thread notifies it, and compares counters to decide whether end should produce a report. The
 * Monitor and Parser workers must already be in the workers map before start, because both are
 * looked up rather than created here.
 */
package kd.hr.impt.core.init;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.plugin.BeforeGenReportEventArgs;
import kd.hr.impt.common.plugin.CustomInstoreParam;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.plugin.ImportContextArgsDto;
import kd.hr.impt.core.ImportQueue;
import kd.hr.impt.core.ImportWorker;
import kd.hr.impt.core.end.Reporter;
import kd.hr.impt.core.monitor.Monitor;
import kd.hr.impt.core.monitor.Progresser;
import kd.hr.impt.core.monitor.Terminator;
import kd.hr.impt.core.monitor.TimeRemainingAnalyser;
import kd.hr.impt.core.parse.Parser;
import kd.hr.impt.core.preSortStore.PreSortStoreManager;
import kd.hr.impt.core.save.CustomInstoreDispatcher;
import kd.hr.impt.core.save.InstoreDataFlowSuggester;
import kd.hr.impt.core.save.InstoreDispatcher;
import kd.hr.impt.core.tempstore.TempStoreDispatcher;
import kd.hr.impt.core.validate.DataValidateManager;
import kd.hr.impt.core.validate.ValidateDataFlowSuggester;

/**
 * @Description 管理线程、管理队列、管理缓存
 */
public class ImportStart {

    private static Log log = LogFactory.getLog(ImportStart.class);

    /**
     * Monitor object that start waits on after submitting all workers; some other thread must call
     * notify on it for start to continue.
     */
    public Object syncLock = new Object();

    private ImportContext importContext;

    private ThreadPool pool;

    /**
     * Workers are keyed by their getName value; lookups such as getMonitor and
     * getInstoreDispatcher rely on that key being the simple class name.
     */
    private Map<String, ImportWorker> workers;

    // 队列：预排序
    private ImportQueue<ImportBillData> preSortInQueue;
    // 队列：开始验证
    private ImportQueue<ImportBillData> validateInQueue;
    // 队列：验证完成，提交数据库暂存
    private ImportQueue<ImportBillData> tempStoreInQueue;
    // 队列：提交数据库
    private ImportQueue<ImportBillData> storeInQueue;
    // 导入完成的标志
    private volatile boolean isStoped = false;
    // kill主线程的标志位
    private volatile boolean isMainThreadInterrupt = false;

    public ImportStart(ImportContext importContext) {
        // 创建导入线程池，并设置其名称
        this.pool = ThreadPools.newCachedThreadPool(
            ImportStart.class.getSimpleName() + '_' + RequestContext.get().getTraceId() + '_' + System.currentTimeMillis(), 6, 15);
        this.importContext = importContext;
        // Created empty here, so the caller must add Monitor and Parser before calling start.
        this.workers = Maps.newHashMapWithExpectedSize(10);
    }

    public ThreadPool getPool() {
        return pool;
    }

    public Map<String, ImportWorker> getWorkers() {
        return workers;
    }

    public boolean isMainThreadInterrupt() {
        return isMainThreadInterrupt;
    }

    public void setMainThreadInterrupt(boolean mainThreadInterrupt) {
        isMainThreadInterrupt = mainThreadInterrupt;
    }

    /**
     * 开启工作线程
     *
     * @throws InterruptedException
     */
    public void start() throws InterruptedException {
        log.info(ImportStart.class.getSimpleName() + "_start.");
        // Fires the plugin event first, so values plugins set on the context, such as
        // cusQueueSize, are read when the queues are sized below.
        fireSetImportContextEvent();
        int queueSize = getConfigQueueSize(this);
        // All four queues share one capacity, so a full downstream queue blocks its producer.
        this.preSortInQueue = new ImportQueue<>("preSortInQueue", new LinkedBlockingQueue<>(queueSize), this);
        this.validateInQueue = new ImportQueue<>("validateInQueue", new LinkedBlockingQueue<>(queueSize), this);
        this.tempStoreInQueue = new ImportQueue<>("tempStoreInQueue", new LinkedBlockingQueue<>(queueSize), this);
        this.storeInQueue = new ImportQueue<>("storeInQueue", new LinkedBlockingQueue<>(queueSize), this);

        // With presort enabled, parsed bills go to the presort stage first; otherwise they go
        // straight to validation.
        ImportQueue<ImportBillData> parseOutQueue = importContext.isNeedPreSortData() ? getPreSortInQueue() : getValidateInQueue();
        // 读取excel的线程，设置其输出队列
        Parser parser = (Parser)getWorkers().get(Parser.class.getSimpleName());
        // Fails with a NullPointerException if no Parser was registered under its simple class
        // name.
        parser.setOutQueue(parseOutQueue);
        //初始化导入状态
        initImportStatus();
        // 监控进度的线程
        Progresser progresser = new Progresser(this);
        // 计算线程池最大线程数，多线程读取队列中验证内容
        int validateWorkerMaxThread = ValidateDataFlowSuggester.getWorkerMaxThread(this);
        // In serial mode, or when MEMS relation instore is needed, validated bills go through the
        // temp-store queue, which the TempStoreDispatcher submitted under the same condition
        // drains; otherwise they go directly to the store queue.
        ImportQueue<ImportBillData> validaOutQueue =
            importContext.isSerialModel()||importContext.isNeedRelationInStoreForMEMS() ? getTempStoreInQueue() : getStoreInQueue();
        // 验证数据的线程
        DataValidateManager dataValidateManager =
            new DataValidateManager(this, validaOutQueue, validateWorkerMaxThread);
        // 开始分发处理数据的线程
        InstoreDispatcher instoreDispatcher = startInstoreDispatcher();
        // 计算剩余时间的线程
        TimeRemainingAnalyser timeRemainingAnalyser = new TimeRemainingAnalyser(this);
        // Registered by name so other code can later reach these workers through getWorkers.
        workers.put(progresser.getName(), progresser);
        workers.put(dataValidateManager.getName(), dataValidateManager);
        workers.put(instoreDispatcher.getName(), instoreDispatcher);
        workers.put(timeRemainingAnalyser.getName(), timeRemainingAnalyser);
        //监控
        pool.submit(getMonitor());
        pool.submit(progresser);   
        pool.submit(workers.get(Parser.class.getSimpleName()));
        pool.submit(dataValidateManager);
        pool.submit(instoreDispatcher);
        pool.submit(timeRemainingAnalyser);
        // 当配置了预排序时，创建排序线程
        if (importContext.isNeedPreSortData()) {
            // 预排序线程
            PreSortStoreManager sortStoreManager = new PreSortStoreManager(this);
            pool.submit(sortStoreManager);
            workers.put(sortStoreManager.getName(), sortStoreManager);
            // 记录预排序自定义参数
            getMonitor().getImportTrace().getPreSort().put("customPreSortParam",
                MethodUtil.getLogStr(importContext.getCustomPreSortParam()));
        }
        // 当需要串行化时，需要加入顺序分发线程
        if (importContext.isSerialModel() || importContext.isNeedRelationInStoreForMEMS()) {
            TempStoreDispatcher storeDispatcher = new TempStoreDispatcher(this);
            pool.submit(storeDispatcher);
            workers.put(storeDispatcher.getName(), storeDispatcher);
        }
        log.info(ImportStart.class.getSimpleName() + "_started.");
        // The main thread stays here until another thread notifies syncLock, then reads the final
        // counters.
        synchronized (syncLock) {
            syncLock.wait();
        }
        // 主线程获取导入执行状态
        if (importContext.isSerialModel()
            && importContext.getSuccessedValidateBillCount().get() < importContext.getTotalBillCount()) {
            // 如果是串行的话，判断验证的单据是否全部验证，如果没有验证完，需要生成日志
            end(true);
        } else if (importContext.getSuccessedBillCount().get() < importContext.getTotalBillCount()) {
            // 没保存完单据，表示部分失败，此时需要生成日志
            end(true);
        } else {
            // 成功完成单据的保存，不需要生成日志
            end(false);
        }
    }

    /**
     * 全部导入处理完时，调用此函数，根据是否需要生成导入报告，提交reporter线程
     * 
     * @param needReport
     */
    public void end(boolean needReport) {
        log.info("ImportStart_end_needReport_before:{}", needReport);
        BeforeGenReportEventArgs args = new BeforeGenReportEventArgs();
        args.setNeedReport(needReport);
        args.setImportLog(importContext.getImportLog());
        // Plugins may change needReport through the event args; the value after the event is the
        // one that counts.
        HRImpPluginEngine.fireImptPluginEvent(this, "beforeGenReportArgs", args);
        log.info("ImportStart_end_needReport_after:{}", args.isNeedReport());
        // 将是否需要生成导入报告结果记录到日志中
        getMonitor().getImportTrace().getOther().put("needReport", args.isNeedReport());
        if (args.isNeedReport()) {
            Reporter reporter = new Reporter(this);
            workers.put(reporter.getName(), reporter);
            pool.submit(reporter);
        } else {
            // 如果导入报告不生成，则直接删除数据
            try {
                // Errors while deleting are only logged, so isStoped and pool.close still run.
                ImportFileUtil.deleteLocalTempFile(importContext.getFileLocalPath());
            } catch (Throwable e) {
                log.error(e);
            }
        }
        // Stop is flagged only after the Reporter, if any, has been submitted to the pool.
        this.isStoped = true;
        pool.close();
        log.info("ImportStart_normally_finished!");
    }

    /**
     * 初始化导入状态
     */
    private void initImportStatus() {
        IHRAppCache cache = HRAppCache.get("hies");
        // 1. 将导入缓存状态置为 'run'
        String taskPkId = String.valueOf(importContext.getTaskPkId());
        String statusCachePath =
            MethodUtil.getTaskCachePath(taskPkId, ImportCacheKeyType.IMPORT, "status");
        // The task's status cache entry is set to "run" before the Terminator is submitted just
        // below.
        cache.put(statusCachePath, "run");
        // 2. 开启一条线程，判断导入是否被中断
        Terminator terminator = new Terminator(this);
        pool.submit(terminator);
        workers.put(terminator.getName(), terminator);
    }

    /**
     * 将读取Excel的错误信息写入日志
     *
     * @param errorLog
     */
    public void writeRowErrorLog(ImportRowErrorLog errorLog) {
        getImportContext().getImportLog().writeRowLog(errorLog);
    }

    /**
     * 将异常信息写入日志
     * 
     * @param throwable
     */
    public synchronized void writeErrorLog(Throwable throwable) {
        // Synchronized because many worker threads report exceptions into one shared list.
        try {
            // 1. 用户已终止或超过最大错误数时，不再记录异常日志，避免日志过多导致内存撑爆
            boolean userHasTerminator = importContext.isUserHasTerminator();
            if (userHasTerminator) {
                return;
            }
            List<String> errorLogs = getImportContext().getImportLog().getErrorLogs();
            // The check runs before the add, so at most six entries are kept: at size 5 one more
            // is added to make 6, and at size 6 the method returns.
            if (errorLogs.size() > 5) {
                return;
            }
            // 2. 将日志内容加入错误日志列表
            String errorLog = HIESUtil.formatException(throwable);
            getImportContext().getImportLog().getErrorLogs().add(errorLog);
        } catch (Throwable e) {
            // Failures here are swallowed, so logging an error can never throw back into the
            // calling worker.
            log.error("ImportStart_writeErrorLog.", e);
        }
    }

    public Monitor getMonitor() {
        // Returns null if no Monitor was registered.
        return (Monitor)workers.get(Monitor.class.getSimpleName());
    }

    public ImportQueue<ImportBillData> getPreSortInQueue() {
        return preSortInQueue;
    }

    public void setPreSortInQueue(ImportQueue<ImportBillData> preSortInQueue) {
        this.preSortInQueue = preSortInQueue;
    }

    public ImportQueue<ImportBillData> getValidateInQueue() {
        return validateInQueue;
    }

    public void setValidateInQueue(ImportQueue<ImportBillData> validateInQueue) {
        this.validateInQueue = validateInQueue;
    }

    public ImportQueue<ImportBillData> getTempStoreInQueue() {
        return tempStoreInQueue;
    }

    public void setTempStoreInQueue(ImportQueue<ImportBillData> tempStoreInQueue) {
        this.tempStoreInQueue = tempStoreInQueue;
    }

    public ImportQueue<ImportBillData> getStoreInQueue() {
        return storeInQueue;
    }

    public void setStoreInQueue(ImportQueue<ImportBillData> storeInQueue) {
        this.storeInQueue = storeInQueue;
    }

    public ImportContext getImportContext() {
        return importContext;
    }

    public void setImportContext(ImportContext importContext) {
        this.importContext = importContext;
    }

    public boolean isStoped() {
        return isStoped;
    }

    public void setStoped(boolean stoped) {
        isStoped = stoped;
    }

    /**
     * 触发设置ImportContext事件
     */
    private void fireSetImportContextEvent() {
        ImportContextArgsDto dto = new ImportContextArgsDto(importContext);
        dto.setImportContext(importContext);
        HRImpPluginEngine.fireImptPluginEvent(this, "afterInitContext", dto);
        // 记录日志
        ConcurrentHashMap<String, Object> other = getMonitor().getImportTrace().getOther();
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
        map.put("entityIdToUniqueValMap", importContext.getEntityIdToUniqueValMap());
        map.put("multiEntityDbTranSeq", importContext.getMultiEntityDbTranSeq());
        map.put("excludeMultiEntityDbTran", importContext.getExcludeMultiEntityDbTran());
        map.put("callopStandExpense", importContext.getExtOption().get("callopStandExpense"));
        map.put("disableRepeatDataValidator",importContext.getDisableRepeatDataValidator());
        map.put("disableAutoGenCodeRule",importContext.getDisableAutoGenCodeRule());
        map.put("enableBatchMultiCallOp",importContext.isEnableBatchMultiCallOp());
        map.put("enableSequenceInstore",importContext.isEnableSequenceInstore());
        map.put("enableRowStatistics",importContext.isEnableRowStatistics());
        map.put("customInstoreParam",importContext.getCustomInstoreParam());
        map.put("needPreSortData",importContext.isNeedPreSortData());
        map.put("customPreSortParam",importContext.getCustomPreSortParam());
        map.put("cusValidateBatchSize",importContext.getCusValidateBatchSize());
        map.put("cusValidateMaxThread",importContext.getCusValidateMaxThread());
        map.put("cusQueueSize",importContext.getCusQueueSize());
        map.put("extF7Imptattrs",importContext.getExtF7Imptattrs());
        other.put("afterInitContextEventParams", map);
    }

    /**
     * 开始分发处理数据的线程
     * @throws InterruptedException 中断异常
     */
    private InstoreDispatcher startInstoreDispatcher() throws InterruptedException {
        // The suggested thread count is used unless custom instore runs synchronously.
        int opWorkerMaxThread = InstoreDataFlowSuggester.getWorkerMaxThread(this);
        CustomInstoreParam customInstoreParam = importContext.getCustomInstoreParam();
        InstoreDispatcher instoreDispatcher = null;
        if (customInstoreParam == null) {
            instoreDispatcher = new InstoreDispatcher(this, opWorkerMaxThread);
        } else {
            // 如果自定义保存的执行模式为同步，则最大线程数设为1
            instoreDispatcher = new CustomInstoreDispatcher(this, customInstoreParam.isSync() ? 1 : opWorkerMaxThread);
        }
        // 创建操作获取线程结束才能往下走
        instoreDispatcher.getEntityBlankDynamicObjectSemaphore().acquire();
        return instoreDispatcher;
    }

    public InstoreDispatcher getInstoreDispatcher() {
        // The name chosen must match the class built in startInstoreDispatcher, which depends on
        // whether a custom instore parameter is set.
        String instoreDispatcherName = importContext.getCustomInstoreParam() != null ? CustomInstoreDispatcher.class.getSimpleName()
            : InstoreDispatcher.class.getSimpleName();
        return (InstoreDispatcher)getWorkers().get(instoreDispatcherName);
    }

    /**
     * 获取导入提交队列的大小
     * 
     * @param importStart
     * @return
     */
    private static int getConfigQueueSize(ImportStart importStart) {
        // Only the values "1000" and "2000" override the configured default; any other value, such
        // as "500", keeps the default.
        int size = MCConfigConstant.getQueueSize();
        String cusQueueSize = importStart.getImportContext().getCusQueueSize();
        if (HRStringUtils.isNotEmpty(cusQueueSize)) {
            switch (cusQueueSize) {
                case "1000":
                    size = 1000;
                    break;
                case "2000":
                    size = 2000;
                    break;
                default:
                    break;
            }
        }
        return size;
    }
}
