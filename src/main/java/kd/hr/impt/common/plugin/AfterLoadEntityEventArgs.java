/*
 * Fired after the stored records matching a batch were loaded. Plug-ins may change the loaded
 * arrays; the matching of rows against stored records uses the arrays left here.
 */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 加载实体数据后事件参数
 */
@SdkPublic(scriptName = "加载实体数据后事件参数")
public class AfterLoadEntityEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = -3420911548791135524L;

    private transient List<ImportBillData> billDatas;

    private transient List<DynamicObject[]> listDys;

    public AfterLoadEntityEventArgs(ImportContext importContext) {
        super(importContext);
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }

    public void setBillDatas(List<ImportBillData> billDatas) {
        this.billDatas = billDatas;
    }

    public List<DynamicObject[]> getListDys() {
        return listDys;
    }

    public void setListDys(List<DynamicObject[]> listDys) {
        this.listDys = listDys;
    }
}
