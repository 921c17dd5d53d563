/*
 * Carries what is needed before data is written into an import template: per-entity field-to-index
 * maps, the rows to write and the sheet style. All three start null and have public setters, so a
 * plugin can replace them before writing. The getters hand back the stored references.
 */
package kd.hr.impt.common.plugin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.hr.hies.business.excel.SheetStyle;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "写入模板数据前事件参数")
public class BeforeWriteDataEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = -138872721400091734L;

    /** 实体和要导入的字段 */
    private LinkedHashMap<String, LinkedHashMap<String, Integer>> entityFieldsIndex;

    /** 需要写入的数据 entityNumber: [{filedNumber: 值}] */
    private Map<String, List<Map<Integer, Map<String, Object>>>> data;
    /** sheet的样式*/
    private SheetStyle sheetStyle;

    public BeforeWriteDataEventArgs(final String extParams) {
        super(extParams);
    }

    public LinkedHashMap<String, LinkedHashMap<String, Integer>> getEntityFieldsIndex() {
        return entityFieldsIndex;
    }

    /**
     * Requires LinkedHashMap at both levels, so the order in which a plugin inserts entities and
     * fields is kept; each field maps to an Integer.
     */
    public void setEntityFieldsIndex(LinkedHashMap<String, LinkedHashMap<String, Integer>> entityFieldsIndex) {
        this.entityFieldsIndex = entityFieldsIndex;
    }

    public Map<String, List<Map<Integer, Map<String, Object>>>> getData() {
        return data;
    }

    public void setData(Map<String, List<Map<Integer, Map<String, Object>>>> data) {
        this.data = data;
    }

    public SheetStyle getSheetStyle() {
        return sheetStyle;
    }

    public void setSheetStyle(SheetStyle sheetStyle) {
        this.sheetStyle = sheetStyle;
    }
}
