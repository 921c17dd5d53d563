/*
 * Fired before the stored records matching a batch are loaded to decide between new and update.
 * Plug-ins may change the per-row filters and the common filters; the load uses the values left
 * here.
 */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 加载实体数据前事件参数
 */
@SdkPublic(scriptName = "加载实体数据前事件参数")
public class BeforeLoadEntityEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = 6634792163452807197L;

    private transient List<ImportBillData> billDatas;

    private transient List<QFilter> qFilters;

    private transient List<QFilter> commonFilters;

    public BeforeLoadEntityEventArgs(ImportContext importContext) {
        super(importContext);
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }

    public void setBillDatas(List<ImportBillData> billDatas) {
        this.billDatas = billDatas;
    }

    public List<QFilter> getqFilters() {
        return qFilters;
    }

    public void setqFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public List<QFilter> getCommonFilters() {
        return commonFilters;
    }

    public void setCommonFilters(List<QFilter> commonFilters) {
        this.commonFilters = commonFilters;
    }
}
