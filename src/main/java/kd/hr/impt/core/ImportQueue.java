/*
 * A named, bounded queue linking two stages of one import run. Stages drain it in batches and
 * offer to it with a timeout; putOnce offers without waiting so a caller can flush a full queue
 * and try again. Every offer made here is counted in the run's monitor under the queue's name.
 */
package kd.hr.impt.core;

import java.util.concurrent.LinkedBlockingQueue;

import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.monitor.Monitor;

/**
 * 导入队列
 */
public class ImportQueue<T> {

    private final String name;

    private final LinkedBlockingQueue<T> queue;

    private final ImportStart importStart;

    public ImportQueue(String name, LinkedBlockingQueue<T> queue, ImportStart importStart) {
        this.name = name;
        this.queue = queue;
        this.importStart = importStart;
    }

    public String getName() {
        return name;
    }

    public LinkedBlockingQueue<T> getQueue() {
        return queue;
    }

    /**
     * Offers the item once without waiting; false means the queue is full.
     */
    public boolean putOnce(T data) {
        boolean result = queue.offer(data);
        Monitor monitor = importStart == null ? null : importStart.getMonitor();
        if (monitor != null) {
            monitor.addQueueStatistics(name, result ? 1 : 0, result ? queue.size() : -1);
        }
        return result;
    }
}
