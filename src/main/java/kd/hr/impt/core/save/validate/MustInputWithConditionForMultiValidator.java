/*
 * Checks fields that are only sometimes mandatory when an import is split across several Excel
 * sheets. validateForMulti walks each sheet map and runs validateDy on every list of objects in
 * it. It reports the key of any list that lost objects to a failed check. The header and entry
 * checks are overridden here: the sheet name comes from the reversed sheet-to-entity map, and the
 * row range comes from the record's own JSON rather than from ImportBillData. The constructor must
 * fill fieldsMap, importStart and idAndbillDataMap before any check runs.
 */
package kd.hr.impt.core.save.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hies.common.util.HRFieldRuleHelper;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

public class MustInputWithConditionForMultiValidator extends MustInputWithConditionForSingleValidator {

    private static final Log log = LogFactory.getLog(MustInputWithConditionForMultiValidator.class);
    /**
     * 根据excel分sheet之后，每个sheet对应一个List<DynamicObject>的list
     */
    private List<Map<String, Object>> multiObjs;

    /**
     * Uses the parent's no-argument constructor, so the parent's objs array stays unset and this
     * instance is driven only through validateForMulti.
     */
    public MustInputWithConditionForMultiValidator(List<Map<String, Object>> multiObjs,
                                                  ImportStart importStart,
                                                  Map<Object, ImportBillData> idAndbillDataMap) {
        this.multiObjs = multiObjs;
        this.importStart = importStart;
        this.idAndbillDataMap = idAndbillDataMap;
        // Maps each entity number to the names of its conditional must-input fields; it is read
        // per object in validateDy.
        this.fieldsMap = importStart.getImportContext().getMustInputFieldsWithCondition();
    }

    public List<String> validateForMulti() {
        //不存在有条件的必填项，直接返回
        if (ObjectUtils.isEmpty(this.fieldsMap)) {
            // Returns null rather than an empty list, so callers must treat null as "no
            // conditional fields, nothing checked".
            return null;
        }
        List<String> failList = new ArrayList<>();
        // Each map can mix kinds of values; only values that are Lists are checked and any other
        // entry is skipped.
        multiObjs.forEach(item -> {
                    Iterator<Map.Entry<String, Object>> iterator = item.entrySet().iterator();
                    //遍历子sheet
                    while (iterator.hasNext()) {
                        Map.Entry<String, Object> next = iterator.next();
                        if (next.getValue() instanceof List) {
                            //数据对象
                            List<DynamicObject> list = (List)next.getValue();

                            List<DynamicObject> newList = validateDy(list);
                            // A shorter result means at least one object failed. The key is added
                            // once however many objects failed: for example, 5 objects with 2
                            // failures give a result of size 3, so the key goes in a single time.
                            if(newList.size()!=list.size()){
                                failList.add(next.getKey());
                            }

                        }
                    }
                }
        );
        return failList;
    }




    /**
     * Returns the objects that passed every conditional field check, keeping their input order;
     * failed objects only leave row errors in the import log.
     */
    List<DynamicObject> validateDy(List<DynamicObject> list){
        List<DynamicObject> successList = new ArrayList<>(list.size());
        //遍历数据对象
        for (DynamicObject obj : list) {
            AtomicBoolean isSuccess = new AtomicBoolean(true);
            //依次校验字段的必填
            String entityNum = obj.getDynamicObjectType().getName();
            //根据id获取单据数据
            ImportBillData billData = idAndbillDataMap.get(obj.getPkValue());
            // The entity's data is either one JSON object or an array of them, one per record of
            // the same entity.
            Object entityJson = billData.getData().get(entityNum);
            JSONObject dataJson = null;

            // 业务逻辑：确定实体数据为标准JSONObject或包含多个子JSON对象的JSONArray。
            // 当实体数据为JSONArray时，目标是找到id属性与DynamicObject对象的id相匹配的具体实体JSONObject。
            // 由于数据特性，预计不会同时存在两个id相同的JSONObject，因此遇到第一个匹配项即可停止遍历（使用break）。

            if (entityJson instanceof JSONObject) {
                dataJson = (JSONObject) entityJson;
            } else if (entityJson instanceof JSONArray) {
                JSONArray childjsonArray = (JSONArray) entityJson;
                for (int i = 0; i < childjsonArray.size(); i++) {
                    JSONObject childJson = (JSONObject) childjsonArray.get(i);
                    // Matches by comparing the "id" strings, which assumes every array element is
                    // a JSONObject with an id. If nothing matches, dataJson stays null.
                    if (obj.getString("id").equals(childJson.getString("id"))) {
                        dataJson = childJson;
                        break;
                    }
                }
            }

            //字段校验必填
            Set<String> fields = fieldsMap.get(entityNum);
            if (ObjectUtils.isEmpty(fields)) {
                // Returns the whole input list at once when this entity has no conditional fields,
                // so this object and all later ones count as passed without further checks.
                return list;
            }

            final JSONObject finalDataJson = dataJson;
            // Fields whose parent is an EntryType are checked once per entry row; all other fields
            // are checked on the header JSON.
            fields.forEach(fieldName -> {
                MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNum);
                IDataEntityProperty fieldProp = entityType.getAllFields().get(fieldName);
                if (fieldProp.getParent() instanceof EntryType) {
                    final String entryNum = fieldProp.getParent().getName();
                    validateEntryField(entityNum, entryNum, obj, fieldName, finalDataJson, billData, isSuccess);
                } else {
                    validateHeaderField(entityNum, obj, fieldName, finalDataJson, billData, isSuccess);
                }
            });
            // isSuccess is shared by all field checks for this object, so any single failure
            // excludes it.
            if (isSuccess.get()) {
                successList.add(obj);
            }
        }
        //处理完所有的dy数据
        return successList;
    }




    /**
     * Writes a row error with code 22 when the rule marks the field mandatory for this object and
     * its JSON value is missing or null. fastjson's getIntValue gives 0 for any absent index key.
     */
    @Override
    void validateHeaderField(String entityNum, DynamicObject obj, String fieldName, JSONObject dataJson, ImportBillData billData, AtomicBoolean isSuccess) {
        Map<String, String> sheetEntityMap = importStart.getImportContext().getSheetEntityMap();
        // Reverses the sheet-to-entity map so the sheet name can be found from the entity number.
        // It is rebuilt on every call.
        LinkedHashMap<String, String> reversalMap = MethodUtil.reversalMap(sheetEntityMap);
        if (isMustInput(obj, fieldName) && dataJson.get(fieldName) == null) {

            int rowIndex = dataJson.getIntValue("$excelIndex");
            int startIndex = dataJson.getIntValue("$startIndex");
            int endIndex = dataJson.getIntValue("$endIndex");
            String cellIndex = getCellIndex(fieldName, entityNum);
            DataValidateServiceHelper.writeRowErrorLog(22, importStart.getImportContext().getImportLog(), reversalMap.get(entityNum), startIndex, endIndex, rowIndex, cellIndex, getCellName(cellIndex, entityNum));
            isSuccess.set(false);
        }
    }



    /**
     * 验证分录数据必填项
     */
    @Override
    void validateEntryField(String entityNum, String entryNum, DynamicObject obj, String fieldName, JSONObject dataJson, ImportBillData billData, AtomicBoolean isSuccess) {
        Map<String, String> sheetEntityMap = importStart.getImportContext().getSheetEntityMap();
        LinkedHashMap<String, String> reversalMap = MethodUtil.reversalMap(sheetEntityMap);
        JSONArray entryJsonArray = dataJson.getJSONArray(entryNum);
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNum);
        EntityType entityType = mainEntityType.getAllEntities().get(entryNum);

        if (entryJsonArray != null && entryJsonArray.size() > 0) {
            for (int i = 0; i < entryJsonArray.size(); i++) {
                JSONObject entryItemJson = entryJsonArray.getJSONObject(i);
                AtomicReference<DynamicObject> entryDy = new AtomicReference<>();
                DynamicObjectCollection entryDyCol = obj.getDynamicObjectCollection(entryNum);
                entryDyCol.forEach(item -> {
                    if (item.getString("id").equals(entryItemJson.getString(entryNum + "_id"))) {
                        entryDy.set(item);
                    }
                });
                if (entryDy.get() == null) {
                    log.error("validateEntryField_未找到对应的分录对象.entryItemJson:{}", entryItemJson.toJSONString());
                    // Skips only this entry row; later entry rows for this field are still checked.
                    continue;
                }
                if (HRFieldRuleHelper.isMustInputForEntry(mainEntityType, entityType, entryDy.get(), fieldName) && entryItemJson.get(fieldName) == null) {
                    // The row index comes from the entry row, while the start and end indexes come
                    // from the parent record's JSON.
                    int rowIndex = entryItemJson.getIntValue("$excelIndex");
                    int startIndex = dataJson.getIntValue("$startIndex");
                    int endIndex = dataJson.getIntValue("$endIndex");
                    String cellIndex = getCellIndex(fieldName, entityNum);
                    DataValidateServiceHelper.writeRowErrorLog(22, importStart.getImportContext().getImportLog(), reversalMap.get(entityNum), startIndex, endIndex, rowIndex, cellIndex, getCellName(cellIndex, entityNum));
                    isSuccess.set(false);
                }
            }
        }
    }
}
