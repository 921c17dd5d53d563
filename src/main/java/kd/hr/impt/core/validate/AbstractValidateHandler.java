/*
 * Base of every import validation handler, built-in or supplied by a plug-in. A handler checks a
 * batch of bills and writes row errors into the import log; its role decides where it runs within
 * its validator slot. A handler flagged with disableNextValidate makes the validation manager drop
 * the bills that have errors right after it, so later handlers see only clean bills.
 */
package kd.hr.impt.core.validate;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;

/**
 * 导入校验处理器
 */
public abstract class AbstractValidateHandler {

    private boolean disableNextValidate;

    /**
     * Checks the bills and writes one row error per problem into the import log.
     */
    public abstract void validate(List<ImportBillData> dataList, ImportLog importLog);

    /**
     * The handler's role in its slot; null is rejected by the validation manager.
     */
    public abstract ValidatorOrderEnum setValidatorRole();

    public ValidatorOrderEnum getValidatorOrderEnum() {
        return setValidatorRole();
    }

    public boolean isDisableNextValidate() {
        return disableNextValidate;
    }

    public void setDisableNextValidate(boolean disableNextValidate) {
        this.disableNextValidate = disableNextValidate;
    }
}
