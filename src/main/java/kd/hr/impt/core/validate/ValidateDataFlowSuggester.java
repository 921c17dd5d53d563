/*
 * Adjusts the number of validation worker threads according to the backlog of the output queue.
 * The suggester starts from the constructor's limit, and each `runDataFlowSuggest` call either
 * halves the count when the queue has reached its configured size or grows it by one up to the
 * constructor's limit. The static `getWorkerMaxThread` gives that limit: a custom value from 1 to
 * 3 overrides the configured one, and sequential in-store forces a single thread.
 */
package kd.hr.impt.core.validate;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.core.ImportQueue;
import kd.hr.impt.core.init.ImportStart;

/**
 * 根据输出队列的积压情况建议校验线程数
 */
public class ValidateDataFlowSuggester {
    private static final Log log = LogFactory.getLog(ValidateDataFlowSuggester.class);

    private ImportStart importStart;
    private ImportQueue<ImportBillData> outQueue;

    /**
     * The count is changed in place by `runDataFlowSuggest`; until the first call it holds the
     * constructor's limit.
     */
    private int suggestThreads;
    private int workerMaxThread;

    public ValidateDataFlowSuggester(ImportStart importStart,
        int workerMaxThread, ImportQueue<ImportBillData> outQueue) {
        this.importStart = importStart;
        this.outQueue = outQueue;
        this.suggestThreads = workerMaxThread;
        this.workerMaxThread = workerMaxThread;
    }

    /**
     * The count is clamped to at least 1 before it is returned, so callers always get a usable
     * thread count.
     */
    public int getSuggestThreads() {
        if (this.suggestThreads < 1)
            this.suggestThreads = 1;
        return this.suggestThreads;
    }

    /**
     * 提交校验前检测需要的线程数
     */
    public void runDataFlowSuggest() {
        // A queue holding at least the configured size counts as backlogged. Halving truncates, so
        // 5 becomes 2 and 8 steps down to 4, 2 and 1. At 1 the count stays unchanged.
        if (outQueue.getQueue().size() >= MCConfigConstant.getQueueSize()) {
            if (suggestThreads >= 2) {
                suggestThreads = (int) (suggestThreads * 0.5);
            }
        } else {
            // Without a backlog the count grows by one per call, capped at `workerMaxThread`.
            ++suggestThreads;
            if (suggestThreads > workerMaxThread) {
                suggestThreads = workerMaxThread;
            }
        }
    }

    /**
     * 获取校验工作线程数，启用顺序入库时为单线程
     *
     * @return 校验线程数
     */
    public static int getWorkerMaxThread(ImportStart importStart) {
        // Sequential in-store always wins and forces one thread. The chosen value is recorded in
        // the import trace under `ValidateDataFlowSuggester_workerMaxThread`.
        ImportContext importContext = importStart.getImportContext();
        int workerMaxThread = getConfigWorkerMaxThread(importStart);
        String entitytype = importContext.getTpl().getString("entitytype");
        Map<String, Integer> sheetRowCountMap = importContext.getSheetRowCountMap();
        int totaolRows = sheetRowCountMap.values().stream().mapToInt(c -> c).sum();
        if ("MESS".equals(entitytype)) {
            totaolRows *= importContext.getEntityIdToUniqueValMap().size();
        }
        if (importContext.isEnableSequenceInstore()) {
            workerMaxThread = 1;
        }
        importStart.getMonitor().getImportTrace().getOther()
            .put(ValidateDataFlowSuggester.class.getSimpleName() + "_workerMaxThread",
                workerMaxThread);
        return workerMaxThread;
    }

    /**
     * 默认配置读取最大校验线程数
     */
    private static int getConfigWorkerMaxThread(ImportStart importStart) {
        // Only the strings `1`, `2` and `3` override the configured maximum; any other non-empty
        // value keeps it.
        int count = MCConfigConstant.getWorkerMaxThread();
        String cusValidateMaxThread = importStart.getImportContext().getCusValidateMaxThread();
        if (HRStringUtils.isNotEmpty(cusValidateMaxThread)) {
            switch (cusValidateMaxThread) {
                case "1":
                    count = 1;
                    break;
                case "2":
                    count = 2;
                    break;
                case "3":
                    count = 3;
                    break;
                default:
                    break;
            }
        }
        return count;
    }
}
