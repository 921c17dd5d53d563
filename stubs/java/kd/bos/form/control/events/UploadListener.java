/* Plain stand-in of the host platform: receives the files uploaded through a control. */
package kd.bos.form.control.events;

public interface UploadListener {

    void upload(UploadEvent evt);
}
