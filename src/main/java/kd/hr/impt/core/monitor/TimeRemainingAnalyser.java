/*
 * Estimates the seconds left for validation and for saving from the throughput seen so far: bills
 * done since the stage's first batch started, against the bills still to do. It refreshes the
 * estimates every two seconds until the run stops; Progresser publishes them with the progress.
 */
package kd.hr.impt.core.monitor;

import java.util.Date;

import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.save.InstoreDispatcher;
import kd.hr.impt.core.validate.DataValidateManager;

/**
 * 剩余时间分析
 */
public class TimeRemainingAnalyser extends PeriodicWorker {

    private volatile int timeRemaining;

    private volatile int validateTimeRemaining;

    public TimeRemainingAnalyser(ImportStart importStart) {
        super(TimeRemainingAnalyser.class.getSimpleName(), importStart, 2);
    }

    public int getTimeRemaining() {
        return timeRemaining;
    }

    public int getValidateTimeRemaining() {
        return validateTimeRemaining;
    }

    @Override
    boolean step() {
        ImportContext ctx = importStart.getImportContext();
        int total = ctx.getTotalBillCount();
        DataValidateManager validateManager =
            (DataValidateManager) importStart.getWorkers().get(DataValidateManager.class.getSimpleName());
        if (validateManager != null) {
            validateTimeRemaining =
                remainingSeconds(validateManager.getValidateStartTime(), ctx.getFinishedValidateBillCount().get(), total);
        }
        InstoreDispatcher instoreDispatcher = importStart.getInstoreDispatcher();
        if (instoreDispatcher != null) {
            timeRemaining = remainingSeconds(instoreDispatcher.getCallopStartTime(), ctx.getFinishedBillCount().get(), total);
        }
        return true;
    }

    /**
     * Seconds left at the rate so far, e.g. 200 of 1000 bills done in 40 s leaves 160 s; 0 while
     * the stage has not started or nothing is done yet.
     */
    private static int remainingSeconds(Date startTime, int done, int total) {
        if (startTime == null || done <= 0 || total <= done) {
            return 0;
        }
        long elapsed = System.currentTimeMillis() - startTime.getTime();
        return (int) Math.ceil((double) elapsed * (total - done) / done / 1000);
    }
}
