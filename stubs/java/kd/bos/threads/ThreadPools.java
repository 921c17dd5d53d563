/* Plain stand-in of the host platform: creates thread pools and runs one-off tasks on their own thread. */
package kd.bos.threads;

import kd.bos.context.RequestContext;

public class ThreadPools {

    private ThreadPools() {
    }

    // The core size is not kept apart: every task up to the maximum gets its own thread.
    public static ThreadPool newCachedThreadPool(String name, int coreThreads, int maxThreads) {
        return new ThreadPool(name, Math.max(coreThreads, maxThreads));
    }

    public static ThreadPool newFixedThreadPool(String name, int threads) {
        return new ThreadPool(name, threads);
    }

    public static void executeOnce(String name, final Runnable task) {
        final RequestContext rc = RequestContext.get();
        new Thread(() -> {
            RequestContext.set(rc);
            task.run();
        }, name).start();
    }
}
