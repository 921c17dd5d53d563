/*
 * One stage of a multi-stage import pipeline, run as a Callable. It repeatedly drains batches from
 * its input queue and pushes the items to its output queue until the import stops or an end marker
 * arrives. When the stage ends, it sends a FinishedDataPackage downstream so the next stage ends
 * too. Subclasses can hand work to a child pool through submitWithTimeOut, which takes one
 * semaphore permit per task. Waiting for children works by acquiring every permit at once. A
 * SyncLockDataPackage seen in the stream is held back and notified when the stage ends or when
 * releaseSyncLock finds no child work outstanding. Stage failures interrupt the thread that
 * constructed the worker.
 */
package kd.hr.impt.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.FinishedDataPackage;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.dto.SyncLockDataPackage;
import kd.hr.impt.core.init.ImportStart;

public class ImportWorker implements Callable<Object> {

    private static Log log = LogFactory.getLog(ImportWorker.class);
    /**
     * 工作线程名称
     **/
    protected String name;
    /**
     * 主任务线程对象
     **/
    protected ImportStart importStart;
    /**
     * 主线程对象
     **/
    private Thread parentThread;
    /**
     * 输入队列
     **/
    protected ImportQueue<ImportBillData> inQueue;
    /**
     * 输出队列
     **/
    protected ImportQueue<ImportBillData> outQueue;
    /**
     * 当前阶段使用线程池
     **/
    protected ThreadPool pool;
    /**
     * 最大线程数
     **/
    protected int workerMaxThread;

    /**
     * 执行结束是否跳出循环
     **/
    protected boolean isEnd = false;
    /**
     * 多线程执行监视器
     **/
    protected AtomicInteger childThreadMonitor = new AtomicInteger(0);
    /**
     * 多线程执行信号量
     **/
    protected Semaphore childThreadSemaphore;

    /**
     * 同步锁
     */
    protected SyncLockDataPackage syncLock;

    /**
     * 构造函数
     *
     * @param importStart        主任务线程对象
     * @param inQueue            对应输入队列
     * @param outQueue           对应输出队列
     * @param name               工作线程名称
     * @param workerMaxThread    最大线程数
     */
    public ImportWorker(String name, ImportStart importStart, ImportQueue<ImportBillData> inQueue,
                        ImportQueue<ImportBillData> outQueue, int workerMaxThread) {
        this.name = name;
        this.importStart = importStart;
        this.inQueue = inQueue;
        this.outQueue = outQueue;
        // The constructing thread is the one interrupted by interruptMainThread, so the worker
        // must be built on the main import thread.
        parentThread = Thread.currentThread();
        this.workerMaxThread = workerMaxThread;
        // With zero or a negative maximum, neither pool nor semaphore exists, and end and
        // waiteChildFinished skip the child wait.
        if (workerMaxThread > 0) {
            // Name, trace id and creation time make the pool name distinct per stage, request and
            // instance; the pool keeps 1 core thread and grows to workerMaxThread.
            pool = ThreadPools.newCachedThreadPool(
                this.name + '_' + RequestContext.get().getTraceId() + '_' + System.currentTimeMillis(), 1,
                workerMaxThread);
            childThreadSemaphore = new Semaphore(workerMaxThread);
        }
    }

    /**
     * Lightweight form with no queues, pool or semaphore; an output queue can be attached later
     * with setOutQueue.
     */
    public ImportWorker(String name, ImportStart importStart) {
        this.name = name;
        this.importStart = importStart;
        this.parentThread = Thread.currentThread();
    }

    public boolean isEnd() {
        return isEnd;
    }

    public void setEnd(boolean end) {
        isEnd = end;
    }

    public ThreadPool getPool() {
        return pool;
    }

    public ImportStart getImportStart() {
        return importStart;
    }

    public Thread getParentThread() {
        return parentThread;
    }

    public String getName() {
        return name;
    }

    public AtomicInteger getChildThreadMonitor() {
        return childThreadMonitor;
    }

    public Semaphore getChildThreadSemaphore() {
        return childThreadSemaphore;
    }

    public void setOutQueue(ImportQueue<ImportBillData> outQueue) {
        this.outQueue = outQueue;
    }

    @ExcludeFromJacocoGeneratedReport
    @Override
    public Object call() throws Exception {
        long start = System.currentTimeMillis();
        MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
        // Polls until the whole import is stopped or this stage has seen its end marker; when the
        // input is empty, getBatchData sleeps one second per pass.
        while (!importStart.isStoped() && !this.isEnd) {
            try {
                List<ImportBillData> tempBilldatas = getBatchData(1000);
                putToOutQueue(tempBilldatas);
            } catch (Throwable e) {
                log.error("", e);
            }
        }
        importStart.getMonitor().addExpenseStatistics(getName(), System.currentTimeMillis() - start, true);
        this.end();
        return null;
    }

    /**
     * 结束当前线程操作
     */
    protected void end() {
        // Waits for this instance's workerMaxThread permits, the count its semaphore was built with.
        this.end(this.workerMaxThread);
    }

    /**
     * 结束当前线程操作
     *
     * @param workerMaxThread 最大线程数
     */

    protected void end(int workerMaxThread) {
        // Set first, so getBatchData returns empty from here on.
        this.isEnd = true;
        // 检测当前层级所有线程池的并发获取锁
        if (this.childThreadSemaphore != null) {
            try {
                // Taking all permits at once succeeds only when no submitted child task still
                // holds one. They are handed back straight away, so the semaphore is full again.
                // Example: with 4 permits and one task holding a permit, this blocks until that
                // permit returns, for at most 20 minutes.
                boolean result = this.childThreadSemaphore.tryAcquire(workerMaxThread, 20, TimeUnit.MINUTES);
                if (!result) {
                    throw new KDException(new ErrorCode("901", "waiteThreadPoolFinished_timeout."));
                }
                this.childThreadSemaphore.release(workerMaxThread);
            } catch (Throwable e) {
                log.error(e);
                importStart.writeErrorLog(e);
                // 当某个阶段异常，中断主线程
                this.interruptMainThread();
            }
        }
        if (this.outQueue != null) {
            // FinishedDataPackage 判断结束标识
            int count = 100;
            // The end marker goes through the normal 100-retry path, so the next stage's
            // getBatchData finds it as the last item and ends.
            this.putToOutQueue(new FinishedDataPackage(), count);
        }

        // 释放同步锁
        if (this.syncLock != null) {
            // The waiter on the held lock is woken only after children are done and the end marker
            // is queued; the field is cleared so it is not notified twice.
            Object localSyncLock = this.syncLock;
            synchronized (localSyncLock) {
                localSyncLock.notify();
            }
            this.syncLock = null;
        }

        if (this.pool != null) {
            // The pool is closed only after the child wait, so tasks still holding permits are not
            // cut off by the close.
            pool.close();
        }
        log.info(this.name.concat("_normally_finished!"));
    }

    /**
     * 等待孩子节点操作结束
     */
    public void waiteChildFinished() {
        this.waiteChildFinished(MCConfigConstant.getWorkerMaxThread());
    }

    /**
     * 等待当前低层级线程执行完成
     */
    public void waiteChildFinished(int workerMaxThread) {
        // 检测当前层级所有线程池的并发获取锁
        if (this.childThreadSemaphore != null) {
            try {
                // Same all-permits wait as in end, but the stage keeps running, so this can serve
                // as a barrier in the middle of processing.
                boolean result = this.childThreadSemaphore.tryAcquire(workerMaxThread, 20, TimeUnit.MINUTES);
                if (!result) {
                    throw new KDException(new ErrorCode("901", "waiteThreadPoolFinished_timeout."));
                }
                this.childThreadSemaphore.release(workerMaxThread);
            } catch (Throwable e) {
                log.error(e);
                importStart.writeErrorLog(e);
                // 当某个阶段异常，中断主线程
                this.interruptMainThread();
            }
        }
    }

    /**
     * 批量获取业务数据
     *
     * @param size 获取数量
     * @return 业务数据
     */

    protected List<ImportBillData> getBatchData(int size) {
        List<ImportBillData> tempBilldatas = new ArrayList<ImportBillData>(size);
        // Once stopped or ended, the input queue is not touched again.
        if (importStart.isStoped() || this.isEnd) {
            return tempBilldatas;
        }
        // drainTo does not block; it moves up to size items in queue order.
        int count = inQueue.getQueue().drainTo(tempBilldatas, size);
        // Sleeping one second on an empty queue keeps the call loop from spinning.
        if (count == 0) {
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                log.error(e);
            }
            return tempBilldatas;
        }
        // Only the last drained item is checked, because end puts the marker after all of a
        // stage's data.
        if (tempBilldatas.get(tempBilldatas.size() - 1) instanceof FinishedDataPackage) {
            tempBilldatas.remove(tempBilldatas.size() - 1);
            this.isEnd = true;
        }
        // Only the first sync lock in a batch is held back, replacing any lock held before; items
        // after it stay in the batch.
        tempBilldatas.stream().filter(data -> data instanceof SyncLockDataPackage).findFirst().ifPresent(data -> {
            this.syncLock = (SyncLockDataPackage)data;
            tempBilldatas.remove(data);
        });

        return tempBilldatas;
    }

    /**
     * 获取输出队列长度
     *
     * @return 输出队列长度
     */
    public int getOutQueueSize() {
        return this.outQueue.getQueue().size();
    }

    /**
     * 批量放入下阶段对象
     *
     * @param dataList 业务数据
     */
    @ExcludeFromJacocoGeneratedReport
    public void putToOutQueue(List<ImportBillData> dataList) {
        // Each item gets its own budget of 100 retries.
        for (ImportBillData data : dataList) {
            int count = 100;
            this.putToOutQueue(data, count);
        }
    }

    public void putToOutQueue(ImportBillData data) {
        // 默认最大重试次数
        int RETRY_MAX = 100;
        this.putToOutQueue(data, RETRY_MAX);
    }

    /**
     * 放入下阶段对象
     *
     * @param data  业务数据
     * @param count 剩余重试次数
     */
    @ExcludeFromJacocoGeneratedReport
    public void putToOutQueue(ImportBillData data, int count) {
        try {
            // Retry trace: each offer waits up to 10 seconds; a failure recurses with count minus
            // one while the import runs. Starting at 100, that allows 101 offers, about 1010
            // seconds. Counts below 10 also record a timeout statistic, and a failure at 0 throws
            // 906.
            boolean result = this.outQueue.getQueue().offer(data, 10, TimeUnit.SECONDS);
            if (!result) {
                // 记录绩效信息
                importStart.getMonitor().addQueueStatistics(this.outQueue.getName(), 0, -1);
                if (count < 10) {
                    // 剩余重试次数不足时记录超时统计
                    importStart.getMonitor().addQueueStatistics(this.name + "_timeOut", 1, null);
                }
                if (count < 1) {
                    // This is caught in the same call, so outer recursion frames return normally
                    // and the item is dropped.
                    throw new KDBizException(new ErrorCode("906", this.name + "'s outQueue has full.and no retry times"));
                }
                // Once the import is stopped, a full queue drops the item with no error record.
                if (!importStart.isStoped()) {
                    this.putToOutQueue(data, --count);
                }
            } else {
                // 记录绩效信息
                importStart.getMonitor().addQueueStatistics(this.outQueue.getName(), 1, this.outQueue.getQueue().size());
            }
        } catch (KDBizException e) {
            log.error(e);
            // Only a 906 error becomes a row error, covering the item's sheet and row range; the
            // local named log here is that record, not the logger.
            if ("906".equalsIgnoreCase(e.getErrorCode().getCode())) {
                ImportRowErrorLog log = new ImportRowErrorLog(data.getSheetName(), data.getStartIndex(),
                    data.getEndIndex(), e.getErrorCode().getMessage(), importStart.getImportContext().getImportLog());
                importStart.writeRowErrorLog(log);
            }
        } catch (Throwable e) {
            // Any other failure is written to the import error log, and the item is not queued.
            log.error(e);
            this.getImportStart().writeErrorLog(e);
        }
    }

    /**
     * 批量放入当前阶段队列
     *
     * @param dataList 业务数据
     */
    @ExcludeFromJacocoGeneratedReport
    public void putToInQueue(List<ImportBillData> dataList) {
        for (ImportBillData data : dataList) {
            this.putToInQueue(data);
        }
    }

    /**
     * 放入当前阶段队列
     *
     * @param data 业务数据
     */
    @ExcludeFromJacocoGeneratedReport
    protected void putToInQueue(ImportBillData data) {
        try {
            // There is no retry limit: offers repeat every 10-second timeout until one succeeds or
            // the import is stopped.
            boolean result = this.inQueue.getQueue().offer(data, 10, TimeUnit.SECONDS);
            if (!result) {
                // 记录绩效信息
                importStart.getMonitor().addQueueStatistics(this.inQueue.getName(), 0, -1);
                if (!importStart.isStoped()) {
                    this.putToInQueue(data);
                }
            } else {
                // 记录绩效信息
                importStart.getMonitor().addQueueStatistics(this.inQueue.getName(), 1, this.inQueue.getQueue().size());
            }
        } catch (Throwable e) {
            log.error(e);
            this.getImportStart().writeErrorLog(e);
        }
    }

    @ExcludeFromJacocoGeneratedReport
    protected synchronized void interruptMainThread() {
        if (!importStart.isMainThreadInterrupt()) {
            log.info(this.getClass().getSimpleName() + "trigger_interruptThread.");
            if (!importStart.getImportContext().isUserHasTerminator()) {
                importStart.getImportContext().setSysTerminator(true);
            }
            this.getParentThread().interrupt();
            importStart.setMainThreadInterrupt(true);
        }
    }

    /**
     * 带超时提交线程任务
     *
     * @param task 线程任务
     */
    protected void submitWithTimeOut(Callable<Object> task) {
        try {
            long start = System.currentTimeMillis();
            // Each task takes one permit, waiting up to 20 minutes for a free slot; the permit is
            // not released in this method, so children in flight show up as missing permits.
            if (!this.childThreadSemaphore.tryAcquire(20, TimeUnit.MINUTES)) {
                throw new KDException(new ErrorCode("900", "waiteHasFreePoolThread_timeout."));
            }
            importStart.getMonitor().addExpenseStatistics(this.getName() + "_submitWithTimeOut",
                System.currentTimeMillis() - start, false);
            pool.submit(task);
        } catch (Throwable e) {
            importStart.writeErrorLog(e);
            this.interruptMainThread();
        }
    }

    /**
     * 释放同步锁
     */
    protected void releaseSyncLock() {
        // Notifies the held lock only when nothing is outstanding: the monitor is zero and all
        // permits are free. Otherwise it does nothing, and the lock stays held for a later call or
        // for end.
        if (null != this.syncLock && this.childThreadMonitor.get() == 0
            && this.childThreadSemaphore.availablePermits() == this.workerMaxThread) {
            Object localSyncLock = this.syncLock;
            synchronized (localSyncLock) {
                localSyncLock.notify();
            }
            this.syncLock = null;
        }
    }

}
