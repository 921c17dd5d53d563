/* Plain stand-in of the host platform: the state of a scheduled task as it fed it back: progress
 * and custom data, and the status a runner sets. */
package kd.bos.schedule.api;

import java.io.Serializable;
import java.util.Map;

public class TaskInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String status;
    private int progress;
    private Map<String, Object> data;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
