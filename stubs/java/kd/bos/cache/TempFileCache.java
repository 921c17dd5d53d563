/*
 * Plain stand-in of the host platform: keeps temporary files in the attachment file service's
 * folder, under "tempfile/<random id>/<name>". The url returned is that path; this cache and the
 * file service both read it. Files are not expired.
 */
package kd.bos.cache;

import java.io.File;
import java.io.InputStream;
import java.util.UUID;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;

public class TempFileCache {

    TempFileCache() {
    }

    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        String path = "/tempfile/" + UUID.randomUUID() + "/" + new File(name).getName();
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, path, in));
    }

    public String saveAsFullUrl(String name, InputStream in, int timeoutSeconds) {
        return saveAsUrl(name, in, timeoutSeconds);
    }

    public InputStream getInputStream(String url) {
        return FileServiceFactory.getAttachmentFileService().getInputStream(url);
    }
}
