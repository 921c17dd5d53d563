/*
 * Background ("global") import/export tasks shown to the user as a floating task entry. A task is
 * registered in the "hies" app cache under MethodUtil.getTaskCachePath(taskId, type, "ball") as
 * {id, status, progress, desc (the file name), data {type, clickClassName, userId, createTime}};
 * the job feeds the progress back until 100, which completes it.
 */
package kd.hr.hies.common.task;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.common.util.MethodUtil;

public final class IEGlobalTaskUtil {

    private static final String APP = "hies";

    private IEGlobalTaskUtil() {
    }

    /**
     * Registers a running task as a background task.
     *
     * @param type       task type, e.g. "import"
     * @param view       the page the task was started from
     * @param taskId     task id
     * @param fileName   file name shown for the task
     * @param clickClass class that handles a click on the task entry
     * @param reference  optional object kept with the task
     */
    public static void createNewGlobalTask(String type, IFormView view, String taskId, String fileName,
        String clickClass, Object reference) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("type", type);
        data.put("clickClassName", clickClass);
        data.put("userId", RequestContext.get() == null ? null : RequestContext.get().getCurrUserId());
        data.put("createTime", System.currentTimeMillis());
        if (reference != null) {
            data.put("reference", reference);
        }
        Map<String, Object> task = new LinkedHashMap<>();
        task.put("id", taskId);
        task.put("status", "RUNNING");
        task.put("progress", 0);
        task.put("desc", fileName);
        task.put("data", data);
        HRAppCache.get(APP).put(MethodUtil.getTaskCachePath(taskId, type, "ball"), task);
    }

    /**
     * Updates the progress (0..100) of a registered background task; tasks never registered are
     * left alone.
     */
    @SuppressWarnings("unchecked")
    public static void feedbackProgress(String taskId, int progress, String type) {
        IHRAppCache cache = HRAppCache.get(APP);
        String key = MethodUtil.getTaskCachePath(taskId, type, "ball");
        Map<String, Object> task = cache.get(key, Map.class);
        if (task == null) {
            return;
        }
        Map<String, Object> updated = new LinkedHashMap<>(task);
        updated.put("progress", Math.max(0, Math.min(100, progress)));
        if (progress >= 100) {
            updated.put("status", "COMPLETED");
        }
        cache.put(key, updated);
    }
}
