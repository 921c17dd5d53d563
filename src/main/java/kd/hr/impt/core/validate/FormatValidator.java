/*
 * Checks imported bill data against each entity's field rules and writes one row error per failing
 * cell into the import log. validate walks every main entity's data in each bill and hands each
 * row object to iterateProp. iterateProp recurses into entry collections and, per field, runs one
 * of these: a telephone check, an email check, or a long parse followed by the general format
 * check, range check, text length check and combo value check. When a failing field is one of the
 * entity's unique key fields, the bill's start index is recorded in failedRowIndex, which callers
 * read after validate; the set grows across calls and nothing here clears it.
 */
package kd.hr.impt.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;
import kd.hr.impt.core.validate.util.ValidatorUtils;

import org.apache.commons.lang3.ObjectUtils;

public final class FormatValidator extends InnerValidateHandler {
  /**
   * Bill start indexes, not Excel row indexes, of bills where a unique key field failed a format
   * check; as a set, repeated failures in one bill collapse to one entry.
   */
  private Set<Integer> failedRowIndex = new HashSet<>();
  /**
   * One helper shared by all calls; it reports problems by appending messages to the errorCollect
   * list passed to it.
   */
  private ValidatorUtils validatorUtils = new ValidatorUtils();

  /**
   * Returns the field itself, so the caller sees later additions and any change it makes affects
   * this validator.
   */
  public Set<Integer> getFailedRowIndex() {
    return failedRowIndex;
  }

  /**
   * Returns early on null or empty input before consulting isEnable; otherwise each bill's data
   * map is keyed by main entity number.
   */
  @Override
  public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
    if (billDataList == null || billDataList.size() == 0) {
      return;
    }
    if (!this.isEnable()) {
      return;
    }
    for (ImportBillData billData : billDataList) {
      billData
          .getData()
          .forEach(
              (mainEntityId, value) -> {
                MainEntityType entityType = MetadataServiceHelper.getDataEntityType(mainEntityId);
                Map<String, String> marksMap =
                    getDataValidateParams()
                        .getMarksMap(mainEntityId);
                // A value is either an array of row objects or a single row object; any other type
                // would fail the JSONObject cast with a ClassCastException.
                if (value instanceof JSONArray) {
                  for (Object data : (JSONArray) value) {
                    iterateProp(
                        mainEntityId,
                        entityType.getProperties(),
                        (JSONObject) data,
                        billData,
                        importLog,
                        marksMap);
                  }
                } else {
                  iterateProp(
                      mainEntityId,
                      entityType.getProperties(),
                      (JSONObject) value,
                      billData,
                      importLog,
                      marksMap);
                }
              });
    }
  }

  @ExcludeFromJacocoGeneratedReport
  private void iterateProp(
      String entityNumber,
      DataEntityPropertyCollection properties,
      JSONObject data,
      ImportBillData billData,
      ImportLog importLog,
      Map<String, String> marksMap) {
    //缓存错误message
    ArrayList<String> errorCollect = Lists.newArrayListWithCapacity(16);
    // errorCollect is local to this call, so each recursion into an entry has its own list; it is
    // cleared after every logged error so the next property starts empty.
    for (IDataEntityProperty property : properties) {
      if (property instanceof EntryProp) {
        // Entry rows sit under the entry property's name as a JSON array; each row is checked
        // against the entry item's properties but keeps the parent entity number for rule and cell
        // lookups.
        JSONArray entryDataCollection = data.getJSONArray(property.getName());
        if (entryDataCollection != null) {
          DataEntityPropertyCollection entryProperties =
              ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties();
          entryDataCollection.forEach(
              entryData ->
                  iterateProp(
                      entityNumber,
                      entryProperties,
                      (JSONObject) entryData,
                      billData,
                      importLog,
                      marksMap));
        }
      } else {
        Object value = data.get(property.getName());
        // A null cell skips every check, including length and combo checks.
        if (Objects.isNull(value)) {
          continue;
        }
        // 电话格式校验
        if (this.getDataValidateParams()
            .getNeedFormatTelFields(entityNumber).contains(property.getName())) {
          // The value is cast to String, so a configured phone field holding another type would
          // throw. Only the first collected message is logged, under code 1.
          validatorUtils.checkTelFormat(
              (String) value,
              errorCollect,
              this.getDataValidateParams().getCountryToAreaCode());
          if (errorCollect.size() > 0) {
            String cellIndex = getCellIndex(property.getName(), entityNumber);
            DataValidateServiceHelper.writeRowErrorLog(
                1,
                importLog,
                billData.getSheetName(),
                billData.getStartIndex(),
                billData.getEndIndex(),
                data.getIntValue("$excelIndex"),
                cellIndex,
                errorCollect.get(0));
            errorCollect.clear();
          }
          // Telephone and email fields skip all remaining checks whether or not they passed.
          continue;
        }
        // 邮箱格式校验
        else if (this.getDataValidateParams()
            .getNeedFormatEmailFields(entityNumber).contains(property.getName())) {
          // Email failures log code 2 with the cell name and raw value rather than the collected
          // message.
          validatorUtils.checkEmailFormat((String) value, errorCollect);
          if (errorCollect.size() > 0) {
            String cellIndex = getCellIndex(property.getName(), entityNumber);
            DataValidateServiceHelper.writeRowErrorLog(
                2,
                importLog,
                billData.getSheetName(),
                billData.getStartIndex(),
                billData.getEndIndex(),
                data.getIntValue("$excelIndex"),
                cellIndex,
                getCellName(cellIndex, entityNumber),
                value);
            errorCollect.clear();
          }
          continue;
        } else if (property instanceof LongProp) {
          try {
            Long.parseLong(data.getString(property.getName()));
          } catch (NumberFormatException e) {
            String cellIndex = getCellIndex(property.getName(), entityNumber);
            DataValidateServiceHelper.writeRowErrorLog(
                3,
                importLog,
                billData.getSheetName(),
                billData.getStartIndex(),
                billData.getEndIndex(),
                data.getIntValue("$excelIndex"),
                cellIndex,
                getCellName(cellIndex, entityNumber),
                data.get(property.getName()));

            // 判断long型校验失败的字段是否为唯一性字段
            List<String> uniqueKey =
                getDataValidateParams().getUniqueKeyFieldsMap().get(entityNumber);
            if (ObjectUtils.isNotEmpty(uniqueKey) && uniqueKey.contains(property.getName())) {
              // The bill's start index is recorded, so every row of one bill maps to the same
              // entry.
              failedRowIndex.add(billData.getStartIndex());
            }
            continue;
          }
        }

        // formatValidate signals failure only through errorCollect; a non-empty list afterwards
        // means the cell failed.
        validatorUtils.formatValidate(data, errorCollect, property, marksMap);

        // A format failure logs code 3 and skips the range check, but the length and combo checks
        // below still run for the same value.
        if (errorCollect.size() > 0) {
          String cellIndex = getCellIndex(property.getName(), entityNumber);
          DataValidateServiceHelper.writeRowErrorLog(
              3,
              importLog,
              billData.getSheetName(),
              billData.getStartIndex(),
              billData.getEndIndex(),
              data.getIntValue("$excelIndex"),
              cellIndex,
              getCellName(cellIndex, entityNumber),
              value);
          List<String> uniqueKey =
              getDataValidateParams().getUniqueKeyFieldsMap().get(entityNumber);
          if (ObjectUtils.isNotEmpty(uniqueKey) && uniqueKey.contains(property.getName())) {
            failedRowIndex.add(billData.getStartIndex());
          }
          errorCollect.clear();
        } else {
          // The map value is read again after formatValidate and passed as the value to check,
          // while the value read before it is passed as oldValue, which the date message shows.
          checkFieldValueRange(
              entityNumber,
              data,
              billData,
              importLog,
              property,
              data.get(property.getName()),
              value);
        }
        // 文本类型字段长度校验
        checkTextFieldLength(entityNumber, data, billData, importLog, property, value);
        // 下拉列表字段取值校验
        checkMulComboField(entityNumber, importLog, billData, data.getIntValue("$excelIndex"), property, value);
      }
    }
  }

  /**
   * Builds a map from each item's display name in the current locale to its stored value, then
   * checks the cell text against those names.
   */
  private void checkMulComboField(
      String entityNumber,
      ImportLog importLog,
      ImportBillData billData,
      int rowIndex,
      IDataEntityProperty property,
      Object keyValue) {
    if (property instanceof ComboProp) {
      Map<String, Object> itmes = new HashMap<String, Object>(16);
      ComboProp temp = (ComboProp)property;
      for (ValueMapItem item: temp.getComboItems()) {
        itmes.put(item.getName().getLocaleValue(),item.getValue());
      }
      // A combo with no items accepts any value.
      if (itmes.isEmpty()) {
        return;
      }
      boolean isValidCombo = true;
      // ASCII commas are tried before full-width ones, so a value containing both is split on the
      // ASCII comma only.
      String comboVal = keyValue.toString();
      if (comboVal.contains(",")) {
        isValidCombo = ValidatorUtils.checkComboValue(itmes,comboVal,",");
      }else if (comboVal.contains("，")) {
        isValidCombo = ValidatorUtils.checkComboValue(itmes,comboVal,"，");
      } else {
        // A single value is looked up by display name. With items {"Male" -> "1"}, "Male" passes
        // and "1" fails; an item whose stored value is empty also fails.
        Object returnVal =  itmes.get(keyValue);
        if (ObjectUtils.isEmpty(returnVal)) {
          isValidCombo = false;
        }
      }
      if (!isValidCombo) {
        String cellIndex = getCellIndex(property.getName(), entityNumber);
        DataValidateServiceHelper.writeRowErrorLog(
            37,
            importLog,
            billData.getSheetName(),
            billData.getStartIndex(),
            billData.getEndIndex(),
            rowIndex,
            cellIndex,
            this.getCellName(cellIndex,entityNumber),
            this.optimizeTipsValue(keyValue.toString()));
      }
    }
  }

  /**
   * Runs only after the format check passes; decimal fields get a scope check and then a
   * digit-count check, and date fields get an upper-bound check.
   */
  @ExcludeFromJacocoGeneratedReport
  private void checkFieldValueRange(
      String entityNumber,
      JSONObject data,
      ImportBillData billData,
      ImportLog importLog,
      IDataEntityProperty property,
      Object value,
      Object oldValue) {
    if (Objects.isNull(value)) {
      return;
    }

    if (property instanceof DecimalProp) {
      // A scope failure logs code 25 with the declared data scope and returns, so the digit-count
      // check is not also reported.
      if (!((DecimalProp) property).checkScope(value)) {
        String cellIndex = getCellIndex(property.getName(), entityNumber);
        DataValidateServiceHelper.writeRowErrorLog(
            25,
            importLog,
            billData.getSheetName(),
            billData.getStartIndex(),
            billData.getEndIndex(),
            data.getIntValue("$excelIndex"),
            cellIndex,
            getCellName(cellIndex, entityNumber),
            optimizeTipsValue(value.toString()),
            ((DecimalProp) property).getDataScope());
        return;
      }
      String valueTemp = String.valueOf(value);
      // Digits allowed before the point are precision minus scale; for precision 10 and scale 2
      // that gives 8 and 2.
      int integerPlaces =
          ((DecimalProp) property).getPrecision() - ((DecimalProp) property).getScale();
      int decimalPlaces = ((DecimalProp) property).getScale();
      // Precision and scale both zero means no digit limit is declared, so the pattern check is
      // skipped.
      if (integerPlaces == 0 && decimalPlaces == 0) {
        return;
      }
      // E类型数据转数值类型
      if (valueTemp.contains("E")) {
        valueTemp = new BigDecimal(valueTemp).toPlainString();
      }
      Pattern pattern;
      // With 8 and 2, the pattern accepts "-12345678.99" and "5" but rejects "123456789", "1.234"
      // and "1.", because a point must be followed by at least one digit.
      if (decimalPlaces > 0) {
        pattern =
            Pattern.compile(
                "^[-+]?([0-9]{1,"
                    + integerPlaces
                    + "})[.]([0-9]{1,"
                    + decimalPlaces
                    + "})$|^[-+]?[0-9]{1,"
                    + integerPlaces
                    + "}$");
      } else {
        // With scale 0, only plain integers match, so "5.0" is rejected.
        pattern = Pattern.compile("^[-+]?[0-9]{1," + integerPlaces + "}$");
      }

      Matcher matcher = pattern.matcher(valueTemp);
      if (!matcher.matches()) {
        String cellIndex = getCellIndex(property.getName(), entityNumber);
        DataValidateServiceHelper.writeRowErrorLog(
            28,
            importLog,
            billData.getSheetName(),
            billData.getStartIndex(),
            billData.getEndIndex(),
            data.getIntValue("$excelIndex"),
            cellIndex,
            getCellName(cellIndex, entityNumber),
            optimizeTipsValue(value.toString()),
            integerPlaces,
            decimalPlaces);
      }
    }

    if (property instanceof DateTimeProp) {
      // Only Timestamp values are bounded; a date held as any other type passes this check
      // silently.
      if (value instanceof Timestamp) {
        Timestamp max = Timestamp.valueOf("3000-01-01 00:00:00");
        // The bound is exclusive: a value at exactly 3000-01-01 00:00:00 or later fails with code
        // 36.
        if (max.before((Timestamp) value) || max.equals((Timestamp) value)) {
          String cellIndex = getCellIndex(property.getName(), entityNumber);
          DataValidateServiceHelper.writeRowErrorLog(
              36,
              importLog,
              billData.getSheetName(),
              billData.getStartIndex(),
              billData.getEndIndex(),
              data.getIntValue("$excelIndex"),
              cellIndex,
              getCellName(cellIndex, entityNumber),
              optimizeTipsValue(oldValue.toString()));
        }
      }
    }
  }

  @ExcludeFromJacocoGeneratedReport
  private void checkTextFieldLength(
      String entityNumber,
      JSONObject data,
      ImportBillData billData,
      ImportLog importLog,
      IDataEntityProperty property,
      Object value) {

    if (Objects.isNull(value)) {
      return;
    }
    // For names ending in "_tag", a declared minimum and maximum of zero mean there is no length
    // rule.
    if (property.getName().endsWith("_tag")) {
      if (((TextProp) property).getMaxLenth() == 0 && ((TextProp) property).getMinLenth() == 0) {
        return;
      }
    }

    // The multilingual check comes first because MuliLangTextProp is read as a TextProp. Its cell
    // holds a JSON object of language key to text, and each non-null entry is measured against the
    // same bounds.
    if (property instanceof MuliLangTextProp) {
      int maxLenth = ((TextProp) property).getMaxLenth();
      int minLenth = ((TextProp) property).getMinLenth();
      data.getJSONObject(property.getName())
          .forEach(
              (fieldKey, fieldValue) -> {
                if (Objects.isNull(fieldValue)) {
                  return;
                }
                if (fieldValue.toString().length() > maxLenth
                    || fieldValue.toString().length() < minLenth) {
                  String cellIndex =
                      getCellIndex(property.getName().concat(".").concat(fieldKey), entityNumber);
                  DataValidateServiceHelper.writeRowErrorLog(
                      21,
                      importLog,
                      billData.getSheetName(),
                      billData.getStartIndex(),
                      billData.getEndIndex(),
                      data.getIntValue("$excelIndex"),
                      cellIndex,
                      getCellName(cellIndex, entityNumber),
                      optimizeTipsValue(fieldValue.toString()),
                      "["
                          .concat(String.valueOf(minLenth))
                          .concat(",")
                          .concat(String.valueOf(maxLenth))
                          .concat("]"));
                }
              });
    } else if (property instanceof TextProp) {
      int maxLenth = ((TextProp) property).getMaxLenth();
      int minLenth = ((TextProp) property).getMinLenth();
      // For plain text fields, zero minimum and zero maximum mean the field has no length rule.
      if (maxLenth == 0 && minLenth == 0) {
        return;
      }
      // Bounds are inclusive and length is counted in UTF-16 units; with [2,5] a five-character
      // value passes and a six-character one fails with code 21.
      if (value.toString().length() > maxLenth || value.toString().length() < minLenth) {
        String cellIndex = getCellIndex(property.getName(), entityNumber);
        DataValidateServiceHelper.writeRowErrorLog(
            21,
            importLog,
            billData.getSheetName(),
            billData.getStartIndex(),
            billData.getEndIndex(),
            data.getIntValue("$excelIndex"),
            cellIndex,
            getCellName(cellIndex, entityNumber),
            optimizeTipsValue(value.toString()),
            "["
                .concat(String.valueOf(minLenth))
                .concat(",")
                .concat(String.valueOf(maxLenth))
                .concat("]"));
      }
    }
  }

  /**
   * Keeps error messages short: a 45-character value becomes its first 30 characters plus "...",
   * so 33 characters in all; values of 30 or fewer are returned unchanged.
   */
  @ExcludeFromJacocoGeneratedReport
  private String optimizeTipsValue(String fieldValue) {
    if (fieldValue.length() > 30) {
      fieldValue = fieldValue.substring(0, 30).concat("...");
    }
    return fieldValue;
  }
}
