/*
 * Fired after an uploaded file was checked against its template. Plug-ins see the fields found per
 * entity and the check's error message, and may replace or clear the message.
 */
package kd.hr.impt.common.plugin;

import java.util.Collection;
import java.util.Map;

import kd.sdk.annotation.SdkPublic;

/**
 * 模板校验后事件参数
 */
@SdkPublic(scriptName = "模板校验后事件参数")
public class AfterTemplateValidateEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = -6016842237340851637L;

    private Map<String, Collection<String>> entityFields;

    private String errorMsg;

    public AfterTemplateValidateEventArgs(String extParams) {
        super(extParams);
    }

    public Map<String, Collection<String>> getEntityFields() {
        return entityFields;
    }

    public void setEntityFields(Map<String, Collection<String>> entityFields) {
        this.entityFields = entityFields;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
