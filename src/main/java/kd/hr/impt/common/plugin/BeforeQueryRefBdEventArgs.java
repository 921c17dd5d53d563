/*
 * Fired before referenced base data or bills are queried, both while a template is generated and
 * while an import matches F7 cells. Beside the query settings of its base, it tells plug-ins the
 * import context, the bills of the batch and the source conditions of the values being matched.
 */
package kd.hr.impt.common.plugin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.hr.hies.common.plugin.BaseBeforeQueryRefBdEventArgs;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImptPluginContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 基础资料查询前事件参数
 */
@SdkPublic(scriptName = "F7基础资料查询前事件参数")
public class BeforeQueryRefBdEventArgs extends BaseBeforeQueryRefBdEventArgs {

    private static final long serialVersionUID = 1839451165432019544L;

    private ImptPluginContext context;

    private transient List<ImportBillData> billDataList;

    private transient List<Map<String, Object>> sourceCondition;

    public BeforeQueryRefBdEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams) {
        super(extParams, customParams);
    }

    public ImptPluginContext getContext() {
        return context;
    }

    public void setContext(ImptPluginContext context) {
        this.context = context;
    }

    public List<ImportBillData> getBillDataList() {
        return billDataList;
    }

    public void setBillDataList(List<ImportBillData> billDataList) {
        this.billDataList = billDataList;
    }

    public List<Map<String, Object>> getSourceCondition() {
        return sourceCondition;
    }

    public void setSourceCondition(List<Map<String, Object>> sourceCondition) {
        this.sourceCondition = sourceCondition;
    }
}
