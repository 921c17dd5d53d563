/* Plain stand-in of the host platform: receives the ticks of a progress bar. */
package kd.bos.form.control.events;

public interface ProgresssListener {

    void onProgress(ProgressEvent evt);
}
