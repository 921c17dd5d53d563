/*
 * Plain stand-in of the host platform: why an operation refused a record: its pk, its index in
 * the submitted array, the entity (main or entry) key, the row index within that entry and the
 * message.
 */
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.IOperateInfo;

public class ValidationErrorInfo implements IOperateInfo {

    private final Object pkValue;
    private int dataEntityIndex = -1;
    private final String entityKey;
    private final int rowIndex;
    private final String message;

    public ValidationErrorInfo(Object pkValue, String entityKey, int rowIndex, String message) {
        this.pkValue = pkValue;
        this.entityKey = entityKey;
        this.rowIndex = rowIndex;
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public void setDataEntityIndex(int dataEntityIndex) {
        this.dataEntityIndex = dataEntityIndex;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return entityKey + "[" + pkValue + "," + rowIndex + "]: " + message;
    }
}
