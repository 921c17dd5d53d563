/*
 * Backs the template download progress form (hies_tpldownprogress) that the template list opens
 * when a template has too many base data fields to build at once. Its opener passes the task class
 * (taskClass) and the task parameters as JSON (taskParam). After binding, the page adds the user's
 * request context to the parameters, starts the task through the host's task runner, keeps what
 * the task fed back in the page cache and starts its progress bar. Each tick shows the fed-back
 * progress; once the task has fed back downloadUrl the page hands the file to the user and closes,
 * and when it has fed back error the page shows that message.
 */
package kd.hr.impt.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.TaskRunner;

public final class TplDownProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final Log LOGGER = LogFactory.getLog(TplDownProgressPlugin.class);

    private static final String PROGRESSBARAP = "progressbarap";

    private static final String TASK_INFO = "taskinfo";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ((ProgressBar) this.getView().getControl(PROGRESSBARAP)).addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> params = JSON.parseObject((String) showParameter.getCustomParam("taskParam"));
        params.put("requestContext", JSON.toJSONString(RequestContext.get()));
        try {
            TaskInfo info = TaskRunner.run((String) showParameter.getCustomParam("taskClass"), RequestContext.get(), params);
            this.getPageCache().put(TASK_INFO, JSON.toJSONString(info));
        } catch (ReflectiveOperationException | InterruptedException ex) {
            LOGGER.error("TplDownProgressPlugin_start_exception", ex);
            this.getView().showErrorNotification(ex.getMessage());
            return;
        }
        ((ProgressBar) this.getView().getControl(PROGRESSBARAP)).start();
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        TaskInfo info = JSON.parseObject(this.getPageCache().get(TASK_INFO), TaskInfo.class);
        evt.setProgress(info.getProgress());
        Map<String, Object> data = info.getData();
        if (data == null || info.getProgress() < 100) {
            return;
        }
        ((ProgressBar) evt.getSource()).stop();
        if (data.get("downloadUrl") != null) {
            this.getView().download((String) data.get("downloadUrl"));
            this.getView().close();
        } else {
            this.getView().showErrorNotification((String) data.get("error"));
        }
    }
}
