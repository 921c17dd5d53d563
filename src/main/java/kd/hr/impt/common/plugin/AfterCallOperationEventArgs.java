/*
 * Fired after the save (or delete) operation ran for a group of objects. Plug-ins see the objects
 * and the operation result and may replace the result; success and row errors are taken from the
 * result left here.
 */
package kd.hr.impt.common.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.hr.impt.common.dto.ImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 调用操作后事件参数
 */
@SdkPublic(scriptName = "调用操作后事件参数")
public class AfterCallOperationEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = 5927640815203396021L;

    private transient DynamicObject[] dynamicObjects;

    private transient OperationResult result;

    public AfterCallOperationEventArgs(ImportContext importContext) {
        super(importContext);
    }

    public DynamicObject[] getDynamicObjects() {
        return dynamicObjects;
    }

    public void setDynamicObjects(DynamicObject[] dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }

    public OperationResult getResult() {
        return result;
    }

    public void setResult(OperationResult result) {
        this.result = result;
    }
}
