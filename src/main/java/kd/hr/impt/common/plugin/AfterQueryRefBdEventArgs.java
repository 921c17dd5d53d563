/*
 * Event argument bean for after referenced base data is queried. The constructor passes the extra
 * parameters, the base-data name and the fetched DynamicObject array to
 * BaseAfterQueryRefBdEventArgs. The only field added here is billDataList, which names the bills
 * involved.
 */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hies.common.plugin.BaseAfterQueryRefBdEventArgs;
import kd.hr.impt.common.dto.ImportBillData;
import kd.sdk.annotation.SdkPublic;

/**
 * 基础资料查询后事件参数
 */
@SdkPublic(scriptName = "F7基础资料查询后事件参数")
public class AfterQueryRefBdEventArgs extends BaseAfterQueryRefBdEventArgs {

    private static final long serialVersionUID = -9188081059653217616L;

    /**
     * Null until setBillDataList is called; the setter stores the caller's list without copying
     * it.
     */
    private List<ImportBillData> billDataList;

    public List<ImportBillData> getBillDataList() {
        return billDataList;
    }

    public void setBillDataList(List<ImportBillData> billDataList) {
        this.billDataList = billDataList;
    }

    /**
     * Every argument is passed unchanged to the base class; nothing is stored in this class.
     */
    public AfterQueryRefBdEventArgs(String extParams, String baseDataName, DynamicObject[] datas) {
        super(extParams, baseDataName, datas);
    }
}
