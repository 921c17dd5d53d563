/*
 * Drops import bills whose rows repeat an earlier row's unique-key values. For each entity in a
 * bill's data, validate asks formatUniqueKeyFields for the field paths configured as that entity's
 * unique key, with each base-data field turned into the sub-field the template uses. It then joins
 * each row's values, hashes the result and looks the hash up in tempMap. The first row with a
 * given hash is recorded; a later row gets a row error and its whole bill is removed from the
 * caller's list. Because tempMap is an instance field, rows are compared across every batch passed
 * to the same validator.
 */
package kd.hr.impt.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.util.HRPersonUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.util.ImportUtil;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

public final class RepeatDataValidator extends InnerValidateHandler {

  /**
   * Per entity key, maps the 64-bit hash of a row's joined unique-key values to the Excel row
   * index where that hash was first seen.
   */
  private Map<String, Map<Long, Object>> tempMap;
  /**
   * Cache of resolved unique-key field paths per entity key; an empty result is not treated as
   * cached, so an entity without unique keys is resolved again each time it is met.
   */
  private Map<String, List<String>> uniqueKeyFieldsFormatMap;
  private ImportContext importContext;

  public RepeatDataValidator(ImportStart importStart) {
    importContext = importStart.getImportContext();
    tempMap = Maps.newHashMapWithExpectedSize(importContext.getSheetRowCountMap().size());
    uniqueKeyFieldsFormatMap =
        Maps.newHashMapWithExpectedSize(importContext.getSheetRowCountMap().size());
  }

  @Override
  public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
    if (billDataList == null || billDataList.size() == 0) {
      return;
    }

    // 要从数组中删除的元素
    ListIterator<ImportBillData> iterator = billDataList.listIterator();
    while (iterator.hasNext()) {
      ImportBillData next = iterator.next();

      // Set once any row of this bill repeats an earlier row, so the whole bill is dropped, not
      // just the offending row.
      AtomicBoolean canRemove = new AtomicBoolean(false);

      Set<Map.Entry<String, Object>> entrySet = next.getData().entrySet();
      Iterator<Map.Entry<String, Object>> iterator1 = entrySet.iterator();
      while (iterator1.hasNext()) {
        Map.Entry<String, Object> next1 = iterator1.next();
        String entityKey = next1.getKey();
        Object val = next1.getValue();

        List<String> uniqueKeyFieldsFormat = uniqueKeyFieldsFormatMap.get(entityKey);
        if (CollectionUtils.isEmpty(uniqueKeyFieldsFormat)) {
          uniqueKeyFieldsFormat = formatUniqueKeyFields(entityKey);
          uniqueKeyFieldsFormatMap.put(entityKey, uniqueKeyFieldsFormat);
        }
        if (CollectionUtils.isEmpty(uniqueKeyFieldsFormat)) {
          continue;
        }

        // 分录
        JSONArray array = new JSONArray(1);
        if (val instanceof JSONArray) {
          array = (JSONArray) val;
        } else if (val instanceof JSONObject) {
          array.add(val);
        }
        for (Object item : array) {
          JSONObject rowDataJson = (JSONObject) item;
          // This index is stored on first sighting and reported alongside any later duplicate.
          Integer index = rowDataJson.getInteger("$excelIndex");

          StringBuilder uniqueValBuilder = new StringBuilder();
          // Values are appended in field-list order, each prefixed with its length.
          for (String fkey : uniqueKeyFieldsFormat) {
            Object objectValue = ImportServiceHelper.getObjectValue(rowDataJson, fkey);

            // 检验唯一键时，不检验人员编号是否为空
            boolean isHrPersonNumberKey = false;
            // Field metadata is fetched for every field of every row, only to tell whether this
            // path is the person-number sub-field of a person field.
            Map<String, IDataEntityProperty> allFields =
                MetadataServiceHelper.getDataEntityType(entityKey).getAllFields();
            if (HRPersonUtil.isHRPersonField(MethodUtil.getLevelOneKey(fkey), allFields)) {
              IDataEntityProperty property = allFields.get(MethodUtil.getLevelOneKey(fkey));
              String baseEntityId = ((IQueryProp) property).getBaseEntityId();
              String peronNumberKey =
                  MethodUtil.getLevelOneKey(fkey) + "." + HRPersonUtil.entityFieldKeyMap.get(baseEntityId);
              if (fkey.equals(peronNumberKey)) {
                isHrPersonNumberKey = true;
              }
            }
            // A blank value in any other field clears the builder and stops the loop, so a row
            // with any blank unique field is never compared; only the person-number sub-field may
            // be blank.
            if (ObjectUtils.isEmpty(objectValue) && !isHrPersonNumberKey) {
              uniqueValBuilder = new StringBuilder();
              break;
            }

            String objectText = String.valueOf(objectValue);
            uniqueValBuilder.append(objectText.length()).append(':').append(objectText);
          }
          if (StringUtils.isNotBlank(uniqueValBuilder.toString())) {
            // Only the 64-bit hash is kept, so two rows whose joined strings hash equal are
            // treated as duplicates.
            long hashCode = MethodUtil.get64BitHash(uniqueValBuilder.toString());
            Map<Long, Object> hashMap =
                tempMap.getOrDefault(entityKey, Maps.newHashMapWithExpectedSize(16));
            Object exsit = hashMap.get(hashCode);
            // Example: rows 5 and 9 join to the same string; row 5 stores hash to 5, row 9 finds
            // 5, error 40 is logged for row 9 citing row 5, and row 9's bill is removed while row
            // 5's stays.
            if (exsit == null) {
              hashMap.put(hashCode, index);
              tempMap.put(entityKey, hashMap);
            } else {
              DataValidateServiceHelper.writeRowErrorLog(40, importLog,
                  next.getSheetName(), next.getStartIndex(), next.getEndIndex(), index, exsit);
              canRemove.set(true);
            }
          }
        }
      }

      // Removal goes through the ListIterator, so the caller's list shrinks in place while it is
      // being walked.
      if (canRemove.get()) {
        iterator.remove();
      }
    }
  }

  @ExcludeFromJacocoGeneratedReport
  private List<String> formatUniqueKeyFields(String entityId) {
    String values = importContext.getEntityIdToUniqueValMap().get(entityId);
    String[] split = StringUtils.split(values, ",");
    List<String> uniqueKeyFields = Arrays.asList(split);
    List<String> uniqueKeyFieldsFormat = new ArrayList<>(uniqueKeyFields.size());
    uniqueKeyFields.forEach(key -> {
      DynamicProperty property = importContext.getEntityType().getProperty(key);
      // Properties are looked up on the context's entity type by key, whichever entityId is being
      // formatted.
      if (property instanceof BasedataProp) {
        String baseEntityId = ((BasedataProp) property).getBaseEntityId();
        Map<String, Object> bdMainProp;
        // 根据人员取人员编号字段
        if (HRPersonUtil.isHRPersonEntity(baseEntityId)) {
          bdMainProp = HRPersonUtil.getHRPersonColumnId();
        } else {
          bdMainProp = MethodUtil.getBdMainProp(baseEntityId);
        }
        String baseDataFormatValue =
            ImportUtil.getBaseDataFormat(entityId, key, importContext.getTplFieldConfig(), null);
        // Example: field dept with format "number_name" yields dept.<number property> and
        // dept.<name property>, so both must match for a repeat.
        if ("number_name".equalsIgnoreCase(baseDataFormatValue)) {
          uniqueKeyFieldsFormat.add(key + "." + bdMainProp.get("number"));
          uniqueKeyFieldsFormat.add(key + "." + bdMainProp.get("name"));
        } else if ("id".equalsIgnoreCase(baseDataFormatValue)) {
          uniqueKeyFieldsFormat.add(key + ".id");
        } else {
          uniqueKeyFieldsFormat.add(key + "." + bdMainProp.get(baseDataFormatValue));
        }
        // 人员基础资料额外加入人员编号字段
        if (HRPersonUtil.isHRPersonEntity(baseEntityId)) {
          uniqueKeyFieldsFormat.add(key + "." + HRPersonUtil.entityFieldKeyMap.get(baseEntityId));
        }
      } else {
        uniqueKeyFieldsFormat.add(key);
      }
    });
    return uniqueKeyFieldsFormat;
  }

}
