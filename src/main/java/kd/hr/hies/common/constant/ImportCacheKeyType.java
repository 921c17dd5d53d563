/*
 * Key types of the "hies" app cache. A task's cache entries are named by
 * MethodUtil.getTaskCachePath(taskId, type, key); IMPORT equals OprType.IMPORT.getValue().
 */
package kd.hr.hies.common.constant;

public final class ImportCacheKeyType {

    public static final String IMPORT = "import";

    private ImportCacheKeyType() {
    }
}
