/* Plain stand-in of the host platform: a progress bar; keeps its percent, whether it is running and
 * the listeners that get its ticks. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {

    private int percent;
    private boolean started;
    private final List<ProgresssListener> progressListeners = new ArrayList<>();

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public void addProgressListener(ProgresssListener listener) {
        progressListeners.add(listener);
    }

    public List<ProgresssListener> getProgressListeners() {
        return progressListeners;
    }
}
