/*
 * Receives import tasks and runs them in the background, at most a configured number at a time on
 * this node (system property hies.import.maxRunningTasks, default 4). A new task gets its task
 * record (waiting, with operation, form, template, file and launch parameters) first; its id goes
 * back to the caller while the import runs on the dispatcher's own pool, with the caller's request
 * context set on the worker thread. The launch parameters are kept per task, in memory and in the
 * task record, so an interrupted task can be run again from them.
 */
package kd.hr.impt.core.init;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.NetAddressUtils;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hies.business.TaskInfoHelper;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.dto.TaskInfo;
import kd.hr.hies.common.enu.TaskState;
import kd.hr.hies.common.util.MethodUtil;

/**
 * 导入任务调度器
 */
public class ImportTaskDispatcher {

    private static final Log log = LogFactory.getLog(ImportTaskDispatcher.class);

    private static final ImportTaskDispatcher INSTANCE = new ImportTaskDispatcher();

    private static final String TASK_ENTITY = "hies_importtask";

    /**
     * How long a new task waits for a free slot before it is refused.
     */
    private static final int ACQUIRE_TIMEOUT_SECONDS = 10;

    /**
     * Launch parameters kept for recovery, oldest dropped first.
     */
    private static final int MAX_KEPT_TASKS = 200;

    private final int maxRunningTasks = Math.max(1, Integer.getInteger("hies.import.maxRunningTasks", 4));

    /**
     * One permit per running import; BigExcelImportTask gives its permit back when it ends.
     */
    private final Semaphore childThreadSemaphore = new Semaphore(maxRunningTasks);

    /**
     * Number of imports running right now.
     */
    private final AtomicInteger childThreadMonitor = new AtomicInteger(0);

    private final Map<Long, Map<String, Object>> taskParams =
        Collections.synchronizedMap(new LinkedHashMap<Long, Map<String, Object>>(16, 0.75f, false) {
            private static final long serialVersionUID = -3411298716524070342L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, Map<String, Object>> eldest) {
                return size() > MAX_KEPT_TASKS;
            }
        });

    private final ThreadPool pool = ThreadPools.newFixedThreadPool("hies-import-task-dispatcher", maxRunningTasks);

    private ImportTaskDispatcher() {
    }

    public static ImportTaskDispatcher getInstance() {
        return INSTANCE;
    }

    public Semaphore getChildThreadSemaphore() {
        return childThreadSemaphore;
    }

    /**
     * Creates the task record and starts the import; the result's data is the task id.
     */
    public Result receivedNewTask(Map<String, Object> params) {
        if (!acquireSlot()) {
            return busy();
        }
        try {
            completeParams(params);
            Long taskPkId = createTaskRecord(params);
            params.put("taskPkId", taskPkId);
            params.put("isRecoveryTask", Boolean.FALSE);
            // A copy: the running task removes the request context from its own map.
            taskParams.put(taskPkId, new HashMap<>(params));
            submit(params);
            log.info("ImportTaskDispatcher_receivedNewTask,taskPkId=" + taskPkId + ",running=" + childThreadMonitor.get());
            return Result.success(taskPkId);
        } catch (Throwable e) {
            childThreadSemaphore.release();
            log.error("ImportTaskDispatcher_receivedNewTask_error.", e);
            return Result.fail("999", e.getMessage());
        }
    }

    /**
     * Runs an interrupted task again with the parameters it was started with.
     */
    public Result recoveryTask(Long taskPkid) {
        Map<String, Object> saved = taskPkid == null ? null : taskParams.get(taskPkid);
        if (saved == null && taskPkid != null) {
            saved = loadTaskParams(taskPkid);
        }
        if (saved == null) {
            return Result.fail("902", String.format(ResManager.loadKDString("未找到导入任务%s的启动参数，无法恢复。",
                "ImportTaskDispatcher_1", "hrmp-hies-import"), taskPkid));
        }
        if (!acquireSlot()) {
            return busy();
        }
        try {
            Map<String, Object> params = new HashMap<>(saved);
            params.put("isRecoveryTask", Boolean.TRUE);
            completeParams(params);
            // The previous run's progress and result must not show for the new run.
            IHRAppCache cache = HRAppCache.get("hies");
            String taskId = String.valueOf(taskPkid);
            for (String key : new String[] {"status", "processing", "result", "urls"}) {
                cache.remove(MethodUtil.getTaskCachePath(taskId, ImportCacheKeyType.IMPORT, key));
            }
            submit(params);
            log.info("ImportTaskDispatcher_recoveryTask,taskPkId=" + taskPkid);
            return Result.success(taskPkid);
        } catch (Throwable e) {
            childThreadSemaphore.release();
            log.error("ImportTaskDispatcher_recoveryTask_error.", e);
            return Result.fail("999", e.getMessage());
        }
    }

    /**
     * Creates the waiting task record and returns its id. The request context is not stored.
     */
    private Long createTaskRecord(Map<String, Object> params) {
        Long taskPkId = ID.genLongId();
        TaskInfo info = new TaskInfo();
        info.setId(taskPkId);
        info.setStatus(TaskState.WAITING);
        info.setProgress(0);
        // Creates the record with its creator and creation time.
        TaskInfoHelper.doUpdate(info);
        synchronized (TaskInfoHelper.class) {
            DynamicObject task = BusinessDataServiceHelper.loadSingle(taskPkId, TASK_ENTITY);
            Object formId = params.get("oprFormId") != null ? params.get("oprFormId") : params.get("formId");
            task.set("oprtype", Objects.toString(params.get("oprtype"), ImportCacheKeyType.IMPORT));
            task.set("formid", Objects.toString(formId, null));
            String tplpkid = Objects.toString(params.get("tplpkid"), null);
            if (tplpkid != null && tplpkid.matches("\\d+")) {
                task.set("tplid", Long.parseLong(tplpkid));
            }
            task.set("filename", Objects.toString(params.get("fileName"), null));
            task.set("fileurl", Objects.toString(params.get("fileUrl"), null));
            task.set("traceid", RequestContext.get() == null ? null : RequestContext.get().getTraceId());
            Map<String, Object> stored = new HashMap<>(params);
            stored.remove("requestContext");
            task.set("params", JSONObject.toJSONString(stored));
            SaveServiceHelper.save(new DynamicObject[] {task});
        }
        return taskPkId;
    }

    /**
     * Launch parameters stored in the task record, or null.
     */
    private Map<String, Object> loadTaskParams(Long taskPkid) {
        if (!QueryServiceHelper.exists(TASK_ENTITY, taskPkid)) {
            return null;
        }
        String text = BusinessDataServiceHelper.loadSingle(taskPkid, TASK_ENTITY).getString("params");
        if (text == null || text.isEmpty()) {
            return null;
        }
        Map<String, Object> params = new HashMap<>(JSONObject.parseObject(text));
        params.put("taskPkId", taskPkid);
        return params;
    }

    private boolean acquireSlot() {
        try {
            return childThreadSemaphore.tryAcquire(ACQUIRE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private Result busy() {
        return Result.fail("903", String.format(ResManager.loadKDString("当前已有%s个导入任务在执行，请稍后再试。",
            "ImportTaskDispatcher_0", "hrmp-hies-import"), maxRunningTasks));
    }

    /**
     * Fills the entries the task needs but a caller may leave out: its request context, where it
     * came from and when it was started.
     */
    private void completeParams(Map<String, Object> params) {
        if (params.get("requestContext") == null) {
            params.put("requestContext", RequestContext.get());
        }
        if (params.get("sourceIp") == null) {
            params.put("sourceIp", NetAddressUtils.getLocalIpAddress());
        }
        if (params.get("routeAppId") == null) {
            params.put("routeAppId", params.get("appId") == null ? "" : params.get("appId"));
        }
        if (params.get("userStartTime") == null) {
            params.put("userStartTime", System.currentTimeMillis());
        }
    }

    private void submit(Map<String, Object> params) {
        Object rc = params.get("requestContext");
        // The task builds its run objects before restoring the context itself, so its thread needs
        // one from the start.
        RequestContext requestContext = rc instanceof RequestContext ? (RequestContext) rc
            : JSONObject.parseObject(rc.toString(), RequestContext.class);
        BigExcelImportTask task = new BigExcelImportTask(params, this, childThreadMonitor);
        pool.submit(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                RequestContext.set(requestContext);
                return task.call();
            }
        });
    }
}
