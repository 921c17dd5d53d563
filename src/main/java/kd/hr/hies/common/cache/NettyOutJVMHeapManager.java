/*
 * Off-heap store for serialized base data records that no longer fit the heap cache. Texts are
 * appended as UTF-8 bytes to one direct buffer; put returns the (position, length) handle that get
 * reads back. When the buffer is full put returns null and the caller keeps the text elsewhere.
 */
package kd.hr.hies.common.cache;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import kd.hr.hies.common.dto.Pair;

public class NettyOutJVMHeapManager {

    /** Buffer capacity in bytes; system property hies.import.outJVMHeapSize, default 64 MB. */
    private static final int CAPACITY = Integer.getInteger("hies.import.outJVMHeapSize", 64 * 1024 * 1024);

    private ByteBuffer buffer = ByteBuffer.allocateDirect(CAPACITY);

    private int putPos;

    public synchronized Pair<Integer, Integer> put(String text) {
        if (buffer == null) {
            return null;
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (putPos + bytes.length > buffer.capacity()) {
            return null;
        }
        ByteBuffer target = buffer.duplicate();
        target.position(putPos);
        target.put(bytes);
        Pair<Integer, Integer> handle = new Pair<>(putPos, bytes.length);
        putPos += bytes.length;
        return handle;
    }

    public synchronized String get(Pair handle) {
        if (buffer == null || handle == null) {
            return null;
        }
        int pos = (Integer) handle.getFirst();
        int len = (Integer) handle.getSecond();
        byte[] bytes = new byte[len];
        ByteBuffer source = buffer.duplicate();
        source.position(pos);
        source.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Bytes used so far. */
    public synchronized int getPutPos() {
        return putPos;
    }

    /** Drops the buffer; later puts return null. */
    public synchronized void release() {
        buffer = null;
        putPos = 0;
    }
}
