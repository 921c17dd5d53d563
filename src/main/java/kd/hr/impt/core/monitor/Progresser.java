/*
 * Publishes the progress of a running import once a second under the task's "processing" entry of
 * the "hies" app cache, which the start page polls: percent saved (at most 99 until the result is
 * written), the bill counters as strings and the remaining-time estimates in seconds. A changed
 * percent is also fed to the background task record.
 */
package kd.hr.impt.core.monitor;

import java.util.HashMap;
import java.util.Map;

import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.task.IEGlobalTaskUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.core.init.ImportStart;

/**
 * 导入进度
 */
public class Progresser extends PeriodicWorker {

    private int lastProgress = -1;

    public Progresser(ImportStart importStart) {
        super(Progresser.class.getSimpleName(), importStart, 1);
    }

    @Override
    boolean step() {
        ImportContext ctx = importStart.getImportContext();
        int total = ctx.getTotalBillCount();
        int finished = ctx.getFinishedBillCount().get();
        int progress = total <= 0 ? 0 : Math.min(99, (int) ((long) finished * 100 / total));
        Map<String, Object> data = new HashMap<>(8);
        data.put("progress", progress);
        data.put("finishedBillCount", String.valueOf(finished));
        data.put("totalBillCount", String.valueOf(total));
        data.put("finishedValidateBillCount", String.valueOf(ctx.getFinishedValidateBillCount().get()));
        data.put("successedValidateBillCount", String.valueOf(ctx.getSuccessedValidateBillCount().get()));
        TimeRemainingAnalyser analyser =
            (TimeRemainingAnalyser) importStart.getWorkers().get(TimeRemainingAnalyser.class.getSimpleName());
        data.put("timeRemaining", analyser == null ? 0 : analyser.getTimeRemaining());
        data.put("validateTimeRemaining", analyser == null ? 0 : analyser.getValidateTimeRemaining());
        String taskId = String.valueOf(ctx.getTaskPkId());
        HRAppCache.get("hies").put(MethodUtil.getTaskCachePath(taskId, ImportCacheKeyType.IMPORT, "processing"), data);
        if (progress != lastProgress) {
            lastProgress = progress;
            IEGlobalTaskUtil.feedbackProgress(taskId, progress, ImportCacheKeyType.IMPORT);
        }
        return true;
    }
}
