/*
 * Decides, for an import run in the combined update-and-new mode, which Excel rows already exist
 * in the target entity so they can be switched to updates. analysisBillDataIsNewOrUpdate reads the
 * entity's unique fields from the import context through getUniqueKeyFieldsMap and
 * getFieldUniqueKeyList, which expands base-data fields by the template's import attribute. It
 * then builds one equality filter per row with getQFilter, loads the matching records, and hands
 * each record to ImportServiceHelper.dyMatchBillData together with a map from a joined key string
 * to rows. Every row reached through that map gets op type "update", and the rest keep their
 * original type. getUniqueKeyFieldVal turns a row's cell into the value stored in the database.
 */
package kd.hr.impt.core.preSortStore;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.util.LogUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.plugin.CustomPreSortParam;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.validate.dto.DataValidateParams;

import org.apache.commons.lang3.ObjectUtils;

public class PreSortUtil {
    private static final Log LOGGER = LogFactory.getLog(PreSortUtil.class);

    /**
     * 预排序场景下,前端配置新增或修改功能,数据分析
     */
    public static void analysisBillDataIsNewOrUpdate(List<ImportBillData> dataList, String entityId, ImportStart importStart) {
        // The mode is read from the first row only, so the whole list is taken to share one op
        // type; an empty list throws here.
        String opType = dataList.get(0).getOpType();
        if (!"updateandnew".equals(opType)) {
            return;
        }
        // When no custom pre-sort parameter is set, every entity is analysed; when one is set,
        // only the entities it lists are.
        CustomPreSortParam customPreSortParam = importStart.getImportContext().getCustomPreSortParam();
        if (customPreSortParam != null) {
            if (!customPreSortParam.getAnalysisBillDataIsNewOrUpdateEntity().contains(entityId)) {
                LOGGER.info("二开插件没有设置新增或更新数据分析，entityId:{}", entityId);
                return;
            }
        }
        DataValidateParams dataValidateParams = new DataValidateParams(false);
        // 保存查询条件临时变量 json:{key：查的的字段组成的集合；value：excel的该行导入数据}
        Map<String, List<ImportBillData>> putWhereKeyAndBillDataMap = Maps.newHashMapWithExpectedSize(dataList.size());
        List<String> fieldUniqueKeyList = getFieldUniqueKeyList(entityId, importStart);
        // getQFilter fills putWhereKeyAndBillDataMap as a side effect, and rows with identical
        // unique values share one list there, so one loaded record marks all of them.
        List<QFilter> qFilterList = getQFilter(dataList, entityId, fieldUniqueKeyList, putWhereKeyAndBillDataMap);
        LogUtil.printQfilters(qFilterList.toArray(new QFilter[0]), "analysisBillDataIsNewOrUpdate_qFilterLis t_" + entityId);
        // 并在一起
        boolean isSingleUniqueVal = true;
        // 有多个唯一性字段时,并集计算
        if (fieldUniqueKeyList.size() > 1) {
            isSingleUniqueVal = false;
        }
        // The per-row filters are merged into one query; the flag tells the helper whether one or
        // several unique fields are in play, e.g. fields [number] pass true and [number, name]
        // pass false.
        QFilter finallyQFilter = ImportServiceHelper.buildFinallyQFilter(qFilterList, isSingleUniqueVal);
        DynamicObject[] dynamicObjects = new HRBaseServiceHelper(entityId).loadDynamicObjectArray(new QFilter[] {finallyQFilter});
        LOGGER.info("analysisBillDataIsNewOrUpdate_dynamicObjects.size:{},entityId:{}", dynamicObjects.length, entityId);
        for (DynamicObject dy : dynamicObjects) {
            StringBuilder uniqueValBuilderDy = new StringBuilder();
            // Rows are found only through putWhereKeyAndBillDataMap, so a record matches only the
            // rows whose joined key string getQFilter produced in the same field order.
            List<ImportBillData> importBillDataList = ImportServiceHelper.dyMatchBillData(fieldUniqueKeyList, entityId, dataValidateParams, dy, putWhereKeyAndBillDataMap, uniqueValBuilderDy, false);
            if (ObjectUtils.isEmpty(importBillDataList)) {
                continue;
            }
            for (ImportBillData importBillData : importBillDataList) {
                // Only matched rows change; rows with no existing record keep "updateandnew".
                importBillData.setOpType("update");
            }
        }
    }

    /**
     * 获取唯一性字段，组装后的集合数据
     */
    static List<String> getFieldUniqueKeyList(String entityId, ImportStart importStart) {
        //最终查询条件参数
        List<String> fieldUniqueKeyList = new LinkedList<>();
        //每一个导入项的导入信息集合  key=实体标识  value=字段配置
        Map<String, Map<String, DynamicObject>> tplFieldConfig = importStart.getImportContext().getTplFieldConfig();
        // The result keeps the configured unique-field order, and getQFilter joins each row's
        // values in that same order.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        //获取对应实体的字段
        List<String> uniqueKeyFields = getExtEntityUniqueKeyFields(entityId, importStart);
        uniqueKeyFields.forEach(field -> {
            DynamicProperty property = mainEntityType.getProperty(field);
            if (property instanceof BasedataProp) {
                // 基础资料需要获取用户配置信息
                DynamicObject fieldDy = tplFieldConfig.get(entityId).get(field);
                ImportServiceHelper.addBasedataPropAttrs(property, fieldDy.getString("imptattr"), fieldUniqueKeyList, field);
            } else {
                // 普通字段，比如文本，多选，单选等
                fieldUniqueKeyList.add(field);
            }
        });
        return fieldUniqueKeyList;
    }

    /**
     * 获取表格实体的唯一性字段
     */
    static List<String> getExtEntityUniqueKeyFields(String entityId, ImportStart importStart) {
        List<String> extUniqueKeyFields = new LinkedList<>();
        // Copies into a new list, so callers get their own mutable list; the source map is rebuilt
        // by getUniqueKeyFieldsMap on every call.
        extUniqueKeyFields.addAll(getUniqueKeyFieldsMap(importStart).get(entityId));
        return extUniqueKeyFields;
    }

    /**
     * 获取唯一性字段
     * 每一个导入项的唯一性字段key为实体标识，value为数组
     *
     * @return 唯一性字段
     */
    static Map<String, List<String>> getUniqueKeyFieldsMap(ImportStart importStart) {
        ImportContext importContext = importStart.getImportContext();
        Map<String, List<String>> uniqueKeyFieldsMap = Maps.newHashMapWithExpectedSize(importContext.getEntityIdToUniqueValMap().size());
        for (Map.Entry<String, String> next : importContext.getEntityIdToUniqueValMap().entrySet()) {
            // The context stores each entity's unique fields as one comma-separated string, e.g.
            // "number,name" becomes [number, name].
            String[] split = HRStringUtils.split(next.getValue(), true, new char[] {','});
            uniqueKeyFieldsMap.put(next.getKey(), MethodUtil.arrayToList(split));
        }
        return uniqueKeyFieldsMap;
    }

    /**
     * 组织 Q 过滤条件 QFilter {sheetDataList：excel的导入数据，entityId：实体Id，fieldUniqueKeyList：唯一性字段}
     *
     * @return QFilterList
     */
    static List<QFilter> getQFilter(List<ImportBillData> sheetDataList, String entityId, List<String> fieldUniqueKeyList, Map<String, List<ImportBillData>> putWhereKeyAndBillDataMap) {
        List<QFilter> qFilterList = Lists.newArrayListWithCapacity(sheetDataList.size());
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        sheetDataList.forEach(billData -> {
            QFilter tempQFilter = null;
            StringBuilder putWhereKey = new StringBuilder();
            for (String key : fieldUniqueKeyList) {
                // The property is looked up by the key's level-one part from
                // MethodUtil.getLevelOneKey, so expanded base-data keys still resolve, while the
                // filter uses the full key.
                IDataEntityProperty property = mainEntityType.getProperty(MethodUtil.getLevelOneKey(key));
                Object objectValue = getUniqueKeyFieldVal(property, billData, key, entityId);

                String queryKey = key;

                // Every field adds a comma and its value to the row key, even an empty one: values
                // "Tom" and null give ",Tom,", as dyMatchBillData keys a stored record. Empty values
                // add no condition, so a row whose unique values are all empty adds no filter yet is
                // still keyed in the map.
                putWhereKey.append(",").append(objectValue == null ? "" : objectValue);
                if (ObjectUtils.isEmpty(objectValue)) {
                    continue;
                }
                if (tempQFilter == null) {
                    tempQFilter = new QFilter(queryKey, "=", objectValue);
                } else {
                    tempQFilter.and(new QFilter(queryKey, "=", objectValue));
                }
            }
            if (tempQFilter != null) {
                qFilterList.add(tempQFilter);
            }
            // Rows with the same key string collect in one list instead of overwriting each other.
            List<ImportBillData> importBillDataList = putWhereKeyAndBillDataMap.computeIfAbsent(putWhereKey.toString(), val -> new LinkedList<>());
            importBillDataList.add(billData);
        });
        return qFilterList;
    }

    /**
     * 获取某个人某个导入项中唯一性字段对应的值
     *
     * @param property 字段
     * @param billData 数据包
     * @param key      字段标识
     * @param entityId 实体标识
     * @return 唯一性值
     */
    public static Object getUniqueKeyFieldVal(IDataEntityProperty property, ImportBillData billData, String key, String entityId) {
        // The row JSON is nested per entity, so the cell is looked up under entityId first.
        JSONObject rowDataJson = billData.getData().getJSONObject(entityId);
        Object objectValue = null;
        if (property instanceof MuliLangTextProp) {
            // Multi-language text is read from the sub-key for the current language, built as key
            // plus "." plus the language code.
            objectValue = ImportServiceHelper.getObjectValue(rowDataJson, key.concat(".").concat(Lang.get().toString()));
        } else if (property instanceof ComboProp) {
            objectValue = ImportServiceHelper.getObjectValue(rowDataJson, key);
            // 按显示名称匹配下拉项的值
            for (ValueMapItem valueMapItem : ((ComboProp) property).getComboItems()) {
                // The cell holds the display name; it is compared with each item's localized name
                // and replaced by the stored value. There is no break, so the last match wins, and
                // an unmatched cell keeps its text.
                if (valueMapItem.getName().getLocaleValue().equals(String.valueOf(objectValue))) {
                    objectValue = valueMapItem.getValue();
                }
            }
        } else if (property instanceof IBasedataField) {
            objectValue = ImportServiceHelper.getObjectValue(rowDataJson, key);
        } else {
            // Other field types are read straight from the row JSON by key.
            objectValue = rowDataJson.get(key);
        }
        return objectValue;
    }

}
