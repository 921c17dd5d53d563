/*
 * Carries the import log and a needReport flag before the error report is generated. needReport is
 * false until setNeedReport changes it, and the implicit constructor uses the base class's
 * no-argument constructor.
 */
package kd.hr.impt.common.plugin;

import kd.hr.impt.common.dto.ImportLog;
import kd.sdk.annotation.SdkPublic;

/**
 *@Description 生成错误报告前事件参数
 */
@SdkPublic(scriptName = "生成错误报告前事件参数")
public class BeforeGenReportEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = -5938073051408389134L;

    private ImportLog importLog;

    private boolean needReport;

    public ImportLog getImportLog() {
        return importLog;
    }

    public void setImportLog(ImportLog importLog) {
        this.importLog = importLog;
    }

    public boolean isNeedReport() {
        return needReport;
    }

    public void setNeedReport(boolean needReport) {
        this.needReport = needReport;
    }

}
