/*
 * Outcome of a finished import task: SUCCESS when every bill was saved, FAIL otherwise.
 * getValue() is the code stored in the task record.
 */
package kd.hr.hies.common.enu;

public enum TaskResult {

    SUCCESS("1"),
    FAIL("0");

    private final String value;

    TaskResult(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
