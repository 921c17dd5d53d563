/*
 * Fired after a batch of bills was turned into data objects, before they are saved. Single-entity
 * imports give the objects grouped by name; multi-entity imports give one map per bill (entity
 * number to its objects, plus the bill's "id"). What plug-ins leave here is what gets saved.
 */
package kd.hr.impt.common.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 数据转换为业务对象后事件参数
 */
@SdkPublic(scriptName = "数据转换为业务对象后事件参数")
public class AfterConvertDynamicObjectsEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = 4707352961488320851L;

    private transient List<ImportBillData> importBillDatas;

    private transient Map<String, DynamicObject[]> dynamicObjects;

    private transient Map<String, List<Map<String, Object>>> mutilDynamicObjects;

    public AfterConvertDynamicObjectsEventArgs(ImportContext importContext) {
        super(importContext);
    }

    public List<ImportBillData> getImportBillDatas() {
        return importBillDatas;
    }

    public void setImportBillDatas(List<ImportBillData> importBillDatas) {
        this.importBillDatas = importBillDatas;
    }

    public Map<String, DynamicObject[]> getDynamicObjects() {
        return dynamicObjects;
    }

    public void setDynamicObjects(Map<String, DynamicObject[]> dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }

    public Map<String, List<Map<String, Object>>> getMutilDynamicObjects() {
        return mutilDynamicObjects;
    }

    public void setMutilDynamicObjects(Map<String, List<Map<String, Object>>> mutilDynamicObjects) {
        this.mutilDynamicObjects = mutilDynamicObjects;
    }
}
