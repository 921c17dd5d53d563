/*
 * Tunes the batch size and the worker-thread count used when storing imported rows, based on how
 * long recent operation-service calls took. The constructor fixes the batch ceiling through
 * getMaxBatchSize and takes the thread ceiling from the caller. initDataFlowSuggest picks starting
 * values from the total row count, and addExpenseTimes records call durations in a window of ten.
 * runDataFlowSuggest compares the window's average with the callopStandExpense option and shrinks
 * or grows both values. Callers read the results through getSuggestBatchSize and
 * getSuggestThreads, which enforce floors of 500 and 1.
 */
package kd.hr.impt.core.save;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.core.init.ImportStart;

public class InstoreDataFlowSuggester {

    private static final Log log = LogFactory.getLog(InstoreDataFlowSuggester.class);

    private ImportStart importStart;

    /**
     * 最后十次的操作服务耗时.
     */
    private List<Long> lastExpenseTimes = new ArrayList<>(10);
    /**
     * Mean of lastExpenseTimes, recomputed by computeAvgExpenseTime on each runDataFlowSuggest
     * call.
     */
    private long avgExpenseTimes;

    /**
     * Current targets, seeded by initDataFlowSuggest and adjusted by runDataFlowSuggest; while
     * they are still zero the getters return their floors.
     */
    private int suggestBatchSize;
    private int suggestThreads;

    /**
     * Ceilings used when growing the targets and when seeding very large imports.
     */
    private int workerMaxThread;
    private int maxBatchSize;

    /**
     * Guards lastExpenseTimes so that appending a sample and averaging the window never
     * interleave.
     */
    private ReentrantLock lock = new ReentrantLock();


    public InstoreDataFlowSuggester(ImportStart importStart, int workerMaxThread) {
        this.importStart = importStart;
        this.workerMaxThread = workerMaxThread;
        this.maxBatchSize = getMaxBatchSize(importStart);
    }

    /**
     * The callopStandExpense ext option must be present as an Integer. A duration above it counts
     * one callOp_timeOut in the monitor. The sample is then appended, evicting the oldest once ten
     * are held, but only if the lock is free at that moment; a contended call still counts the
     * timeout and drops the sample.
     */
    public void addExpenseTimes(Long expenseTimes) {
        Integer callopStandExpense = (Integer) importStart.getImportContext().getExtOption().get("callopStandExpense");
        if (expenseTimes > callopStandExpense) {
            importStart.getMonitor().addOtherTotalCount("callOp_timeOut", 1);
        }
        if (lock.tryLock()) {
            try {
                if (lastExpenseTimes.size() >= 10) {
                    lastExpenseTimes.remove(0);
                }
                lastExpenseTimes.add(expenseTimes);
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Raises the stored value to at least 500 and then lowers it to at most maxBatchSize, rather
     * than only clamping the returned value, so runDataFlowSuggest later starts from that value.
     */
    public int getSuggestBatchSize() {
        if (suggestBatchSize < 500) {
            suggestBatchSize = 500;
        }
        if (suggestBatchSize > maxBatchSize) {
            suggestBatchSize = maxBatchSize;
        }
        return suggestBatchSize;
    }

    /**
     * Same lazy floor as the batch size: at least one thread is stored and returned.
     */
    public int getSuggestThreads() {
        if (suggestThreads < 1) {
            suggestThreads = 1;
        }
        return suggestThreads;
    }

    /**
     * 根据最近的平均耗时调整批量大小和线程数.
     */
    @ExcludeFromJacocoGeneratedReport
    public void runDataFlowSuggest() {
        // With no samples there is nothing to average, so the targets stay as they are.
        if (lastExpenseTimes.size() == 0) {
            return;
        }
        computeAvgExpenseTime();
        Integer callopStandExpense = (Integer) importStart.getImportContext().getExtOption().get("callopStandExpense");
        // Slow calls: the batch shrinks by 10% while above 500 and the threads by about a third
        // while above 1. For example, 800 rows become 720, and 3 threads become 1 because 3 * 0.66
        // = 1.98 is truncated; 2 threads also become 1.
        if(avgExpenseTimes > callopStandExpense){
            if (suggestBatchSize > 500) {
                suggestBatchSize = (int) (suggestBatchSize * 0.90);
            }
            if (suggestThreads > 1) {
                suggestThreads = (int)(suggestThreads * 0.66);
            }
        } else {
            // Fast calls: the batch doubles up to maxBatchSize and the thread count grows by one
            // up to workerMaxThread. For example, 800 rows with a ceiling of 1000 become 1000.
            suggestBatchSize = suggestBatchSize * 2;
            if(suggestBatchSize > maxBatchSize){
                suggestBatchSize = maxBatchSize;
            }
            suggestThreads = ++suggestThreads;
            if (suggestThreads > workerMaxThread) {
                suggestThreads = workerMaxThread;
            }
        }
    }

    /**
     * 设置一个合理的初始值.关键点
     */
    @ExcludeFromJacocoGeneratedReport
    public void initDataFlowSuggest(){
        // Row-count tiers: up to 5000 rows gives 1 thread and 500 rows, up to 10000 gives 2 and
        // 500, up to 100000 gives 3 and 800, and anything larger starts at both ceilings. The
        // thread count never starts above workerMaxThread.
        int totalRowCount = importStart.getImportContext().getTotalRowCount();
        if(totalRowCount <= 5000){
            this.suggestThreads = 1;
            this.suggestBatchSize = 500;
        }
        else if(totalRowCount <= 10000){
            this.suggestThreads = 2;
            this.suggestBatchSize = 500;
        }
        else if(totalRowCount <= 100000){
            this.suggestThreads = 3;
            this.suggestBatchSize = 800;
        }
        else{
            this.suggestThreads = workerMaxThread;
            this.suggestBatchSize = maxBatchSize;
        }
        this.suggestThreads = Math.min(this.suggestThreads, workerMaxThread);
    }

    @ExcludeFromJacocoGeneratedReport
    private void computeAvgExpenseTime(){
        long total = 0;
        // Uses the blocking lock, unlike addExpenseTimes, so the average always covers a
        // consistent window; the integer division truncates.
        lock.lock();
        try {
            for (Long item : lastExpenseTimes) {
                total += item;
            }
            avgExpenseTimes = total / lastExpenseTimes.size();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Starts from the configured worker count. Transactional imports, as decided by
     * isNeedDbTransaction, take the row-based value from getOnDbTranWorkerMaxThread. Other imports
     * double the count when all sheets together exceed 200000 rows, so 8 becomes 16. Sequential
     * store-in forces 1 in every case, and the final value is recorded in the import trace.
     */
    public static int  getWorkerMaxThread(ImportStart importStart){
        ImportContext importContext = importStart.getImportContext();
        int workerMaxThread = MCConfigConstant.getWorkerMaxThread();
        boolean needDbTransaction = isNeedDbTransaction(importStart.getImportContext());
        log.info("getWorkerMaxThread_isNeedDbTransaction=" + needDbTransaction);
        if(needDbTransaction){
            workerMaxThread = getOnDbTranWorkerMaxThread(importStart);
        } else {
            Map<String, Integer> sheetRowCountMap = importContext.getSheetRowCountMap();
            int totaolRows = sheetRowCountMap.values().stream().mapToInt(c -> c).sum();
            if (totaolRows > 200000) {
                workerMaxThread = workerMaxThread * 2;
            }
        }
        if (importContext.isEnableSequenceInstore()) {
            workerMaxThread = 1;
        }
        importStart.getMonitor().getImportTrace().getOther().put(InstoreDataFlowSuggester.class.getSimpleName()+"_workerMaxThread", workerMaxThread);
        return workerMaxThread;
    }

    /**
     * True for MESS templates, and for MEMS templates that need relation store-in; getMaxBatchSize
     * and submitToCallOpTask repeat this same test.
     */
    private static boolean isNeedDbTransaction(ImportContext importContext){
        String entitytype = importContext.getTpl().getString("entitytype");
        if ("MESS".equals(entitytype) || ("MEMS".equals(entitytype) && importContext.isNeedRelationInStoreForMEMS())) {
            return true;
        }
        return false;
    }

    /**
     * Starts from the configured call-op batch limit, cut to 50 for the transactional template
     * types. With sequential store-in it becomes 1000 divided by the size of
     * getEntityIdToUniqueValMap, with a floor of 50: 4 entries give 250, while 30 give 33, which
     * is raised to 50.
     */
    private static int getMaxBatchSize(ImportStart importStart){
        ImportContext importContext = importStart.getImportContext();
        int maxBatchSize = MCConfigConstant.getCallOpMaxBatchSize();
        String entitytype = importContext.getTpl().getString("entitytype");
        if ("MESS".equals(entitytype) ||  ("MEMS".equals(entitytype) && importContext.isNeedRelationInStoreForMEMS())) {
            maxBatchSize = 50;
            if (importContext.isEnableSequenceInstore()) {
                maxBatchSize = 1000 / importContext.getEntityIdToUniqueValMap().size();
                if (maxBatchSize < 50) {
                    maxBatchSize = 50;
                }
            }
        }
        importStart.getMonitor().getImportTrace().getOther().put(InstoreDataFlowSuggester.class.getSimpleName()+"_maxBatchSize", maxBatchSize);
        return maxBatchSize;
    }

    /**
     * 分页模板导入，多任务流程，增加线程数，提高吞吐量
     */
    @ExcludeFromJacocoGeneratedReport
    private static int getOnDbTranWorkerMaxThread(ImportStart importStart){
        ImportContext importContext = importStart.getImportContext();
        String entitytype = importContext.getTpl().getString("entitytype");
        Map<String, Integer> sheetRowCountMap = importContext.getSheetRowCountMap();
        // Rows that drive the thread bonus. For MEMS these are only the sheets of entities listed
        // in getEntityRelationField, found through the reversed sheet-entity map, and a missing
        // sheet counts as 0. For MESS they are all rows multiplied by the size of
        // getEntityIdToUniqueValMap.
        int totaolRows = 0;
        if ("MEMS".equals(entitytype)) {
            Map<String, String> entitySheetMap = MethodUtil.reversalMap(importContext.getSheetEntityMap());
            for (String entityId : importContext.getEntityRelationField().keySet()) {
                String sheetName = entitySheetMap.get(entityId);
                totaolRows += sheetRowCountMap.getOrDefault(sheetName, 0);
            }
        }
        else if ("MESS".equals(entitytype)) {
            totaolRows = sheetRowCountMap.values().stream().mapToInt(c -> c).sum();
            totaolRows = totaolRows * importContext.getEntityIdToUniqueValMap().size();
        }
        log.info("getOnDbTranWorkerMaxThread_sheetRowCountMap.size=" + sheetRowCountMap.size() + ",sheetEntityMap.sieze=" + importContext.getSheetEntityMap().size() + "entityRelationField.size=" + importContext.getEntityRelationField().size());
        log.info("getOnDbTranWorkerMaxThread_totaolRows=" + totaolRows);
        // Adds 4 threads per tier above 10000 rows, from 8 extra up to 24 extra above 900000. For
        // example, 150000 rows with a configured 10 give 10 + 12 = 22. At or below 10000 rows the
        // configured count is returned unchanged.
        int finalCount = MCConfigConstant.getWorkerMaxThread();
        int addOnceCount = 4;
        int workerMaxThread = MCConfigConstant.getWorkerMaxThread();
        // 数据量越大，追加的线程数越多
        if(totaolRows > 900000){
            finalCount = workerMaxThread + (addOnceCount * 6);
        } else if(totaolRows > 600000){
            finalCount = workerMaxThread + (addOnceCount * 5);
        } else if(totaolRows > 300000){
            finalCount = workerMaxThread + (addOnceCount * 4);
        } else if(totaolRows > 100000){
            finalCount = workerMaxThread + (addOnceCount * 3);
        } else if(totaolRows > 10000){
            finalCount = workerMaxThread + (addOnceCount * 2);
        }
        return finalCount;
    }
}
