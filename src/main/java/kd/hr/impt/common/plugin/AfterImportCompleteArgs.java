/*
 * Event argument bean holding completion counters for an import task: whether row statistics were
 * enabled, total and finished row counts, and planned, finished and successful bill counts for
 * both import and validation. It only stores values set by its caller and is excluded from the
 * Jacoco coverage report. The constructor passes the ImportContext to ImportBaseEventArgs.
 */
package kd.hr.impt.common.plugin;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.impt.common.dto.ImportContext;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "导入任务完成后事件参数")
@ExcludeFromJacocoGeneratedReport
public class AfterImportCompleteArgs extends ImportBaseEventArgs {
    private static final long serialVersionUID = -5938073051408389134L;

    /**
     * A primitive defaulting to false, so it stays false unless the caller sets it.
     */
    private boolean enableRowStatistics;

    /**
     * Every counter is a primitive int defaulting to 0, so a counter that was never set cannot be
     * told apart from a real count of zero.
     */
    private int totalRowCount;

    /**
     * Nothing here checks that finished or successful counts stay within the totals. A caller that
     * needs finished <= total must make sure of it when setting the values.
     */
    private int finishedRowCount;
    // 计划导入单据数量
    private int totalBillCount;
    // 完成导入单据数量
    private int finishedBillCount;
    // 成功导入单据数量
    private int successedBillCount;
    // 完成校验单据数量
    private int finishedValidateBillCount;
    // 成功校验单据数量
    private int successedValidateBillCount;

    public AfterImportCompleteArgs(ImportContext context) {
        super(context);
    }

    public boolean isEnableRowStatistics() {
        return enableRowStatistics;
    }

    public void setEnableRowStatistics(boolean enableRowStatistics) {
        this.enableRowStatistics = enableRowStatistics;
    }

    public int getTotalRowCount() {
        return totalRowCount;
    }

    public void setTotalRowCount(int totalRowCount) {
        this.totalRowCount = totalRowCount;
    }

    public int getFinishedRowCount() {
        return finishedRowCount;
    }

    public void setFinishedRowCount(int finishedRowCount) {
        this.finishedRowCount = finishedRowCount;
    }

    public int getTotalBillCount() {
        return totalBillCount;
    }

    public void setTotalBillCount(int totalBillCount) {
        this.totalBillCount = totalBillCount;
    }

    public int getFinishedBillCount() {
        return finishedBillCount;
    }

    public void setFinishedBillCount(int finishedBillCount) {
        this.finishedBillCount = finishedBillCount;
    }

    public int getSuccessedBillCount() {
        return successedBillCount;
    }

    public void setSuccessedBillCount(int successedBillCount) {
        this.successedBillCount = successedBillCount;
    }

    public int getFinishedValidateBillCount() {
        return finishedValidateBillCount;
    }

    public void setFinishedValidateBillCount(int finishedValidateBillCount) {
        this.finishedValidateBillCount = finishedValidateBillCount;
    }

    public int getSuccessedValidateBillCount() {
        return successedValidateBillCount;
    }

    public void setSuccessedValidateBillCount(int successedValidateBillCount) {
        this.successedValidateBillCount = successedValidateBillCount;
    }
}
