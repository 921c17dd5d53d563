/*
 * Plain stand-in of the host platform: a named executor that runs up to its maximum number of tasks
 * at once (one thread per task, idle threads end after a while) and queues the rest. Each task runs
 * under the RequestContext of the thread that submitted it. close() lets queued and running tasks
 * finish and refuses new ones.
 */
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class ThreadPool {

    private final ThreadPoolExecutor executor;

    ThreadPool(final String name, int maxThreads) {
        final AtomicInteger seq = new AtomicInteger();
        int max = Math.max(1, maxThreads);
        executor = new ThreadPoolExecutor(max, max, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
            r -> new Thread(r, name + "-" + seq.incrementAndGet()));
        executor.allowCoreThreadTimeOut(true);
    }

    public <T> Future<T> submit(final Callable<T> task) {
        final RequestContext rc = RequestContext.get();
        return executor.submit(() -> {
            RequestContext old = RequestContext.get();
            RequestContext.set(rc);
            try {
                return task.call();
            } finally {
                RequestContext.set(old);
            }
        });
    }

    public void close() {
        executor.shutdown();
    }
}
