/*
 * Decides whether any bill in a dependency list carries a non-empty value for a given field, so
 * that an existence check can pass. Both public entry points walk each bill's data for one entity,
 * which may be one row object or an array of rows, take the field from each row and pass it to a
 * per-field check. The first hit returns true. One path reads a fixed extension key from the field
 * JSON; the other picks the key from the base data format and the number and name keys looked up
 * for the base entity.
 */
package kd.hr.impt.core.validate.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.util.HRPersonUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;

public class ExistValidatorHelper {

    /**
     * 校验字段是否存再问题 / 字段值如果来自扩展字段，取字段名和字段值应该用对应的扩展字段名
     *
     * @param billDataList 依赖栈中单据
     * @param entityId     依赖实体ID
     * @param fieldName    依赖字段
     * @param f7ExtFieldUseKey f7扩展字段名称
     */
    public static boolean existFieldValueForExtField(List<ImportBillData> billDataList, String entityId, String fieldName, String f7ExtFieldUseKey,  IDataEntityProperty property) {

        // A property whose parent is an EntryType short-circuits to true, so entry-level fields
        // are never checked against the bills.
        if(property.getParent() instanceof EntryType){
            return true;
        }

        for (ImportBillData billData : billDataList) {
            // The entity's data is either one JSONObject (a single row) or a JSONArray of rows;
            // any other type, including null when the bill has no data for the entity, adds
            // nothing.
            Object data = billData.getData().get(entityId);
            if (data instanceof JSONObject) {
                JSONObject rowJson = (JSONObject) data;
                Object fieldJson = rowJson.get(fieldName);
                boolean result = existFieldValueForBdForExtField(fieldJson, f7ExtFieldUseKey);
                if (result) {
                    return true;
                }
            } else if (data instanceof JSONArray) {
                JSONArray rowJsons = (JSONArray) data;
                for (Object item : rowJsons) {
                    // Each array element is cast to JSONObject, so a non-object element throws
                    // ClassCastException here.
                    JSONObject rowJson = (JSONObject) item;
                    Object fieldJson = rowJson.get(fieldName);
                    boolean result = existFieldValueForBdForExtField(fieldJson, f7ExtFieldUseKey);
                    if (result) {
                        return true;
                    }
                }
            }
        }
        // Reached when no row of any bill held a non-empty value, which includes an empty
        // billDataList.
        return false;
    }

    /**
     * 校验字段是否存再问题 / 此处为基础资料属性，如果校验规则为扩展字段，取值应该根据基础资料的扩展字段
     * @param fieldJson 此处进入时，为导入临时json数据 f7属性字段
     * @param f7ExtFieldUseKey f7扩展字段名称
     */
    static boolean existFieldValueForBdForExtField(Object fieldJson, String f7ExtFieldUseKey) {
        // The field value may be one object or an array of objects; anything else, such as a plain
        // string or null, gives false.
        if (fieldJson instanceof JSONObject) {
            JSONObject fieldJson2 = (JSONObject) fieldJson;
            if(fieldJson2 != null) {
                String fieldValue = fieldJson2.getString(f7ExtFieldUseKey);
                // Only a non-empty value counts: with key "k", {"k":""} gives false and
                // {"k":"A01"} gives true.
                if(HRStringUtils.isNotEmpty(fieldValue)){
                    return true;
                }
            }
        } else if (fieldJson instanceof JSONArray) {
            JSONArray fieldJson2 = (JSONArray) fieldJson;
            for (Object item : fieldJson2) {
                JSONObject fieldJson3 = (JSONObject) item;
                // Null elements inside the array are skipped instead of failing.
                if(fieldJson3 != null) {
                    String fieldValue = fieldJson3.getString(f7ExtFieldUseKey);
                    if(HRStringUtils.isNotEmpty(fieldValue)){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 校验字段是否存再问题
     *
     * @param billDataList  依赖栈中单据
     * @param entityId      依赖实体ID
     * @param fieldName     依赖字段名称
     * @param baseEntityId  依赖f7字段取值实体ID
     * @param baseDataFormat 依赖f7字段取值实体取值属性
     */
    public static boolean existFieldValue(List<ImportBillData> billDataList, String entityId, String fieldName, String baseEntityId, String baseDataFormat, IDataEntityProperty property) {

        // Same short-circuit as the extension-field variant: entry-level properties always pass.
        if(property.getParent() instanceof EntryType){
            return true;
        }

        // 获取基础数据主业务信息
        Map<String, Object> bdMainProp = HRPersonUtil.getHRPersonMainProp(baseEntityId);
        String realnumber = (String) bdMainProp.get("number");
        String realname = (String) bdMainProp.get("name");

        for (ImportBillData billData : billDataList) {
            Object data = billData.getData().get(entityId);
            if (data instanceof JSONObject) {
                JSONObject rowJson = (JSONObject) data;
                Object fieldJson = rowJson.get(fieldName);
                boolean result = existFieldValueForBd(fieldJson, baseDataFormat, fieldName, realnumber, realname, baseEntityId);
                if (result) {
                    return true;
                }
            } else if (data instanceof JSONArray) {
                JSONArray rowJsons = (JSONArray) data;
                for (Object item : rowJsons) {
                    JSONObject rowJson = (JSONObject) item;
                    Object fieldJson = rowJson.get(fieldName);
                    boolean result = existFieldValueForBd(fieldJson, baseDataFormat, fieldName, realnumber, realname, baseEntityId);
                    if (result) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 此处为基础资料属性，如果校验规则为扩展字段，取值应该根据基础资料的扩展字段
     * 获取 基础字段中 主字段 规则的情况下 是否有值
     * @param fieldJson        此处进入时，为导入临时json数据 f7
     * @param baseDataFormat   f7字段取值属性
     * @param fieldName        f7字段名称
     * @param realnumber       f7取值属性 --- 编号
     * @param realname         f7取值属性 --- 名称
     * @param baseEntityId     f7字段取值实体ID
     */
    static boolean existFieldValueForBd(Object fieldJson, String baseDataFormat, String fieldName, String realnumber, String realname, String baseEntityId) {
        // Unlike the extension-key variant, null array elements are passed on;
        // existFieldValueForItem treats a null object as having no value.
        if (fieldJson instanceof JSONObject) {
            JSONObject fieldJson2 = (JSONObject) fieldJson;
            boolean result = existFieldValueForItem(fieldJson2, baseDataFormat, realnumber, realname, baseEntityId);
            if (result) {
                return true;
            }
        } else if (fieldJson instanceof JSONArray) {
            JSONArray fieldJson2 = (JSONArray) fieldJson;
            for (Object item : fieldJson2) {
                JSONObject fieldJson3 = (JSONObject) item;
                boolean result = existFieldValueForItem(fieldJson3, baseDataFormat, realnumber, realname, baseEntityId);
                if (result) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 此处校验单一匹配值
     * @param fieldJson      此处进入时，为导入临时json数据 f7
     * @param baseDataFormat f7字段取值属性
     * @param realnumber     f7取值属性 --- 编号  如：person_id.number
     * @param realname       f7取值属性 --- 名称  如：person_id.name
     * @param baseEntityId   f7字段取值实体ID
     */
    static boolean existFieldValueForItem(JSONObject fieldJson, String baseDataFormat, String realnumber, String realname, String baseEntityId) {
        String fieldValue = "";
        if (fieldJson != null) {
            // The key to read is chosen by baseDataFormat; for "number" and "name" it is derived
            // from realnumber or realname through MethodUtil.getLastKey, not used whole.
            switch (baseDataFormat) {
                case "number":
                    fieldValue = fieldJson.getString(MethodUtil.getLastKey(realnumber));
                    break;
                case "name":
                    fieldValue = fieldJson.getString(MethodUtil.getLastKey(realname));
                    break;
                case "number_name":
                    // For "number_name" the two values are joined with "##" into one string only
                    // when at least one of them is non-empty.
                    String numberValue = fieldJson.getString(MethodUtil.getLastKey(realnumber));
                    String nameValue = fieldJson.getString(MethodUtil.getLastKey(realname));
                    if (HRStringUtils.isNotEmpty(numberValue) || HRStringUtils.isNotEmpty(nameValue)) {
                        fieldValue = numberValue + "##" + nameValue;
                    }
                    break;
                case "id":
                    fieldValue = fieldJson.getString("id");
                    break;
                default:
                    // An unknown format aborts the whole check with a business error naming the
                    // base entity, but only when a field object is present; a null object returns
                    // false first.
                    throw new KDBizException("unsupport f7 field baseDataFormat." + "baseEntityId=" + baseEntityId);
            }
            if (HRStringUtils.isNotEmpty(fieldValue)) {
                return true;
            }
        }
        return false;
    }
}
