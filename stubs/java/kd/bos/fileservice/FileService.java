/*
 * Plain stand-in of the host platform: a file store on a local folder, the system property
 * "kd.fileservice.dir" or else "<java.io.tmpdir>/kd-fileservice". A path such as "/t1/a1/x.xlsx"
 * names the file x.xlsx under the folder t1/a1 of the store.
 */
package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

public class FileService {

    FileService() {
    }

    // Stores the item's content at its path (a new path under "attachment/" when none is given)
    // and returns that path.
    public String upload(FileItem item) {
        String path = item.path;
        if (path == null || path.isEmpty()) {
            path = "/attachment/" + UUID.randomUUID() + "/" + new File(item.fileName).getName();
        }
        Path target = resolve(path);
        try {
            Files.createDirectories(target.getParent());
            Files.copy(item.in, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(resolve(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean exists(String path) {
        return Files.isRegularFile(resolve(path));
    }

    public void delete(String path) {
        try {
            Files.deleteIfExists(resolve(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Path resolve(String path) {
        Path root = Paths.get(System.getProperty("kd.fileservice.dir",
            new File(System.getProperty("java.io.tmpdir"), "kd-fileservice").getPath())).toAbsolutePath().normalize();
        String rel = path.replace('\\', '/').replaceFirst("^/+", "");
        Path file = root.resolve(rel).normalize();
        if (!file.startsWith(root)) {
            throw new IllegalArgumentException("Path outside the file store: " + path);
        }
        return file;
    }
}
