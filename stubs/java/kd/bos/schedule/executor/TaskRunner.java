/* Plain stand-in of the host platform: the task runner. It makes an instance of a task class (an
 * AbstractTask), runs it with its parameters on a thread of its own under the submitter's request
 * context, and keeps what the task fed back in its TaskInfo, with the status "completed" or, when
 * execute threw, "failed". run waits for the task to end. */
package kd.bos.schedule.executor;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.TaskInfo;

public final class TaskRunner {

    private static final Logger LOG = Logger.getLogger(TaskRunner.class.getName());

    private TaskRunner() {
    }

    public static TaskInfo run(String taskClassName, RequestContext rc, Map<String, Object> params)
        throws ReflectiveOperationException, InterruptedException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        AbstractTask task = (AbstractTask) Class.forName(taskClassName, true, loader).getDeclaredConstructor().newInstance();
        TaskInfo info = task.getTaskInfo();
        info.setStatus("running");
        Thread thread = new Thread(() -> {
            RequestContext.set(RequestContext.copy(rc));
            String status = "failed";
            try {
                task.execute(rc, params);
                status = "completed";
            } catch (Throwable e) {
                LOG.log(Level.WARNING, "task " + taskClassName + " failed", e);
            } finally {
                synchronized (info) {
                    info.setStatus(status);
                }
            }
        }, "task-" + task.getClass().getSimpleName());
        thread.setContextClassLoader(loader);
        thread.start();
        thread.join();
        return info;
    }
}
