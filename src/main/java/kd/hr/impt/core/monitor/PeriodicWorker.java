/*
 * A worker that runs beside an import and does one step every few seconds, with the run's request
 * context, until the run stops or a step asks to end. A step that fails is logged and the next one
 * still runs.
 */
package kd.hr.impt.core.monitor;

import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.core.ImportWorker;
import kd.hr.impt.core.init.ImportStart;

abstract class PeriodicWorker extends ImportWorker {

    private final Log log = LogFactory.getLog(getClass());

    private final int intervalSeconds;

    PeriodicWorker(String name, ImportStart importStart, int intervalSeconds) {
        super(name, importStart);
        this.intervalSeconds = intervalSeconds;
    }

    /**
     * One step; false ends the worker.
     */
    abstract boolean step();

    @Override
    public Object call() {
        MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
        while (!importStart.isStoped()) {
            try {
                if (!step()) {
                    break;
                }
            } catch (Throwable e) {
                log.error(name + "_error.", e);
            }
            try {
                TimeUnit.SECONDS.sleep(intervalSeconds);
            } catch (InterruptedException e) {
                log.error(e);
                break;
            }
        }
        return null;
    }
}
