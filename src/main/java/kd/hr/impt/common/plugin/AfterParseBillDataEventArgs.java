/*
 * Event argument bean passed after one bill's raw data is parsed. The constructor sets the
 * ImportContext and the parsed ImportBillData. splitBillData is a separate list, null until a
 * caller sets it, which can hold further bills for the same event.
 */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 原始数据解析后事件
 */
@SdkPublic(scriptName = "原始数据解析后事件参数")
@ExcludeFromJacocoGeneratedReport
public class AfterParseBillDataEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = 8739368465488597475L;

    private ImportBillData data;

    /**
     * Stays null unless setSplitBillData is called; readers must allow for null as well as for an
     * empty list.
     */
    private List<ImportBillData> splitBillData;

    public ImportBillData getData() {
        return data;
    }

    public void setData(ImportBillData data) {
        this.data = data;
    }

    public List<ImportBillData>  getSplitBillData() {
        return splitBillData;
    }
    public void setSplitBillData(List<ImportBillData>  splitBillData) {
        this.splitBillData = splitBillData;
    }

    /**
     * The context goes to ImportBaseEventArgs and data is stored directly, so getData returns the
     * same object passed in here.
     */
    public AfterParseBillDataEventArgs(ImportContext context,ImportBillData data) {
        super(context);
        this.data = data;
    }
}
