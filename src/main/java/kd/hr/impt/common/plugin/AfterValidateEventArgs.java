/*
 * Fired after a batch of bills was validated, before the bills with errors are dropped and the
 * rest move on. Plug-ins get the batch itself, so changes to the bills are kept.
 */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 数据校验后事件参数
 */
@SdkPublic(scriptName = "数据校验后事件参数")
public class AfterValidateEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = -2904178335140576630L;

    private transient List<ImportBillData> billDatas;

    public AfterValidateEventArgs(ImportContext importContext, List<ImportBillData> billDatas) {
        super(importContext);
        this.billDatas = billDatas;
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }

    public void setBillDatas(List<ImportBillData> billDatas) {
        this.billDatas = billDatas;
    }
}
