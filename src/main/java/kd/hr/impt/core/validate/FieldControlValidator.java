/*
 * Writes error code 4 for each imported cell whose field is on the current user's no-permission
 * list for that entity. validate returns early for empty input, a disabled control or a delete
 * template. For each bill and entity it takes the restricted field set and passes each row object,
 * or each element of a row array, to getErrCollect. getErrCollect looks for every restricted field
 * in the row and then in the row's nested entry arrays, and logs against the Excel row where the
 * field was found.
 */
package kd.hr.impt.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

/**
 * 普通字段控制时的验证
 */
@ExcludeFromJacocoGeneratedReport
public final class FieldControlValidator extends InnerValidateHandler {

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }
        // 控制参数不开启不启动校验
        if (!isEnable()) {
            return;
        }
        // 删除模板不做字段权限校验
        if (!getDataValidateParams().isDeleteTemplate()) {
            for (ImportBillData billData : billDataList) {
                billData.getData().forEach((entity, jsonValue) -> {
                    Set<String> nonFieldPerm = getDataValidateParams().getNonFieldPermMap(entity);
                    // An entity with no restricted fields is skipped without inspecting its rows.
                    if (nonFieldPerm == null || nonFieldPerm.size() == 0) {
                        return;
                    }

                    if (jsonValue instanceof JSONArray) {
                        for (Object data : (JSONArray) jsonValue) {
                            getErrCollect((JSONObject) data, nonFieldPerm, billData, importLog, entity);
                        }
                    }else {
                        getErrCollect((JSONObject) jsonValue, nonFieldPerm, billData, importLog, entity);
                    }
                });
            }
        }

    }
    
    @ExcludeFromJacocoGeneratedReport
    private void getErrCollect(JSONObject rowJSON, Collection<String> nonFieldPerm, ImportBillData billData,
                               ImportLog importLog, String entity) {
        // Each restricted field can produce several logs, one per nested row that holds it.
        nonFieldPerm.forEach(field -> {
            // 字段在当前行中，否则到分录行中查找
            if (rowJSON.containsKey(field)) {
                String cellIndex = getCellIndex(field, entity);
                DataValidateServiceHelper.writeRowErrorLog(4, importLog, billData.getSheetName(),
                        billData.getStartIndex(), billData.getEndIndex(), rowJSON.getIntValue("$excelIndex"),
                        cellIndex, getCellName(cellIndex, field, entity));
            } else {
                // Only array-valued fields are searched. Each matching entry row is logged at its
                // own "$excelIndex", while the cell index is still resolved against the outer
                // entity.
                rowJSON.values().stream().filter(value -> value instanceof JSONArray).forEach(ob -> {
                    ((JSONArray) ob).forEach(jsonOb -> {
                        if (((JSONObject) jsonOb).containsKey(field)) {
                            String cellIndex = getCellIndex(field, entity);
                            DataValidateServiceHelper.writeRowErrorLog(4, importLog, billData.getSheetName(),
                                    billData.getStartIndex(), billData.getEndIndex(), ((JSONObject) jsonOb).getIntValue("$excelIndex"),
                                    cellIndex, getCellName(cellIndex, field, entity));
                        }
                    });
                });
            }
        });
    }
}
