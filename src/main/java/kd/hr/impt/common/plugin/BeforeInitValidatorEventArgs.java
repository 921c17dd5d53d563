/*
 * Collects validation handlers before validators are initialised, grouped by ValidatorEnum in a
 * multi-value map so several handlers can share one key. setValidator appends to a key's list
 * rather than replacing it. The two getters return either one key's list or the whole map. The
 * class also carries a flag for disabling the OP validator, a ValidatorEnum stored as
 * disableNextValidator and a two-level map of field names to skip during validation.
 */
package kd.hr.impt.common.plugin;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.hr.hies.common.dto.LinkedMultiValueMap;
import kd.hr.hies.common.dto.MultiValueMap;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "初始化校验器前事件参数")
public class BeforeInitValidatorEventArgs extends ImportBaseEventArgs {


    private static final long serialVersionUID = -1015477740935081291L;
    private MultiValueMap<ValidatorEnum, AbstractValidateHandler> abstractValidateHandler;

    /**
     * Defaults to false, so nothing is disabled unless a plugin sets it.
     */
    private boolean disableOPValidator;

    private ValidatorEnum disableNextValidator;

    //导入忽略校验字段
    private ConcurrentHashMap<String,ConcurrentHashMap<String,Set<String>>> ignoreValidateField = new ConcurrentHashMap<>();

    public BeforeInitValidatorEventArgs(final ImportContext importContext) {
        super(importContext);
        // The map is created here, so setValidator can be called straight after construction.
        abstractValidateHandler = new LinkedMultiValueMap<>();
    }

    /**
     * Despite the set prefix, this adds validateHandler to the list under validatorEnum; earlier
     * handlers under that key stay in place.
     */
    public void setValidator(ValidatorEnum validatorEnum, AbstractValidateHandler validateHandler) {
        abstractValidateHandler.add(validatorEnum,validateHandler);
    }

    public List<AbstractValidateHandler> getAbstractValidateHandler(ValidatorEnum validatorEnum) {
        return abstractValidateHandler.get(validatorEnum);
    }

    public MultiValueMap<ValidatorEnum, AbstractValidateHandler> getAbstractValidateHandler() {
        return abstractValidateHandler;
    }

    public boolean getDisableOPValidator() {
        return disableOPValidator;
    }

    public void setDisableOPValidator(boolean disableOPValidator) {
        this.disableOPValidator = disableOPValidator;
    }

    public ValidatorEnum getDisableNextValidator() {
        return disableNextValidator;
    }

    public void setDisableNextValidator(ValidatorEnum disableNextValidator) {
        this.disableNextValidator = disableNextValidator;
    }

    public ConcurrentHashMap<String, ConcurrentHashMap<String, Set<String>>> getIgnoreValidateField() {
        return ignoreValidateField;
    }

    public void setIgnoreValidateField(ConcurrentHashMap<String, ConcurrentHashMap<String, Set<String>>> ignoreValidateField) {
        this.ignoreValidateField = ignoreValidateField;
    }
}
