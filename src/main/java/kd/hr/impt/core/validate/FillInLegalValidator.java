/*
 * Rejects entry-row ids filled in on rows being created, because a new bill's entry rows cannot
 * refer to existing entry ids. validate returns for empty input or a disabled control. For each
 * bill it reads the main entity's property collection once, then passes every row object, or each
 * element of a row array, to checkEntryentityIdFieldForNewAndUpdateTpl. That method writes error
 * code 23 at the entry row's Excel index for each non-empty "<entry>_id" value. Tree entries are
 * exempt.
 */
package kd.hr.impt.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

/**
 * 校验新增数据的分录行中不允许填写分录id（树形分录除外）
 */
@ExcludeFromJacocoGeneratedReport
public final class FillInLegalValidator extends InnerValidateHandler {
    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }
        // 控制参数不开启不启动校验
        if (!isEnable()) {
            return;
        }

        for (ImportBillData billData : billDataList) {
            // Entry names found in row data are looked up in this collection to tell tree entries
            // apart.
            DataEntityPropertyCollection properties = MetadataServiceHelper.getDataEntityType(billData.getMainEntityId()).getProperties();
            for (Map.Entry<String, Object> entry : billData.getData().entrySet()) {
                String entityNum = entry.getKey();
                Object dataJson = entry.getValue();
                if (dataJson instanceof JSONArray) {
                    for (Object data : (JSONArray)dataJson) {
                        JSONObject jsonObject = (JSONObject) data;
                        checkEntryentityIdFieldForNewAndUpdateTpl(properties, billData, jsonObject, entityNum, importLog);
                    }
                } else {
                    JSONObject jsonObject = (JSONObject) dataJson;
                    checkEntryentityIdFieldForNewAndUpdateTpl(properties, billData, jsonObject, entityNum, importLog);
                }
            }
        }
    }

    private void checkEntryentityIdFieldForNewAndUpdateTpl(DataEntityPropertyCollection properties,
                                                           ImportBillData billData, JSONObject jsonObject, String entityNum, ImportLog importLog) {
        String importtype = getDataValidateParams().getTpl().getString("importtype");
        // The check applies only when the bill's operation is "new" and the template's import type
        // is not "update". Both are compared without regard to case. Other rows are never
        // inspected.
        if("new".equalsIgnoreCase(billData.getOpType())
                && !"update".equalsIgnoreCase(importtype)) {
            for(Map.Entry<String, Object> entry1 : jsonObject.entrySet()) {
                String fieldNumber = entry1.getKey();
                Object dataJson = entry1.getValue();
                if(dataJson instanceof JSONArray){
                    for (Object data : (JSONArray) dataJson) {
                        JSONObject jsonObject2 = (JSONObject) data;
                        // For example, entry field "entryentity" is checked under the key
                        // "entryentity_id" in each of its rows.
                        String entityIdKey = fieldNumber + "_id";
                        String val = (String) jsonObject2.get(entityIdKey);
                        // An empty or missing id passes. Tree entries are exempt, since their ids
                        // may be filled in for new rows.
                        if(StringUtils.isNotEmpty(val) && !(properties.get(fieldNumber) instanceof TreeEntryProp)) {
                            String cellIndex = getCellIndex(entityIdKey, entityNum);
                            // The error points at the entry row's own "$excelIndex", not at the
                            // bill's start row.
                            DataValidateServiceHelper.writeRowErrorLog(23, importLog, billData.getSheetName(),
                                    billData.getStartIndex(), billData.getEndIndex(), jsonObject2.getIntValue("$excelIndex"),
                                    cellIndex, getCellName(cellIndex, entityNum));
                        }
                    }
                }
            }
        }
    }
}
