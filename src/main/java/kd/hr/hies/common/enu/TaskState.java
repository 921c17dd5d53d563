/*
 * Life-cycle state of an import task record: waiting, running, finished, or terminated by the
 * user or the system. getValue() is the code stored in the task record.
 */
package kd.hr.hies.common.enu;

public enum TaskState {

    WAITING("0"),
    RUNNING("1"),
    FINISHED("2"),
    TERMINATED("3");

    private final String value;

    TaskState(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
