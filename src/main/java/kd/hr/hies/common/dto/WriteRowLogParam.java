/*
 * One row error to be written to the import log: the sheet, the bill's first and last Excel row,
 * the row the error belongs to, the error type and the message.
 */
package kd.hr.hies.common.dto;

public class WriteRowLogParam {

    private final String sheetName;

    private final int startIndex;

    private final int endIndex;

    private final int errorIndex;

    private final int errorType;

    private final String msg;

    public WriteRowLogParam(String sheetName, int startIndex, int endIndex, int errorIndex, int errorType,
        String msg) {
        this.sheetName = sheetName;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.errorIndex = errorIndex;
        this.errorType = errorType;
        this.msg = msg;
    }

    public String getSheetName() {
        return sheetName;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public int getErrorIndex() {
        return errorIndex;
    }

    public int getErrorType() {
        return errorType;
    }

    public String getMsg() {
        return msg;
    }
}
