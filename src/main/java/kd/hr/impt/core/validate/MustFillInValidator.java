/*
 * Checks imported rows for required fields left empty and for start/end field pairs that are
 * incomplete or reversed, writing one row error per problem to the import log. validate walks
 * every bill's data map, whose values are one JSON object or an array of them per entity number,
 * and passes each object to checkData with that entity's required-field list. checkData tests
 * header fields directly and entry fields row by row through checkMustFillField. It then runs
 * checkRangeFields on the object and on each entry array whose rows carry an $excelIndex. Base
 * data and multilingual fields need more than a present key: the import attribute or the current
 * language's text must also be non-blank.
 */
package kd.hr.impt.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.time.LocalTime;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IFieldRuleHandle;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.util.ImportUtil;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 必填项校验器
 * 1、基础数据字段必填项校验
 * 2、多语言字段必填项校验
 * 3、日期和时间范围字段校验
 */
public final class MustFillInValidator extends InnerValidateHandler {

    private static final Log LOGGER = LogFactory.getLog(MustFillInValidator.class);

    /**
     * 必填项校验
     *
     * @param billDataList 单据列表
     * @param importLog    导入日志
     */
    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {

        // Null or empty input and a disabled validator both return before anything is logged.
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }

        // 校验器未启用时不参与校验
        if (!isEnable()) {
            return;
        }

        // 实体必填字段
        Map<String, List<IDataEntityProperty>> entityOfMustFillFields = getDataValidateParams().getEntity2MustFillInFields();
        // The required-field map is fetched once and shared by every bill; an entity number
        // missing from it yields null, which makes checkData skip that object entirely, range
        // checks included.
        for (ImportBillData billData : billDataList) {
            Map<String, Object> data = billData.getData();
            Iterator<Entry<String, Object>> iterator = data.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<String, Object> current = iterator.next();
                String curEntityNumber = current.getKey();
                Object dataJson = current.getValue();
                // An array value holds several objects for the same entity, each checked on its
                // own; any other value is cast to JSONObject.
                if (dataJson instanceof JSONArray) {
                    for (Object data2 : (JSONArray) dataJson) {
                        checkData(curEntityNumber, billData, importLog, entityOfMustFillFields.get(curEntityNumber), (JSONObject) data2);
                    }
                } else {
                    checkData(curEntityNumber, billData, importLog, entityOfMustFillFields.get(curEntityNumber), (JSONObject) dataJson);
                }
            }
        }
    }

    /**
     * 必填项校验
     *
     * @param curEntityNumber              实体编码
     * @param billData                     单据
     * @param importLog                    导入日志
     * @param entityOfMustFillInFields      必填项字段列表
     * @param dataJson                     数据
     */
    private void checkData(String curEntityNumber, ImportBillData billData, ImportLog importLog, List<IDataEntityProperty> entityOfMustFillInFields, JSONObject dataJson) {
        // The date and time range checks sit inside this guard, so they run only for entities that
        // have a required-field list.
        if (entityOfMustFillInFields != null) {
            // This removes the first null element from the shared list itself, and the null check
            // in the loop skips any that remain.
            entityOfMustFillInFields.remove(null);
            entityOfMustFillInFields.forEach(fieldProp -> {
                if (fieldProp == null) {
                    return;
                }
                // 条件必填的字段不在此校验
                if (fieldProp instanceof IFieldRuleHandle && ((IFieldRuleHandle) fieldProp).getMustInputCondition() != null) {
                    return;
                }
                String field = fieldProp.getName();
                // Fields whose parent is an entry live in an array under the entry name, so each
                // entry row is checked with its own $excelIndex; a missing entry array produces no
                // error at all.
                if (fieldProp.getParent() instanceof EntryType) {
                    JSONArray entryJsonArray = dataJson.getJSONArray(fieldProp.getParent().getName());
                    if (entryJsonArray != null) {
                        entryJsonArray.forEach(entryJsonOb -> {
                            checkMustFillField(curEntityNumber, billData, importLog, fieldProp, (JSONObject) entryJsonOb, field);
                        });
                    }
                } else {
                    checkMustFillField(curEntityNumber, billData, importLog, fieldProp, dataJson, field);
                }
            });
            // 日期和时间范围字段校验：按时间范围处理
            this.checkRangeFields(curEntityNumber, billData, importLog, 12,
                    this.getDataValidateParams().getDateRangeFields(billData.getMainEntityId()), dataJson);
            // Time pairs use error type 15 and the date pairs above use 12; checkRangeFields
            // switches to the matching follow-up type when the start field is the one missing.
            this.checkRangeFields(curEntityNumber, billData, importLog, 15,
                    this.getDataValidateParams().getTimeRangeFields(billData.getMainEntityId()), dataJson);
            // Entry rows get the same range checks: an array value qualifies when it is non-empty
            // and its first object has $excelIndex, then every object in it is checked, with the
            // range pairs still taken from the bill's main entity.
            dataJson.values().stream()
                    .filter(value -> value instanceof JSONArray && ObjectUtils.isNotEmpty(value) && ((JSONArray) value).getJSONObject(0).containsKey("$excelIndex"))
                    .forEach(value2 -> {
                        ((JSONArray) value2).forEach(jsonOb -> {
                            this.checkRangeFields(curEntityNumber, billData, importLog, 12,
                                    this.getDataValidateParams().getDateRangeFields(billData.getMainEntityId()), (JSONObject) jsonOb);
                            this.checkRangeFields(curEntityNumber, billData, importLog, 15,
                                    this.getDataValidateParams().getTimeRangeFields(billData.getMainEntityId()), (JSONObject) jsonOb);
                        });
                    });
        }
    }

    /**
     * 检查范围字段，如日期和时间字段
     *
     * @param curEntityNumber 当前实体编码
     * @param billData        单据
     * @param importLog       导入日志
     * @param errType         错误类型
     * @param rangeFields     范围字段
     * @param dataJson        数据json
     */
    @ExcludeFromJacocoGeneratedReport
    private void checkRangeFields(String curEntityNumber, ImportBillData billData, ImportLog importLog, int errType, Map<String,
            String> rangeFields, JSONObject dataJson) {
        // Keys of rangeFields are start fields and values are end fields, as compareDateOrTime
        // reads them; a null map means no pairs to check.
        if (rangeFields == null) {
            return;
        }
        rangeFields.forEach((key, value) -> {
            // Start filled but end missing: the error keeps the passed type and points at the end
            // field's cell.
            if (dataJson.containsKey(key) && !dataJson.containsKey(value)) {
                String cellIndex = getCellIndex(value, curEntityNumber);
                DataValidateServiceHelper.writeRowErrorLog(errType,
                        importLog,
                        billData.getSheetName(),
                        billData.getStartIndex(),
                        billData.getEndIndex(),
                        dataJson.getIntValue("$excelIndex"),
                        cellIndex,
                        getCellName(cellIndex, curEntityNumber));
            } else if (!dataJson.containsKey(key) && dataJson.containsKey(value)) {
                // End filled but start missing: the error points at the start field's cell, and
                // type 12 becomes 13 and 15 becomes 16; any other type is passed unchanged.
                String cellIndex = getCellIndex(key, curEntityNumber);
                int errType2 = errType;
                if (errType == 12) {
                    errType2 = 13;
                } else if (errType == 15) {
                    errType2 = 16;
                }
                DataValidateServiceHelper.writeRowErrorLog(errType2,
                        importLog,
                        billData.getSheetName(),
                        billData.getStartIndex(),
                        billData.getEndIndex(),
                        dataJson.getIntValue("$excelIndex"),
                        cellIndex,
                        getCellName(cellIndex, curEntityNumber));
            } else {
                // Reached when both fields are present or both are absent; compareDateOrTime does
                // nothing in the second case.
                compareDateOrTime(curEntityNumber, billData, importLog, errType, dataJson, key, value);
            }
        });
    }

    /**
     * 比较日期或时间
     *
     * @param curEntityNumber 实体编码
     * @param billData        单据
     * @param importLog       导入日志
     * @param errType         错误类型
     * @param dataJson        数据json
     * @param key             开始字段
     * @param value           结束字段
     */
    @ExcludeFromJacocoGeneratedReport
    private void compareDateOrTime(String curEntityNumber, ImportBillData billData, ImportLog importLog,
                                   int errType, JSONObject dataJson, String key, String value) {
        // Any failure while reading or parsing either value, such as text that LocalTime.parse
        // rejects, is caught and logged at info level, so the row gets no range error for it.
        try {
            if (dataJson.containsKey(key) && dataJson.containsKey(value)) {
                // Dates are compared as timestamps; only a start strictly after the end logs type
                // 14, and equal values pass.
                if (errType == 12) {
                    Timestamp startTimeStamp = dataJson.getTimestamp(key);
                    Timestamp endTimeStamp = dataJson.getTimestamp(value);
                    if (startTimeStamp.after(endTimeStamp)) {
                        DataValidateServiceHelper.writeRowErrorLog(14,
                                importLog,
                                billData.getSheetName(),
                                billData.getStartIndex(),
                                billData.getEndIndex(),
                                dataJson.getIntValue("$excelIndex"),
                                getCellIndex(key, curEntityNumber),
                                getCellIndex(value, curEntityNumber));
                    }
                } else if (errType == 15) {
                    // Times must be text LocalTime.parse accepts, such as 09:00. With start 09:00
                    // and end 08:30, 09:00 isAfter 08:30, so type 17 is logged with both fields'
                    // cell indexes.
                    LocalTime startTimeStamp = LocalTime.parse(dataJson.getString(key));
                    LocalTime endTimeStamp = LocalTime.parse(dataJson.getString(value));
                    if (startTimeStamp.isAfter(endTimeStamp)) {
                        DataValidateServiceHelper.writeRowErrorLog(17,
                                importLog,
                                billData.getSheetName(),
                                billData.getStartIndex(),
                                billData.getEndIndex(),
                                dataJson.getIntValue("$excelIndex"),
                                getCellIndex(key, curEntityNumber),
                                getCellIndex(value, curEntityNumber));
                    }
                }
            }
        } catch (Exception exception) {
            LOGGER.info("MustFillInValidator.compareDateOrTime(),error:{}", exception.getMessage());
        }
    }

    /**
     * 检查必填项字段是否为空
     *
     * @param curEntityNumber   实体编码
     * @param billData          单据
     * @param importLog         导入日志
     * @param fieldProp         字段属性
     * @param rowJson           行数据
     * @param field             字段
     */
    @ExcludeFromJacocoGeneratedReport
    private void checkMustFillField(String curEntityNumber, ImportBillData billData, ImportLog importLog,
                                    IDataEntityProperty fieldProp, JSONObject rowJson, String field) {
        // The row number is read from the object itself, so header objects and entry rows each
        // report their own Excel row.
        int rowIndex = rowJson.getIntValue("$excelIndex");
        // A missing key and an explicit JSON null are both treated as empty.
        if (!rowJson.containsKey(field) || Objects.isNull(rowJson.get(field))) {
            // For a multilingual field the cell is looked up under the field name followed by a
            // dot and the current language.
            if (fieldProp instanceof MuliLangTextProp) {
                field = field.concat(".").concat(Lang.get().toString());
            }
            String cellIndex = getCellIndex(field, curEntityNumber);
            DataValidateServiceHelper.writeRowErrorLog(22,
                    importLog,
                    billData.getSheetName(),
                    billData.getStartIndex(),
                    billData.getEndIndex(),
                    rowIndex,
                    cellIndex,
                    getCellName(cellIndex, curEntityNumber));
        } else {
            // A present base data value still counts as empty when the attribute it is imported by
            // is blank. getBaseDataFormat picks that attribute from the template and extension F7
            // settings, and the entity's main-property map may translate it.
            if (fieldProp instanceof BasedataProp || fieldProp instanceof MulBasedataProp) {
                String imptattr = ImportUtil.getBaseDataFormat(curEntityNumber, field,
                        getDataValidateParams().getImportStart().getImportContext().getTplFieldConfig(),
                        getDataValidateParams().getImportStart().getImportContext().getExtF7Imptattrs());
                Map<String, Object> bdFieldMainPropName = getEntityBdFieldMainProp(curEntityNumber, field);
                Object objv = bdFieldMainPropName.getOrDefault(imptattr, imptattr);
                // getOrDefault keeps the attribute text when the map has no entry for it; a
                // LongProp result means the value is read under id.
                String imptField = objv instanceof LongProp ? "id" : objv.toString();
                boolean flag;
                if ("number_name".equals(imptField)) {
                    flag = rowJson.get(field) == null;
                } else {
                    Object dataJsonValueTemp = rowJson.get(field);
                    // A multi base data value arrives as an array and only its first object is
                    // examined.
                    if (dataJsonValueTemp instanceof JSONArray) {
                        // When the import attribute is blank, a configured extension F7 key with
                        // unique values gives a second chance: the field counts as filled if the
                        // object has text under the last segment of that key.
                        flag = HRStringUtils.isBlank(((JSONArray) dataJsonValueTemp).getJSONObject(0).getString(imptField));
                        if (flag) {
                            String f7ExtFieldUseKey = getF7ExtFieldUseKey(curEntityNumber, field);
                            String[] extF7UniqueVal = getExtF7UniqueVal(curEntityNumber, field);
                            if (HRStringUtils.isNotEmpty(f7ExtFieldUseKey) && ObjectUtils.isNotEmpty(extF7UniqueVal)) {
                                flag = HRStringUtils.isBlank(((JSONArray) dataJsonValueTemp).getJSONObject(0).getString(
                                        MethodUtil.getLastKey(f7ExtFieldUseKey)));
                            }

                        }
                    } else {
                        // A single base data value is read as one JSON object, with the same
                        // extension F7 fallback.
                        flag = HRStringUtils.isBlank(((JSONObject) dataJsonValueTemp).getString(imptField));
                        if (flag) {
                            String f7ExtFieldUseKey = getF7ExtFieldUseKey(curEntityNumber, field);
                            String[] extF7UniqueVal = getExtF7UniqueVal(curEntityNumber, field);
                            if (HRStringUtils.isNotEmpty(f7ExtFieldUseKey) && ObjectUtils.isNotEmpty(extF7UniqueVal)) {
                                flag = HRStringUtils.isBlank(((JSONObject) dataJsonValueTemp).getString(
                                        MethodUtil.getLastKey(f7ExtFieldUseKey)));
                            }

                        }
                    }
                }
                if (flag) {
                    // The cell is located as field.attribute, so a field org imported by number is
                    // reported at the cell found for org.number.
                    field = field.concat(".").concat(imptField);
                    String cellIndex = getCellIndex(field, curEntityNumber);
                    DataValidateServiceHelper.writeRowErrorLog(22,
                            importLog,
                            billData.getSheetName(),
                            billData.getStartIndex(),
                            billData.getEndIndex(),
                            rowIndex,
                            cellIndex,
                            getCellName(cellIndex, curEntityNumber));
                }
            }

            if (fieldProp instanceof MuliLangTextProp) {
                // A multilingual value that exists can still be empty for the current language;
                // the field is read as a JSON object keyed by language and the current language's
                // cell is reported.
                if (HRStringUtils.isBlank(rowJson.getJSONObject(fieldProp.getName()).getString(Lang.get().toString()))) {
                    field = field.concat(".").concat(Lang.get().toString());
                    String cellIndex = getCellIndex(field, curEntityNumber);
                    DataValidateServiceHelper.writeRowErrorLog(22,
                            importLog,
                            billData.getSheetName(),
                            billData.getStartIndex(),
                            billData.getEndIndex(),
                            rowIndex,
                            cellIndex,
                            getCellName(cellIndex, curEntityNumber));
                }
            }
        }
    }
}
