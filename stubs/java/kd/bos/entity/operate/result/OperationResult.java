/*
 * Plain stand-in of the host platform: the outcome of an operation (save, delete, ...). The data
 * layer adds the saved records' ids and bill numbers and one ValidationErrorInfo per failing
 * record (which makes the result unsuccessful and lists its pk and data index as errors).
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.entity.validate.ValidationErrorInfo;

public class OperationResult {

    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<Object> billNos = new ArrayList<>();
    private final List<IOperateInfo> allErrorInfo = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<Object> getBillNos() {
        return billNos;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return allErrorInfo;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public void addErrorInfo(ValidationErrorInfo info) {
        allErrorInfo.add(info);
        success = false;
        if (info.getPkValue() != null && !validateResult.getErrorPkIds().contains(info.getPkValue())) {
            validateResult.getErrorPkIds().add(info.getPkValue());
        }
        if (info.getDataEntityIndex() >= 0 && !validateResult.getErrorDataIndexs().contains(info.getDataEntityIndex())) {
            validateResult.getErrorDataIndexs().add(info.getDataEntityIndex());
        }
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + success + ", message=" + message + ", successPkIds=" + successPkIds
            + ", billNos=" + billNos + ", errors=" + allErrorInfo + "}";
    }
}
