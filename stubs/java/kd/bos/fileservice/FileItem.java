/* Plain stand-in of the host platform: a file to upload (name, storage path, content). */
package kd.bos.fileservice;

import java.io.InputStream;

public class FileItem {

    final String fileName;
    final String path;
    final InputStream in;

    public FileItem(String fileName, String path, InputStream in) {
        this.fileName = fileName;
        this.path = path;
        this.in = in;
    }
}
