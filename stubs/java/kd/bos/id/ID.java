/* Plain stand-in of the host platform: unique, increasing, positive long ids (thread-safe). */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    private static final AtomicLong LAST = new AtomicLong(System.currentTimeMillis() * 1000L);

    public static long genLongId() {
        return LAST.incrementAndGet();
    }
}
