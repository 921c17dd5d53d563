/*
 * Supplies a base validation handler whose own validate does nothing; subclasses use its helpers
 * to build lookup keys for base-data (F7) values, map field keys to spreadsheet cell indexes and
 * column names, and cache permitted business units. Every helper reads shared state through
 * customParams, so setCustomParams must run before any helper is called, or the first dereference
 * of the null parameters throws. Key building runs from getDyPutWhereKey, which keys a database
 * record, into getPutWhereKey, which takes its base part from ImportServiceHelper and appends
 * extra unique-value parts. The getExtF7UniqueVal, getExtF7UniqueValFieldMap and
 * getF7ExtFieldUseKey lookups read per-entity, per-field configuration that feeds those key
 * builders.
 */
package kd.hr.impt.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.LongProp;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.util.HRPersonUtil;
import kd.hr.hies.common.util.LogUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.hies.common.util.PermissionUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.util.ImportUtil;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hr.impt.core.validate.dto.DataValidateParams;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Package-private base for validators; it contributes helpers and a DEFAULT ordering role, not
 * checks of its own.
 */
class InnerValidateHandler extends AbstractValidateHandler {

    private static final Log LOGGER = LogFactory.getLog(InnerValidateHandler.class);

    /**
     * Starts as true, so a new handler counts as enabled until setEnable(false) is called.
     */
    protected boolean isEnable = true;
    /**
     * Holds the import context and the field configuration maps; it stays null until
     * setCustomParams is called.
     */
    private DataValidateParams customParams;

    public boolean isEnable() {
        return isEnable;
    }

    public void setEnable(boolean enable) {
        isEnable = enable;
    }

    /**
     * 自定义参数
     */
    public void setCustomParams(DataValidateParams customParams) {
        this.customParams = customParams;
    }

    /**
     * 获取扩展参数
     */
    public DataValidateParams getDataValidateParams() {
        return this.customParams;
    }

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        // Every handler built on this class reports the DEFAULT order unless a subclass overrides
        // this.
        return ValidatorOrderEnum.DEFAULT;
    }

    /**
     * Left empty on purpose, so running this handler alone changes nothing and logs nothing.
     */
    @Override
    public void validate(List<ImportBillData> dataList, ImportLog importLog) {
        //do noting
    }

    /**
     * 获取基础资料 主字段 的唯一键 whereKey，或者可区分的whereKey
     */
    protected Object getDyPutWhereKey(DynamicObject dynamicObject, IBasedataField prop,
                                      String baseDataFormat,
                                      Map<String, Object> bdFieldMainPropName,
                                      String[] extF7UniqueVal,
                                      Map<String, String> f7ExtUniqueValFieldMap,
                                      String f7ExtFieldUseKey,
                                      boolean onlyUseKeyVal) {
        // The total bill count is read only so it can be passed to the permit-based log calls
        // below.
        int totalRowCount = getDataValidateParams().getImportStart().getImportContext().getTotalBillCount();
        String realNumber = (String) bdFieldMainPropName.get("number");
        String realName = (String) bdFieldMainPropName.get("name");
        String numberFieldKey = "";
        String nameFieldKey = "";
        // The JSON keys (realNumber and realName) always come from bdFieldMainPropName, but for HR
        // person entities the property names used to read dynamicObject come from HRPersonUtil
        // instead. This lets a person record fill the same JSON slots under different stored
        // property names.
        if (HRPersonUtil.isHRPersonEntity(prop.getBaseEntityId())) {
            Map<String, Object> hrPersonMainProp = HRPersonUtil.getHRPersonMainProp(prop.getBaseEntityId());
            numberFieldKey = (String) hrPersonMainProp.get("number");
            nameFieldKey = (String) hrPersonMainProp.get("name");
        } else {
            numberFieldKey = (String) bdFieldMainPropName.get("number");
            nameFieldKey = (String) bdFieldMainPropName.get("name");
        }
        // Builds a JSON item shaped like an imported F7 value, so the database record can go into
        // getPutWhereKey in the f7JsonItem position and be keyed the same way.
        JSONObject jsonObject = new JSONObject();
        if (HRStringUtils.isNotEmpty(realNumber)) {
            jsonObject.put(realNumber, dynamicObject.get(numberFieldKey));
        }
        if (HRStringUtils.isNotEmpty(realName)) {
            jsonObject.put(realName, dynamicObject.get(nameFieldKey));
        }
        // The number_name format adds the split marker, and the id format adds the record id, so
        // the key helper can tell the formats apart.
        if ("number_name".equalsIgnoreCase(baseDataFormat)) {
            jsonObject.put("$bdSplit", "##");
        }
        if ("id".equalsIgnoreCase(baseDataFormat)) {
            jsonObject.put("id", dynamicObject.get("id"));
        }

        // Collects extra unique values with a leading comma for each one. Example: extF7UniqueVal
        // {"a.b","c"}, no use-key, and the record has b=X and c=Y, giving ",X,Y". When a use-key
        // is set and onlyUseKeyVal is true, the first dotted entry returns just that use-key value
        // and skips the main-field key entirely. When a use-key is set but onlyUseKeyVal is false,
        // nothing is collected here.
        StringBuilder extPutWhereKey = new StringBuilder();
        if (ObjectUtils.isNotEmpty(extF7UniqueVal)) {
            for (String ext : extF7UniqueVal) {
                if (ext.contains(".")) {
                    if (HRStringUtils.isNotEmpty(f7ExtFieldUseKey) && onlyUseKeyVal) {
                        // 只要扩展属性字段值，不要关联字段值
                        extPutWhereKey.append(dynamicObject.getString(MethodUtil.getLastKey(f7ExtFieldUseKey)));
                        LogUtil.infoByPermit(LOGGER, totalRowCount, "InnerValidateHandler.getDyPutWhereKey()_baseDataFormat:{},bdFieldMainPropName:{},f7ExtFieldUseKey:{},onlyUseKeyVal:{},extPutWhereKey:{}", baseDataFormat, bdFieldMainPropName, f7ExtFieldUseKey, onlyUseKeyVal, extPutWhereKey);
                        return extPutWhereKey.toString();
                    } else if (HRStringUtils.isEmpty(f7ExtFieldUseKey) && dynamicObject.containsProperty(MethodUtil.getLastKey(ext))) {
                        extPutWhereKey.append(",").append(dynamicObject.getString(MethodUtil.getLastKey(ext)));
                    }
                } else if (HRStringUtils.isEmpty(f7ExtFieldUseKey) && dynamicObject.containsProperty(MethodUtil.getLastKey(ext))) {
                    extPutWhereKey.append(",").append(dynamicObject.getString(MethodUtil.getLastKey(ext)));
                }
            }
        }
        // rowJson is passed as null, so getPutWhereKey skips its own extension loop and returns
        // only the base key; the extension part is added below instead.
        Object putWhereKey0 = this.getPutWhereKey(jsonObject, baseDataFormat, bdFieldMainPropName, null, extF7UniqueVal, f7ExtUniqueValFieldMap, f7ExtFieldUseKey);
        StringBuilder putWhereKey = new StringBuilder(String.valueOf(putWhereKey0));
        // The leading comma is stripped and then added back, so there is exactly one separator.
        // Example: base key K plus ",X,Y" gives "K,X,Y".
        if (HRStringUtils.isNotEmpty(extPutWhereKey.toString())) {
            putWhereKey.append(",").append(StringUtils.removeStart(extPutWhereKey.toString(), ","));
        }
        LogUtil.infoByPermit(LOGGER, totalRowCount, "InnerValidateHandler.getDyPutWhereKey()_baseDataFormat:{},bdFieldMainPropName:{},f7ExtFieldUseKey:{},onlyUseKeyVal:{},putWhereKey:{}", baseDataFormat, bdFieldMainPropName, f7ExtFieldUseKey, onlyUseKeyVal, putWhereKey);
        return putWhereKey.toString();
    }

    /**
     * 获取基础资料 主字段 的唯一键 whereKey，或者可区分的whereKey
     */
    protected Object getPutWhereKey(JSONObject f7JsonItem, String baseDataFormat,
                                    Map<String, Object> bdFieldMainPropName,
                                    JSONObject rowJson,
                                    String[] extF7UniqueVal,
                                    Map<String, String> f7ExtUniqueValFieldMap,
                                    String f7ExtFieldUseKey) {
        // The result is the ImportServiceHelper base key plus a comma-joined suffix of extension
        // values, or only a use-key value when one is configured and present.
        int totalRowCount = getDataValidateParams().getImportStart().getImportContext().getTotalBillCount();
        StringBuilder builder = new StringBuilder();
        // The extension loop runs only when both the extension list and the row JSON are
        // non-empty; otherwise the key is the base key alone.
        if (ObjectUtils.isNotEmpty(extF7UniqueVal) && ObjectUtils.isNotEmpty(rowJson)) {
            for (String ext : extF7UniqueVal) {
                // f7ExtUniqueValFieldMap can rename an extension entry before it is resolved, so
                // the lookup path differs from the configured name.
                if (ObjectUtils.isNotEmpty(f7ExtUniqueValFieldMap) && f7ExtUniqueValFieldMap.containsKey(ext)) {
                    ext = f7ExtUniqueValFieldMap.get(ext);
                }
                // A dotted entry names a sub-field of another F7 column in the row. Its first
                // segment picks the row value. When that value is an array, the current f7JsonItem
                // supplies the sub-field; when it is an object, that single row object supplies it.
                if (ext.contains(".")) {
                    String f7key = MethodUtil.getLevelOneKey(ext);
                    Object f7json = rowJson.get(f7key);
                    if (f7json instanceof JSONArray) {
                        // 关联有使用了扩展属性配置时
                        if (HRStringUtils.isNotEmpty(f7ExtFieldUseKey)) {
                            String f7ExtFieldUseKeyVal = f7JsonItem.getString(MethodUtil.getLastKey(f7ExtFieldUseKey));
                            if (HRStringUtils.isNotEmpty(f7ExtFieldUseKeyVal)) {
                                builder.append(f7ExtFieldUseKeyVal);
                                LogUtil.infoByPermit(LOGGER, totalRowCount, "InnerValidateHandler.getPutWhereKey()_baseDataFormat:{},bdFieldMainPropName:{},f7ExtFieldUseKeyVal:{}", baseDataFormat, bdFieldMainPropName, builder.toString());
                                return builder.toString();
                            }
                        } else {
                            String f7FieldkeyVal = f7JsonItem.getString(MethodUtil.getLastKey(ext));
                            builder.append(",").append(f7FieldkeyVal);
                        }
                    } else if (f7json instanceof JSONObject) {
                        // 关联有使用了扩展属性配置时
                        if (HRStringUtils.isNotEmpty(f7ExtFieldUseKey)) {
                            String f7ExtFieldUseKeyVal = ((JSONObject) f7json).getString(MethodUtil.getLastKey(f7ExtFieldUseKey));
                            if (HRStringUtils.isNotEmpty(f7ExtFieldUseKeyVal)) {
                                builder.append(f7ExtFieldUseKeyVal);
                                LogUtil.infoByPermit(LOGGER, totalRowCount, "InnerValidateHandler.getPutWhereKey()_baseDataFormat:{},bdFieldMainPropName:{},f7ExtFieldUseKeyVal:{}", baseDataFormat, bdFieldMainPropName, builder.toString());
                                return builder.toString();
                            }
                        } else {
                            String f7FieldkeyVal = ((JSONObject) f7json).getString(MethodUtil.getLastKey(ext));
                            builder.append(",").append(f7FieldkeyVal);
                        }
                    }
                } else {
                    // An undotted entry is read straight from the row's top-level value under its
                    // last key segment.
                    builder.append(",").append(rowJson.getString(MethodUtil.getLastKey(ext)));
                }
            }
        }
        String bui = builder.toString();
        Object key = ImportServiceHelper.getPutWhereKey(f7JsonItem, baseDataFormat, bdFieldMainPropName);
        if (HRStringUtils.isNotEmpty(bui)) {
            // String concatenation turns the key into a String here. Example: base "K" and suffix
            // ",X" give "K,X".
            key = key + bui;
        }
        LogUtil.infoByPermit(LOGGER, totalRowCount, "InnerValidateHandler.getPutWhereKey()_baseDataFormat:{},bdFieldMainPropName:{},key:{}", baseDataFormat, bdFieldMainPropName, key);
        return key;
    }

    /**
     * The extension-key cell index wins when the item carries a usable $useExtKey value; otherwise
     * the plain field key is resolved.
     */
    protected String getCellIndexWithExtKey(String fieldKey, String mainEntityId, JSONObject f7ItemJson) {
        // 先去判断基础资料中是否使用扩展属性用做唯一键配置了，如果使用了，使用扩展属性字段名 去获取
        // 例如 staff.userentitydataref.identityt 能通过staffnumber 关联到用工人员,使用扩展属性identityt查询
        String extcellIndex = getExtKeyCellIndex(f7ItemJson, mainEntityId);
        if (HRStringUtils.isEmpty(extcellIndex)) {
            extcellIndex = this.getCellIndex(fieldKey, mainEntityId);
        }
        return extcellIndex;
    }

    @ExcludeFromJacocoGeneratedReport
    protected String getCellIndex(String fieldKey, String mainEntityId) {
        int totalRowCount = getDataValidateParams().getImportStart().getImportContext().getTotalBillCount();
        Map<String, Map<String, DynamicObject>> tplFieldConfig = getDataValidateParams().getImportStart().getImportContext().getTplFieldConfig();
        Map<String, String> cellIndexOfEntities = getDataValidateParams().getCellIndexOfEntities(mainEntityId);
        String cellIndex = cellIndexOfEntities.get(fieldKey);
        try {
            if (HRStringUtils.isBlank(cellIndex)) {
                // 获取基础资料数据格式，加载对应数据库 column 值
                String dbFormat = ImportUtil.getBaseDataFormat(mainEntityId, MethodUtil.getLevelOneKey(fieldKey), tplFieldConfig, getDataValidateParams().getImportStart().getImportContext().getExtF7Imptattrs());
                Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName = getDataValidateParams().getImportStart().getImportContext().getEntityBdFieldMainPropName();
                Map<String, Object> bdFieldMainPropName = entityBdFieldMainPropName.get(mainEntityId).get(fieldKey);
                if (bdFieldMainPropName != null) {
                    // The per-field map translates the format name into the stored property name.
                    // A LongProp value means the primary key is used, so the format becomes "id".
                    Object orDefault = bdFieldMainPropName.getOrDefault(dbFormat, dbFormat);
                    if (orDefault instanceof LongProp) {
                        dbFormat = "id";
                    } else {
                        dbFormat = (String) orDefault;
                    }
                }
                // 如果固定配置的数据库主属性不存在，就默认使用当前语言的键
                fieldKey = cellIndexOfEntities.get(fieldKey.concat(".").concat(dbFormat)) == null ? fieldKey.concat(".").concat(Lang.get().toString()) : fieldKey.concat(".").concat(dbFormat);
                // 重新获取一遍
                cellIndex = cellIndexOfEntities.get(fieldKey);
            }
        } catch (NullPointerException exception) {
            LogUtil.infoByPermit(LOGGER, totalRowCount, getClass().getSimpleName() + "_getCellIndex() fieldKey:{},cellIndexOfEntities:{},mainEntityId:{}", fieldKey, cellIndexOfEntities, mainEntityId);
            LOGGER.error(exception);
        }
        // An empty result is logged as an error but still returned, so callers must handle null or
        // empty cell indexes.
        if (HRStringUtils.isEmpty(cellIndex)) {
            LogUtil.errorByPermit(LOGGER, totalRowCount, getClass().getSimpleName() + "_getCellIndex方法返回null值。fieldKey:{}", fieldKey);
            LogUtil.infoByPermit(LOGGER, totalRowCount, getClass().getSimpleName() + "_getCellIndex(),cellIndexOfEntities:{},mainEntityId:{}", cellIndexOfEntities, mainEntityId);
        }
        return cellIndex;
    }

    protected String getExtKeyCellIndex(JSONObject f7ItemJson, String entityNumber) {
        // 先去判断基础资料中是否使用扩展属性用做唯一键配置了，如果使用了，使用扩展属性字段名 去获取
        // 例如 staff.userentitydataref.identityt 能通过staffnumber 关联到用工人员,使用扩展属性identityt查询
        String cellIndex = null;
        // $useExtKey names an extension field path. It is used only when the item also holds a
        // non-empty value under that path's last segment; in that case the cell index of the
        // extension path itself is returned.
        String basedataExtKey = f7ItemJson.getString("$useExtKey");
        if (HRStringUtils.isNotEmpty(basedataExtKey)) {
            String extKeyVal = f7ItemJson.getString(MethodUtil.getLastKey(basedataExtKey));
            if (HRStringUtils.isNotEmpty(extKeyVal)) {
                cellIndex = getCellIndex(basedataExtKey, entityNumber);
            }
        }
        return cellIndex;
    }

    /**
     * When there is no cell index, it falls back to the metadata display name of the first-level
     * field, or "" if the entity has no such field.
     */
    protected String getCellName(String fieldCellIndex, String fieldKey, String mainEntityId) {
        if (HRStringUtils.isEmpty(fieldCellIndex)) {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(mainEntityId);
            IDataEntityProperty property = entityType.getAllFields().get(MethodUtil.getLevelOneKey(fieldKey));
            if (property != null) {
                return property.getDisplayName().getLocaleValue();
            }
            return "";
        }
        return getCellName(fieldCellIndex, mainEntityId);
    }

    protected String getCellName(String fieldCellIndex, String mainEntityId) {
        if (HRStringUtils.isEmpty(fieldCellIndex)) {
            return "";
        }
        Map<String, String> cellNameIndexOfEntities = getDataValidateParams().getCellNameIndexOfEntities(mainEntityId);
        // This may return null when the index has no recorded column name.
        return cellNameIndexOfEntities.get(fieldCellIndex);
    }

    protected List<Long> getPermMainBU(BaseDataContainer container, MainEntityType entityType, String entityNumber) {
        ImportContext importContext = this.customParams.getImportStart().getImportContext();
        // Locking the shared container makes concurrent handlers compute the permitted business
        // units at most once per entity number and reuse the cached list. A null result is not
        // cached, so it is fetched again on the next call.
        synchronized (container) {
            List<Long> permBU = container.getPermBU(entityNumber);
            if (permBU == null) {
                permBU = PermissionUtil.getPermMainBU(entityType.getMainOrg(), importContext.getAppId(),
                        entityNumber, importContext.getMainFormId());
                container.setPermBU(entityNumber, permBU);
            }
            return permBU;
        }
    }

    /**
     * 获取扩展字段的额外主字段的唯一值的关联关系
     *
     * @param mainEntityNum 实体编码
     * @param fieldNum      字段编码
     */
    protected Map<String, String> getExtF7UniqueValFieldMap(String mainEntityNum, String fieldNum) {
        // Returns null when nothing is configured. For an entity with no entry in non-empty
        // configuration, computeIfAbsent stores an empty map for that entity in the shared
        // configuration before the lookup.
        Map<String, Map<String, String>> f7ExtUniqueValFieldMap = Maps.newHashMapWithExpectedSize(0);
        Map<String, Map<String, Map<String, String>>> f7ExtUniqueValFieldMap0 = getDataValidateParams().getF7ExtUniqueValFieldMap();
        if (!ObjectUtils.isEmpty(f7ExtUniqueValFieldMap0)) {
            f7ExtUniqueValFieldMap = f7ExtUniqueValFieldMap0.computeIfAbsent(mainEntityNum, val -> Maps.newHashMapWithExpectedSize(0));
        }
        return f7ExtUniqueValFieldMap.get(fieldNum);
    }

    /**
     * 获得扩展的字段的主字段的唯一值
     *
     * @param entityNum 实体编码
     * @param fieldNum  字段编码
     * @return 字段值
     */
    protected String[] getExtF7UniqueVal(String entityNum, String fieldNum) {
        Map<String, Map<String, String>> f7UniqueValMap = getDataValidateParams().getF7ExtUniqueValMap();
        if (ObjectUtils.isNotEmpty(f7UniqueValMap)) {
            Map<String, String> entityMap = f7UniqueValMap.get(entityNum);
            if (ObjectUtils.isNotEmpty(entityMap)) {
                // The configured value is a comma-separated list of field paths. The method
                // returns null when the configuration or the entity's map is empty.
                return HRStringUtils.split(entityMap.get(fieldNum), true, ',');
            }
        }
        return null;
    }

    /**
     * 获取扩展字段使用扩展字段作为唯一值
     *
     * @param entityNum 实体编码
     * @param fieldNum  字段编码
     * @return 字段编码
     */
    protected String getF7ExtFieldUseKey(String entityNum, String fieldNum) {
        Map<String, Map<String, String>> f7ExtFieldUseKeyMap = getDataValidateParams().getF7ExtFieldUseKeyMap();
        if (ObjectUtils.isNotEmpty(f7ExtFieldUseKeyMap)) {
            // An absent entity falls back to an empty map, so the result is null rather than an
            // exception.
            return f7ExtFieldUseKeyMap.getOrDefault(entityNum, Maps.newHashMapWithExpectedSize(0)).get(fieldNum);
        }
        return null;
    }

    protected Map<String, Object> getEntityBdFieldMainProp(String entityNum, String fieldNum) {
        Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName = getDataValidateParams().getImportStart().getImportContext().getEntityBdFieldMainPropName();
        // The entity must already exist in the context's map, because the chained get has no null
        // check.
        return entityBdFieldMainPropName.get(entityNum).get(fieldNum);
    }
}
