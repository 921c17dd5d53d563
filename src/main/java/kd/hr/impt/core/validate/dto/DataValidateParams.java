/*
 * Carries the configuration one import validation run needs, mostly keyed by entity number:
 * required fields, base-data lookups, phone and email formatting lists, date and time range pairs,
 * unique keys, permissions and F7 extension settings. Per-entity setters create their backing
 * HashMap on first use and put one entry, replacing any earlier entry for the same entity.
 * Whole-map setters replace the map outright. Most per-entity getters read their map directly, so
 * the matching setter must have run at least once before them. Only the delete-template flag is
 * fixed at construction.
 */
package kd.hr.impt.core.validate.dto;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Table;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.formula.BOSExpression;
import kd.hr.impt.core.init.ImportStart;

public class DataValidateParams {

    /* 是否是删除模板 true:是 false:否 */
    private final boolean isDeleteTemplate;

    /* 是否是串行模式 */
    private boolean serialModel;

    private DynamicObject tpl;

    /* 实体/必填字段 */
    private Map<String, List<IDataEntityProperty>> entity2MustFillInFields;

    /**
     * Same container type that BaseDataWrapping.getQFiltrs takes to leave already-loaded rows out
     * of its query.
     */
    private BaseDataContainer baseDataContainer;

    /* 实体/权限状态对应的数据规则脚本 */
    private Table<String, String, BOSExpression> entity2DataRuleScript;

    /* 实体/需要格式化的电话、邮箱字段 */
    private Map<String, List<String>> needFormatTelFields;
    private Map<String, List<String>> needFormatEmailFields;

    /* 实体-时间区间字段（开始与截至时间需要落在同一）Map<实体num,Map<开始字段,截至字段>> */
    private Map<String, Map<String, String>> dateRangeFields;
    /**
     * Same shape as dateRangeFields, entity number to start field to end field, but for time
     * values.
     */
    private Map<String, Map<String, String>> timeRangeFields;

    /* 字段唯一标识 */
    private Map<String, Map<String, String>> marksMap;

    /* key：国家名称，value: 区号 */
    private Map<String, String> countryToAreaCode;

    /* 实体控制 字段控制的实体类型 */
    private Map<String, Boolean> isBaseDataCtrlMap = new HashMap<>();

    private Map<String, List<String>> uniqueKeyFieldsMap;

    /* 实体-非字段权限的 */
    private Map<String, Set<String>> nonFieldPermMap;

    /* 每个实体的编码属性 */
    private Map<String, String> entityToNumberKey;

    /**
     * Entity number to a per-entity string map, replaced wholesale by its setter;
     * cellNameIndexOfEntities below has the same shape and rules.
     */
    private Map<String, Map<String, String>> cellIndexOfEntities;
    private Map<String, Map<String, String>> cellNameIndexOfEntities;

    /* obj_field->默认值 */
    private JSONObject tplFieldDefValue;

    private ImportStart importStart;

    /* 自定义参数 */
    private Object customParam;

    /** F7扩展字段配置信息 **/
    private Map<String, Map<String, String>> f7ExtFieldUseKeyMap;

    /** F7扩展字段唯一标识值 **/
    private Map<String, Map<String, String>> f7ExtUniqueValMap;

    /** F7扩展字段业务字段联动信息 **/
    private Map<String, Map<String, Map<String, String>>> f7ExtUniqueValFieldMap;

    private Map<String, String> entityExtUniqueValMap;

    /** ignoreValidateField Map<SheetName,Map<单据头/子单据编号值,需要忽略唯一校验的字段集>> **/
    private ConcurrentHashMap<String, ConcurrentHashMap<String, Set<String>>> ignoreValidateField = new ConcurrentHashMap<>();

    /**
     * Only the delete-template flag is set here. Every other field stays null until its setter
     * runs, except isBaseDataCtrlMap and ignoreValidateField, which start empty.
     */
    public DataValidateParams(boolean isDeleteTemplate) {
        this.isDeleteTemplate = isDeleteTemplate;
    }

    /**
     * Returns null for an entity with no entry and throws NullPointerException if
     * setCellIndexOfEntities has not run.
     */
    public Map<String, String> getCellIndexOfEntities(String entityNum) {
        return cellIndexOfEntities.get(entityNum);
    }

    public void setCellIndexOfEntities(Map<String, Map<String, String>> cellIndexOfEntities) {
        this.cellIndexOfEntities = cellIndexOfEntities;
    }

    public Map<String, String> getCellNameIndexOfEntities(String entityNum) {
        return cellNameIndexOfEntities.get(entityNum);
    }

    public void setCellNameIndexOfEntities(Map<String, Map<String, String>> cellNameIndexOfEntities) {
        this.cellNameIndexOfEntities = cellNameIndexOfEntities;
    }

    public boolean isDeleteTemplate() {
        return isDeleteTemplate;
    }

    public Map<String, List<String>> getUniqueKeyFieldsMap() {
        return uniqueKeyFieldsMap;
    }

    public void setUniqueKeyFieldsMap(Map<String, List<String>> uniqueKeyFieldsMap) {
        this.uniqueKeyFieldsMap = uniqueKeyFieldsMap;
    }

    public Map<String, Boolean> getIsBaseDataCtrlMap() {
        return isBaseDataCtrlMap;
    }

    public void setIsBaseDataCtrlMap(Map<String, Boolean> isBaseDataCtrlMap) {
        this.isBaseDataCtrlMap = isBaseDataCtrlMap;
    }

    public DynamicObject getTpl() {
        return tpl;
    }

    public void setTpl(DynamicObject tpl) {
        this.tpl = tpl;
    }

    public boolean isSerialModel() {
        return serialModel;
    }

    public void setSerialModel(boolean serialModel) {
        this.serialModel = serialModel;
    }

    public Map<String, List<IDataEntityProperty>> getEntity2MustFillInFields() {
        return entity2MustFillInFields;
    }

    public void setEntity2MustFillInFields(Map<String, List<IDataEntityProperty>> entity2MustFillInFields) {
        this.entity2MustFillInFields = entity2MustFillInFields;
    }

    public BaseDataContainer getBaseDataContainer() {
        return baseDataContainer;
    }

    public void setBaseDataContainer(BaseDataContainer baseDataContainer) {
        this.baseDataContainer = baseDataContainer;
    }

    /**
     * Reads the map created by setNeedFormatTelFields; before any such call it throws
     * NullPointerException, and for an unregistered entity it returns null.
     */
    public List<String> getNeedFormatTelFields(String entityNum) {
        return needFormatTelFields.get(entityNum);
    }

    /**
     * Creates the map lazily; calling again for the same entity replaces its list.
     */
    public void setNeedFormatTelFields(String entityNum, List<String> needFormatTelFields) {
        if (this.needFormatTelFields == null) {
            this.needFormatTelFields = new HashMap<>();
        }
        this.needFormatTelFields.put(entityNum, needFormatTelFields);
    }

    public List<String> getNeedFormatEmailFields(String entityNum) {
        return needFormatEmailFields.get(entityNum);
    }

    public void setNeedFormatEmailFields(String entityNum, List<String> needFormatEmailFields) {
        if (this.needFormatEmailFields == null) {
            this.needFormatEmailFields = new HashMap<>();
        }
        this.needFormatEmailFields.put(entityNum, needFormatEmailFields);
    }

    /**
     * Guava Table lookup by entity and permission status; returns null when that pair has no
     * script and needs setEntity2DataRuleScript to have run first.
     */
    public BOSExpression getEntity2DataRuleScript(String entityNum, String permissionStatus) {
        return entity2DataRuleScript.get(entityNum, permissionStatus);
    }

    public void setEntity2DataRuleScript(Table<String, String, BOSExpression> entity2DataRuleScript) {
        this.entity2DataRuleScript = entity2DataRuleScript;
    }

    public Map<String, String> getCountryToAreaCode() {
        return countryToAreaCode;
    }

    public void setCountryToAreaCode(Map<String, String> countryToAreaCode) {
        this.countryToAreaCode = countryToAreaCode;
    }

    /**
     * Unlike the other per-entity getters, this returns a fresh empty set when nothing was ever
     * registered; once any entity is registered, an unknown entity yields null.
     */
    public Set<String> getNonFieldPermMap(String entityNum) {
        if (nonFieldPermMap == null) {
            return new HashSet<>();
        }
        return nonFieldPermMap.get(entityNum);
    }

    public void setNonFieldPermMap(String entityNum, Set<String> nonFieldPermMap) {
        if (this.nonFieldPermMap == null) {
            this.nonFieldPermMap = new HashMap<>();
        }
        this.nonFieldPermMap.put(entityNum, nonFieldPermMap);
    }

    /**
     * Same precondition as the tel and email getters: setDateRangeFields must have run once, and
     * an unknown entity returns null.
     */
    public Map<String, String> getDateRangeFields(String entityNum) {
        return dateRangeFields.get(entityNum);
    }

    public void setDateRangeFields(String entityNum, Map<String, String> dateRangeFields) {
        if (this.dateRangeFields == null) {
            this.dateRangeFields = new HashMap<>();
        }
        this.dateRangeFields.put(entityNum, dateRangeFields);
    }

    public Map<String, String> getTimeRangeFields(String entityNum) {
        return timeRangeFields.get(entityNum);
    }

    public void setTimeRangeFields(String entityNum, Map<String, String> timeRangeFields) {
        if (this.timeRangeFields == null) {
            this.timeRangeFields = new HashMap<>();
        }
        this.timeRangeFields.put(entityNum, timeRangeFields);
    }

    public ImportStart getImportStart() {
        return importStart;
    }

    public void setImportStart(ImportStart importStart) {
        this.importStart = importStart;
    }

    public Object getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Object customParam) {
        this.customParam = customParam;
    }

    /**
     * Needs setMarksMap to have run once for any entity; afterwards an unknown entity returns
     * null.
     */
    public Map<String, String> getMarksMap(String entityNum) {
        return marksMap.get(entityNum);
    }

    public void setMarksMap(String entityNum, Map<String, String> marksMap) {
        if (this.marksMap == null) {
            this.marksMap = new HashMap<>();
        }
        this.marksMap.put(entityNum, marksMap);
    }

    public JSONObject getTplFieldDefValue() {
        return tplFieldDefValue;
    }

    public void setTplFieldDefValue(JSONObject tplFieldDefValue) {
        this.tplFieldDefValue = tplFieldDefValue;
    }

    public Map<String, Map<String, String>> getF7ExtFieldUseKeyMap() {
        return f7ExtFieldUseKeyMap;
    }

    public void setF7ExtFieldUseKeyMap(Map<String, Map<String, String>> f7ExtFieldUseKeyMap) {
        this.f7ExtFieldUseKeyMap = f7ExtFieldUseKeyMap;
    }

    public Map<String, Map<String, String>> getF7ExtUniqueValMap() {
        return f7ExtUniqueValMap;
    }

    public void setF7ExtUniqueValMap(Map<String, Map<String, String>> f7ExtUniqueValMap) {
        this.f7ExtUniqueValMap = f7ExtUniqueValMap;
    }

    public Map<String, Map<String, Map<String, String>>> getF7ExtUniqueValFieldMap() {
        return f7ExtUniqueValFieldMap;
    }

    public void setF7ExtUniqueValFieldMap(Map<String, Map<String, Map<String, String>>> f7ExtUniqueValFieldMap) {
        this.f7ExtUniqueValFieldMap = f7ExtUniqueValFieldMap;
    }

    public Map<String, String> getEntityExtUniqueValMap() {
        return entityExtUniqueValMap;
    }

    public void setEntityExtUniqueValMap(Map<String, String> entityExtUniqueValMap) {
        this.entityExtUniqueValMap = entityExtUniqueValMap;
    }

    public Map<String, String> getEntityToNumberKey() {
        return entityToNumberKey;
    }

    public void setEntityToNumberKey(Map<String, String> entityToNumberKey) {
        this.entityToNumberKey = entityToNumberKey;
    }

    /**
     * Returns the live map; its ConcurrentHashMap levels let callers add sheets and number values
     * from several threads, while the inner Set is whatever the callers put in.
     */
    public ConcurrentHashMap<String, ConcurrentHashMap<String, Set<String>>> getIgnoreValidateField() {
        return ignoreValidateField;
    }

    /**
     * Replaces the whole map, so entries gathered in the previous map are no longer seen through
     * the getter.
     */
    public void setIgnoreValidateField(
        ConcurrentHashMap<String, ConcurrentHashMap<String, Set<String>>> ignoreValidateField) {
        this.ignoreValidateField = ignoreValidateField;
    }
}
