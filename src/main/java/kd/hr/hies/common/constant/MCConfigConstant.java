/*
 * Tuning values of the import job. Each value has a plain default and can be overridden by a system
 * property of the same name (e.g. -Dhies.import.queueSize=2000).
 */
package kd.hr.hies.common.constant;

public final class MCConfigConstant {

    private MCConfigConstant() {
    }

    /** Capacity of each queue between the import stages. */
    public static int getQueueSize() {
        return Integer.getInteger("hies.import.queueSize", 1000);
    }

    /** Maximum threads of one import stage (validation or instore). */
    public static int getWorkerMaxThread() {
        return Integer.getInteger("hies.import.workerMaxThread", 4);
    }

    /** Largest number of records saved by one operation call. */
    public static int getCallOpMaxBatchSize() {
        return Integer.getInteger("hies.import.callOpMaxBatchSize", 500);
    }

    /** Distinct base data values kept on the heap per field before the off-heap cache is used. */
    public static int getF7CacheMaxCount() {
        return Integer.getInteger("hies.import.f7CacheMaxCount", 1000000);
    }

    /** Above this number of base data fields a template is generated as a background task. */
    public static int getMaxF7CountForTplDownload() {
        return Integer.getInteger("hies.import.maxF7CountForTplDownload", 10);
    }

    /**
     * Standard cost in milliseconds of one operation call, used to size the instore batches. It is
     * kept within 1000..30000.
     */
    public static Integer getStandExpense() {
        int value = Integer.getInteger("hies.import.standExpense", 5000);
        return Math.max(1000, Math.min(30000, value));
    }
}
