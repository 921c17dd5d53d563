/* Plain stand-in of the host platform: an attachment panel; keeps its attachments (maps of url,
 * name, size...) and the listeners that get its uploads. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {

    private final List<Map<String, Object>> attachmentData = new ArrayList<>();
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    /** The live list of attachments; a host adds uploaded files to it. */
    public List<Map<String, Object>> getAttachmentData() {
        return attachmentData;
    }

    public void remove(Map<String, Object> attachment) {
        attachmentData.remove(attachment);
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public List<UploadListener> getUploadListeners() {
        return uploadListeners;
    }
}
