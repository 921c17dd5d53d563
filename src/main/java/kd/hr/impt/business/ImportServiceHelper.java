/*
 * Decides, for every row of an HR import, whether it creates, updates or deletes a stored record,
 * and holds the lookup helpers behind that decision. analysisComposeDataNewOrUpdate splits each
 * bill into one piece per entity key and sends each group through analysisSimpleDataNewOrUpdate.
 * It then copies the resulting opType and primary key back into the original JSON. Per entity,
 * getQFilter builds one filter per row and files rows under a comma-joined key.
 * smartLoadDynamicObjectArray loads candidates, dyMatchBillData rebuilds that key from each stored
 * record, and setBillDataOpType marks rows left unmatched. Tree-entry IDs gathered along the way
 * are checked last by tipEntryIdExists.
 */
package kd.hr.impt.business;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.util.HRPersonUtil;
import kd.hr.hies.common.util.HisModelUtil;
import kd.hr.hies.common.util.LogUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.hies.common.util.PermissionUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.plugin.AfterLoadEntityEventArgs;
import kd.hr.impt.common.plugin.BeforeLoadEntityEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.util.ImportUtil;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.validate.dto.DataValidateParams;
import kd.hr.impt.core.validate.dto.DistinctionWrapping;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Every member is static and the class holds no state besides the logger; the maps and sets that
 * carry results between steps are always passed in by the caller.
 */
public class ImportServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(ImportServiceHelper.class);

    /**
     * 构建导入数据和原数据关系, 主表与子表分别区分分组编号$groupid, 子表分录或F7字段通过itemId进行分组标识
     * @param billDataList 导入数据
     */
    public static Map<Object, DynamicObject> analysisComposeDataNewOrUpdate(List<ImportBillData> billDataList
            , Set<ImportBillData> noAdaptBilldatas, Set<ImportBillData> dbRepeatBilldatas, DataValidateParams dataValidateParams, Set<Integer> formatFailedRowIndex) {
        // Keyed by stored record id and filled from every entity group, so the caller receives all
        // loaded records across entities.
        Map<Object, DynamicObject> existsDysMap = Maps.newHashMapWithExpectedSize(billDataList.size());
        // 按实体标识对导入数据分组
        Map<String, List<ImportBillData>> groupMap = Maps.newHashMapWithExpectedSize(6);
        // Each bill gets a fresh random $groupId before splitting, so every piece made by
        // splitImportBillData carries it and can be traced back to its source bill.
        for (int i = 0; i < billDataList.size(); i++) {
            ImportBillData billData = billDataList.get(i);
            billData.getData().put("$groupId", UUID.randomUUID().toString());
            // Every top-level key except $groupId is treated as an entity key; for example
            // {emp:{..}, edu:[{..},{..}]} produces one emp piece and two edu pieces, all tagged
            // with the same group id.
            for (Entry<String, Object> datanext : billData.getData().entrySet()) {
                if (datanext.getKey().equalsIgnoreCase("$groupId")) {
                    continue;
                }
                List<ImportBillData> listdata = groupMap.get(datanext.getKey());
                if(CollectionUtils.isEmpty(listdata)) {
                    listdata = new ArrayList<>(billDataList.size());
                    groupMap.put(datanext.getKey(), listdata);
                }
                List<ImportBillData> childBillDatas = splitImportBillData(billData, datanext.getKey());
                listdata.addAll(childBillDatas);
            }
        }
        // After opTypes are decided, the pieces are regrouped by $groupId, giving each original
        // bill the list of its resolved pieces.
        Map<String, List<ImportBillData>> groupIdMap = Maps.newHashMapWithExpectedSize(billDataList.size());
        for (Entry<String, List<ImportBillData>> next : groupMap.entrySet()) {
            // 判断是否是新增或者修改 并给子表单和F7表单赋值各自的opType
            Map<Object, DynamicObject> longDynamicObjectMap = analysisSimpleDataNewOrUpdate(next.getValue()
                    , noAdaptBilldatas, dbRepeatBilldatas, dataValidateParams, formatFailedRowIndex);
            for (ImportBillData bd : next.getValue()) {
                List<ImportBillData> dblist = groupIdMap.get(bd.getData().get("$groupId"));
                if (dblist == null) {
                    dblist = new LinkedList<>();
                    groupIdMap.put((String) bd.getData().get("$groupId"), dblist);
                }
                dblist.add(bd);
            }
            // Results of the entity groups are merged; if two groups return the same record id,
            // the later group's object stays.
            if (longDynamicObjectMap != null) {
                existsDysMap.putAll(longDynamicObjectMap);
            }
        }
        // The piece whose entity equals the bill's main entity sets the bill's opType and pkId and
        // the id in its main JSON; any other piece is located in its array by comparing $itemId,
        // and the element found gets $opType and id.
        billDataList.forEach(data -> {
            List<ImportBillData> childList = groupIdMap.get(data.getData().get("$groupId"));
            childList.forEach(item -> {
                if (item.getMainEntityId().equalsIgnoreCase(data.getMainEntityId())) {
                    data.setOpType(item.getOpType());
                    data.setPkId(item.getPkId());
                    data.getData().getJSONObject(data.getMainEntityId()).put("id", item.getPkId());
                } else {
                    JSONArray jsonArray = data.getData().getJSONArray(item.getMainEntityId());
                    Iterator<Object> iterator1 = jsonArray.stream().iterator();
                    while (iterator1.hasNext()) {
                        JSONObject next = (JSONObject) iterator1.next();
                        if(item.getData().getString("$itemId").equals(next.getString("$itemId"))) {
                            next.put("$opType", item.getOpType());
                            next.put("id", item.getPkId());
                            //子表的字段删除组标识itemId
                            next.remove("$itemId");
                        }
                    }
                }
            });
            // The temporary group marker is removed, so it is not left in the bill data the caller
            // keeps.
            data.getData().remove("$groupId");
        });
        return existsDysMap;
    }

    /**
     * 解析判断是否是要更新的数据 或者是原数据不存在 则opType设置为新增
     */
    public static Map<Object, DynamicObject> analysisSimpleDataNewOrUpdate(List<ImportBillData> billDataList
            , Set<ImportBillData> noAdaptBilldatas, Set<ImportBillData> dbRepeatBilldatas, DataValidateParams dataValidateParams, Set<Integer> formatFailedRowIndex) {
        // A null or empty list returns null rather than an empty map.
        if (billDataList == null || billDataList.size() == 0) {
            return null;
        }
        ImportStart importStart = dataValidateParams.getImportStart();
        // Delete mode is taken from the first row alone; every row is then either deleted or
        // marked new or update.
        boolean isDeleteOpType = "delete".equals(billDataList.get(0).getOpType());
        Map<Object, DynamicObject> existsDysMap = Maps.newHashMapWithExpectedSize(billDataList.size());
        // Rows are processed per main entity, because unique keys, code rules and filters are
        // configured per entity.
        Map<String, List<ImportBillData>> sheetGroupDataList = billDataList.stream().collect(Collectors.groupingBy(ImportBillData::getMainEntityId));
        sheetGroupDataList.forEach((entityId, sheetDataList) -> {

            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);

            // 当前实体中分录属性列表
            List<String> entryFieldList = mainEntityType.getAllEntities().entrySet().stream()
                    .filter(entry -> entry.getValue() instanceof EntryType)
                    .map(Entry::getKey).collect(Collectors.toList());

            // 当前单据是否启用编号编码规则
            boolean hasAvailableCodeRule = ImportUtil.hasAvailableCodeRule(entityId);
            // 查询where条件Key 每个唯一键用逗号分割,存储被查出应该赋值出opType为update的数据
            Map<String, List<ImportBillData>> putWhereKeyAndBillDataMap = Maps.newHashMapWithExpectedSize(billDataList.size());
            // 获取唯一键字段
            List<String> fieldUniqueKeyList = getFieldUniqueKeyList(entityId, dataValidateParams);

            // 查询where过滤条件集合
            List<ImportBillData> fillNumberList = Lists.newArrayListWithExpectedSize(sheetDataList.size());
            // Besides returning the row filters, this fills putWhereKeyAndBillDataMap with rows
            // grouped by their joined unique values and fillNumberList with rows whose number is
            // empty.
            List<QFilter> qFilterList = getQFilter(sheetDataList, entityId, dataValidateParams, fieldUniqueKeyList
                    , hasAvailableCodeRule, fillNumberList, formatFailedRowIndex, putWhereKeyAndBillDataMap);
            // Numbers are assigned only after the filters are built, so those rows keep the
            // "#TEMP_NUMBER#" placeholder in their filter and joined key.
            if (!importStart.getImportContext().getDisableAutoGenCodeRule()) {
                batchSetRuleNumber(fillNumberList, dataValidateParams.getEntityToNumberKey());
            }

            // 查询库中数据, 过滤条件commonFilters
            List<QFilter> commonFilters = getCommonFilters(entityId);
            // 加载数据前触发beforeLoadEntity插件
            BeforeLoadEntityEventArgs args = new BeforeLoadEntityEventArgs(importStart.getImportContext());
            // The plugin sees the same lists and may replace the filters; the load below reads
            // them back from args, not from the local variables.
            args.setBillDatas(sheetDataList);
            args.setqFilters(qFilterList);
            args.setCommonFilters(commonFilters);
            HRImpPluginEngine.fireImptPluginEvent(importStart, "beforeLoadEntity", args);
            LogUtil.printQfilters(args.getqFilters().toArray(new QFilter[0]), "analysisSimpleDataNewOrUpdate_qFilterList_" + entityId);
            LogUtil.printQfilters(args.getCommonFilters().toArray(new QFilter[0]), "analysisSimpleDataNewOrUpdate_commonFilters_" + entityId);
            // Returns one array per successful query; a failed large query is split, so several
            // arrays may come back.
            List<DynamicObject[]> listDys = smartLoadDynamicObjectArray(entityId, args.getqFilters(), args.getCommonFilters(), dataValidateParams);
            LOGGER.info("analysisSimpleDataNewOrUpdate_smartLoadDynamicObjectArray,listDys.size:{},entityId:{}", listDys.size(), entityId);
            // The afterLoadEntity plugin may alter the loaded arrays, so matching below uses
            // args1.getListDys().
            AfterLoadEntityEventArgs args1 = new AfterLoadEntityEventArgs(importStart.getImportContext());
            args1.setBillDatas(sheetDataList);
            args1.setListDys(listDys);
            LOGGER.info("analysisSimpleDataNewOrUpdate_afterLoadEntityEventArgs,listDys.size:{},entityId:{}", args1.getListDys().size(), entityId);
            HRImpPluginEngine.fireImptPluginEvent(importStart, "afterLoadEntity", args1);
            // 已经判断opType为update的保存唯一键集合
            Set<String> existsUniqueKeyDy = Sets.newHashSetWithExpectedSize(1000);

            // update数据分录ID和excel中分录ID都存在校验
            Map<String, Set<Object>> entryToEntryIdMap = Maps.newHashMapWithExpectedSize(16);
            // Entry id to the Excel line where it first appeared, used to flag repeated ids and to
            // report the line of ids found in the database.
            Map<Object, Integer> entryIdToLineNumMap = Maps.newHashMapWithExpectedSize(sheetDataList.size());

            // Matched rows must be marked before setBillDataOpType runs, because that step treats
            // every key not yet in existsUniqueKeyDy as new.
            analysisEntityDyExist(args1.getListDys(), fieldUniqueKeyList, entityId, putWhereKeyAndBillDataMap,
                    existsUniqueKeyDy, dbRepeatBilldatas, dataValidateParams, entryFieldList, entryToEntryIdMap, entryIdToLineNumMap, existsDysMap, isDeleteOpType);

            //判断billDataList数据若没有在上面出现过则是新增
            setBillDataOpType(putWhereKeyAndBillDataMap, existsUniqueKeyDy, isDeleteOpType, dataValidateParams, entityId, entryFieldList, entryToEntryIdMap, entryIdToLineNumMap, noAdaptBilldatas);

            // Runs last because both the update path and the new path add tree-entry ids to
            // entryToEntryIdMap.
            tipEntryIdExists(importStart, sheetDataList, mainEntityType, entryToEntryIdMap, entryIdToLineNumMap);
        });
        return existsDysMap;
    }

    /**
     * 获取实体的唯一键扩展字段, 不为空时以逗号结尾
     */
    static String getExtEntityUniqueKeyFieldsStr(String entityId, DataValidateParams dataValidateParams) {
        // Returns "" when no extension map exists or it has no value for this entity; otherwise
        // returns the configured list with a trailing comma, so "idcard,phone" becomes
        // "idcard,phone,". The trailing comma lets getQFilter test membership with key + ",".
        String entityExtUniqueVal = "";
        if (ObjectUtils.isNotEmpty(dataValidateParams.getEntityExtUniqueValMap())) {
            // 唯一键扩展字段
            entityExtUniqueVal = dataValidateParams.getEntityExtUniqueValMap().get(entityId);
            if (StringUtils.isNotEmpty(entityExtUniqueVal)) {
                entityExtUniqueVal += ",";
            }
        }
        return entityExtUniqueVal;
    }

    /**
     * 获取实体的唯一键字段及唯一键扩展字段
     */
    static List<String> getExtEntityUniqueKeyFields(String entityId, DataValidateParams dataValidateParams) {
        List<String> extUniqueKeyFields = new LinkedList<>();
        // Base unique fields come first and extension fields follow in configured order; this
        // order decides the order of values in the joined keys built by getQFilter and
        // dyMatchBillData. An entry for entityId must exist in getUniqueKeyFieldsMap.
        extUniqueKeyFields.addAll(dataValidateParams.getUniqueKeyFieldsMap().get(entityId));
        String entityExtUniqueVal = getExtEntityUniqueKeyFieldsStr(entityId, dataValidateParams);
        String[] split = StringUtils.split(entityExtUniqueVal, ",");
        extUniqueKeyFields.addAll(Arrays.asList(split));
        return extUniqueKeyFields;
    }

    /**
     * 获取字段唯一值字段集合
     */
    static List<String> getFieldUniqueKeyList(String entityId, DataValidateParams dataValidateParams) {
        List<String> fieldUniqueKeyList = new LinkedList<>();
        // Entity to field to template config row; the row's imptattr tells which attribute of a
        // base data field the file supplies.
        Map<String, Map<String, DynamicObject>> tplFieldConfig = dataValidateParams.getImportStart().getImportContext().getTplFieldConfig();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        // 唯一键字段包含唯一键扩展字段, 基础资料字段按导入属性展开
        List<String> uniqueKeyFields = getExtEntityUniqueKeyFields(entityId, dataValidateParams);
        uniqueKeyFields.forEach(field -> {
            DynamicProperty property = mainEntityType.getProperty(field);
            // For example, a BasedataProp field org with imptattr "number_name" is replaced by
            // org.<name prop> and then org.<number prop>, so the lookup compares attributes of the
            // referenced record. A template row must exist for the field.
            if (property instanceof BasedataProp) {
                DynamicObject fieldDy = tplFieldConfig.get(entityId).get(field);
                addBasedataPropAttrs(property, fieldDy.getString("imptattr"), fieldUniqueKeyList, field);
            } else {
                fieldUniqueKeyList.add(field);
            }
        });
        return fieldUniqueKeyList;
    }

    /**
     * 获取公共过滤条件: 历史模型实体只取当前版本, 有单据状态的单据排除billstatus为F的数据
     */
    static List<QFilter> getCommonFilters(String entityId) {
        List<QFilter> commonFilters = new LinkedList<>();
        // These filters are ANDed with the combined row filter in smartLoadDynamicObjectArray for
        // every lookup of this entity.
        if (HisModelUtil.isHisModelEntity(entityId)) {
            QFilter isCurQFilter = new QFilter("iscurrentversion", "=", "1");
            commonFilters.add(isCurQFilter);
        }
        if (isBillEntityType(entityId) && hasBillStatus(entityId)) {
            commonFilters.add(new QFilter("billstatus", "!=", "F"));
        }
        return commonFilters;
    }

    /**
     * 按唯一键构建每行导入数据的查询条件, 并按拼接的唯一值对导入数据分组
     */
    public static List<QFilter> getQFilter(List<ImportBillData> sheetDataList, String entityId
            , DataValidateParams dataValidateParams, List<String> fieldUniqueKeyList, boolean enabledCodeRule
            , List<ImportBillData> fillNumberList, Set<Integer> formatFailedRowIndex
            , Map<String, List<ImportBillData>> putWhereKeyAndBillDataMap) {
        // Holds at most one filter per row; rows with no value usable in a query add none.
        List<QFilter> qFilterList = Lists.newArrayListWithCapacity(sheetDataList.size());
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        sheetDataList.forEach(billData -> {
            QFilter tempQFilter = null;
            StringBuilder putWhereKey = new StringBuilder();
            for (String key : fieldUniqueKeyList) {
                // Dotted keys such as org.number are resolved by their first segment to get the
                // property type.
                IDataEntityProperty property = mainEntityType.getProperty(MethodUtil.getLevelOneKey(key));

                StringBuilder usedF7ExtKey = new StringBuilder();
                Object objectValue = getUniqueKeyFieldVal(property, billData, key, entityId, dataValidateParams, enabledCodeRule, fillNumberList, usedF7ExtKey);

                // For IQueryProp fields the queried column can differ from the key: it is the F7
                // use key when getUniqueKeyFieldVal used one, and is then mapped through
                // HRPersonUtil.
                String queryKey = key;
                if (property instanceof IQueryProp) {
                    if (HRStringUtils.isNotEmpty(usedF7ExtKey.toString())) {
                        queryKey = usedF7ExtKey.toString();
                    }
                    queryKey = HRPersonUtil.getHRPersonQueryEntityKey(queryKey, property);
                }
                // Every key adds ",value" to the joined key, even when it is left out of the
                // filter below; keys number and name with A01 and Tom give ",A01,Tom".
                // dyMatchBillData must rebuild exactly this string from a stored record.
                putWhereKey.append(",").append(objectValue == null ? "" : objectValue);


                // A row that failed format checks stops after its first value, so it gets no
                // filter but is still filed below under a one-value key.
                if (formatFailedRowIndex.contains(billData.getStartIndex())) {
                    break;
                }
                String extEntityUniqueKeyFieldsStr = getExtEntityUniqueKeyFieldsStr(entityId, dataValidateParams);
                // Extension unique fields and empty values stay in the joined key but are left out
                // of the query, so the query can return records that the key then does not match.
                if ((!StringUtils.isEmpty(extEntityUniqueKeyFieldsStr) && extEntityUniqueKeyFieldsStr.contains(key + ","))
                        || ObjectUtils.isEmpty(objectValue)) {
                    continue;
                }
                // Several keys are combined with AND, giving one compound condition per row.
                if (tempQFilter == null) {
                    tempQFilter = new QFilter(queryKey, "=", objectValue);
                } else {
                    // and
                    tempQFilter.and(new QFilter(queryKey, "=", objectValue));
                }
            }
            if (tempQFilter != null) {
                qFilterList.add(tempQFilter);
            }
            // Rows with the same joined key share one list; analysisEntityDyExist later reports
            // every row after the first in such a list as a repeat.
            List<ImportBillData> importBillDataList = putWhereKeyAndBillDataMap.computeIfAbsent(putWhereKey.toString(), val -> new LinkedList<>());
            importBillDataList.add(billData);
        });
        return qFilterList;
    }

    /**
     * 用库中已存在的数据匹配导入数据, 匹配到的数据opType设置为update或delete, 其唯一值放入existsUniqueKeyDy;
     * 非串行模式下把匹配到的数据放入existsDysMap
     */
    public static void analysisEntityDyExist(List<DynamicObject[]> listDys, List<String> fieldUniqueKeyList,
                                             String entityId,
                                             Map<String, List<ImportBillData>> putWhereKeyAndBillDataMap,
                                             Set<String> existsUniqueKeyDy,
                                             Set<ImportBillData> dbRepeatBilldatas,
                                             DataValidateParams dataValidateParams,
                                             List<String> entryFieldList,
                                             Map<String, Set<Object>> entryToEntryIdMap,
                                             Map<Object, Integer> entryIdToLineNumMap,
                                             Map<Object, DynamicObject> existsDysMap,
                                             boolean isDeleteOpType) {
        ImportContext importContext = dataValidateParams.getImportStart().getImportContext();
        // listDys holds several arrays when smartLoadDynamicObjectArray split the query after a
        // failure.
        listDys.forEach(arrays -> {
            LOGGER.info("analysisEntityDyExist_arrays.size:{},entityId:{}", arrays.length, entityId);
            for (DynamicObject dy : arrays) {
                // 使用唯一键对比ID
                StringBuilder uniqueValBuilderDy = new StringBuilder();
                List<ImportBillData> importBillDataList = dyMatchBillData(fieldUniqueKeyList, entityId, dataValidateParams,
                        dy, putWhereKeyAndBillDataMap, uniqueValBuilderDy, false);
                // 判断当前实体字段是否配置扩展字段且F7的唯一键字段和确定数据不同
                if (needMatchDyByf7ExtFieldUseKey(entityId, dataValidateParams)) {
                    // The second attempt rebuilds the key from the F7 extension field path of the
                    // stored record; a hit replaces the result of the first attempt.
                    StringBuilder uniqueValBuilderDy2 = new StringBuilder();
                    List<ImportBillData> importBillDataList2 = dyMatchBillData(fieldUniqueKeyList, entityId, dataValidateParams,
                            dy, putWhereKeyAndBillDataMap, uniqueValBuilderDy2, true);
                    if (ObjectUtils.isNotEmpty(importBillDataList2)) {
                        // 按F7扩展字段匹配命中时使用该匹配结果
                        importBillDataList = importBillDataList2;
                        uniqueValBuilderDy = uniqueValBuilderDy2;
                    }
                }
                if (ObjectUtils.isNotEmpty(importBillDataList)) {
                    AtomicInteger index = new AtomicInteger();
                    for (ImportBillData importBillData : importBillDataList) {
                        // Every matching row gets the stored record's id, including rows reported
                        // as repeats below.
                        importBillData.setPkId(dy.getPkValue());
                        // The key is already present when an earlier stored record produced the
                        // same joined key, so this row matches more than one record and goes to
                        // dbRepeatBilldatas. Entry ids are checked only against the first such
                        // record.
                        if (existsUniqueKeyDy.contains(uniqueValBuilderDy.toString())) {
                            dbRepeatBilldatas.add(importBillData);
                        } else {
                            if (entryFieldList.size() > 0) {
                                checkEntryIdExists(dataValidateParams.getImportStart(), entityId,
                                        entryFieldList, dy, importBillData, entryToEntryIdMap, entryIdToLineNumMap);
                            }
                        }
                        // In delete mode a matched row keeps delete; otherwise it becomes update.
                        if (isDeleteOpType) {
                            importBillData.setOpType("delete");
                        } else {
                            importBillData.setOpType("update");
                        }

                        // Only the first row in the list passes silently; each later row with the
                        // same key gets a row error citing the start line of the first row.
                        if (index.get() > 0) {
                            String tip = String.format(Locale.ROOT, ResManager.loadKDString("已取消该条数据入库。原因:更新场景下不能重复更新，与源文件"
                                    + "第%1$s"
                                    + "行数据重复，请检查。", "ImportServiceHelper_0", "hrmp-hies-import",
                                    new Object[0]), importBillDataList.get(0).getStartIndex());
                            ImportRowErrorLog errorLog = new ImportRowErrorLog(importBillData.getSheetName(), importBillData.getStartIndex(), importBillData.getEndIndex(),
                                    importBillData.getStartIndex(), tip, importContext.getImportLog());
                            dataValidateParams.getImportStart().writeRowErrorLog(errorLog);
                        }

                        index.getAndIncrement();

                    }
                    // The key is recorded after the loop, so the rows of this record are not
                    // counted as repeats of themselves.
                    existsUniqueKeyDy.add(uniqueValBuilderDy.toString());
                    // 单据状态判断
                    DataValidateServiceHelper.dealBillstatusJudge(importBillDataList, importContext, dy);

                    // In serial mode the loaded records are not handed back through existsDysMap.
                    if (!dataValidateParams.isSerialModel()) {
                        Object pkid = dy.get("id");
                        existsDysMap.put(pkid, dy);
                    }

                } else {
                    LOGGER.info("analysisEntityDyExist_importBillDataList is empty uniqueValBuilderDy:{},dy.pkid:{}", uniqueValBuilderDy.toString(), dy.getPkValue());
                }
            }
        });
    }

    /**
     * 唯一值未在库中匹配到的导入数据opType设置为new(删除场景为delete), 并放入noAdaptBilldatas
     */
    public static void setBillDataOpType(Map<String, List<ImportBillData>> uniqueValMap, Set<String> putWhereKeyAndBillDataMap, boolean isDeleteOpType,
                                         DataValidateParams dataValidateParams, String entityId, List<String> entryFieldList,
                                         Map<String, Set<Object>> entryToEntryIdMap, Map<Object, Integer> entryIdToLineNumMap, Set<ImportBillData> noAdaptBilldatas) {
        // Here uniqueValMap maps each joined key to its rows, and the Set named
        // putWhereKeyAndBillDataMap holds the keys already matched to stored records.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        ImportContext importContext = dataValidateParams.getImportStart().getImportContext();
        uniqueValMap.forEach((key, value) -> {
            // A key absent from the set matched no stored record, so all its rows are unmatched.
            if (!putWhereKeyAndBillDataMap.contains(key)) {
                if (isDeleteOpType) {
                    value.forEach(importBillData -> {
                        importBillData.setOpType("delete");
                    });
                } else {
                    value.forEach(importBillData -> {
                        // New rows still go through the bill status check, with null as the stored
                        // record, and have their tree-entry ids recorded.
                        importBillData.setOpType("new");
                        DataValidateServiceHelper.dealBillstatusJudge(Collections.singletonList(importBillData), dataValidateParams.getImportStart().getImportContext(), null);
                        checkEntryIdExistsOfNew(mainEntityType, entityId,
                                entryFieldList, importBillData, entryToEntryIdMap, entryIdToLineNumMap, importContext.getImportLog());
                    });
                }

                // Unmatched rows are reported in noAdaptBilldatas in both delete mode and new
                // mode.
                noAdaptBilldatas.addAll(value);
            }
        });
    }

    /**
     * 查询库中是否已存在树形分录ID, 已存在的提示错误
     */
    public static void tipEntryIdExists(ImportStart importStart, List<ImportBillData> sheetDataList,
                                        MainEntityType mainEntityType, Map<String, Set<Object>> entryToEntryIdMap,
                                        Map<Object, Integer> entryIdToLineNumMap) {
        // No tree-entry ids were collected, so no query is issued.
        if (entryToEntryIdMap.size() == 0) {
            return;
        }
        // Queries run on the entity's DB route, using each entry's alias as the table name.
        DBRoute dbRoute = new DBRoute(mainEntityType.getDBRouteKey());
        String sql = "select fentryid from %s where fentryid in (%s)";
        // Ids come from the file as strings or integers, so the lines are looked up by the ids'
        // string forms.
        Map<String, Integer> lineNumByIdText = new HashMap<>();
        entryIdToLineNumMap.forEach((id, line) -> lineNumByIdText.putIfAbsent(String.valueOf(id), line));
        StringBuilder filter = new StringBuilder();
        for (Entry<String, Set<Object>> entry : entryToEntryIdMap.entrySet()) {
            filter.setLength(0);
            // 分录ID来自导入文件, 只拼接整数值
            entry.getValue().stream().map(String::valueOf).filter(id -> id.matches("-?\\d+"))
                    .forEach(id -> filter.append(id).append(","));
            // A table whose ids are all non-integer is skipped instead of issuing an empty IN
            // list.
            if (filter.length() == 0) {
                continue;
            }
            // 删除最后一个,
            filter.deleteCharAt(filter.length() - 1);
            // For example, ids {101,102} under alias t_x produce "select fentryid from t_x where
            // fentryid in (101,102)".
            try (DataSet dataSet = DB.queryDataSet("ImportServiceHelper.analysisSimpleDataNewOrUpdate",
                    dbRoute, String.format(sql, entry.getKey(), filter.toString()))) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    // Each returned id already exists in the database; the error uses the line
                    // recorded for that id.
                    Integer index = lineNumByIdText.get(String.valueOf(row.getLong(0)));
                    DataValidateServiceHelper.writeRowErrorLog(31, importStart.getImportContext().getImportLog(),
                            sheetDataList.get(0).getSheetName(), index, index, index,
                            row.getLong(0));
                }
            }
        }
    }

    /**
     * 按实体分组, 为编号为空的导入数据设置编码规则生成的编号
     * @param billDataList 导入的数据信息
     * @param entityToNumberKey 当前单据编号配置
     */
    public static void setRuleNumber(List<ImportBillData> billDataList, Map<String, String> entityToNumberKey) {
        // Rows are grouped by entity because code-rule numbers are requested per entity.
        Map<String, List<ImportBillData>> collect = billDataList.stream()
                .collect(Collectors.groupingBy(ImportBillData::getMainEntityId));
        collect.forEach((mainEntityId, value) -> batchSetRuleNumber(value, entityToNumberKey));
    }

    /**
     * 同一个sheet页 相同的实体批量申请编号
     *
     * @param billDataList      导入的同一个sheet页 相同的实体数据
     * @param entityToNumberKey 当前单据编号配置
     */
    public static void batchSetRuleNumber(List<ImportBillData> billDataList, Map<String, String> entityToNumberKey) {
        if (CollectionUtils.isEmpty(billDataList)) {
            return;
        }
        String mainEntityId = billDataList.get(0).getMainEntityId();
        // The number field falls back to "number" when the entity has no mapping.
        String number = entityToNumberKey.getOrDefault(mainEntityId, "number");
        boolean hasAvailableCodeRule = ImportUtil.hasAvailableCodeRule(mainEntityId);
        if (hasAvailableCodeRule) {
            // Only rows that have a main JSON and a blank number get a generated number; rows that
            // already have one keep it.
            List<ImportBillData> collectTemp = billDataList.stream()
                    .filter(billData -> billData.getData().getJSONObject(mainEntityId) != null &&
                            StringUtils.isBlank(billData.getData().getJSONObject(mainEntityId).getString(number)))
                    .collect(Collectors.toList());
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(mainEntityId);
            // A single batch request covers all selected rows, and numbers are handed out in list
            // order.
            String[] batchNumber = CodeRuleServiceHelper.getBatchNumber(mainEntityId, dynamicObject, "", collectTemp.size());
            // When the service returns an empty array, no number is written.
            for (int index = 0; index < collectTemp.size() && batchNumber.length > 0; index++) {
                // 赋值为编码规则生成的编号
                collectTemp.get(index).getData().getJSONObject(mainEntityId).put(number, batchNumber[index]);
            }
        }
    }


    /**
     * 校验分录ID数据是否存在, 不存在或者重复时给与提示
     */
    static void checkEntryIdExists(ImportStart importStart, String entityId,
                                   List<String> entryFieldList, DynamicObject dy,
                                   ImportBillData importBillData,
                                   Map<String, Set<Object>> entryToEntryIdMap,
                                   Map<Object, Integer> entryIdToLineNumMap) {
        // Only entry fields present in the row's main JSON are checked.
        entryFieldList.stream().filter(entryNum -> importBillData.getData().getJSONObject(entityId).containsKey(entryNum))
                .forEach(entryNum2 -> {
                    DynamicObjectCollection entryCollection = dy.getDynamicObjectCollection(entryNum2);
                    JSONArray jsonArray = (importBillData.getData().getJSONObject(entityId)).getJSONArray(entryNum2);
                    if (jsonArray != null) {
                        jsonArray.forEach(jsonOb -> {
                            // $excelIndex is the line of this entry row and is used in every error
                            // written below.
                            int index = ((JSONObject) jsonOb).getIntValue("$excelIndex");
                            try {
                                // 获取excel中的分录ID值
                                Object aLong = ((JSONObject) jsonOb).get(entryNum2 + "_id");
                                if (aLong == null) {
                                    return;
                                }
                                // Ids are compared as strings, so 123 read from the JSON matches a
                                // stored "123". An id not found among the stored record's entry
                                // rows is either reported at once or kept as a tree-entry
                                // candidate.
                                if (entryCollection.size() == 0 || entryCollection.stream().noneMatch(dyTemp -> dyTemp.getString("id").equals(String.valueOf(aLong)))) {
                                    // 非树形分录直接提示, 树形分录记录分录ID后查库校验
                                    if (!(dy.getDynamicObjectType().getProperty(entryNum2) instanceof TreeEntryProp)) {
                                        DataValidateServiceHelper.writeRowErrorLog(20, importStart.getImportContext().getImportLog(),
                                                importBillData.getSheetName(), importBillData.getStartIndex(), importBillData.getEndIndex(), index);
                                        return;
                                    }
                                    // Tree-entry ids are grouped by table alias so
                                    // tipEntryIdExists can query each table once.
                                    String tableName = ((MainEntityType) dy.getDynamicObjectType()).getAllEntities().get(entryNum2).getAlias();
                                    Set<Object> ids = entryToEntryIdMap.getOrDefault(tableName, new HashSet<>());
                                    ids.add(aLong);
                                    entryToEntryIdMap.put(tableName, ids);
                                    // An id already seen earlier in this import is reported
                                    // together with that earlier line; otherwise its line is
                                    // recorded.
                                    if (entryIdToLineNumMap.containsKey(aLong)) {
                                        DataValidateServiceHelper.writeRowErrorLog(32, importStart.getImportContext().getImportLog(),
                                                importBillData.getSheetName(), importBillData.getStartIndex(), importBillData.getEndIndex(), index, aLong,
                                                entryIdToLineNumMap.get(aLong));
                                    } else {
                                        entryIdToLineNumMap.put(aLong, index);
                                    }
                                }
                            } catch (Exception exception) {
                                // Any exception from the lookup is logged and reported as the same
                                // row error as an unknown id, so one bad entry row does not stop
                                // the import.
                                LOGGER.info("ImportServiceHelper.checkEntryIdExists(),error:{}",exception.getMessage());
                                DataValidateServiceHelper.writeRowErrorLog(20, importStart.getImportContext().getImportLog(),
                                        importBillData.getSheetName(), importBillData.getStartIndex(), importBillData.getEndIndex(), index);
                            }
                        });
                    }
                });
    }

    /**
     * 新增数据中记录树形分录ID以便查库校验, 分录ID重复时提示错误
     */
    public static void checkEntryIdExistsOfNew(MainEntityType mainEntityType, String entityId,
                                               List<String> entryList, ImportBillData importBillData,
                                               Map<String, Set<Object>> entryToEntryId,
                                               Map<Object, Integer> entryIdToLine, ImportLog importLog) {
        // Works like checkEntryIdExists but without a stored record, so ids in non-tree entries
        // are ignored and every tree-entry id goes to the database check.
        entryList.stream().filter(entryNum -> importBillData.getData().getJSONObject(entityId).containsKey(entryNum))
                .forEach(entryNum2 -> {
                    JSONArray jsonArray = (importBillData.getData().getJSONObject(entityId)).getJSONArray(entryNum2);
                    if (jsonArray != null) {
                        jsonArray.forEach(jsonOb -> {
                            Object aLong = ((JSONObject) jsonOb).get(entryNum2 + "_id");
                            int index = ((JSONObject) jsonOb).getIntValue("$excelIndex");
                            if (aLong == null) {
                                return;
                            }
                            if (mainEntityType.getAllEntities().get(entryNum2) instanceof TreeEntryType) {
                                String tableName = mainEntityType.getAllEntities().get(entryNum2).getAlias();
                                Set<Object> ids = entryToEntryId.getOrDefault(tableName, new HashSet<>());
                                ids.add(aLong);
                                entryToEntryId.put(tableName, ids);
                                // 分录ID已经出现
                                if (entryIdToLine.containsKey(aLong)) {
                                    // A repeat is reported with the entry line in all three
                                    // position arguments, unlike the update path, which passes the
                                    // bill's start and end lines.
                                    DataValidateServiceHelper.writeRowErrorLog(32, importLog,
                                            importBillData.getSheetName(), index, index, index, aLong,
                                            entryIdToLine.get(aLong));
                                } else {
                                    entryIdToLine.put(aLong, index);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * 主表与子表分别区分分组编号$groupid, 子表分录或F7字段通过itemId进行分组标识
     */
    @ExcludeFromJacocoGeneratedReport
    private static List<ImportBillData> splitImportBillData(ImportBillData data, String entityId) {
        // Every piece carries the parent's groupId object, which lets the caller collect the
        // pieces again.
        Object groupId = data.getData().get("$groupId");
        List<ImportBillData> list = new LinkedList<>();
        Object sourceobj = data.getData().get(entityId);
        // A JSONObject value is the main entity part and yields one piece; a JSONArray yields one
        // piece per element; any other value yields an empty list.
        if (sourceobj instanceof JSONObject) {
            ImportBillData newbill = createNewImportBillData(data, entityId);
            JSONObject newobj = new JSONObject();
            newobj.put(entityId, sourceobj);
            //主表的字段通过groupId进行分组标识
            newobj.put("$groupId", groupId);
            newbill.setData(newobj);
            list.add(newbill);
        } else if (sourceobj instanceof JSONArray) {
            JSONArray sour = (JSONArray) sourceobj;
            for (Object so : sour) {
                JSONObject next = (JSONObject) so;
                //为子表的字段设置私有字段通过itemId进行分组标识
                next.put("$itemId", UUID.randomUUID().toString());
                ImportBillData newbill = createNewImportBillData(data, entityId);
                JSONObject newobj = new JSONObject();
                newobj.put(entityId, next);
                newobj.put("$groupId", groupId);
                newobj.put("$itemId", next.get("$itemId"));
                newbill.setData(newobj);
                list.add(newbill);
            }
        }
        return list;
    }

    @ExcludeFromJacocoGeneratedReport
    private static ImportBillData createNewImportBillData(ImportBillData data, String entityId) {
        // Copies only opType, positions and sheet name; mainEntityId becomes the split key, and
        // the caller sets the data.
        ImportBillData newbill = new ImportBillData();
        newbill.setOpType(data.getOpType());
        newbill.setBillIndex(data.getBillIndex());
        newbill.setEndIndex(data.getEndIndex());
        newbill.setMainEntityId(entityId);
        newbill.setSheetName(data.getSheetName());
        newbill.setStartIndex(data.getStartIndex());
        return newbill;
    }

    /**
     * 根据数据json对象和唯一键 拿到相应字段value值
     */
    @ExcludeFromJacocoGeneratedReport
    public static Object getObjectValue(JSONObject rowDataJson, String key) {
        Object value;
        // Only the first two segments of a dotted key are used, so "org.number" reads
        // rowDataJson.org.number; a missing parent object gives "" rather than null.
        if (key.contains(".")) {
            String[] split = key.split("\\.");
            value = rowDataJson.getJSONObject(split[0]) == null ? "" : rowDataJson.getJSONObject(split[0]).get(split[1]);
        } else {
            value = rowDataJson.get(key);
        }
        return value;
    }

    /**
     * 构建按单据编号查询引用单据的过滤条件
     */
    public static QFilter[] getRefBillDefaultQFilter(DistinctionWrapping distinctionWrapping, Set<String> values) {
        List<QFilter> qFilters = new ArrayList<>();
        // For example, values {B001,B002} produce billno in (B001,B002).
        qFilters.add(new QFilter("billno", "in", values));
        // The audited-only status filter is added only when the referenced type actually has a
        // billstatus field.
        if (distinctionWrapping.getProperty().isShowOnlyAudited() && hasBillStatus(distinctionWrapping.getBdType())) {
            qFilters.add(new QFilter("billstatus", "=", "C"));
        }

        // 增加F7过滤条件
        QFilter confQFilter = PermissionUtil.getF7BdCondQFilter(distinctionWrapping.getEntityId(), distinctionWrapping.getProperty());
        if (!ObjectUtils.isEmpty(confQFilter)) {
            qFilters.add(confQFilter);
        }

        QFilter[] filters = qFilters.toArray(new QFilter[0]);
        LogUtil.printQfilters(filters, "Query_getRefBillDefaultQFilter_" + distinctionWrapping.getBdType());
        return filters;
    }

    /**
     * 判断实体是否有billstatus字段
     */
    private static boolean hasBillStatus(String basedataEntityId) {
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(basedataEntityId);
        // Only properties with a non-blank alias are considered, so a billstatus property without
        // an alias does not count.
        return mainType.getProperties().stream().filter(field -> StringUtils.isNotBlank(field.getAlias())).map(IMetadata::getName)
                .anyMatch(pro -> pro.equals("billstatus"));
    }

    /**
     * 判断是否单据实体 注意去除基础资料类型
     */
    public static boolean isBillEntityType(String entityId) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityId);
        // The BasedataEntityType check excludes base data types that are also BillEntityType.
        if (dataEntityType instanceof BillEntityType && !(dataEntityType instanceof BasedataEntityType)) {
            return true;
        }
        return false;
    }

    /**
     * 获取启用的国家, 国际区号和二位国家代码分别映射到国家编码
     * @return Map<String, String> 国际区号或二位国家代码 : 国家编码
     */
    public static Map<String, String> getCountries() {
        ORM orm = ORM.create();
        // Only enabled countries are read, in ascending id order.
        List<DynamicObject> dynamicObjects = orm.query("bd_country", "id,number,areacode,twocountrycode",
                new QFilter[]{new QFilter("enable", "=", "1")}, "id asc");
        Map<String, String> countries = new HashMap<>(dynamicObjects.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Area codes and two-letter codes share one map; if two countries share a code, the
            // one with the higher id wins because it is put later. A null code becomes a null key,
            // which HashMap allows.
            countries.put(dynamicObject.getString("areacode"), dynamicObject.getString("number"));
            countries.put(dynamicObject.getString("twocountrycode"), dynamicObject.getString("number"));
        }
        return countries;
    }

    /**
     * 根据基础资料数据格式, 取出F7数据中对应的值
     * @param f7JsonItem f7数据集合
     * @param baseDataFormatValue 基础资料数据格式
     * @param bdFieldMainPropName 基础资料信息
     */
    @ExcludeFromJacocoGeneratedReport
    public static Object getPutWhereKey(JSONObject f7JsonItem, String baseDataFormatValue,
                                        Map<String, Object> bdFieldMainPropName) {
        if (f7JsonItem == null) {
            return "";
        }
        // For example, number 001, a $bdSplit of "-" and name Sales give "001-Sales"; any missing
        // part becomes "".
        if ("number_name".equalsIgnoreCase(baseDataFormatValue)) {
            String realNumber = (String) bdFieldMainPropName.get("number");
            String realName = (String) bdFieldMainPropName.get("name");
            return f7JsonItem.getOrDefault(realNumber, "").toString()
                    + f7JsonItem.getOrDefault("$bdSplit", "").toString()
                    + f7JsonItem.getOrDefault(realName, "").toString();
        }
        // Otherwise the format value is looked up in bdFieldMainPropName: a String names a
        // property read from the F7 JSON, while a LongProp or TextProp means the id is used,
        // parsed to long in the LongProp case.
        Object val = bdFieldMainPropName.get(baseDataFormatValue);
        if (val instanceof String) {
            String realProName = (String) val;
            return f7JsonItem.getString(realProName);
        }
        if (val instanceof LongProp) {
            return Long.parseLong(f7JsonItem.getString("id"));
        }
        if (val instanceof TextProp) {
            return f7JsonItem.getString("id");
        }
        // Any other mapped type, or no mapping at all, gives null.
        return null;
    }

    /**
     * 根据数据实体ID, 加载动态对象集合
     * @param ids 数据ID
     * @param enitynumber 数据实体信息
     * @return 动态对象集合
     */
    public static DynamicObject[] loadDynamicObjects(List<Object> ids, String enitynumber) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(enitynumber);
        // Loads by primary key using the entity's full data type.
        return BusinessDataServiceHelper.load(ids.toArray(), type);
    }

    /**
     * 批量查询库中原数据, 查询失败且条件数不少于100时拆成两批递归查询
     */
    private static List<DynamicObject[]> smartLoadDynamicObjectArray(String entityId, List<QFilter> qFilterList
                                                , List<QFilter> commonFilters, DataValidateParams dataValidateParams) {
        List<DynamicObject[]> listDys = new LinkedList<>();
        // With no row filters there is no query, and an empty list is returned.
        if(ObjectUtils.isEmpty(qFilterList)) {
            return listDys;
        }

        String tempUniValStr = dataValidateParams.getImportStart().getImportContext().getEntityIdToUniqueValMap().get(entityId);
        // 唯一键扩展字段
        String entityExtUniqueVal = null;
        if (ObjectUtils.isNotEmpty(dataValidateParams.getEntityExtUniqueValMap())) {
            entityExtUniqueVal = dataValidateParams.getEntityExtUniqueValMap().get(entityId);
        }
        // Single unique key means no extension fields and at most one comma-separated field in the
        // configured unique value string; only then can buildFinallyQFilter use an IN query.
        boolean isSingleUniqueVal = (ObjectUtils.isEmpty(entityExtUniqueVal)) && StringUtils.split(tempUniValStr, ",").length <= 1;
        QFilter qFilter = buildFinallyQFilter(qFilterList, isSingleUniqueVal);
        List<QFilter> tempList = new ArrayList<>(2);
        // The combined row filter comes first and the common filters follow, all ANDed by the
        // load.
        tempList.add(qFilter);
        if (CollectionUtils.isNotEmpty(commonFilters)) {
            tempList.addAll(commonFilters);
        }
        try {
            // 打印查询where条件
            LogUtil.printQfilters(tempList.toArray(new QFilter[0]), "smartLoadDy_load_tempList_" + entityId);
            long start = System.currentTimeMillis();

            DynamicObject[] dynamicObjects = new HRBaseServiceHelper(entityId).loadDynamicObjectArray(tempList.toArray(new QFilter[0]));

            LOGGER.info("smartLoadDynamicObjectArray_dynamicObjects.size:{},entityId:{}", dynamicObjects.length, entityId);
            // Load time is recorded on the import monitor under a per-entity name.
            dataValidateParams.getImportStart().getMonitor()
                    .addExistsValidatorStat("smartLoadDy_load_" + entityId, System.currentTimeMillis() - start, false);
            listDys.add(dynamicObjects);
        } catch (Throwable e) {
            LOGGER.info("smartLoadDynamicObjectArray_qFilterList.size=" + qFilterList.size());
            // With fewer than 100 filters the failure propagates to the caller.
            if (qFilterList.size() < 100) {
                throw e;
            }
            // 查询失败时拆分查询
            List<List<QFilter>> averageAssignList = MethodUtil.averageAssign(qFilterList, 2);
            averageAssignList.forEach(list->{
                List<DynamicObject[]> subDys = smartLoadDynamicObjectArray(entityId,list, commonFilters, dataValidateParams);
                listDys.addAll(subDys);
            });
        }
        return listDys;
    }

    /**
     * 单一唯一键且条件都不嵌套时, 提取各过滤条件的值
     * @return 过滤条件值集合, 存在嵌套条件时为空
     */
    private static List<Object> parseSingleUniqueValQFilter(List<QFilter> qFilterList, boolean isSingleUniqueVal) {
        List<Object> temps = new LinkedList<>();
        // An AtomicBoolean is used because the flag is set from inside the lambda.
        AtomicBoolean singleQFilter = new AtomicBoolean(true);
        if (isSingleUniqueVal) {
            qFilterList.forEach(qFilter -> {
                // A nested filter is a compound AND condition, which cannot be folded into an IN
                // query.
                if (qFilter.getNests(true).size() > 0) {
                    singleQFilter.set(false);
                    return;
                }
                temps.add(qFilter.getValue());
            });
        }
        // An empty list comes back both for nested filters and when isSingleUniqueVal is false,
        // which makes buildFinallyQFilter fall back to OR.
        if (!singleQFilter.get()) {
            return new LinkedList<>();
        }
        return temps;
    }

    /**
     * 根据基础资料唯一条件字段, 加入唯一条件字段
     */
    public static void addBasedataPropAttrs(DynamicProperty property, String baseDataFormatValue, List<String> uniqueKeyBuilder, String field) {
        // baseDataFormatValue must be non-null, because a switch on a null String throws
        // NullPointerException, and property must be an IQueryProp or a BasedataProp. Format
        // values other than the three cases add nothing.
        if (property instanceof IQueryProp) {
            Map<String, Object> hrPersonColumnId = HRPersonUtil.getHRPersonColumnId();
            switch (baseDataFormatValue) {
                case "number": {
                    uniqueKeyBuilder.add(field.concat(".").concat((String) hrPersonColumnId.get("number")));
                    break;
                }
                case "name": {
                    uniqueKeyBuilder.add(field.concat(".").concat((String) hrPersonColumnId.get("name")));
                    break;
                }
                case "number_name": {
                    // number_name adds the name before the number; this order carries into the
                    // joined key.
                    uniqueKeyBuilder.add(field.concat(".").concat((String) hrPersonColumnId.get("name")));
                    uniqueKeyBuilder.add(field.concat(".").concat((String) hrPersonColumnId.get("number")));
                    break;
                }
            }
        } else {
            BasedataProp bdProp = (BasedataProp) property;
            // Attribute names come from the main props of the referenced type.
            Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(bdProp.getComplexType().getName());
            String number = (String) bdMainProp.get("number");
            String name = (String) bdMainProp.get("name");
            switch (baseDataFormatValue) {
                case "number": {
                    uniqueKeyBuilder.add(field.concat(".").concat(number));
                    break;
                }
                case "name": {
                    uniqueKeyBuilder.add(field.concat(".").concat(name));
                    break;
                }
                case "number_name": {
                    uniqueKeyBuilder.add(field.concat(".").concat(name));
                    uniqueKeyBuilder.add(field.concat(".").concat(number));
                    break;
                }
            }
        }
    }

    /**
     * 判断是否是BU基础资料  需要在解析的时候给字段UseOrg字段赋值
     */
    public static boolean isBuBaseData(String entityId) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityId);
        // useorg is looked up by name; if the property is absent or is not an OrgProp, the result
        // is false.
        IDataEntityProperty property = dataEntityType.getProperties().get("useorg");
        return property instanceof OrgProp;
    }

    /**
     * 把新增的BU基础资料useorg字段赋值
     */
    public static void setUseOrgFieldValue(DynamicObject[] dynamicObjects) {
        for (DynamicObject dy : dynamicObjects) {
            // createorg is copied into both useorg and org of every object.
            dy.set("useorg", dy.get("createorg"));
            dy.set("org", dy.get("createorg"));
        }
    }

    /**
     * 获取实体下F7字段配置的扩展唯一值字段集合
     */
    static String[] getExtF7UniqueVal(String entityNum, String fieldNum, Map<String, Map<String, String>> f7UniqueValMap) {
        // Returns null when the map is empty or has no entry for the entity; otherwise returns the
        // comma-separated field list configured for fieldNum.
        if (ObjectUtils.isNotEmpty(f7UniqueValMap)) {
            Map<String, String> entityMap = f7UniqueValMap.get(entityNum);
            if (ObjectUtils.isNotEmpty(entityMap)) {
                return HRStringUtils.split(entityMap.get(fieldNum), true, new char[]{','});
            }
        }
        return null;
    }

    /**
     * 获取实体下F7字段用于匹配数据的扩展字段
     */
    static String getF7ExtFieldUseKey(String entityNum, String fieldNum, Map<String, Map<String, String>> f7ExtFieldUseKeyMap) {
        if (ObjectUtils.isNotEmpty(f7ExtFieldUseKeyMap)) {
            // Returns null when the map is empty or when the entity or the field has no entry.
            return f7ExtFieldUseKeyMap.getOrDefault(entityNum, Maps.newHashMapWithExpectedSize(0)).get(fieldNum);
        }
        return null;
    }

    /**
     * 获取导入数据中唯一键字段的值, 开启编码规则且编号为空时记录待生成编号的数据
     */
    static Object getUniqueKeyFieldVal(IDataEntityProperty property, ImportBillData billData, String key, String entityId, DataValidateParams dataValidateParams,
            boolean enabledCodeRule, List<ImportBillData> fillNumberList, StringBuilder usedF7ExtKey) {
        // Reads from the row's main entity JSON; the branches below differ only in how the value
        // is found.
        JSONObject rowDataJson = billData.getData().getJSONObject(entityId);
        Object objectValue = null;
        if (property instanceof MuliLangTextProp) {
            // Multilanguage text reads the sub-key of the current language, so key name becomes
            // name.<current lang>.
            objectValue = getObjectValue(rowDataJson, key.concat(".").concat(Lang.get().toString()));
        } else if (property instanceof ComboProp) {
            objectValue = getObjectValue(rowDataJson, key);
            // The displayed text is replaced by the stored value; if several items share the text,
            // the last one wins, and with no match the text stays.
            for (ValueMapItem valueMapItem : ((ComboProp) property).getComboItems()) {
                if (valueMapItem.getName().getLocaleValue().equals(String.valueOf(objectValue))) {
                    objectValue = valueMapItem.getValue();
                }
            }
        } else if (property instanceof IBasedataField) {
            // F7字段配置了扩展唯一值时, 优先取F7下指定字段的值作为唯一值
            String[] split = key.split("\\.");
            String[] extF7UniqueVal = getExtF7UniqueVal(entityId, split[0], dataValidateParams.getF7ExtUniqueValMap());
            String f7ExtFieldUseKey = getF7ExtFieldUseKey(entityId, split[0], dataValidateParams.getF7ExtFieldUseKeyMap());
            // The extension value applies only when both configs exist and the key is not itself
            // MethodUtil.getLastKey of the use key.
            if (ObjectUtils.isNotEmpty(extF7UniqueVal) && HRStringUtils.isNotEmpty(f7ExtFieldUseKey) && !key.equals(MethodUtil.getLastKey(f7ExtFieldUseKey))) {
                JSONObject f7json = rowDataJson.getJSONObject(property.getName());
                if (f7json != null) {
                    Object f7ExtFieldUseVal = f7json.get(MethodUtil.getLastKey(f7ExtFieldUseKey));
                    if (ObjectUtils.isNotEmpty(f7ExtFieldUseVal)) {
                        objectValue = f7ExtFieldUseVal;
                        // 使用f7ExtFieldUseKey作为查询字段
                        usedF7ExtKey.append(f7ExtFieldUseKey);
                        // This early return also skips the code-rule placeholder below.
                        return objectValue;
                    }
                }
            }
            objectValue = getObjectValue(rowDataJson, key);
        } else {
            objectValue = rowDataJson.get(key);
        }
        // Only the configured number field of the entity triggers the placeholder, and only when
        // its value is absent and a code rule is enabled.
        if (enabledCodeRule && objectValue == null && dataValidateParams.getEntityToNumberKey().get(entityId).equals(key)) {
            fillNumberList.add(billData);
            objectValue = "#TEMP_NUMBER#";
        }
        return objectValue;
    }

    /**
     * dy对象根据字段唯一值拼接成key, 在导入数据中匹配相应导入数据
     */
    public static List<ImportBillData> dyMatchBillData(List<String> fieldUniqueKeyList, String entityId,
                                                          DataValidateParams dataValidateParams, DynamicObject dy,
                                                          Map<String, List<ImportBillData>> putWhereKeyAndBillDataMap,
                                                          StringBuilder uniqueValBuilderDy, boolean usef7ExtFieldUseKey) {
        // Must walk fieldUniqueKeyList in the same order as getQFilter so the two joined keys line
        // up.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        fieldUniqueKeyList.forEach(key -> {
            IDataEntityProperty property = mainEntityType.getProperty(MethodUtil.getLevelOneKey(key));
            if (property instanceof IBasedataField) {
                String[] extF7UniqueVal = getExtF7UniqueVal(entityId, property.getName(), dataValidateParams.getF7ExtUniqueValMap());
                String f7ExtFieldUseKey = getF7ExtFieldUseKey(entityId, property.getName(), dataValidateParams.getF7ExtFieldUseKeyMap());
                // With usef7ExtFieldUseKey set, the value at the use-key path stands in for this
                // field; every key on the same property, such as org.name and org.number, then
                // appends that same value.
                if (HRStringUtils.isNotEmpty(f7ExtFieldUseKey) && ObjectUtils.isNotEmpty(extF7UniqueVal) && usef7ExtFieldUseKey) {
                    // 使用F7下的指定字段作为数据唯一值
                    String valStr = dy.getString(f7ExtFieldUseKey);
                    uniqueValBuilderDy.append(",").append(valStr == null ? "" : valStr);
                    return;
                } else if (property instanceof IQueryProp) {
                    // Person fields are read from the column mapped by HRPersonUtil.
                    key = HRPersonUtil.getHRPersonQueryEntityKey(key, property);
                }
            }
            String valStr = dy.getString(key);
            // A null read becomes "", so a missing value still occupies its comma slot.
            uniqueValBuilderDy.append(",").append(valStr == null ? "" : valStr);
        });
        // The lookup is an exact string match and returns null when no rows share the key.
        return putWhereKeyAndBillDataMap.get(uniqueValBuilderDy.toString());
    }

    /**
     * 当前实体字段是否配置扩展字段且F7的唯一键字段和确定数据不同
     */
    static boolean needMatchDyByf7ExtFieldUseKey(String entityId, DataValidateParams dataValidateParams) {
        // The check uses unique field names as configured, not the expanded dotted keys.
        List<String> uniqueFields = getExtEntityUniqueKeyFields(entityId, dataValidateParams);
        for(String fieldNum : uniqueFields) {
            String[] extF7UniqueVal = getExtF7UniqueVal(entityId, fieldNum, dataValidateParams.getF7ExtUniqueValMap());
            String f7ExtFieldUseKey = getF7ExtFieldUseKey(entityId, fieldNum, dataValidateParams.getF7ExtFieldUseKeyMap());
            if (ObjectUtils.isNotEmpty(extF7UniqueVal) && HRStringUtils.isNotEmpty(f7ExtFieldUseKey)) {
                // 使用F7下的指定字段作为数据唯一值
                return true;
            }
        }
        return false;
    }

    /**
     * 如果满足单一唯一键查询且查询条件不嵌套，提取in查询：1A、1B 如果不是单一唯一键条件直接求或：UK = [1A] or UK = [1B]
     * @param qFilterList 查询条件集合
     * @param isSingleUniqueVal 对应实体是否是单一唯一键
     * @return 在单一唯一键下提取in查询: 1A、1B 如果不是单一唯一键条件直接求或：[UK = 1A] or [UK = 1B]
     */
    public static QFilter buildFinallyQFilter(List<QFilter> qFilterList, boolean isSingleUniqueVal) {
        List<Object> temps = parseSingleUniqueValQFilter(qFilterList, isSingleUniqueVal);
        QFilter qFilter = null;
        if (CollectionUtils.isNotEmpty(temps)) {
            // 提取相同的字段来拼装qFilter
            qFilter = new QFilter(qFilterList.get(0).getProperty(), "in", temps);
        } else {
            // Otherwise the first filter is copied and the others are ORed onto it: (number=1A and
            // name=X) or (number=1B and name=Y).
            for (QFilter qf : qFilterList) {
                if (qFilter == null) {
                    qFilter = qf.copy();
                } else {
                    qFilter.or(qf);
                }
            }
        }
        if (qFilter == null) {
            // 没有查询条件时不查出任何数据
            qFilter = new QFilter("1", "!=", 1);
        }
        return qFilter;
    }

}
