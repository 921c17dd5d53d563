/*
 * Collects the performance figures of one import run: the trace maps shown in the task record,
 * time spent per step (one-off totals, or count/sum/max for steps that repeat), queue offers and
 * peak sizes, counters and per-batch sizes, base data cache counts and the F7 fields whose values
 * were too many to cache. While the run is going it samples the heap and queue sizes once a second.
 * getPerformancelog returns all of it as JSON for the task record. Every method is safe to call
 * from any worker thread.
 */
package kd.hr.impt.core.monitor;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportTrace;
import kd.hr.impt.core.ImportQueue;
import kd.hr.impt.core.ImportWorker;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.validate.dto.BaseDataContainer;

/**
 * 导入性能监控
 */
public class Monitor extends ImportWorker {

    private static final Log log = LogFactory.getLog(Monitor.class);

    /**
     * Per-batch sizes kept for one key; later batches are only counted.
     */
    private static final int MAX_LIST_DATA = 200;

    /**
     * Single trace object for the run; the collect methods fill its maps, and getPerformancelog
     * writes it under "trace".
     */
    private final ImportTrace importTrace = new ImportTrace();

    /**
     * Step timings from both addExpenseStatistics overloads share this map, so a String key equal
     * to a class's simple name adds to the same entry.
     */
    private final Map<String, Expense> expenses = new ConcurrentHashMap<>(64);

    /**
     * Kept apart from the step timings: written under "existsValidator" and left out of
     * computeAverageExpense.
     */
    private final Map<String, Expense> existsValidatorStats = new ConcurrentHashMap<>(32);

    /**
     * Fed from two sides: the once-a-second sampling raises only maxSize, while addQueueStatistics
     * also counts offers.
     */
    private final Map<String, QueueStat> queueStats = new ConcurrentHashMap<>(16);

    private final Map<String, AtomicInteger> otherTotalCounts = new ConcurrentHashMap<>(16);

    /**
     * First MAX_LIST_DATA batch sizes per key, in arrival order; every size also goes into
     * otherTotalCounts under the same key.
     */
    private final Map<String, List<Integer>> otherListData = new ConcurrentHashMap<>(16);

    private final Map<String, AtomicInteger> totalCachedCounts = new ConcurrentHashMap<>(16);

    private final Set<String> bigCachedF7 = ConcurrentHashMap.newKeySet();

    /**
     * Filled only by computeAverageExpense; stays empty if that is never called before
     * getPerformancelog.
     */
    private final Map<String, Long> averageExpense = new ConcurrentHashMap<>(64);

    /**
     * Peak used heap in MB, raised by every sample and never lowered.
     */
    private final AtomicLong maxUsedHeapMB = new AtomicLong();

    public Monitor(ImportStart importStart) {
        super(Monitor.class.getSimpleName(), importStart);
    }

    @Override
    public Object call() {
        // Runs on its own worker thread, so the run's request context is copied here before any
        // logging.
        MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
        // Samples until the run reports stopped; an interrupt ends the loop early.
        while (!importStart.isStoped()) {
            sample();
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                log.error(e);
                break;
            }
        }
        // One last sample after the loop, so the state at the very end of the run is recorded even
        // when the loop ended by interrupt.
        sample();
        log.info(name + "_normally_finished!");
        return null;
    }

    private void sample() {
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        // Integer division truncates, e.g. 1,610,612,736 bytes gives 1536 MB and 1,610,612,735
        // bytes gives 1535.
        long usedMB = heap.getUsed() / 1024 / 1024;
        // accumulateAndGet with Math::max keeps the peak even when another thread updates it at
        // the same moment.
        maxUsedHeapMB.accumulateAndGet(usedMB, Math::max);
        // Each of the four input queues is sampled; a queue that is null at this point is skipped.
        sampleQueue(importStart.getPreSortInQueue());
        sampleQueue(importStart.getValidateInQueue());
        sampleQueue(importStart.getTempStoreInQueue());
        sampleQueue(importStart.getStoreInQueue());
    }

    private void sampleQueue(ImportQueue<?> queue) {
        if (queue != null) {
            // The current queue length only raises the recorded maximum; offer counts are not
            // touched.
            queueStats.computeIfAbsent(queue.getName(), key -> new QueueStat()).size(queue.getQueue().size());
        }
    }

    public ImportTrace getImportTrace() {
        return importTrace;
    }

    /**
     * @param total true records a one-off total (a later call replaces it); false adds one more
     *              occurrence to the step's count, sum and maximum.
     */
    public void addExpenseStatistics(String key, long millis, boolean total) {
        addExpense(expenses, key, millis, total);
    }

    public void addExpenseStatistics(Class<?> key, long millis, boolean total) {
        // Keyed by the class's simple name, so classes with the same simple name in different
        // packages share one entry.
        addExpense(expenses, key.getSimpleName(), millis, total);
    }

    public void addExistsValidatorStat(String key, long millis, boolean total) {
        addExpense(existsValidatorStats, key, millis, total);
    }

    private static void addExpense(Map<String, Expense> map, String key, long millis, boolean total) {
        // computeIfAbsent creates one Expense per key, even when two threads report the same new
        // key at once.
        Expense expense = map.computeIfAbsent(key, k -> new Expense());
        if (total) {
            // The total and the repeat counters are independent, so one key may carry both.
            expense.setTotal(millis);
        } else {
            expense.add(millis);
        }
    }

    /**
     * @param ok   1 for an accepted offer, 0 for a refused one
     * @param size the queue size after the offer; null or a negative value when unknown
     */
    public void addQueueStatistics(String queueName, int ok, Integer size) {
        QueueStat stat = queueStats.computeIfAbsent(queueName, key -> new QueueStat());
        // A positive ok is added as is, so one call may count several offers; zero or below counts
        // exactly one refusal.
        if (ok > 0) {
            stat.ok.addAndGet(ok);
        } else {
            stat.refused.incrementAndGet();
        }
        // A null or negative size means the offer gives no size, so the recorded maximum is left
        // as it was.
        if (size != null && size >= 0) {
            stat.size(size);
        }
    }

    public void addOtherTotalCount(String key, int n) {
        otherTotalCounts.computeIfAbsent(key, k -> new AtomicInteger()).addAndGet(n);
    }

    public void addOtherListData(String key, int n) {
        // A synchronized list, because batches from several worker threads may add to the same
        // key.
        List<Integer> list = otherListData.computeIfAbsent(key, k -> Collections.synchronizedList(new ArrayList<>()));
        if (list.size() < MAX_LIST_DATA) {
            list.add(n);
        }
        // The total counts every batch, e.g. 300 batches of 50 keep the first 200 sizes in the
        // list and a total of 15000.
        addOtherTotalCount(key, n);
    }

    public void addTotalCachedCount(String key, int n) {
        totalCachedCounts.computeIfAbsent(key, k -> new AtomicInteger()).addAndGet(n);
    }

    /**
     * Returns the live concurrent set; callers add field names to it directly, and
     * getPerformancelog writes it out as it stands.
     */
    public Set<String> getBigCachedF7() {
        return bigCachedF7;
    }

    /**
     * Writes the run's final bill and row counters into the trace.
     */
    public void collectBillCount(ImportContext ctx) {
        Map<String, Integer> billCount = importTrace.getBillCount();
        // The seven counters are written under the map's own lock, so a reader that takes the same
        // lock sees them as one set.
        synchronized (billCount) {
            // Values are read when this is called, so it gives final figures only once the run's
            // counters have stopped moving.
            billCount.put("totalBillCount", ctx.getTotalBillCount());
            billCount.put("finishedBillCount", ctx.getFinishedBillCount().get());
            billCount.put("successedBillCount", ctx.getSuccessedBillCount().get());
            billCount.put("finishedValidateBillCount", ctx.getFinishedValidateBillCount().get());
            billCount.put("successedValidateBillCount", ctx.getSuccessedValidateBillCount().get());
            billCount.put("totalRowCount", ctx.getTotalRowCount());
            billCount.put("finishedRowCount", ctx.getFinishedRowCount());
        }
    }

    /**
     * Writes the sizes of the base data caches built during validation into the trace.
     */
    public void collectBdCacheCount(ImportContext ctx) {
        BaseDataContainer container = ctx.getBaseDataContainer();
        // Without a base data container no cache counts are written and the trace map stays as it
        // was.
        if (container == null) {
            return;
        }
        Map<String, Integer> counts = importTrace.getBdCacheCount();
        synchronized (counts) {
            counts.put("basedataTable", sumSizes(container.getBasedataTable()));
            counts.put("basedataIdMap", sumSizes(container.getBasedataIdMap()));
            counts.put("refBillIdMap", sumSizes(container.getRefBillIdMap()));
            counts.put("existsEntityDy", container.getExistsEntityDyMap() == null ? 0 : container.getExistsEntityDyMap().size());
            counts.put("byteDyCount", container.getByteDyCount().get());
            counts.put("byteDyLength", container.getByteDyLength().get());
            counts.put("outJVMHeapCount", container.getOutJVMHeapCount().get());
            counts.put("outJVMHeapUseSize", container.getOutJVMHeapUseSize());
            // The disk cache figures appear only when a disk cache manager exists; otherwise both
            // keys are absent, not zero.
            if (container.getDiskCacheManager() != null) {
                counts.put("diskCacheCount", container.getDiskCacheCount());
                counts.put("diskCacheSize", container.getDiskCacheSize());
            }
        }
    }

    /**
     * Total entries over all inner maps, e.g. {a: 3 entries, b: null, c: 2 entries} gives 5; a
     * null outer map gives 0.
     */
    private static int sumSizes(Map<String, ? extends Map<?, ?>> map) {
        if (map == null) {
            return 0;
        }
        int size = 0;
        for (Map<?, ?> value : map.values()) {
            size += value == null ? 0 : value.size();
        }
        return size;
    }

    /**
     * Average milliseconds of every repeated step, by step name.
     */
    public void computeAverageExpense() {
        // Only repeated steps get an average; total-only steps have a count of 0 and are skipped.
        expenses.forEach((key, expense) -> {
            long count = expense.count.get();
            if (count > 0) {
                // Integer division, e.g. a sum of 1000 ms over 3 occurrences gives 333.
                averageExpense.put(key, expense.sum.get() / count);
            }
        });
    }

    public String getPerformancelog() {
        // Insertion order keeps the JSON sections in the order written below.
        Map<String, Object> perf = new LinkedHashMap<>(16);
        perf.put("trace", importTrace);
        perf.put("expense", toMap(expenses));
        // A copy, so later average updates do not change the map being written out.
        perf.put("averageExpense", new HashMap<>(averageExpense));
        perf.put("existsValidator", toMap(existsValidatorStats));
        Map<String, Object> queues = new HashMap<>(queueStats.size());
        // QueueStat objects become plain maps so the JSON shows the counter values.
        queueStats.forEach((key, stat) -> queues.put(key, stat.toMap()));
        perf.put("queue", queues);
        perf.put("otherTotalCount", otherTotalCounts);
        perf.put("otherListData", otherListData);
        perf.put("totalCachedCount", totalCachedCounts);
        perf.put("bigCachedF7", bigCachedF7);
        perf.put("maxUsedHeapMB", maxUsedHeapMB.get());
        try {
            // DisableCircularReferenceDetect writes an object that appears twice in full each
            // time, instead of as a $ref pointer.
            return JSONObject.toJSONString(perf, SerializerFeature.WriteNonStringKeyAsString,
                SerializerFeature.DisableCircularReferenceDetect);
        } catch (Throwable e) {
            // A trace value that cannot be written as JSON must not cost the task record.
            log.error("Monitor_getPerformancelog_error.", e);
            // The retry drops only the trace and leaves reference detection at its default, so an
            // object seen again is written as a reference.
            perf.remove("trace");
            return JSONObject.toJSONString(perf, SerializerFeature.WriteNonStringKeyAsString);
        }
    }

    private static Map<String, Object> toMap(Map<String, Expense> map) {
        Map<String, Object> result = new HashMap<>(map.size());
        map.forEach((key, expense) -> result.put(key, expense.toMap()));
        return result;
    }

    /**
     * Time spent in one step.
     */
    private static class Expense {
        /**
         * -1 means no total was set, so toMap leaves the key out while a recorded total of 0 is
         * still shown.
         */
        private final AtomicLong total = new AtomicLong(-1);
        private final AtomicLong count = new AtomicLong();
        private final AtomicLong sum = new AtomicLong();
        private final AtomicLong max = new AtomicLong();

        void setTotal(long millis) {
            total.set(millis);
        }

        void add(long millis) {
            count.incrementAndGet();
            sum.addAndGet(millis);
            max.accumulateAndGet(millis, Math::max);
        }

        Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>(4);
            // E.g. setTotal(120) followed by add(30) and add(50) gives total 120, count 2, sum 80,
            // max 50.
            if (total.get() >= 0) {
                map.put("total", total.get());
            }
            // count, sum and max are written only when the step repeated at least once.
            if (count.get() > 0) {
                map.put("count", count.get());
                map.put("sum", sum.get());
                map.put("max", max.get());
            }
            return map;
        }
    }

    /**
     * Offers to one queue and its largest size seen.
     */
    private static class QueueStat {
        private final AtomicLong ok = new AtomicLong();
        /**
         * Counts refused offers, one per call with ok at or below zero.
         */
        private final AtomicLong refused = new AtomicLong();
        private final AtomicInteger maxSize = new AtomicInteger();

        void size(int size) {
            // Only raises the maximum; a smaller size leaves it unchanged.
            maxSize.accumulateAndGet(size, Math::max);
        }

        Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>(4);
            map.put("ok", ok.get());
            map.put("refused", refused.get());
            map.put("maxSize", maxSize.get());
            return map;
        }
    }
}
