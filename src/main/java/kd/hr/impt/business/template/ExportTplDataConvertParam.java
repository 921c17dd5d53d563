/*
 * Carries the inputs and running state of one template data conversion in a single mutable object,
 * so that a converter can receive everything through one parameter. The constructor fills the
 * source rows, writer format, sheet styles, template record, field control rules, main org, the
 * fillParentDta flag and the user format. Row counters, column start, sensitive args, the main and
 * parent row maps, lastPkId and the entity-data flag start at Java defaults and are set later
 * through setters. Every getter returns the stored reference itself, so changes made to a returned
 * array or map are seen by every other holder of this object.
 */
package kd.hr.impt.business.template;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.permission.api.FieldControlRules;
import kd.hr.hies.business.export.ExportDataWriterFormat;
import kd.hr.hies.business.export.ExportSheetStyle;

/**
 * 参数
 */
public class ExportTplDataConvertParam {

    /**
     * Both counters start at 0 and change only through their setters; nothing here advances them,
     * so the code driving the conversion owns how they progress.
     */
    private int currentRow;
    private int rowNo;
    private int startColumnNo; // 开始的列号
    private DynamicObject[] datas;
    private ExportDataWriterFormat dataWriterFormat;
    private ExportSheetStyle styles;
    private DynamicObject templateData;
    /**
     * Not set by the constructor, so it stays null until setSensitiveArgs is called.
     */
    private SensitiveArgs sensitiveArgs;
    /**
     * Held as given; the condition-template path in TplConditionDataDownHelper builds this object
     * with null for both fieldControlRules and mainOrg.
     */
    private FieldControlRules fieldControlRules;
    private String mainOrg;

    /**
     * Kept under this spelling by isFillParentDta and setFillParentDta; the condition-template
     * path passes false.
     */
    private boolean fillParentDta;
    // 主表数据
    private Map<Integer, Map<String, Object>> mainEntityRowData;
    // 父节点数据
    private Map<Integer, Map<String, Object>> parentRowData;
    /**
     * Created eagerly with an initial capacity of 16, unlike mainEntityRowData and parentRowData,
     * which stay null until their setters run; callers can add to it directly unless
     * setExistRowDataMap has replaced it.
     */
    private Map<Integer, Map<Integer, Map<String, Object>>> existRowDataMap = new HashMap<>(16);
    private int parentBillColSize;
    // 业务实体数据
    private boolean isEntityData;

    /**
     * Null until setLastPkId is called; typed as Object so that any primary key type can be
     * stored.
     */
    private Object lastPkId;
    // 用户格式
    private FormatObject userFormat;

    /**
     * The datas array is stored, not copied, so later changes to the caller's array show through
     * getDatas.
     */
    public ExportTplDataConvertParam(DynamicObject[] datas, ExportDataWriterFormat dataWriterFormat,
                                     ExportSheetStyle styles, DynamicObject templateData,
                                     FieldControlRules fieldControlRules, String mainOrg, boolean fillParentDta,
                                     FormatObject userFormat) {
        this.datas = datas;
        this.dataWriterFormat = dataWriterFormat;
        this.styles = styles;
        this.templateData = templateData;
        this.fieldControlRules = fieldControlRules;
        this.mainOrg = mainOrg;
        this.fillParentDta = fillParentDta;
        this.userFormat = userFormat;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    public int getCurrentRow() {
        return currentRow;
    }

    public void setCurrentRow(int currentRow) {
        this.currentRow = currentRow;
    }

    public DynamicObject[] getDatas() {
        return datas;
    }

    public void setDatas(DynamicObject[] datas) {
        this.datas = datas;
    }

    public ExportDataWriterFormat getDataWriterFormat() {
        return dataWriterFormat;
    }

    public void setDataWriterFormat(ExportDataWriterFormat dataWriterFormat) {
        this.dataWriterFormat = dataWriterFormat;
    }

    public ExportSheetStyle getStyles() {
        return styles;
    }

    public void setStyles(ExportSheetStyle styles) {
        this.styles = styles;
    }

    public DynamicObject getTemplateData() {
        return templateData;
    }

    public void setTemplateData(DynamicObject templateData) {
        this.templateData = templateData;
    }

    public SensitiveArgs getSensitiveArgs() {
        return sensitiveArgs;
    }

    public void setSensitiveArgs(SensitiveArgs sensitiveArgs) {
        this.sensitiveArgs = sensitiveArgs;
    }

    public FieldControlRules getFieldControlRules() {
        return fieldControlRules;
    }

    public void setFieldControlRules(FieldControlRules fieldControlRules) {
        this.fieldControlRules = fieldControlRules;
    }

    public boolean isFillParentDta() {
        return fillParentDta;
    }

    public void setFillParentDta(boolean fillParentDta) {
        this.fillParentDta = fillParentDta;
    }

    public Map<Integer, Map<String, Object>> getMainEntityRowData() {
        return mainEntityRowData;
    }

    public void setMainEntityRowData(Map<Integer, Map<String, Object>> mainEntityRowData) {
        this.mainEntityRowData = mainEntityRowData;
    }

    public Map<Integer, Map<String, Object>> getParentRowData() {
        return parentRowData;
    }

    public void setParentRowData(Map<Integer, Map<String, Object>> parentRowData) {
        this.parentRowData = parentRowData;
    }

    public Map<Integer, Map<Integer, Map<String, Object>>> getExistRowDataMap() {
        return existRowDataMap;
    }

    public void setExistRowDataMap(
            Map<Integer, Map<Integer, Map<String, Object>>> existRowDataMap) {
        this.existRowDataMap = existRowDataMap;
    }

    public int getParentBillColSize() {
        return parentBillColSize;
    }

    public void setParentBillColSize(int parentBillColSize) {
        this.parentBillColSize = parentBillColSize;
    }

    public boolean isEntityData() {
        return isEntityData;
    }

    /**
     * Writes isEntityData; the condition-template path sets it to true right after construction.
     */
    public void setEntityData(boolean entityData) {
        isEntityData = entityData;
    }

    public Object getLastPkId() {
        return lastPkId;
    }

    public void setLastPkId(Object lastPkId) {
        this.lastPkId = lastPkId;
    }

    public int getRowNo() {
        return rowNo;
    }

    public void setRowNo(int rowNo) {
        this.rowNo = rowNo;
    }

    public FormatObject getUserFormat() {
        return userFormat;
    }

    public void setUserFormat(FormatObject userFormat) {
        this.userFormat = userFormat;
    }

    public int getStartColumnNo() {
        return startColumnNo;
    }

    public void setStartColumnNo(int startColumnNo) {
        this.startColumnNo = startColumnNo;
    }
}
