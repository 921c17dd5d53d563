/*
 * Moves import files between the file service and the local disk. uploadFile stores a local file
 * in the attachment file service under hies/import/<yyyyMMdd>/<random id>/<file name>, so the
 * server path keeps the file's name and suffix. The download methods copy a file of the file
 * service, the temporary file cache, or a local path into a fresh folder under the system temp
 * folder (hies-import/<random id>/<name>) and return the local path; deleteLocalTempFile removes
 * such a copy and its folder.
 */
package kd.hr.hies.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;

public final class ImportFileUtil {

    private static final String LOCAL_ROOT = "hies-import";

    private ImportFileUtil() {
    }

    /**
     * Uploads a local file. Returns serverUrl (the file service path that later steps download),
     * uploadId (the id of the upload, the same path) and clientUrl (the URL a page downloads it by).
     */
    public static Map<String, String> uploadFile(String fileName, String localPath) throws IOException {
        String name = new File(fileName).getName();
        String path = "/hies/import/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "/"
            + UUID.randomUUID().toString().replace("-", "") + "/" + name;
        String serverUrl;
        try (FileInputStream in = new FileInputStream(localPath)) {
            serverUrl = FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, path, in));
        }
        Map<String, String> result = new HashMap<>(4);
        result.put("serverUrl", serverUrl);
        result.put("uploadId", serverUrl);
        result.put("clientUrl", ExcelUtil.getDownloadUrl(serverUrl, null, null));
        return result;
    }

    /** Copies a file of the file service (or a local file) to a new local temp file. */
    public static String downloadFile(String url) throws IOException {
        return copyToLocal(url, fileName(url));
    }

    /** As downloadFile, with the local copy named fileName. */
    public static String downloadRenameFile(String url, String fileName) throws IOException {
        return copyToLocal(url, fileName == null || fileName.isEmpty() ? fileName(url) : new File(fileName).getName());
    }

    /** Copies a file of the temporary file cache to a new local temp file. */
    public static String downloadTempFile(String url) throws IOException {
        Path target = newLocalFile(fileName(url));
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
        return target.toString();
    }

    /** Copies a file of an attachment panel (a file service path) to a new local temp file. */
    public static String downloadAttachPanelFileToDisk(String url) throws IOException {
        return downloadFile(url);
    }

    /**
     * Deletes a local copy made by this class, and its folder when that is left empty. A blank or
     * missing path is ignored.
     */
    public static void deleteLocalTempFile(String localPath) throws FileSystemException {
        if (localPath == null || localPath.trim().isEmpty()) {
            return;
        }
        Path file = Paths.get(localPath);
        try {
            Files.deleteIfExists(file);
            Path folder = file.getParent();
            if (folder != null && folder.getParent() != null
                && LOCAL_ROOT.equals(String.valueOf(folder.getParent().getFileName())) && isEmptyDir(folder)) {
                Files.deleteIfExists(folder);
            }
        } catch (FileSystemException e) {
            throw e;
        } catch (IOException e) {
            throw new FileSystemException(localPath, null, e.getMessage());
        }
    }

    private static String copyToLocal(String url, String name) throws IOException {
        Path target = newLocalFile(name);
        FileService service = FileServiceFactory.getAttachmentFileService();
        if (service.exists(url)) {
            try (InputStream in = service.getInputStream(url)) {
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } else if (new File(url).isFile()) {
            Files.copy(Paths.get(url), target, StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.deleteIfExists(target.getParent());
            throw new IOException("File not found: " + url);
        }
        return target.toString();
    }

    private static Path newLocalFile(String name) throws IOException {
        Path folder = Paths.get(System.getProperty("java.io.tmpdir"), LOCAL_ROOT,
            UUID.randomUUID().toString().replace("-", ""));
        Files.createDirectories(folder);
        return folder.resolve(name);
    }

    /** The last part of a path or URL, without a query string. */
    private static String fileName(String url) {
        String path = url;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        String name = path.substring(path.replace('\\', '/').lastIndexOf('/') + 1);
        return name.isEmpty() ? "file" : name;
    }

    private static boolean isEmptyDir(Path folder) throws IOException {
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(folder)) {
            return !entries.iterator().hasNext();
        }
    }
}
