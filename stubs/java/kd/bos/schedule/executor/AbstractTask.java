/* Plain stand-in of the host platform: base class of scheduled tasks. A runner calls execute with the
 * request context and the parameters; the progress and custom data the task feeds back (not the
 * description) are kept in its TaskInfo for the runner to read. */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.api.TaskInfo;

public abstract class AbstractTask {

    private final TaskInfo taskInfo = new TaskInfo();

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public MessageHandler getMessageHandle() {
        return null;
    }

    protected void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        synchronized (taskInfo) {
            taskInfo.setProgress(progress);
            taskInfo.setData(data);
        }
    }

    protected void feedbackCustomdata(Map<String, Object> data) {
        synchronized (taskInfo) {
            taskInfo.setData(data);
        }
    }

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }
}
