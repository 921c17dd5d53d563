/*
 * Task state changes. terminatorTask asks a running task to stop: it sets the task's "status"
 * entry in the "hies" app cache to "stop", which the task's terminator thread polls; a task that
 * is already finishing ("canotstop") or finished cannot be stopped. updateTaskAFOOTStatus marks
 * the task record as running.
 */
package kd.hr.hies.business;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.enu.TaskState;
import kd.hr.hies.common.util.MethodUtil;

public class TaskService {

    /** Status value of a stop request; the import's Terminator polls for it. */
    public static final String STATUS_STOP = "stop";

    public static boolean terminatorTask(String taskId, String type) {
        if (HRStringUtils.isBlank(taskId)) {
            return false;
        }
        IHRAppCache cache = HRAppCache.get("hies");
        String key = MethodUtil.getTaskCachePath(taskId, type, "status");
        String status = cache.get(key, String.class);
        if ("canotstop".equals(status) || "finished".equals(status)) {
            return false;
        }
        cache.put(key, STATUS_STOP);
        return true;
    }

    public static void updateTaskAFOOTStatus(Long taskPkId) {
        if (taskPkId == null) {
            return;
        }
        synchronized (TaskInfoHelper.class) {
            DynamicObject task = TaskInfoHelper.loadOrCreate(taskPkId);
            task.set("status", TaskState.RUNNING.getValue());
            task.set("stime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{task});
        }
    }
}
