/*
 * Fired before the save (or delete) operation is called for a group of objects. Plug-ins may
 * replace the objects and, per entity number, the operation key and its options; the call uses
 * what is left here. Single-entity calls pass data objects, multi-entity calls one map per bill,
 * so the objects are held as a plain array and handed back in the caller's element type.
 */
package kd.hr.impt.common.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 调用操作前事件参数
 */
@SdkPublic(scriptName = "调用操作前事件参数")
public class BeforeCallOperationEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = -7360263394071412291L;

    private String groupName;

    private transient List<ImportBillData> importBillDatas;

    private transient Object[] dynamicObjects;

    private Map<String, String> submitOPs;

    private transient Map<String, OperateOption> operateOptions;

    public BeforeCallOperationEventArgs(ImportContext importContext) {
        super(importContext);
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public List<ImportBillData> getImportBillDatas() {
        return importBillDatas;
    }

    public void setImportBillDatas(List<ImportBillData> importBillDatas) {
        this.importBillDatas = importBillDatas;
    }

    /**
     * Returns the array as it was set, typed as the caller expects, e.g. DynamicObject[] for a
     * single-entity call.
     */
    @SuppressWarnings("unchecked")
    public <T> T[] getDynamicObjects() {
        return (T[]) dynamicObjects;
    }

    public void setDynamicObjects(Object[] dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }

    public Map<String, String> getSubmitOPs() {
        return submitOPs;
    }

    public void setSubmitOPs(Map<String, String> submitOPs) {
        this.submitOPs = submitOPs;
    }

    public Map<String, OperateOption> getOperateOptions() {
        return operateOptions;
    }

    public void setOperateOptions(Map<String, OperateOption> operateOptions) {
        this.operateOptions = operateOptions;
    }
}
