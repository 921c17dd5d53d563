/*
 * Checks fields that are mandatory only under conditions for a single-sheet import.
 * validateForSingle finds each object's JSON in its ImportBillData by entity number. For every
 * conditional field it runs the header or entry check, and each miss writes a row error and clears
 * a shared flag. Only objects with no misses are returned. getCellIndex and getCellName turn a
 * field into its Excel column and column title for those error rows.
 */
package kd.hr.impt.core.save.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.rule.FieldRuleHelper;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.util.HRFieldRuleHelper;
import kd.hr.hies.common.util.LogUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.util.ImportUtil;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

public class MustInputWithConditionForSingleValidator {

    /**
     * Also used by the entry check to log rows that have no matching entry object.
     */
    private static final Log log = LogFactory.getLog(MustInputWithConditionForSingleValidator.class);
    protected ImportStart importStart;
    protected Map<Object, ImportBillData> idAndbillDataMap;
    private DynamicObject[] objs;
    protected Map<String, Set<String>> fieldsMap;

    /**
     * Lets subclasses fill the protected fields themselves; objs then stays null.
     */
    public MustInputWithConditionForSingleValidator() {
    }

    public MustInputWithConditionForSingleValidator(DynamicObject[] objs, ImportStart importStart,
                                                    Map<Object, ImportBillData> idAndbillDataMap) {
        this.objs = objs;
        this.importStart = importStart;
        this.idAndbillDataMap = idAndbillDataMap;
        this.fieldsMap = importStart.getImportContext().getMustInputFieldsWithCondition();

    }

    /**
     * Returns only the objects whose conditional fields all pass, keeping their input order.
     */
    public DynamicObject[] validateForSingle() {
        List<DynamicObject> successList = new ArrayList<>(objs.length);
        //遍历数据对象
        for (DynamicObject obj : objs) {
            AtomicBoolean isSuccess = new AtomicBoolean(true);
            //依次校验字段的必填
            String entityNum = obj.getDynamicObjectType().getName();
            //根据id获取单据数据
            ImportBillData billData = idAndbillDataMap.get(obj.getPkValue());
            // Here the entity data must be a single JSON object. getJSONObject would not yield one
            // record out of an array.
            JSONObject dataJson = billData.getData().getJSONObject(entityNum);

            //字段校验必填
            Set<String> fields = fieldsMap.get(entityNum);
            if (ObjectUtils.isEmpty(fields)) {
                // Returns the original array unfiltered and ends the loop when this entity has no
                // conditional fields, so no later object is checked.
                return objs;
            }
            // Fetches the entity metadata once per field to decide whether the field belongs to an
            // entry or to the header.
            fields.forEach(fieldName -> {
                MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNum);
                IDataEntityProperty fieldProp = entityType.getAllFields().get(fieldName);
                if (fieldProp.getParent() instanceof EntryType) {
                    final String entryNum = fieldProp.getParent().getName();
                    validateEntryField(entityNum, entryNum, obj, fieldName, dataJson, billData, isSuccess);
                } else {
                    validateHeaderField(entityNum, obj, fieldName, dataJson, billData, isSuccess);
                }
            });
            // isSuccess starts true for each object and any field check can clear it. Only objects
            // still true are kept.
            if (isSuccess.get()) {
                successList.add(obj);
            }
        }
        //处理完所有的dy数据
        return successList.toArray(new DynamicObject[0]);
    }


    /**
     * 验证表头数据必填项
     */
    void validateHeaderField(String entityNum, DynamicObject obj, String fieldName, JSONObject dataJson, ImportBillData billData, AtomicBoolean isSuccess) {
        // A missing key and an explicit JSON null both count as empty here; an empty string does
        // not.
        if (isMustInput(obj, fieldName) && dataJson.get(fieldName) == null) {

            int rowIndex = dataJson.getIntValue("$excelIndex");
            String cellIndex = getCellIndex(fieldName, entityNum);
            // The sheet name and row range come from ImportBillData, and the row index comes from
            // the record's "$excelIndex".
            DataValidateServiceHelper.writeRowErrorLog(22, importStart.getImportContext().getImportLog(), billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), rowIndex, cellIndex, getCellName(cellIndex, entityNum));
            isSuccess.set(false);
        }
    }

    /**
     * 字段在校验表单中是否必填
     */
    boolean isMustInput(DynamicObject obj, String fieldName) {
        // The rule is evaluated on the entity's main metadata against this object's current
        // values, so the answer can differ per object.
        String entityId = obj.getDynamicObjectType().getName();
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityId);
        return FieldRuleHelper.isMustInput(mainEntityType, obj, fieldName);
    }

    /**
     * 验证分录数据必填项
     */
    void validateEntryField(String entityNum, String entryNum, DynamicObject obj, String fieldName, JSONObject dataJson, ImportBillData billData, AtomicBoolean isSuccess) {
        JSONArray entryJsonArray = dataJson.getJSONArray(entryNum);
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNum);
        EntityType entityType = mainEntityType.getAllEntities().get(entryNum);

        if (entryJsonArray != null && entryJsonArray.size() > 0) {
            for (int i = 0; i < entryJsonArray.size(); i++) {
                JSONObject entryItemJson = entryJsonArray.getJSONObject(i);
                AtomicReference<DynamicObject> entryDy = new AtomicReference<>();
                DynamicObjectCollection entryDyCol = obj.getDynamicObjectCollection(entryNum);
                entryDyCol.forEach(item -> {
                    // The JSON row carries the entry id under "<entryNum>_id", while the entry
                    // object uses "id". If several entries match, the last one is kept.
                    if (item.getString("id").equals(entryItemJson.getString(entryNum + "_id"))) {
                        entryDy.set(item);
                    }
                });
                if (entryDy.get() == null) {
                    log.error("validateEntryField_未找到对应的分录对象.entryItemJson:{}", entryItemJson.toJSONString());
                    // Skips this row and goes on with the next row of this entry, without
                    // marking the object as failed.
                    continue;
                }
                // The rule is evaluated against the matched entry object, and the value is read
                // from the JSON row.
                if (HRFieldRuleHelper.isMustInputForEntry(mainEntityType, entityType, entryDy.get(), fieldName) && entryItemJson.get(fieldName) == null) {

                    int rowIndex = entryItemJson.getIntValue("$excelIndex");
                    String cellIndex = getCellIndex(fieldName, entityNum);
                    DataValidateServiceHelper.writeRowErrorLog(22, importStart.getImportContext().getImportLog(), billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), rowIndex, cellIndex, getCellName(cellIndex, entityNum));
                    isSuccess.set(false);
                }
            }
        }
    }

    /**
     * 获取字段的单元格坐标
     *
     * @param fieldKey     字段id
     * @param mainEntityId 实体id
     * @return 对应单元格坐标
     */
    @ExcludeFromJacocoGeneratedReport
    protected String getCellIndex(String fieldKey, String mainEntityId) {
        ImportContext importContext = importStart.getImportContext();
        int totalRowCount = importContext.getTotalBillCount();
        Map<String, Map<String, DynamicObject>> tplFieldConfig = importContext.getTplFieldConfig();
        Map<String, String> cellIndexOfEntities = importContext.getCellIndexOfEntities().get(mainEntityId);
        String cellIndex = cellIndexOfEntities.get(fieldKey);
        try {
            //如果该字段属性是基础资料，且表格列标题定义为基础资料名称。
            if (HRStringUtils.isBlank(cellIndex)) {
                //获取基础资料文本字段的列标题后缀
                String dbFormat = ImportUtil.getBaseDataFormat(mainEntityId, MethodUtil.getLevelOneKey(fieldKey), tplFieldConfig, importContext.getExtF7Imptattrs());
                Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName = importContext.getEntityBdFieldMainPropName();
                // Null maps anywhere in this chain throw a NullPointerException, which is caught
                // below.
                Map<String, Object> bdFieldMainPropName = entityBdFieldMainPropName.get(mainEntityId).get(fieldKey);
                if (bdFieldMainPropName != null) {
                    //按基础资料主属性名映射列标题后缀，无映射时保持原后缀
                    dbFormat = (String) bdFieldMainPropName.getOrDefault(dbFormat, dbFormat);
                }
                //如果fieldKey字段标识加配置的列标题后缀匹配不到，则默认表头为登录语言
                fieldKey = cellIndexOfEntities.get(fieldKey.concat(".").concat(dbFormat)) == null ? fieldKey.concat(".").concat(Lang.get().toString()) : fieldKey.concat(".").concat(dbFormat);
                cellIndex = cellIndexOfEntities.get(fieldKey);
            }
        } catch (NullPointerException exception) {
            //出现空指针时打印出以下信息
            LogUtil.infoByPermit(log, totalRowCount, getClass().getSimpleName().concat("_getCellIndex() fieldKey:{},cellIndexOfEntities:{},mainEntityId:{}"), fieldKey, cellIndexOfEntities, mainEntityId);
            log.error(exception);
        }
        // A blank result is still returned. The logs go through LogUtil, with the total bill count
        // passed along.
        if (HRStringUtils.isEmpty(cellIndex)) {
            //该方法返回null值时打印出以下信息
            LogUtil.errorByPermit(log, totalRowCount, getClass().getSimpleName().concat("_getCellIndex方法返回null值。fieldKey:{}"), fieldKey);
            LogUtil.infoByPermit(log, totalRowCount, getClass().getSimpleName().concat("_getCellIndex(),cellIndexOfEntities:{},mainEntityId:{}"), cellIndexOfEntities, mainEntityId);
        }
        return cellIndex;
    }

    /**
     * 获取字段单元格对应的名称
     *
     * @param fieldCellIndex 字段单元格坐标
     * @param mainEntityId   实体id
     * @return 对应单元格名称
     */
    protected String getCellName(String fieldCellIndex, String mainEntityId) {
        // An empty cell index gives an empty name rather than a lookup. Otherwise the name comes
        // from the entity's cell-to-name map and may be null.
        if (HRStringUtils.isEmpty(fieldCellIndex)) {
            return "";
        }
        Map<String, String> cellNameIndexOfEntities = importStart.getImportContext().getCellNameIndexOfEntities().get(mainEntityId);
        return cellNameIndexOfEntities.get(fieldCellIndex);
    }
}
