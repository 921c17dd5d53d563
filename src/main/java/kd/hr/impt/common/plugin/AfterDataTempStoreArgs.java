/*
 * Fired once every validated bill has been written to temporary storage (serial mode and
 * multi-sheet relation imports). Plug-ins get the stored rows per sheet (columns seq, data and the
 * relation fields), the entity-to-sheet map and the import log.
 */
package kd.hr.impt.common.plugin;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportLog;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 数据包临时存储后事件参数
 */
@SdkPublic(scriptName = "数据包临时存储后事件参数")
public class AfterDataTempStoreArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = 3367107250917218706L;

    private transient Map<String, DataSet> datas;

    private Map<String, String> entitySheetMap;

    private transient ImportLog importLog;

    public AfterDataTempStoreArgs(ImportContext importContext) {
        super(importContext);
    }

    public Map<String, DataSet> getDatas() {
        return datas;
    }

    @SdkInternal
    public void setDatas(Map<String, DataSet> datas) {
        this.datas = datas;
    }

    public Map<String, String> getEntitySheetMap() {
        return entitySheetMap;
    }

    @SdkInternal
    public void setEntitySheetMap(Map<String, String> entitySheetMap) {
        this.entitySheetMap = entitySheetMap;
    }

    public ImportLog getImportLog() {
        return importLog;
    }

    public void setImportLog(ImportLog importLog) {
        this.importLog = importLog;
    }
}
