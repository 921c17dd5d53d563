/*
 * Watches for a user's stop request while an import runs. The stop button writes "stop" into the
 * task's status entry of the "hies" app cache; once the run may still be stopped, the terminator
 * marks the stop as the user's and interrupts the main import thread, which then ends the run
 * without a report. It checks once a second until the run stops.
 */
package kd.hr.impt.core.monitor;

import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.core.ImportWorker;
import kd.hr.impt.core.init.ImportStart;

/**
 * 导入终止监听
 */
public class Terminator extends ImportWorker {

    private static final Log log = LogFactory.getLog(Terminator.class);

    /**
     * Status value of a stop request.
     */
    public static final String STOP = "stop";

    public Terminator(ImportStart importStart) {
        super(Terminator.class.getSimpleName(), importStart);
    }

    @Override
    public Object call() {
        ImportContext ctx = importStart.getImportContext();
        MethodUtil.syncRequestTraceId(ctx.getRc());
        String statusPath = MethodUtil.getTaskCachePath(String.valueOf(ctx.getTaskPkId()), ImportCacheKeyType.IMPORT, "status");
        while (!importStart.isStoped()) {
            try {
                String status = HRAppCache.get("hies").get(statusPath, String.class);
                if (STOP.equals(status) && ctx.isCanUserTerminate()) {
                    log.info("Terminator_user_stop_requested,taskPkId=" + ctx.getTaskPkId());
                    ctx.setUserHasTerminator(true);
                    interruptMainThread();
                    break;
                }
            } catch (Throwable e) {
                log.error("Terminator_error.", e);
            }
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                log.error(e);
                break;
            }
        }
        return null;
    }
}
