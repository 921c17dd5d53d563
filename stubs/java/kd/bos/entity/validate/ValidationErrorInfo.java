/*
 * Plain stand-in of the host platform: why an operation refused a record: its pk, its index in
 * the submitted array, the entity (main or entry) key, the row index within that entry and the
 * message.
 */
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.IOperateInfo;

public class ValidationErrorInfo implements IOperateInfo {

    private Object pkValue;
    private int dataEntityIndex = -1;
    private String entityKey;
    private int rowIndex;
    private String message;

    public ValidationErrorInfo() {
    }

    public ValidationErrorInfo(Object pkValue, String entityKey, int rowIndex, String message) {
        this.pkValue = pkValue;
        this.entityKey = entityKey;
        this.rowIndex = rowIndex;
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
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

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return entityKey + "[" + pkValue + "," + rowIndex + "]: " + message;
    }
}
