/*
 * Operation type of an import/export task; getValue() is the text stored with the task and used
 * in cache keys ("import" equals ImportCacheKeyType.IMPORT).
 */
package kd.hr.hies.common.enu;

public enum OprType {

    IMPORT("import"),
    EXPORT("export");

    private final String value;

    OprType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
