/*
 * Watches for a user's stop request while an import runs. The stop button writes "stop" into the
 * task's status entry of the "hies" app cache; once the run may still be stopped, the terminator
 * marks the stop as the user's and interrupts the main import thread, which then ends the run
 * without a report. It checks once a second until the run stops.
 */
package kd.hr.impt.core.monitor;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hies.business.TaskService;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.core.init.ImportStart;

/**
 * 导入终止监听
 */
public class Terminator extends PeriodicWorker {

    private static final Log log = LogFactory.getLog(Terminator.class);

    public Terminator(ImportStart importStart) {
        super(Terminator.class.getSimpleName(), importStart, 1);
    }

    @Override
    boolean step() {
        ImportContext ctx = importStart.getImportContext();
        String statusPath = MethodUtil.getTaskCachePath(String.valueOf(ctx.getTaskPkId()), ImportCacheKeyType.IMPORT, "status");
        String status = HRAppCache.get("hies").get(statusPath, String.class);
        if (TaskService.STATUS_STOP.equals(status) && ctx.isCanUserTerminate()) {
            log.info("Terminator_user_stop_requested,taskPkId=" + ctx.getTaskPkId());
            ctx.setUserHasTerminator(true);
            interruptMainThread();
            return false;
        }
        return true;
    }
}
