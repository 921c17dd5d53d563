/*
 * Passes the batch of ImportBillData about to be validated to plugins before validation, together
 * with four lookup maps keyed by strings. The list is given at construction and can be replaced
 * with setBillDatas. The maps start null and hold only what their setters receive. Getters return
 * the stored references, so a plugin that edits the returned list or maps changes what the caller
 * sees.
 */
package kd.hr.impt.common.plugin;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * @description 数据校验前事件参数
 */
@SdkPublic(scriptName = "数据校验前事件参数")
@ExcludeFromJacocoGeneratedReport
public class BeforeValidateEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = -3518582724481334797L;

    private List<ImportBillData> billDatas;

    private Map<String, Map<String, String>> f7ExtFieldUseKeyMap;

    private Map<String, Map<String, String>> f7ExtUniqueValMap;

    /**
     * Three levels of string keys ending in string values, one level deeper than
     * f7ExtUniqueValMap.
     */
    private Map<String, Map<String, Map<String, String>>> f7ExtUniqueValFieldMap;

    private Map<String, String> entityExtUniqueValMap;

    public BeforeValidateEventArgs(final ImportContext importContext,
                                   final List<ImportBillData> billDatas) {
        super(importContext);
        // The list is stored as given, not copied, so the caller and any plugin share the same
        // list.
        this.billDatas = billDatas;
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }

    public void setBillDatas(List<ImportBillData> billDatas) {
        this.billDatas = billDatas;
    }

    public Map<String, Map<String, String>> getF7ExtFieldUseKeyMap() {
        return f7ExtFieldUseKeyMap;
    }

    public void setF7ExtFieldUseKeyMap(Map<String, Map<String, String>> f7ExtFieldUseKeyMap) {
        this.f7ExtFieldUseKeyMap = f7ExtFieldUseKeyMap;
    }

    public Map<String, Map<String, String>> getF7ExtUniqueValMap() {
        return f7ExtUniqueValMap;
    }

    public void setF7ExtUniqueValMap(Map<String, Map<String, String>> f7ExtUniqueValMap) {
        this.f7ExtUniqueValMap = f7ExtUniqueValMap;
    }

    public Map<String, Map<String, Map<String, String>>> getF7ExtUniqueValFieldMap() {
        return f7ExtUniqueValFieldMap;
    }

    public void setF7ExtUniqueValFieldMap(Map<String, Map<String, Map<String, String>>> f7ExtUniqueValFieldMap) {
        this.f7ExtUniqueValFieldMap = f7ExtUniqueValFieldMap;
    }

    public Map<String, String> getEntityExtUniqueValMap() {
        return entityExtUniqueValMap;
    }

    public void setEntityExtUniqueValMap(Map<String, String> entityExtUniqueValMap) {
        this.entityExtUniqueValMap = entityExtUniqueValMap;
    }
}
