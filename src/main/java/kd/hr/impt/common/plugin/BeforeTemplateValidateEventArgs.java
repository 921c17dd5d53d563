/*
 * Fired before an uploaded file is checked against its template. Plug-ins see the fields found per
 * entity and the local file; they may list fields per entity that the check should skip, or set
 * an error message that ends the check at once.
 */
package kd.hr.impt.common.plugin;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.sdk.annotation.SdkPublic;

/**
 * 模板校验前事件参数
 */
@SdkPublic(scriptName = "模板校验前事件参数")
public class BeforeTemplateValidateEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = 8240115376839926213L;

    private Map<String, Collection<String>> entityFields;

    private String localFilePath;

    /**
     * Entity number to the field keys the template check skips.
     */
    private Map<String, List<String>> ignoreValidateMap = new HashMap<>(4);

    private String errorMsg;

    public BeforeTemplateValidateEventArgs(String extParams) {
        super(extParams);
    }

    public Map<String, Collection<String>> getEntityFields() {
        return entityFields;
    }

    public void setEntityFields(Map<String, Collection<String>> entityFields) {
        this.entityFields = entityFields;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    public Map<String, List<String>> getIgnoreValidateMap() {
        return ignoreValidateMap;
    }

    public void setIgnoreValidateMap(Map<String, List<String>> ignoreValidateMap) {
        this.ignoreValidateMap = ignoreValidateMap;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
