/*
 * Holds what plugins receive after import data that must be re-sorted has been written to
 * temporary storage. It carries per-key DataSets, an entity-to-sheet string map, the sort result,
 * an error map, unique-key field lists and the import log. The framework fills entitySheetMap and
 * datas through the SdkInternal setters. The other fields have public setters, so a plugin can
 * replace them. Every field starts null, and getters return the stored reference, so edits to a
 * returned map are seen by every holder of that map.
 */
package kd.hr.impt.common.plugin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportLog;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

// 需重排序数据包临时存储后事件参数
@SdkPublic(scriptName = "需重排序数据包临时存储后事件参数")
@ExcludeFromJacocoGeneratedReport
public class AfterSortDataTempStoreArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = -531156960410140639L;

    private Map<String, String> entitySheetMap;

    private Map<String, DataSet> datas;

    /**
     * Declared as LinkedHashMap rather than Map, so a replacement passed to setSortResult must
     * also be a LinkedHashMap and keeps its keys in insertion order.
     */
    private LinkedHashMap<String, List<List<Integer>>> sortResult;

    private Map<String, String> errorMap;

    private Map<String, List<String>> fieldUniqueKeyListMap;

    private ImportLog importLog;

    public AfterSortDataTempStoreArgs(final ImportContext importContext) {
        super(importContext);
    }

    public Map<String, DataSet> getDatas() {
        return datas;
    }

    public Map<String, String> getEntitySheetMap() {
        return entitySheetMap;
    }

    @SdkInternal
    public void setEntitySheetMap(Map<String, String> entitySheetMap) {
        this.entitySheetMap = entitySheetMap;
    }

    @SdkInternal
    public void setDatas(Map<String, DataSet> datas) {
        this.datas = datas;
    }

    public LinkedHashMap<String, List<List<Integer>>> getSortResult() {
        return sortResult;
    }

    public void setSortResult(LinkedHashMap<String, List<List<Integer>>> sortResult) {
        this.sortResult = sortResult;
    }

    public Map<String, String> getErrorMap() {
        return errorMap;
    }

    public void setErrorMap(Map<String, String> errorMap) {
        this.errorMap = errorMap;
    }

    public Map<String, List<String>> getFieldUniqueKeyListMap() {
        return fieldUniqueKeyListMap;
    }

    public void setFieldUniqueKeyListMap(Map<String, List<String>> fieldUniqueKeyListMap) {
        this.fieldUniqueKeyListMap = fieldUniqueKeyListMap;
    }

    public ImportLog getImportLog() {
        return importLog;
    }

    public void setImportLog(ImportLog importLog) {
        this.importLog = importLog;
    }
}
