/*
 * Checks imported rows against the data-rule expressions set up for each entity and operation, and
 * checks referenced base-data values against the ids the user may use. validate skips empty input
 * and a disabled control, fills updateEntityDyMap with the stored records of rows being updated,
 * then sends every entity object or entry array of each bill to handleDataJson. handleDataJson
 * picks the delete-template or the common path and writes row error code 10 or 11 on failure.
 * hasF7BdPermit then writes code 24 or 27 for each base-data reference outside the permitted set.
 * updateEntityDyMap must be filled before any rule is evaluated, because update rows read missing
 * variable values from it.
 */
package kd.hr.impt.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.property.EntryProp;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.util.LogUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.util.ImportUtil;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

public final class DataRulePermValidator extends InnerValidateHandler {
    private static final Log LOGGER = LogFactory.getLog(DataRulePermValidator.class);
    /**
     * 待更新数据，key为数据主键
     */
    private Map<Object, DynamicObject> updateEntityDyMap = Maps.newHashMapWithExpectedSize(16);

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        // Null or empty input writes no log and leaves updateEntityDyMap untouched.
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }

        // 控制参数不开启不启动校验
        if (!isEnable()) {
            return;
        }


        // Must run before the loop, since handleDataJson and addDynamicObjectFieldValueForUpdate
        // look up stored records in this map by the bill's primary key.
        initUpdateEntityDyMap(billDataList);

        for (ImportBillData billData : billDataList) {
            // Keys are entity ids. Values are either one JSON object or an array of row objects,
            // and each object is checked on its own. A bill without a primary key gets no stored
            // record, so nothing is read from the database for it.
            billData.getData().forEach((key, value) -> {
                if (value instanceof JSONArray) {
                    for (Object json : (JSONArray) value) {
                        handleDataJson(key, (JSONObject) json, importLog, billData
                                , billData.getPkId() == null ? null : updateEntityDyMap.get(billData.getPkId()));
                    }
                } else {
                    handleDataJson(key, (JSONObject) value, importLog, billData
                            , billData.getPkId() == null ? null : updateEntityDyMap.get(billData.getPkId()));
                }
            });
            // Base-data permission is checked once per bill, after all its entity rows have been
            // checked against the rules.
            hasF7BdPermit(billData, importLog);
        }
    }

    /**
     * A row-level "$opType" takes precedence over the bill's operation type. That type is mapped
     * to a permission status, which selects which rule expression applies to this entity.
     */
    private void handleDataJson(String entityId, JSONObject dataJson, ImportLog importLog
            , ImportBillData billData, DynamicObject existsEntityDy) {
        // 对应实体种的操作类型
        String opType = dataJson.containsKey("$opType") ? dataJson.getString("$opType")
                : billData.getOpType();
        // 数据规则可能不存在
        BOSExpression bosExpression = getDataValidateParams().getEntity2DataRuleScript(entityId,
                DataValidateServiceHelper.getPermissionStatus(opType));
        // With no rule, or the text "1=1", the row passes without any evaluation or log.
        if (bosExpression == null || "1=1".equals(bosExpression.getExpression())) {
            return;
        }

        String dataRuleScript = bosExpression.getExpression();
        AtomicBoolean validateResult = new AtomicBoolean(true);

        // The text "1!=1" fails every row without building variable values.
        if ("1!=1".equals(dataRuleScript)) {
            validateResult.set(false);
        } else {
            Set<String> vars = bosExpression.getVars();
            Map<String, Object> varValues = new HashMap<>(vars.size());
            // A rule that failed to parse or prints as blank is logged and skipped, so the row
            // passes.
            if (bosExpression.isError() || HRStringUtils.isBlank(bosExpression.toString())) {
                int totalBillCount = getDataValidateParams().getImportStart()
                        .getImportContext().getTotalBillCount();
                LogUtil.infoByPermit(LOGGER, totalBillCount, "DataRulePermValidator_handleDataJson(),entityId:{},isError", entityId);
                return;
            }
            if (getDataValidateParams().isDeleteTemplate()) {
                validateOfDelType(existsEntityDy, bosExpression, validateResult, vars, varValues);

                // Returns after writing code 10, so a delete row that fails never also gets code
                // 11.
                if (!validateResult.get()) {
                    // 删除模板数据未通过数据规则校验
                    DataValidateServiceHelper.writeRowErrorLog(10,
                            importLog, billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),
                            billData.getStartIndex());
                    return;
                }
            } else {
                validateOfCommonTypeNew(entityId, opType, dataJson, billData, bosExpression, validateResult, vars, varValues);
            }
        }

        if (!validateResult.get()) {
            // 数据未通过数据规则校验
            DataValidateServiceHelper.writeRowErrorLog(11, importLog,
                    billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),
                    billData.getStartIndex());
        }

    }

    /**
     * 新增、更新数据按数据规则校验，控制字段可来自主实体及至多一个单据体
     */
    private void validateOfCommonTypeNew(String entityId, String opType, JSONObject rowJson,
                                         ImportBillData billData, BOSExpression bosExpression, AtomicBoolean validateResult,
                                         Set<String> vars, Map<String, Object> varValues) {
        int totalBillCount = getDataValidateParams().getImportStart()
                .getImportContext().getTotalBillCount();
        List<String> entryNeedVali = new ArrayList<>();

        // 数据规则中的参数为分录时 获取到分录的下标关系
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityId);
        // Only the part before the first dot is looked up among all fields. Each entry name is
        // added once, so the list counts distinct entries that hold rule variables.
        vars.forEach((tempKey) -> {
            // 分录字段需特殊处理
            String[] split = tempKey.split("\\.");
            IDataEntityProperty property = mainEntityType.getAllFields().get(split[0]);
            if (property.getParent() instanceof EntryType
                    && !entryNeedVali.contains(property.getParent().getName())) {
                entryNeedVali.add(property.getParent().getName());
            }
        });

        // When variables come from more than one entry, the method only logs a warning and
        // returns with validateResult still true, so the row passes.
        if (entryNeedVali.size() > 1) {
            LogUtil.warnByPermit(LOGGER, totalBillCount,
                    getClass().getSimpleName() + "_validateOfCommonType() 数据规则配置错误，控制字段不允许来自于多个单据体。" +
                                    " entityId:{},entryNeedVali:{}",
                            entityId, entryNeedVali);
            return;
        }

        // Values for the rule variables are first taken from the row's top-level fields, then
        // resolved further through the base data container.
        rowJson.entrySet().forEach(entry -> {
            DataValidateServiceHelper.containsKey(entityId, vars, varValues, entry);
        });
        DataValidateServiceHelper.getVarValuesFor3Level(entityId, vars, varValues, rowJson,
                getDataValidateParams().getBaseDataContainer());

        if ("update".equals(opType)) {
            // A null entry id means only header fields are copied from the stored record. Keys the
            // row already supplied are kept, so imported values take precedence over stored ones.
            addDynamicObjectFieldValueForUpdate(billData.getPkId(), vars, varValues, null);

            if (entryNeedVali.size() > 0) {
                // Each entry row adds its values into its own copy of the varValues map, then the
                // rule is evaluated once per entry row. The stored entry row is matched by the "<entry
                // key>_id" value. For example, entry "entryentity" is looked up under
                // "entryentity_id".
                rowJson.forEach((key, value) -> {
                    if (value instanceof JSONArray) {
                        JSONArray entryJson = (JSONArray) value;
                        entryJson.forEach(item -> {
                            // 获取到具体某个分录下的字段
                            JSONObject entry = (JSONObject) item;
                            Map<String, Object> entryVarValues = new HashMap<>(varValues);
                            entry.entrySet().forEach(tempItem -> {
                                DataValidateServiceHelper.containsKey(entityId, vars, entryVarValues, tempItem);
                            });
                            DataValidateServiceHelper.getVarValuesFor3Level(entityId, vars, entryVarValues, entry,
                                    getDataValidateParams().getBaseDataContainer());

                            addDynamicObjectFieldValueForUpdate(billData.getPkId(), vars, entryVarValues, entry.get(key + "_id"));
                            // A null compiled expression skips evaluation and the row passes. Any
                            // entry row that evaluates to false marks the whole bill row as
                            // failed.
                            if (bosExpression.getExpr() != null && !(Boolean) FormulaEngine.execExcelFormula(bosExpression.getExpr(), entryVarValues)) {
                                validateResult.set(false);
                                // This return only ends the current lambda call, so later entry
                                // rows are still evaluated. The result stays false once it is set.
                                return;
                            }
                        });
                    }
                });
            } else {
                if (bosExpression.getExpr() != null && !(Boolean) FormulaEngine.execExcelFormula(bosExpression.getExpr(), varValues)) {
                    validateResult.set(false);
                }
            }
        } else {
            // The new-row path matches the update path but never reads stored records, so every
            // variable must come from the imported row itself.
            if (entryNeedVali.size() > 0) {
                rowJson.forEach((key, value) -> {
                    if (value instanceof JSONArray) {
                        JSONArray entryJson = (JSONArray) value;
                        entryJson.forEach(item -> {
                            // 获取到具体某个分录下的字段
                            JSONObject entry = (JSONObject) item;
                            entry.entrySet().forEach(tempItem -> {
                                DataValidateServiceHelper.containsKey(entityId, vars, varValues, tempItem);
                            });
                            DataValidateServiceHelper.getVarValuesFor3Level(entityId, vars, varValues, entry,
                                    getDataValidateParams().getBaseDataContainer());

                            if (bosExpression.getExpr() != null && !(Boolean) FormulaEngine.execExcelFormula(bosExpression.getExpr(), varValues)) {
                                validateResult.set(false);
                                return;
                            }
                        });
                    }
                });
            } else {
                if (bosExpression.getExpr() != null && !(Boolean) FormulaEngine.execExcelFormula(bosExpression.getExpr(), varValues)) {
                    validateResult.set(false);
                }
            }
        }
        LogUtil.infoByPermit(LOGGER, totalBillCount, getClass().getSimpleName() + "_validateOfCommonType()_end, "
                + "entityId:{},vars:{},varValues:{},startIndex:{}", entityId, vars, varValues, billData.getStartIndex());
    }

    /**
     * 校验行中引用的基础资料是否在数据规则权限范围内
     */
    @ExcludeFromJacocoGeneratedReport
    private void hasF7BdPermit(ImportBillData billData, ImportLog importLog) {
        // Each value is either one base-data object for a single-value field or an array of
        // objects for a multi-value field.
        JSONObject allBaseDataJson = billData.getAllBaseDataJson();
        for (Object basedata : allBaseDataJson.values()) {
            if (basedata instanceof JSONObject) {
                String errorF7BdKey = getErrorF7BdKey((JSONObject) basedata, billData);
                if (HRStringUtils.isNotEmpty(errorF7BdKey)) {
                    // Default-filled values have no cell of their own, so code 27 is written for
                    // the whole row, naming the field and the default value's name.
                    if (((JSONObject) basedata).containsKey("$isDefaultValue")) {
                        // 默认值没有对应的单元格，按行输出提醒
                        DataValidateServiceHelper.writeRowErrorLog(27, importLog,
                                billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),
                                billData.getStartIndex(),
                                ((JSONObject) basedata).getString("$fieldNameOfDefaultValue"),
                                ((JSONObject) basedata).getString("name"));
                        continue;
                    }
                    String cellIndex = getCellIndex(errorF7BdKey, billData.getMainEntityId());
                    writeF7BdPermitLog(billData, importLog, (JSONObject) basedata, cellIndex);
                }
            } else if (basedata instanceof JSONArray) {
                // Array items skip the default-value check and always report against a cell.
                JSONArray jsonArray = (JSONArray) basedata;
                jsonArray.forEach(item -> {
                    String errorF7BdKey = getErrorF7BdKey((JSONObject) item, billData);
                    if (HRStringUtils.isNotEmpty(errorF7BdKey)) {
                        String cellIndex = getCellIndex(errorF7BdKey, billData.getMainEntityId());
                        writeF7BdPermitLog(billData, importLog, (JSONObject) item, cellIndex);
                    }
                });
            }
        }
    }

    /**
     * The message carries the cell index, the cell name and the lookup value that was typed, built
     * from the field's base-data format and its main property names.
     */
    private void writeF7BdPermitLog(ImportBillData billData, ImportLog importLog, JSONObject basedata, String cellIndex) {
        String field = MethodUtil.getLevelOneKey(basedata.getString("$basedataFieldKey"));
        String entityNum = basedata.getString("$basedataBelongEntity");
        Map<String, Map<String, DynamicObject>> tplFieldConfig = getDataValidateParams()
                .getImportStart().getImportContext().getTplFieldConfig();
        String baseDataFormat = ImportUtil.getBaseDataFormat(entityNum, field,
                tplFieldConfig, getDataValidateParams()
                        .getImportStart().getImportContext().getExtF7Imptattrs());

        Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName = getDataValidateParams()
                .getImportStart().getImportContext().getEntityBdFieldMainPropName();
        Map<String, Object> bdFieldMainPropName = entityBdFieldMainPropName.get(entityNum)
                .get(field);
        // F7无数据权限
        DataValidateServiceHelper.writeRowErrorLog(24, importLog,
                billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),
                billData.getStartIndex(), cellIndex, getCellName(cellIndex, field, billData.getMainEntityId()),
                getPutWhereKey(basedata, baseDataFormat, bdFieldMainPropName, billData.getData().getJSONObject(entityNum),
                        getExtF7UniqueVal(entityNum, field), getExtF7UniqueValFieldMap(entityNum, field),
                        getF7ExtFieldUseKey(entityNum, field)));
    }

    /**
     * 返回错误的字段key值，若为空，则表示无错误
     */
    private String getErrorF7BdKey(JSONObject basedata, ImportBillData billData) {
        String fieldKey = MethodUtil.getLevelOneKey(basedata.getString("$basedataFieldKey"));
        BaseDataContainer baseDataContainer = getDataValidateParams().getBaseDataContainer();
        // Permitted ids are cached per main entity, base-data entity and level-one field key.
        Set<Object> dataRulePermBasedata = baseDataContainer.getDataRulePermBasedata(billData.getMainEntityId(),
                basedata.getString("$basedataentity"), fieldKey);
        Object id = basedata.get("id");

        int totalBillCount = getDataValidateParams().getImportStart()
                .getImportContext().getTotalBillCount();
        LogUtil.infoByPermit(LOGGER, totalBillCount, "DataRulePermValidator_getErrorF7BdKey,fieldKey:{},id:{}", fieldKey, id);
        // A null set means no rule applies, and null is returned. Otherwise any id missing from
        // the set is an error. For example, a set of {101, 102} with id 103 returns the full
        // "$basedataFieldKey", not the level-one key. The check uses equals, so the id's boxed
        // type must match the type of the set's elements.
        if (dataRulePermBasedata != null && !dataRulePermBasedata.contains(id)) {
            return basedata.getString("$basedataFieldKey");
        }
        return null;
    }

    /**
     * 删除模板按已存在的数据校验数据规则，任一分录行不满足即不通过
     */
    @ExcludeFromJacocoGeneratedReport
    private void validateOfDelType(DynamicObject existsEntityDy, BOSExpression bosExpression, AtomicBoolean validateResult, Set<String> vars,
                                   Map<String, Object> varValues) {
        // With no stored record there is nothing to evaluate, and the row passes.
        if (existsEntityDy == null) {
            return;
        }

        // 构建验证公式
        List<String> varsTemp = Lists.newArrayListWithExpectedSize(vars.size());
        varsTemp.addAll(vars);

        vars.stream().filter(key -> existsEntityDy.containsProperty(key.split("\\.")[0])).forEach(key -> {
            varValues.put(key, existsEntityDy.get(key));
            varsTemp.remove(key);
        });


        // varValues starts empty and gets one entry per resolved variable, so a smaller size means
        // varsTemp is not empty and get(0) below has an element.
        if (varValues.size() < vars.size()) {
            List<ICollectionProperty> collectionProperties = existsEntityDy.getDataEntityType().getProperties().getCollectionProperties(true);
            // Only entry collections whose first row has the first unresolved variable's property
            // are evaluated. For each of their rows, all unresolved variables are refilled and the
            // formula is run again.
            collectionProperties.stream().filter(prop -> prop instanceof EntryProp).forEach(prop -> {
                DynamicObjectCollection dynamicObjectCollection = existsEntityDy.getDynamicObjectCollection(prop.getName());

                if (dynamicObjectCollection != null && dynamicObjectCollection.size() > 0
                        && dynamicObjectCollection.get(0).containsProperty(varsTemp.get(0).split("\\.")[0])) {
                    // 分录字段需特殊处理
                    for (DynamicObject dynamicObject : dynamicObjectCollection) {
                        varsTemp.forEach(key -> {
                            varValues.put(key, dynamicObject.get(key));
                        });

                        if (!(Boolean) FormulaEngine.execExcelFormula(bosExpression.getExpr(), varValues)) {
                            validateResult.set(false);
                            // Leaves only this collection's loop on the first failing row. Any
                            // other matching collection is still evaluated.
                            break;
                        }
                    }
                }
            });
        } else {
            // All variables are header fields, so the formula is evaluated once.
            if (!(Boolean) FormulaEngine.execExcelFormula(bosExpression.getExpr(), varValues)) {
                validateResult.set(false);
            }
        }
    }


    private void addDynamicObjectFieldValueForUpdate(Object pkid, Set<String> vars, Map<String, Object> varValues, Object entryItemId) {
        DynamicObject dynamicObject = updateEntityDyMap.get(pkid);
        // 不存在不做处理
        if (dynamicObject != null) {
            // Metadata comes from the stored record's own type name, not from the imported entity
            // id.
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(dynamicObject.getDynamicObjectType().getName());
            vars.forEach(key -> {
                // 如果存在的话就不用在从dynamicObject获取了
                if (!varValues.containsKey(key)) {
                    String[] split = key.split("\\.");
                    IDataEntityProperty property = mainEntityType.getAllFields().get(split[0]);
                    // Variables that are not fields of the entity are left unset.
                    if (property == null) {
                        return;
                    }
                    // Entry fields are taken only from the stored entry row whose primary key
                    // equals entryItemId and that has the property. Without an id the variable
                    // stays unset.
                    if (property.getParent() instanceof EntryType) {
                        if (entryItemId == null) {
                            return;
                        }
                        DynamicObjectCollection entryItems = dynamicObject.getDynamicObjectCollection(property.getParent().getName());
                        entryItems.forEach(entryItem -> {
                            if (entryItem.getPkValue().equals(entryItemId) && entryItem.containsProperty(split[0])) {
                                varValues.put(key, entryItem.get(key));
                            }
                        });
                    } else {
                        varValues.put(key, dynamicObject.get(key));
                    }
                }
            });
        }
    }

    /**
     * Must run before any rows are checked. In serial mode it loads only the records that update
     * rows point to.
     */
    private void initUpdateEntityDyMap(List<ImportBillData> billDataList) {
        ImportContext importContext = getDataValidateParams().getImportStart().getImportContext();
        // 非串行模式直接使用已加载的数据，串行模式下自行加载待更新的数据
        if (!importContext.isSerialModel()) {
            // The container's map is used as-is, not copied.
            updateEntityDyMap = getDataValidateParams().getBaseDataContainer().getExistsEntityDyMap();
        } else {
            // Map(实体标识,List(JSONObject主键值))
            Map<String, List<Object>> entityIdMap = Maps.newHashMapWithExpectedSize(16);

            billDataList.forEach(billData -> {
                // Entry arrays use each child's "$opType" and "id". Single objects use the bill's
                // operation type and primary key. Ids are grouped by the entity key of the data
                // map.
                billData.getData().forEach((key, value) -> {
                    if (value instanceof JSONArray) {
                        for (Object json : (JSONArray) value) {
                            JSONObject childJson = (JSONObject) json;
                            String opType = childJson.getString("$opType");
                            if ("update".equals(opType)) {
                                List<Object> objectIds = entityIdMap.computeIfAbsent(key, item -> new LinkedList<>());
                                objectIds.add(childJson.get("id"));
                            }

                        }
                    } else {
                        if ("update".equals(billData.getOpType())) {
                            List<Object> objectIds = entityIdMap.computeIfAbsent(key, item -> new LinkedList<>());
                            objectIds.add(billData.getPkId());
                        }
                    }
                });

            });

            // One load per entity. Records are keyed by their own primary key value, so ids that
            // repeat across entities end up in a single entry.
            entityIdMap.forEach((key, value) -> {
                DynamicObject[] dynamicObjects = ImportServiceHelper.loadDynamicObjects(value, key);
                Arrays.asList(dynamicObjects).forEach(item -> {
                    updateEntityDyMap.put(item.getPkValue(), item);
                });
            });

        }
    }
}
