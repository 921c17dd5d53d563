/*
 * Disk store for compressed base data records: each entry is one file in a private temporary
 * folder, found again by its key. Counts and sizes are kept for the import's performance log;
 * close() deletes the folder.
 */
package kd.hr.hies.common.cache;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

public class EHcacheDiskCacheManager {

    private final Path directory;

    private final Map<String, Path> index = new ConcurrentHashMap<>();

    private final AtomicInteger cacheCount = new AtomicInteger();

    private final AtomicInteger cacheSize = new AtomicInteger();

    public EHcacheDiskCacheManager() throws IOException {
        this.directory = Files.createTempDirectory("hies-diskcache");
    }

    /** Stores the bytes under the key, replacing an earlier entry. */
    public void put(String key, byte[] bytes) {
        Path file = index.computeIfAbsent(key, k -> directory.resolve("e" + cacheCount.incrementAndGet()));
        try {
            Files.write(file, bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        cacheSize.addAndGet(bytes.length);
    }

    /** The bytes stored under the key, or null. */
    public byte[] getByte(String key) {
        Path file = index.get(key);
        if (file == null) {
            return null;
        }
        try {
            return Files.readAllBytes(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Number of entries stored. */
    public AtomicInteger getCacheCount() {
        return cacheCount;
    }

    /** Bytes written. */
    public AtomicInteger getCacheSize() {
        return cacheSize;
    }

    public long getDirectoryFileCount() {
        File[] files = directory.toFile().listFiles();
        return files == null ? 0 : files.length;
    }

    /** Bytes the folder holds on disk. */
    public long getDirectorySize() {
        File[] files = directory.toFile().listFiles();
        long size = 0;
        if (files != null) {
            for (File file : files) {
                size += file.length();
            }
        }
        return size;
    }

    /** Deletes every entry and the folder. */
    public void close() {
        index.clear();
        if (!Files.exists(directory)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(directory)) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
