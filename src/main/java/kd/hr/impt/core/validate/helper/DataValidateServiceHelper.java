/*
 * Validation helpers for a spreadsheet import that turn numbered error codes into localized row
 * messages written to the import log, and fill formula variable maps from row JSON and loaded base
 * data. The bill status check runs in three steps: dealBillstatusJudge picks the bill entities,
 * reads the status of the bill in the system, then sends each header or entry row to
 * newBillstatusJudge or updateBillstatusJudge. Those two report failures through writeRowErrorLog.
 * The class is stateless apart from the shared logger, so calls can come in any order.
 */
package kd.hr.impt.core.validate.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.dto.WriteRowLogParam;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.dto.BaseDataContainer;

import org.apache.commons.lang3.ObjectUtils;

public class DataValidateServiceHelper {

    /**
     * Used only by getVarValuesFor3Level to warn when a step of a three-level path resolves to
     * null.
     */
    private static final Log log = LogFactory.getLog(DataValidateServiceHelper.class);

    /**
     * Maps the import type to a fixed permission identifier: "update" and "delete" each get their
     * own, and every other type, including "new", gets the third. A null importType throws
     * NullPointerException, because a Java switch on a String dereferences it.
     */
    public static String getPermissionStatus(String importType) {
        switch (importType) {
            case "update":
                return "4715a0df000000ac";
            case "delete":
                return "4715e1f1000000ac";
            default:
                return "47156aff000000ac";
        }
    }

    /**
     * Builds the message for errorType from a localized template and writes one row log entry
     * covering rows startIndex to endIndex. params fill the positional placeholders in order, so
     * %1$s is params[0]. String.format throws if a template refers to more params than were
     * passed, and ignores any extra.
     */
    public static void writeRowErrorLog(int errorType, ImportLog importLog, String sheetName, int startIndex, int endIndex, int errorIndex, Object... params) {
        // A zero errorIndex means the caller named no specific row, so the error is pinned to the
        // first row of the range.
        if (errorIndex == 0) {
            errorIndex = startIndex;
        }
        // An unknown errorType keeps this empty string, and the log entry is still written with an
        // empty message.
        String errorInfo = "";
        //设置错误信息
        switch (errorType) {

            // loadKDString looks up the template by resource key in the "hrmp-hies-import"
            // project, with the Chinese text as the fallback. Each case passes all params, even
            // when the template uses only some of them.
            case 1:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列字段，%2$s。", "DataValidateServiceHelper_1",
                        "hrmp-hies-import", new Object[0]), params);
                break;
            case 2:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列的“%2$s”字段维护的“%3$s”邮箱格式有误，请维护正确的格式。",
                        "DataValidateServiceHelper_2", "hrmp-hies-import", new Object[0]), params);
                break;
            case 3:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列的“%2$s”字段维护的“%3$s”格式有误，请维护正确的格式。",
                        "DataValidateServiceHelper_3", "hrmp-hies-import", new Object[0]), params);
                break;
            case 4:
                // Cases 4, 5, 7 and 24 treat an empty params[0] as "no column number" and switch
                // to a template that leaves out %1$s. params[0] must therefore be a String, or
                // this cast fails.
                if (HRStringUtils.isEmpty((String) params[0])) {
                    errorInfo = String.format(ResManager.loadKDString("没有字段“%2$s”的导入权限。如需继续导入，请联系权限管理员。",
                            "DataValidateServiceHelper_39", "hrmp-hies-import", new Object[0]), params);
                    break;
                }
                errorInfo = String.format(ResManager.loadKDString("没有第%1$s列“%2$s”字段的导入权限。如需继续导入，请联系权限管理员。",
                        "DataValidateServiceHelper_4", "hrmp-hies-import", new Object[0]), params);
                break;
            case 5:
                if (HRStringUtils.isEmpty((String) params[0])) {
                    errorInfo = String.format(ResManager.loadKDString("“%2$s”字段维护的“%3$s”未在系统中匹配到，请检查数据。",
                            "DataValidateServiceHelper_41", "hrmp-hies-import", new Object[0]), params);
                    break;
                }
                errorInfo = String.format(ResManager.loadKDString("第%1$s列“%2$s”字段维护的“%3$s”未在系统中匹配到，请检查数据。",
                        "DataValidateServiceHelper_5", "hrmp-hies-import", new Object[0]), params);
                break;
            case 6:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列“%2$s”字段维护的“%3$s”在系统中匹配到多条数据，请检查数据。", "DataValidateServiceHelper_6",
                        "hrmp-hies-import", new Object[0]), params);
                break;
            case 7:
                if (HRStringUtils.isEmpty((String) params[0])) {
                    errorInfo = String.format(ResManager.loadKDString("没有“%2$s”字段的数据维护权限。如需继续导入，请联系权限管理员。",
                            "DataValidateServiceHelper_42", "hrmp-hies-import", new Object[0]), params);
                    break;
                }
                errorInfo = String.format(ResManager.loadKDString("没有第%1$s列“%2$s”字段的“%3$s”数据维护权限。如需继续导入，请联系权限管理员。", "DataValidateServiceHelper_7",
                        "hrmp-hies-import", new Object[0]), params);
                break;
            case 8:
                // Cases 8 to 11 and 20 are fixed row-level messages that use no params.
                errorInfo = ResManager.loadKDString("该行在系统中未匹配到数据，无法更新，请检查数据。", "DataValidateServiceHelper_8", "hrmp-hies-import", new Object[0]);
                break;
            case 9:
                errorInfo = ResManager.loadKDString("该行在系统中匹配到多条数据，无法更新，请检查数据。", "DataValidateServiceHelper_9", "hrmp-hies-import", new Object[0]);
                break;
            case 10:
                errorInfo = ResManager.loadKDString("没有权限删除该行数据。如需继续删除，请联系权限管理员。", "DataValidateServiceHelper_10", "hrmp-hies-import", new Object[0]);
                break;
            case 11:
                errorInfo = ResManager.loadKDString("没有权限导入该行数据。如需继续导入，请联系权限管理员。", "DataValidateServiceHelper_11", "hrmp-hies-import", new Object[0]);
                break;
            case 12:
                errorInfo = String.format(ResManager.loadKDString("已填写开始日期，则第%1$s列字段“%2$s”为必录，请检查数据。",
                        "DataValidateServiceHelper_12", "hrmp-hies-import", new Object[0]), params);
                break;
            case 13:
                errorInfo = String.format(ResManager.loadKDString("已填写结束日期，则第%1$s列字段“%2$s”为必录，请检查数据。", "DataValidateServiceHelper_13",
                        "hrmp-hies-import", new Object[0]), params);
                break;
            case 14:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列开始日期不能大于第%2$s列结束日期，请检查数据。",
                        "DataValidateServiceHelper_14", "hrmp-hies-import", new Object[0]), params);
                break;
            case 15:
                errorInfo = String.format(ResManager.loadKDString("已填写开始时间，则第%1$s列字段“%2$s”为必录，请检查数据。", "DataValidateServiceHelper_15",
                        "hrmp-hies-import", new Object[0]), params);
                break;
            case 16:
                errorInfo = String.format(ResManager.loadKDString("已填写结束时间，则第%1$s列字段“%2$s”为必录，请检查数据。", "DataValidateServiceHelper_16",
                        "hrmp-hies-import", new Object[0]), params);
                break;
            case 17:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列开始时间不能大于第%2$s列结束时间，请检查数据。",
                        "DataValidateServiceHelper_17", "hrmp-hies-import", new Object[0]), params);
                break;
            case 18:
                errorInfo = String.format(ResManager.loadKDString("该行在系统中未匹配到数据，无法删除，请检查数据。",
                        "DataValidateServiceHelper_18", "hrmp-hies-import", new Object[0]), params);
                break;
            case 19:
                errorInfo = String.format(ResManager.loadKDString("该行在系统中匹配到多条数据，无法删除，请检查数据。",
                        "DataValidateServiceHelper_19", "hrmp-hies-import", new Object[0]), params);
                break;
            case 20:
                errorInfo = ResManager.loadKDString("该行分录在系统中未匹配到数据，无法更新，请检查数据。", "DataValidateServiceHelper_20", "hrmp-hies-import", new Object[0]);
                break;
            case 21:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列的“%2$s”字段维护的“%3$s”输入长度超过限定范围%4$s，请检查数据。",
                        "DataValidateServiceHelper_21", "hrmp-hies-import", new Object[0]), params);
                break;
            case 22:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列的必录字段“%2$s”无数据，请维护数据后上传。",
                        "DataValidateServiceHelper_0", "hrmp-hies-import", new Object[0]), params);
                break;
            case 23:
                errorInfo = String.format(ResManager.loadKDString("新增数据时，%1$s列“%2$s”字段无需填写，请清空已填写的值。",
                        "DataValidateServiceHelper_23", "hrmp-hies-import", new Object[0]), params);
                break;
            case 24:
                if (HRStringUtils.isEmpty((String) params[0])) {
                    errorInfo = String.format(ResManager.loadKDString("没有字段“%2$s”的维护权限。如需继续导入，请联系权限管理员。",
                            "DataValidateServiceHelper_40", "hrmp-hies-import", new Object[0]), params);
                    break;
                }
                errorInfo = String.format(ResManager.loadKDString("没有第%1$s列“%2$s”字段的“%3$s”维护权限。如需继续导入，请联系权限管理员。",
                        "DataValidateServiceHelper_24", "hrmp-hies-import", new Object[0]), params);
                break;

            case 25:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列“%2$s”字段维护的“%3$s”超出数值范围%4$s，请检查数据。",
                        "DataValidateServiceHelper_25", "hrmp-hies-import", new Object[0]), params);
                break;

            case 26:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列“%2$s”字段维护的“%3$s”与系统中不一致，更新时主业务组织不能修改，请检查数据。",
                        "DataValidateServiceHelper_26", "hrmp-hies-import", new Object[0]), params);
                break;

            case 27:
                errorInfo = String.format(ResManager.loadKDString("该模板配置“%1$s”字段的默认值为“%2$s”，该值不在你的导入权限范围内无法导入。", "DataValidateServiceHelper_27",
                        "hrmp-hies-import", new Object[0]), params);
                break;

            case 28:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列“%2$s”字段维护的“%3$s”超出了系统规定的精度范围：整数%4$s位，小数%5$s位，请检查数据。",
                        "DataValidateServiceHelper_28", "hrmp-hies-import", new Object[0]), params);
                break;

            case 29:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列上级内码不存在，请检查数据。",
                        "DataValidateServiceHelper_29", "hrmp-hies-import", new Object[0]), params);
                break;

            case 30:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列字段“%2$s”缺少数据，请先维护数据再上传。",
                        "DataValidateServiceHelper_30", "hrmp-hies-import", new Object[0]), params);
                break;

            case 31:
                errorInfo = String.format(ResManager.loadKDString("该行分录内码“%1$s”在系统中已存在，请检查数据。",
                        "DataValidateServiceHelper_31", "hrmp-hies-import", new Object[0]), params);
                break;

            case 32:
                errorInfo = String.format(ResManager.loadKDString("该行分录内码“%1$s”与第%2$s行重复，请检查数据。",
                        "DataValidateServiceHelper_32", "hrmp-hies-import", new Object[0]), params);
                break;

            case 33:
                errorInfo = String.format(ResManager.loadKDString("仅支持导入状态为“暂存、已审核、审批通过”的单据。",
                        "DataValidateServiceHelper_33", "hrmp-hies-import", new Object[0]), params);
                break;

            case 34:
                errorInfo = String.format(ResManager.loadKDString("仅支持更新系统中单据状态为“暂存”态的单据。",
                        "DataValidateServiceHelper_34", "hrmp-hies-import", new Object[0]), params);
                break;
            case 35:
                errorInfo = String.format(ResManager.loadKDString("单据状态仅支持更新为“暂存、已审核、审批通过”。",
                        "DataValidateServiceHelper_35", "hrmp-hies-import", new Object[0]), params);
                break;

            case 36:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列“%2$s”字段维护的“%3$s”年份不可大于2999，请重新输入年份。",
                        "DataValidateServiceHelper_36",
                        "hrmp-hies-import", new Object[0]), params);
                break;

            case 37:
                errorInfo = String.format(ResManager.loadKDString("第%1$s列“%2$s”字段维护的“%3$s”下拉值填写错误，请检查数据。",
                        "DataValidateServiceHelper_37",
                        "hrmp-hies-import", new Object[0]), params);
                break;

            case 38:
                errorInfo = String.format(ResManager.loadKDString("与源文件第%1$s行数据重复，请检查。",
                        "DataValidateServiceHelper_38",
                        "hrmp-hies-import", new Object[0]), params);
                break;

            case 39:
                errorInfo = String.format(ResManager.loadKDString("同一批次实体存在入库失败的%1$s，事务被迫取消。原因:%2$s",
                        "CallBatchMultiOperationTask_0",
                        "hrmp-hies-import", new Object[0]), params);
                break;

            // Cases 40 to 42 format with Locale.ROOT, so locale-dependent formatting does not
            // depend on the server's default locale.
            case 40:
                errorInfo = String.format(Locale.ROOT, ResManager.loadKDString("与源文件第%1$s行数据重复，请检查。",
                        "RepeatDataValidator_0",
                        "hrmp-hies-import", new Object[0]), params);
                break;

            case 41:
                errorInfo = String.format(Locale.ROOT, ResManager.loadKDString("因为关联实体数据校验失败，当前实体数据也被迫取消入库。",
                        "EntityRelationInStoreService_0",
                        "hrmp-hies-import", new Object[0]), params);
                break;

            case 42:
                errorInfo = String.format(Locale.ROOT, ResManager.loadKDString("第%1$s列填写的%2$s非同一员工，无法导入，请检查核对。",
                        "DataValidateServiceHelper_43",
                        "hrmp-hies-import", new Object[0]), params);
                break;

            default:
                break;

        }
        // errorType is stored next to the text, so log readers can tell error kinds apart without
        // parsing the message.
        WriteRowLogParam writeRowLogParam = new WriteRowLogParam(sheetName, startIndex, endIndex, errorIndex, errorType, errorInfo);
        importLog.writeRowLog(writeRowLogParam);
    }

    /**
     * Copies one row field, entry, into varValues for every variable name in vars that refers to
     * it, keyed by the variable name exactly as written in vars. A direct match, compared
     * case-insensitively, stores the value. If the field has a combo value map, the raw value is
     * first translated through it, and a value missing from the map is stored as null. A dotted
     * variable reads a sub-property from the field's JSON object instead.
     */
    public static void containsKey(String entityId, Set<String> vars, Map<String, Object> varValues, Map.Entry<String, Object> entry) {
        vars.forEach(tempKey -> {
            if (tempKey.equalsIgnoreCase(entry.getKey())) {

                // An empty map means the field has no combo values, and the raw value is kept as
                // is.
                Map<String, String> comboValueKey = MethodUtil.getComboValueKey(entityId, tempKey);

                if (ObjectUtils.isNotEmpty(comboValueKey)) {
                    varValues.put(tempKey, comboValueKey.get(entry.getValue().toString()));
                } else {
                    varValues.put(tempKey, entry.getValue());
                }
            } else {
                if (tempKey.contains(".")) {
                    // Splitting with a limit of 2 keeps everything after the first dot as the
                    // property name. For example, "org.name" gives field "org" and property
                    // "name", while "a.b.c" gives field "a" and property "b.c".
                    String f7BdFieldId = tempKey.split("\\.",2)[0];
                    if(f7BdFieldId.equalsIgnoreCase(entry.getKey())){
                        // When the first segment matches, the entry value is expected to be a
                        // JSONObject, the shape a base data field takes in the row. A null
                        // property is skipped, so any earlier value for that variable stays.
                        Object val = ((JSONObject) entry.getValue()).get(tempKey.split("\\.",2)[1]);
                        if(val!=null){
                            varValues.put(tempKey, val);
                        }
                    }
                }
            }
        });
    }


    /**
     * Resolves variables of exactly three dotted segments, such as "org.parent.name", through
     * loaded base data instead of the row JSON. rowJson.org supplies an id and a "$basedataentity"
     * type, baseDataContainer returns the matching DynamicObject, and the method then reads its
     * "parent" object and that object's "name".
     */
    public static void getVarValuesFor3Level(String entityId, Set<String> vars, Map<String, Object> varValues, JSONObject rowJson, BaseDataContainer baseDataContainer) {

        vars.forEach(tempKey -> {
            // Variables with one, two or four or more segments are skipped here. containsKey
            // covers the one- and two-segment forms.
            if (tempKey.contains(".") && tempKey.split("\\.").length == 3) {
                String[] split = tempKey.split("\\.");
                String firstFiled = split[0];
                JSONObject f7json = rowJson.getJSONObject(firstFiled);
                // An absent field is skipped without a warning, because an empty column is normal.
                // Every later null does log a warning and leaves the variable unset.
                if (f7json == null) {
                    return;
                }
                Object id = f7json.get("id");
                if (id == null) {
                    log.warn("getVarValuesFor3Level_id获取为空，field:{}。", firstFiled);
                    return;
                }
                Object basedataentity = f7json.get("$basedataentity");
                if (basedataentity == null) {
                    log.warn("getVarValuesFor3Level_basedataentity获取为空，field:{}。", firstFiled);
                    return;
                }
                // The container is keyed by the importing entity, the base data type, the field
                // and the id. Anything not loaded into it earlier resolves to null.
                DynamicObject f7Dy = baseDataContainer.getBasedataIdMap(entityId, (String) basedataentity, firstFiled, id);
                if (f7Dy == null) {
                    log.warn("getVarValuesFor3Level_f7Dy获取为空，field:{}。", firstFiled);
                    return;
                }
                // The middle segment must be a base data reference on the first object, because
                // getDynamicObject is read here rather than a plain value.
                DynamicObject level2F7Dy = f7Dy.getDynamicObject(split[1]);
                if(level2F7Dy == null){
                    log.warn("getVarValuesFor3Level_level2F7Dy获取为空，field:{}。", firstFiled);
                    return;
                }

                Object level3F7Val = level2F7Dy.get(split[2]);
                if (level3F7Val == null) {
                    log.warn("getVarValuesFor3Level_level3F7Val获取为空，field:{}。", firstFiled);
                    return;
                }
                // Only a fully resolved non-null value is stored, so a caller sees a missing key,
                // never a null, for a path that failed.
                varValues.put(tempKey, level3F7Val);
            }
        });
    }


    /**
     * Builds the property path used to match a base data column by the display format.
     * "number_name" keeps fieldKey unchanged. Any other format appends the main property name
     * registered for it. For example, fieldKey "org" with format "number" mapped to "number" gives
     * "org.number".
     */
    public static String getFieldKey(String fieldKey, String baseDataFormat, Map<String, Object> bdFieldMainPropName) {
        if (!"number_name".equalsIgnoreCase(baseDataFormat)) {
            Object val = bdFieldMainPropName.get(baseDataFormat);
            String keytmp = null;
            // A primary key property, or the literal "id", both become "id", so matching uses the
            // key column whatever object the map holds. A null val passes through here and makes
            // the concat below throw.
            if (val instanceof PKFieldProp || "id".equals(val)) {
                keytmp = "id";
            } else {
                keytmp = (String) val;
            }
            fieldKey = fieldKey.concat(".").concat(keytmp);
        }
        return fieldKey;
    }

    /**
     * Checks the billstatus column of every bill entity in the batch. New rows must carry an
     * allowed status. Updated rows need the existing bill, currentBill, to be in an updatable
     * status. Failures are written to the import log rather than thrown.
     */
    public static void dealBillstatusJudge(List<ImportBillData> billDataList, ImportContext importContext, DynamicObject currentBill) {
        // Records which of the context's entity ids are bills and not base data. Only those
        // entities have their billstatus checked below, and the expected size only pre-sizes the
        // map.
        Map<String, Boolean> billMap = Maps.newHashMapWithExpectedSize(6);
        importContext.getEntityIdToUniqueValMap().forEach((key, value) -> {
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(key);
            if (dataEntityType instanceof BillEntityType && !(dataEntityType instanceof BasedataEntityType)) {
                billMap.put(key, true);
            }
        });
        // billStatus stays null when there is no current bill or it has no billstatus property.
        // Update checks are then skipped entirely.
        String billStatus = null;
        if (currentBill != null && currentBill.containsProperty("billstatus")) {
            billStatus = currentBill.getString("billstatus");
        }
        // The lambda below needs an effectively final variable, so the possibly reassigned
        // billStatus is copied here.
        String finalBillStatus = billStatus;
        billDataList.forEach(billDatatemp -> {
            for (Map.Entry<String, Object> next : billDatatemp.getData().entrySet()) {
                if (!billMap.containsKey(next.getKey())) {
                    continue;
                }
                // The combo map translates the row's billstatus text into its stored value. It is
                // loaded once per bill entity entry and shared by the header row and all of its
                // entry rows.
                Map<String, String> comboValueKey = MethodUtil.getComboValueKey(next.getKey(), "billstatus");
                // A JSONObject is a header row and takes its row range and operation type from the
                // bill data. A JSONArray holds entry rows, each carrying its own "$startIndex",
                // "$endIndex" and "$opType".
                if (next.getValue() instanceof JSONObject) {
                    JSONObject object = (JSONObject) next.getValue();
                    Integer startIndex = billDatatemp.getStartIndex();
                    Integer endIndex = billDatatemp.getEndIndex();
                    if ("new".equals(billDatatemp.getOpType())) {
                        newBillstatusJudge(next.getKey(), object, startIndex, endIndex, comboValueKey, importContext);
                    } else if ("update".equals(billDatatemp.getOpType()) && finalBillStatus != null) {
                        updateBillstatusJudge(next.getKey(), object, finalBillStatus, startIndex, endIndex, comboValueKey, importContext);
                    }
                } else if (next.getValue() instanceof JSONArray) {
                    JSONArray sour = (JSONArray) next.getValue();
                    for (Object so : sour) {
                        JSONObject object = (JSONObject) so;
                        // These casts need the row markers to be stored as Integer. A missing
                        // marker gives null, which is passed on as the log range.
                        Integer startIndex = (Integer) object.get("$startIndex");
                        Integer endIndex = (Integer) object.get("$endIndex");
                        if ("new".equals(object.get("$opType"))) {
                            newBillstatusJudge(next.getKey(), object, startIndex, endIndex, comboValueKey, importContext);
                        } else if ("update".equals(billDatatemp.getOpType()) && finalBillStatus != null) {
                            updateBillstatusJudge(next.getKey(), object, finalBillStatus, startIndex, endIndex, comboValueKey, importContext);
                        }
                    }
                }
            }
        });
    }

    /**
     * Rejects a new row whose billstatus, once translated through comboValueKey, is anything other
     * than "A" or "C". This includes text with no combo mapping, which translates to null. An
     * empty billstatus is not checked.
     */
    private static void newBillstatusJudge(String entityName, JSONObject object, Integer startIndex, Integer endIndex, Map<String, String> comboValueKey, ImportContext importContext) {
        String billstatus = object.getString("billstatus");
        ImportLog importLog = importContext.getImportLog();
        // The sheet-to-entity map is reversed to find the sheet holding this entity. The reversal
        // is rebuilt on every call, and an unmapped entity logs with a null sheet name.
        Map<String, String> entitySheetNameMap = MethodUtil.reversalMap(importContext.getSheetEntityMap());
        if (HRStringUtils.isNotEmpty(billstatus)) {
            String val = comboValueKey.get(billstatus);
            if (!"A".equals(val) && !"C".equals(val)) {
                // startIndex is passed as the error row, so the message attaches to the first row
                // of the bill.
                DataValidateServiceHelper.writeRowErrorLog(33, importLog, entitySheetNameMap.get(entityName), startIndex, endIndex, startIndex);
            }
        }
    }

    /**
     * An update is allowed only when the existing bill's status is "A", and then the new
     * billstatus must translate to "A" or "C", just as for a new row. Any other existing status
     * fails whatever the row contains.
     */
    private static void updateBillstatusJudge(String entityName, JSONObject object, String billStatus, Integer startIndex, Integer endIndex, Map<String, String> comboValueKey, ImportContext importContext) {
        ImportLog importLog = importContext.getImportLog();
        Map<String, String> entitySheetNameMap = MethodUtil.reversalMap(importContext.getSheetEntityMap());
        if ("A".equals(billStatus)) {
            String billstatus = object.getString("billstatus");
            if (HRStringUtils.isNotEmpty(billstatus)) {
                String val = comboValueKey.get(billstatus);
                if (!"A".equals(val) && !"C".equals(val)) {
                    DataValidateServiceHelper.writeRowErrorLog(35, importLog, entitySheetNameMap.get(entityName), startIndex, endIndex, startIndex);
                }
            }
        } else {
            // Error 34 is logged once per row or entry checked, so a bill with several entry rows
            // gets several identical messages.
            DataValidateServiceHelper.writeRowErrorLog(34, importLog, entitySheetNameMap.get(entityName), startIndex, endIndex, startIndex);
        }
    }

}
