/*
 * Static helpers for the import pipeline. They count how much spreadsheet data each bill package
 * covers and build maps from primary keys or entry-row ids back to bill packages and spreadsheet
 * rows. They also turn operation results and exceptions into row-level error logs through
 * ImportStart. Callers first build the id-to-row map with initIdMapRowIndexForSingle or
 * initIdMapRowIndexForMulti, both built on getEntryRowIndex, then pass it with the OperationResult
 * to writeOperationResultLog or writeOperationResultLogForOnlyValidate, which parse the
 * "start,end,excelIndex" string stored under "entity". The remaining methods read template field
 * configuration and entity metadata to decide import formats, self-referencing F7 fields,
 * conditionally required fields, code rule use and whether a thread-limiting validation plugin is
 * needed.
 */
package kd.hr.impt.common.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IFieldRuleHandle;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.util.HRPersonUtil;
import kd.hr.hies.common.util.ImportDataUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.save.InstoreDispatcher;

public class ImportUtil {

    /**
     * Fallback text for rows that neither succeeded nor received an error entry, used only when
     * the OperationResult carries an empty overall message.
     */
    private final static String defoutError = "unkonw error message from the operation result.";

    private static Log log = LogFactory.getLog(ImportUtil.class);

    /**
     * 计算数据包单据数说明：
     * 计算每个包的数据量情况：单据的所有单据行的总计
     *
     * @param billDatas
     * @param enableRowStatistics
     * @return
     */
    public static int statisticsBillCount(List<ImportBillData> billDatas, boolean enableRowStatistics) {
        // Sums the per-bill counts of the overload below, so the total follows the same
        // row-statistics rule; an empty list gives 0.
        int count = 0;
        for (ImportBillData billData : billDatas) {
            count += statisticsBillCount(billData, enableRowStatistics);
        }
        return count;
    }

    /**
     * 计算多记录包的数据量说明：
     * 计算规则，
     * 1、开启行统计：（最大行号-最小行号）+1
     * 即包含Execl中代表行的部分
     * 2、关闭行统计：主表1+所有分录行数量  不包含Execl中代表行的部分
     *
     * @param billData
     * @param enableRowStatistics
     */
    public static int statisticsBillCount(ImportBillData billData, boolean enableRowStatistics) {
        // With row statistics on, the count is the inclusive spreadsheet span: a bill on rows 3 to
        // 6 counts 6 - 3 + 1 = 4, including rows that hold only entry data.
        if (enableRowStatistics) {
            return billData.getEndIndex() - billData.getStartIndex() + 1;
        } else {
            // Without row statistics each data value counts as records: a main-entity JSONObject
            // adds 1 and each JSONArray of entry rows adds its size, so a main object plus arrays
            // of 2 and 3 rows gives 6. Any value that is neither type fails the JSONArray cast.
            int count = 0;
            Collection<Object> values = billData.getData().values();
            for (Object val : values) {
                if (val instanceof JSONObject) {
                    count++;
                } else {
                    JSONArray valarr = (JSONArray) val;
                    count += valarr.size();
                }
            }
            return count;
        }
    }


    /**
     * Maps each error of an operation result back to a spreadsheet row and writes it through
     * importStart.writeRowErrorLog. It then writes a generic error for every key in idMapRowIndex
     * that is neither a success id nor matched by any error. Each value of idMapRowIndex must hold
     * an "entity" string "start,end,excelIndex" plus one position-to-row map per entry property,
     * as getEntryRowIndex builds it.
     */
    @ExcludeFromJacocoGeneratedReport
    public static void writeOperationResultLog(OperationResult result, Map<Object, Map<String, Object>> idMapRowIndex, DynamicObject[] dynamicObjects, ImportStart importStart,
                                               String sheetName) {
        log.info("result.getSuccessPkIds().count=" + result.getSuccessPkIds().size());
        ImportContext importContext = importStart.getImportContext();
        // The main entity name is read from the first object, so the array must not be empty; the
        // name decides whether an error belongs to the main record or to an entry.
        String entityId = dynamicObjects[0].getDynamicObjectType().getName();
        // Only the keys matter in these maps; they act as sets of primary keys for the final sweep
        // below.
        Map<Object, Object> successIdMap = Maps.newHashMapWithExpectedSize(16);
        result.getSuccessPkIds().forEach(pkid -> {
            successIdMap.put(pkid, null);
        });
        // Keys of errors that could be located are recorded here so the final sweep does not log
        // those rows a second time.
        Map<Object, Object> hasErrorInfoPkidMap = Maps.newHashMapWithExpectedSize(dynamicObjects.length - result.getSuccessPkIds().size());
        List<Object> unrespectPkids = new LinkedList<>();
        List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
        log.info("result.getAllErrorOrValidateInfo().count=" + allErrorOrValidateInfo.size());
        allErrorOrValidateInfo.forEach(error -> {
            // Every item of getAllErrorOrValidateInfo is cast to ValidationErrorInfo, because its
            // pk value, entity key and row index drive the row lookup.
            ValidationErrorInfo info = (ValidationErrorInfo) error;
            Map<String, Object> entryMap = idMapRowIndex.get(info.getPkValue());
            if (entryMap != null) {
                String entityRowIndex = (String) entryMap.get("entity");
                hasErrorInfoPkidMap.put(info.getPkValue(), null);
                // split holds start row, end row and excel row of the record; for example "5,7,5"
                // gives 5, 7 and 5.
                String[] split = StringUtils.split(entityRowIndex, ",");
                ImportRowErrorLog errorLog = null;
                // For an entry error, the entry-row position from getRowIndex is looked up in that
                // entry's position map to get the row's $excelIndex. If the entry or position is
                // unknown, or maps to null, the record's own excel row in split[2] is used
                // instead.
                if (!entityId.equalsIgnoreCase(info.getEntityKey())) {
                    Map<Integer, Object> entryRowIndexMap = (Map<Integer, Object>) entryMap.get(info.getEntityKey());

                    Integer rowIndex = null;
                    if (entryRowIndexMap != null) {
                        rowIndex = (Integer) entryRowIndexMap.get(info.getRowIndex());
                    }
                    if (rowIndex != null) {
                        errorLog = new ImportRowErrorLog(sheetName, Integer.parseInt(split[0]), Integer.parseInt(split[1]), rowIndex, info.getMessage(),
                                importContext.getImportLog());
                    } else {
                        errorLog = new ImportRowErrorLog(sheetName, Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]), info.getMessage(),
                                importContext.getImportLog());
                    }
                } else {
                    errorLog = new ImportRowErrorLog(sheetName, Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]), info.getMessage(),
                            importContext.getImportLog());
                }
                importStart.writeRowErrorLog(errorLog);
            } else {
                // Errors whose pk has no row mapping cannot be tied to a row, so they are only
                // collected for the log line below.
                unrespectPkids.add(info.getPkValue());
            }
        });
        log.info("afterCallOperation_unrespectPkids:" + unrespectPkids);
        log.info("afterCallOperation_hasErrorInfoPkidMap.count=" + hasErrorInfoPkidMap.size());
        // An empty set here means no error could be located, so the whole result is logged to
        // allow diagnosis.
        if (hasErrorInfoPkidMap.size() == 0) {
            //说明无法生效错误信息定位，需要进行错误排查
            log.info("afterCallOperation_can't_find_any_error_message OperationResult is:" + result.toString());
        }
        List<Object> noAdaptErrorIds = new LinkedList<>();
        Iterator<Entry<Object, Map<String, Object>>> iterator = idMapRowIndex.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<Object, Map<String, Object>> next = iterator.next();
            // A key that neither succeeded nor drew a located error still failed. It is reported
            // over the whole bill span with the result's overall message, or with defoutError when
            // that message is empty.
            if (!successIdMap.containsKey(next.getKey()) && !hasErrorInfoPkidMap.containsKey(next.getKey())) {
                noAdaptErrorIds.add(next.getKey());
                String entityRowIndex = (String) next.getValue().get("entity");
                String[] split = StringUtils.split(entityRowIndex, ",");
                ImportRowErrorLog errorLog = new ImportRowErrorLog(sheetName, Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]),
                        StringUtils.isEmpty(result.getMessage())? defoutError : result.getMessage(), importContext.getImportLog());
                importStart.writeRowErrorLog(errorLog);
            }
        }
        if (CollectionUtils.isNotEmpty(noAdaptErrorIds)) {
            log.info("afterCallOperation_noAdaptErrorIds:" + noAdaptErrorIds);
        }
    }

    /**
     * 写入Log 只有校验
     *
     * @param result
     * @param idMapRowIndex
     * @param dynamicObjects
     * @param importStart
     */
    @ExcludeFromJacocoGeneratedReport
    public static void writeOperationResultLogForOnlyValidate(OperationResult result, Map<Object,
        Map<String, Object>> idMapRowIndex, DynamicObject[] dynamicObjects, ImportStart importStart, String sheetName) {
        // Applies the same error-to-row mapping as writeOperationResultLog to a validation-only
        // result: located errors are written through importStart and unlocated ones are only
        // logged. There is no final sweep over keys that got neither a success nor an error.
        log.info("result.getErrorPkIds().count=" + result.getValidateResult().getErrorDataIndexs().size());
        ImportContext importContext = importStart.getImportContext();
        String entityId = dynamicObjects[0].getDynamicObjectType().getName();
        Map<Object, Object> hasErrorInfoPkidMap = Maps.newHashMapWithExpectedSize(dynamicObjects.length - result.getSuccessPkIds().size());
        List<Object> unrespectPkids = new LinkedList<>();
        List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
        log.info("result.getAllErrorOrValidateInfo().count=" + allErrorOrValidateInfo.size());
        allErrorOrValidateInfo.forEach(error -> {
            ValidationErrorInfo info = (ValidationErrorInfo) error;
            Map<String, Object> entryMap = idMapRowIndex.get(info.getPkValue());
            if (entryMap != null) {
                String entityRowIndex = (String) entryMap.get("entity");
                hasErrorInfoPkidMap.put(info.getPkValue(), null);
                String[] split = StringUtils.split(entityRowIndex, ",");
                ImportRowErrorLog errorLog = null;
                // Entry errors resolve to the entry row's $excelIndex when both entry key and row
                // position are known, otherwise to the record's excel row in split[2].
                if (!entityId.equalsIgnoreCase(info.getEntityKey())) {
                    Map<Integer, Object> entryRowIndexMap = (Map<Integer, Object>) entryMap.get(info.getEntityKey());
                    Integer rowIndex = null;
                    if (entryRowIndexMap != null) {
                        rowIndex = (Integer) entryRowIndexMap.get(info.getRowIndex());
                    }
                    if (rowIndex != null) {
                        errorLog = new ImportRowErrorLog(sheetName, Integer.parseInt(split[0]), Integer.parseInt(split[1]), rowIndex, info.getMessage(),
                                importContext.getImportLog());
                    } else {
                        errorLog = new ImportRowErrorLog(sheetName, Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]), info.getMessage(),
                                importContext.getImportLog());
                    }
                } else {
                    errorLog = new ImportRowErrorLog(sheetName, Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]), info.getMessage(),
                            importContext.getImportLog());
                }
                importStart.writeRowErrorLog(errorLog);
            } else {
                unrespectPkids.add(info.getPkValue());
            }
        });
        log.info("afterCallOperation_unrespectPkids:" + unrespectPkids);
        log.info("afterCallOperation_hasErrorInfoPkidMap.count=" + hasErrorInfoPkidMap.size());
        if (hasErrorInfoPkidMap.size() == 0) {
            //说明无法生效错误信息定位，需要进行错误排查
            log.info("afterCallOperation_can't_find_any_error_message OperationResult is:" + result.toString());
        }
    }

    /**
     * 获取单据行业务数据
     *
     * @param fieldKey
     * @param object
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public static Object getBillDataValue(String fieldKey, JSONObject object) {
        // A plain key such as "name" reads the value directly. A dotted key such as "org.number"
        // reads the nested object "org" and returns its "id" when present, otherwise its "number";
        // segments after the second are ignored.
        String[] split = StringUtils.split(fieldKey, ".");
        if (split.length == 1) {
            return object.get(split[0]);
        } else {
            JSONObject object1 = object.getJSONObject(split[0]);
            if (object1 == null) {
                return null;
            }
            Object id = object1.get("id");
            // An id takes precedence over the requested sub-field, so {"id":10,"number":"A"}
            // yields 10 for "org.number".
            if (id != null) {
                return id;
            }
            return object1.get(split[1]);
        }
    }

    /**
     * 输出异常数据
     *
     * @param tempBilldatas
     * @param importStart
     * @param e
     */
    @ExcludeFromJacocoGeneratedReport
    public static void writeExceptionRowLog(List<ImportBillData> tempBilldatas, ImportStart importStart, Throwable e) {
        // Nothing is written for a null or empty list.
        if (CollectionUtils.isEmpty(tempBilldatas)) {
            return;
        }
        String exceptionInfoWithSys = ImportRowErrorLog.getExceptionInfoWithSys(e);
        // A message containing "duplicate key" is replaced by the localized resource ImportUtil_0,
        // so every failed row carries that import-level text instead.
        if (exceptionInfoWithSys.contains("duplicate key")){
            exceptionInfoWithSys = ResManager.loadKDString("数据新增保存时因“内码”重复而失败，请检查。", "ImportUtil_0", "hrmp-hies-import", new Object[0]);
        }
        // The reassigned local is not effectively final, so it is copied before being captured by
        // the lambda.
        String finalExceptionInfoWithSys = exceptionInfoWithSys;
        // Every package in the failed batch gets the same message over its whole start-to-end row
        // range, because the exception is not tied to a single row.
        tempBilldatas.forEach(data -> {
            // This uses the constructor without the separate excel row that the result writers
            // above pass.
            ImportRowErrorLog errorLog = new ImportRowErrorLog(data.getSheetName(), data.getStartIndex(), data.getEndIndex(), finalExceptionInfoWithSys,
                    importStart.getImportContext().getImportLog());
            importStart.writeRowErrorLog(errorLog);
        });
    }

    /**
     * 单据包id和单据对应的map
     *
     * @param tempBilldatas
     * @return
     */
    public static Map<Object, ImportBillData> initIdAndbillDataMapForSingle(List<ImportBillData> tempBilldatas) {
        // Keys are bill pk values; packages sharing a pk overwrite earlier ones, so the last one
        // wins.
        Map<Object, ImportBillData> idAndbillDataMap = Maps.newHashMapWithExpectedSize(tempBilldatas.size());
        tempBilldatas.forEach(item -> idAndbillDataMap.put(item.getPkId(), item));
        return idAndbillDataMap;
    }

    /**
     * 每一个分录中ID和单据对应的map
     *
     * @param tempBilldatas
     * @return
     */
    public static Map<Object, ImportBillData> initIdAndbillDataMapForMulti(List<ImportBillData> tempBilldatas) {
        // Keys are ids of individual records rather than of bills, so one package appears under
        // several keys: every entry row's id and the main record's id.
        Map<Object, ImportBillData> idAndbillDataMap = Maps.newHashMapWithExpectedSize(tempBilldatas.size());

        tempBilldatas.forEach(billData -> {
            Iterator<Entry<String, Object>> fieldIterator = billData.getData().entrySet().iterator();
            while (fieldIterator.hasNext()) {
                Entry<String, Object> next = fieldIterator.next();
                // Each JSONArray value holds entry rows, and each row's "id" maps to the owning
                // package; a later duplicate id overwrites an earlier one.
                if (next.getValue() instanceof JSONArray) {
                    //明细
                    JSONArray childArray = (JSONArray) next.getValue();
                    for (int i = 0; i < childArray.size(); i++) {
                        JSONObject childObject = childArray.getJSONObject(i);
                        idAndbillDataMap.put(childObject.get("id"), billData);
                    }
                } else if (next.getValue() instanceof JSONObject) {
                    //主表
                    JSONObject childObject = (JSONObject) next.getValue();
                    Object id = childObject.get("id");
                    // A main record without its own id falls back to the package pk, so the main
                    // record always has a key.
                    idAndbillDataMap.put(id == null ? billData.getPkId() : id, billData);
                }
            }
        });
        return idAndbillDataMap;
    }

    /**
     * 获取和数据对应的单据包
     *
     * @param dynamicObjects
     * @param idAndbillDataMap
     * @return
     */
    public static List<ImportBillData> getRelateBilldatasForSingle(DynamicObject[] dynamicObjects, Map<Object, ImportBillData> idAndbillDataMap) {
        // The result keeps the order of dynamicObjects and holds null where an object's pk is not
        // in the map, so there is one slot per object.
        List<ImportBillData> subBilldatas = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dy : dynamicObjects) {
            ImportBillData billData = idAndbillDataMap.get(dy.getPkValue());
            subBilldatas.add(billData);
        }
        return subBilldatas;
    }

    /**
     * 初始化导入生成的数据与行号对应关系
     *
     * @param tempBilldatas      账单明细列表
     * @param properties         实体属性集合
     * @return 单号：行号对应关系
     */
    public static Map<Object, Map<String, Object>> initIdMapRowIndexForSingle(List<ImportBillData> tempBilldatas, DataEntityPropertyCollection properties) {
        // Only the main-entity JSON, found under getMainEntityId, is scanned with the bill's start
        // and end rows, and its entry maps come from its EntryProp values. The outer key is the
        // bill pk, the value the error writers look up by pk.
        Map<Object, Map<String, Object>> map = Maps.newHashMapWithExpectedSize(tempBilldatas.size());
        for (int i = 0; i < tempBilldatas.size(); i++) {
            ImportBillData data = tempBilldatas.get(i);
            // The cast expects the main-entity value to be a JSONObject.
            JSONObject obj = (JSONObject) data.getData().get(data.getMainEntityId());
            Map<String, Object> childMap = getEntryRowIndex(data.getStartIndex(), data.getEndIndex(), obj, properties);
            map.put(data.getPkId(), childMap);
        }
        return map;
    }

    /**
     * 计算每一个id在表格中的行数
     *
     * @param tempBilldatas
     * @return
     */
    public static Map<Object, Integer> initIdBillCountMapForMulti(List<ImportBillData> tempBilldatas, ImportContext importContext) {
        // Per-bill record counts keyed by pk, using the same split as statisticsBillCount when row
        // statistics are off and a per-template rule when they are on.
        Map<Object, Integer> idBillCountMap = Maps.newHashMapWithExpectedSize(tempBilldatas.size());
        if (importContext.isEnableRowStatistics()) {
            // The template's entitytype string chooses the counting rule.
            String entitytype = importContext.getTpl().getString("entitytype");
            // For MESS templates the count is the bill's inclusive row span, for example rows 10
            // to 12 give 3.
            if ("MESS".equals(entitytype)) {
                tempBilldatas.forEach(billData -> idBillCountMap.put(billData.getPkId(), billData.getEndIndex() - billData.getStartIndex() + 1));
            } else if ("MEMS".equals(entitytype)) {
                for (ImportBillData data : tempBilldatas) {
                    int count = 0;
                    Collection<Object> values = data.getData().values();
                    for (Object val : values) {
                        if (val instanceof JSONObject) {
                            count += data.getEndIndex() - data.getStartIndex() + 1;
                        } else {
                            JSONArray valarr = (JSONArray) val;
                            Iterator<Object> iterator = valarr.iterator();
                            while (iterator.hasNext()) {
                                JSONObject next = (JSONObject) iterator.next();
                                Integer startIndex = (Integer) next.get("$startIndex");
                                Integer endIndex = (Integer) next.get("$endIndex");
                                count += endIndex - startIndex + 1;
                            }
                        }
                    }
                    idBillCountMap.put(data.getPkId(), count);
                }
            }

        } else {
            // Without row statistics a main object counts 1 and an entry array counts its size,
            // for example 1 + 2 + 3 = 6.
            for (ImportBillData data : tempBilldatas) {
                int count = 0;
                Collection<Object> values = data.getData().values();
                for (Object val : values) {
                    if (val instanceof JSONObject) {
                        count++;
                    } else {
                        JSONArray valarr = (JSONArray) val;
                        count += valarr.size();
                    }
                }
                idBillCountMap.put(data.getPkId(), count);
            }
        }
        return idBillCountMap;
    }

    /**
     * 初始化导入生成的数据与行号对应关系
     * <p>
     * 注意，生成map的key为每个分录id（或者主表id）
     *
     * @param tempBilldatas 账单明细列表
     * @return 单号：行号对应关系
     */
    public static Map<Object, Map<String, Object>> initIdMapRowIndexForMulti(List<ImportBillData> tempBilldatas,
                                                                             InstoreDispatcher dispatcher) {
        // Builds row maps for multi-entity packages: main-entity objects are stored under the bill
        // pk and entry rows under their own "id".
        Map<Object, Map<String, Object>> map = Maps.newHashMapWithExpectedSize(tempBilldatas.size());
        for (ImportBillData data : tempBilldatas) {
            Iterator<Entry<String, Object>> fieldIterator = data.getData().entrySet().iterator();
            while (fieldIterator.hasNext()) {
                Entry<String, Object> fieldEntry = fieldIterator.next();
                Object val = fieldEntry.getValue();
                    if (val instanceof JSONObject) {
                        JSONObject obj = (JSONObject) val;
                        // The properties used to recognise EntryProp fields come from the
                        // dispatcher's blank object stored under the current field key.
                        DynamicObject blankDynamicObject = dispatcher.getEntityBlankDynamicObject().get(fieldEntry.getKey());
                        Map<String, Object> childMap = getEntryRowIndex(data.getStartIndex(), data.getEndIndex(), obj,
                                blankDynamicObject.getDynamicObjectType().getProperties());
                        map.put(data.getPkId(), childMap);
                    } else {
                        JSONArray valarr = (JSONArray) val;
                        Iterator<Object> iterator = valarr.iterator();
                        while (iterator.hasNext()) {
                            JSONObject next = (JSONObject) iterator.next();
                            Integer startIndex = (Integer) next.get("$startIndex");
                            // An entry row without $startIndex falls back to the bill's start row,
                            // and a missing $endIndex also falls back to the bill's start row.
                            if (ObjectUtils.isEmpty(startIndex)) {
                                startIndex = data.getStartIndex();
                            }
                            Integer endIndex = (Integer) next.get("$endIndex");
                            if (ObjectUtils.isEmpty(endIndex)) {
                                endIndex = data.getStartIndex();
                            }
                            DynamicObject blankDynamicObject = dispatcher.getEntityBlankDynamicObject().get(fieldEntry.getKey());
                            Map<String, Object> childMap = getEntryRowIndex(startIndex, endIndex, next, blankDynamicObject.getDynamicObjectType().getProperties());
                            // Entry rows are keyed by their own id.
                            map.put(next.get("id"), childMap);
                        }
                    }
            }
        }
        return map;
    }


    /**
     * 获取单据主表及分录与行号的对应关系
     *
     * @param startIndex         起始行号
     * @param endIndex           结束行号
     * @param obj                单据数据
     * @param properties         实体属性类
     * @return 实体/分录：行号 对应关系
     */
    @ExcludeFromJacocoGeneratedReport
    public static Map<String, Object> getEntryRowIndex(Integer startIndex, Integer endIndex, JSONObject obj, DataEntityPropertyCollection properties) {

        // Returns a map whose "entity" key holds "start,end,excelIndex" for the record. Its other
        // keys are entry property names, each mapping a row's position in the array to that row's
        // $excelIndex. The error writers read both parts.
        Map<String, Object> childMap = Maps.newHashMapWithExpectedSize(3);
        Object $excelIndex = obj.get("$excelIndex");
        // Without $excelIndex the record's first row is used, so start 5, end 7 and no $excelIndex
        // give "5,7,5".
        if (ObjectUtils.isEmpty($excelIndex)) {
            $excelIndex = startIndex;
        }
        //主表行号识别
        childMap.put("entity", String.valueOf(startIndex) + ',' + endIndex + ',' + $excelIndex);
        //分录行号识别
        Iterator<Entry<String, Object>> iterator = obj.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, Object> next = iterator.next();
            // Only keys that are EntryProp properties of the entity are treated as entries; plain
            // fields and unknown keys are skipped.
            Object prop = properties.get(next.getKey());

            if (prop instanceof EntryProp) {
                JSONArray entryEntity = (JSONArray) next.getValue();
                Map<Integer, Object> entryMap = Maps.newHashMapWithExpectedSize(entryEntity.size());
                ListIterator<Object> objectListIterator = entryEntity.listIterator();
                // Positions start at 0 and follow array order, and they are matched against the
                // row index reported in validation errors. A row without $excelIndex maps to null,
                // which makes the error writers fall back to the record's row.
                int index = 0;
                while (objectListIterator.hasNext()) {
                    JSONObject next1 = (JSONObject) objectListIterator.next();
                    entryMap.put(index, next1.get("$excelIndex"));
                    index++;
                }
                childMap.put(next.getKey(), entryMap);
            }
        }
        return childMap;
    }

    /**
     * 按多实体入库顺序变更对象顺序
     *
     * @param entitys
     * @param importContext
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public static LinkedHashMap<String, Object> createNewOrderBySeq(Map<String, Object> entitys, ImportContext importContext) {
        // Keys named in the multi-entity DB transaction sequence come first, in sequence order,
        // then all other keys in the input map's order. Sequence [b, a] with entities {a, c, b}
        // gives b, a, c.
        LinkedHashMap<String, Object> newEntitys = Maps.newLinkedHashMapWithExpectedSize(entitys.size());
        List<String> multiEntityDbTranSeq = importContext.getMultiEntityDbTranSeq();
        // With no configured sequence the copy keeps the input order unchanged.
        if (CollectionUtils.isEmpty(multiEntityDbTranSeq)) {
            entitys.forEach((key, val) -> newEntitys.put(key, val));
        } else {
            multiEntityDbTranSeq.forEach(key -> {
                Object val = entitys.get(key);
                // Sequence keys missing from the input, or mapped to null, are skipped here; a
                // null-valued key is added by the second pass instead.
                if (val != null) {
                    newEntitys.put(key, val);
                }
            });
            entitys.forEach((key, val) -> {
                if (!newEntitys.containsKey(key)) {
                    newEntitys.put(key, val);
                }
            });
        }
        return newEntitys;
    }

    /**
     * 获取引用属性的导入格式
     *
     * @param entityId             实体id
     * @param propName             属性名称
     * @param tplFieldConfig       模版导入属性配置
     * @param extF7Imptattrs 引用字段属性特殊处理（object类型 含有属性名称路径）
     * @return 导入的格式，number name id
     */
    public static String getBaseDataFormat(String entityId, String propName, Map<String, Map<String, DynamicObject>> tplFieldConfig,
                                           Map<String, Map<String, String>> extF7Imptattrs
    ) {
        // Lookup order is extF7Imptattrs for the entity and property, then the imptattr column of
        // the template field row, then "number".
        String baseDataFormat = "";
        // A null extension map is replaced by an empty one so the lookup needs no null check;
        // tplFieldConfig itself must not be null.
        if (extF7Imptattrs == null) {
            extF7Imptattrs = Maps.newHashMapWithExpectedSize(0);
        }
        // 首个引用属性的实体优先取extF7Imptattrs中的imptattr
        Map<String, String> entityxtF7FieldCfg = extF7Imptattrs.get(entityId);
        if (!ObjectUtils.isEmpty(entityxtF7FieldCfg)) {
            baseDataFormat = entityxtF7FieldCfg.get(propName);
        }
        //如果entityId在extF7Imptattrs中没有找到,则继续找实体配置的fieldcfg
        Map<String, DynamicObject> entityFieldCfg = tplFieldConfig.get(entityId);
        // The template config is consulted only when the extension gave an empty value.
        if (HRStringUtils.isEmpty(baseDataFormat) && !ObjectUtils.isEmpty(entityFieldCfg)) {
            DynamicObject fieldDy = entityFieldCfg.get(propName);
            if (fieldDy != null) {
                baseDataFormat = fieldDy.getString("imptattr");
            }
        }
        //都没有找到时默认按number导入
        if (HRStringUtils.isEmpty(baseDataFormat)) {
            baseDataFormat = "number";
            log.warn("getBaseDataFormat_baseDataFormat is not find.propName:{}", propName);
        }
        return baseDataFormat;
    }

    /**
     * 判断f7自关联属性
     * 模版中需导入number或name字段
     *
     * @param tplFieldConfig
     * @return
     */
    public static Map<String, Set<String>> parsef7RefSelf(Map<String, Map<String, DynamicObject>> tplFieldConfig
    ) {
        //解析f7自关联属性
        Map<String, Set<String>> f7RefSelf = Maps.newHashMapWithExpectedSize(0);
        // The result maps an entity number to its imported fields that reference the entity
        // itself. An entity is kept only if the template also imports a field named number or
        // name, as the method's contract requires.
        Iterator<Map.Entry<String, Map<String, DynamicObject>>> iterator = tplFieldConfig.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Map<String, DynamicObject>> entityItem = iterator.next();
            String entityNumber = entityItem.getKey();
            //判断实体是否有number或name属性
            Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(entityNumber);
            // Reads the "number" and "name" entries that MethodUtil.getBdMainProp returns for the
            // entity.
            String number = (String) bdMainProp.get("number");
            String name = (String) bdMainProp.get("name");
            // Entities for which both entries are empty are skipped entirely.
            if (HRStringUtils.isEmpty(number) && HRStringUtils.isEmpty(name)) {
                //为空则跳过
                log.warn("parsef7RefSelf number or name is empty.entityId:{}", entityNumber);
                continue;
            }
            boolean containRefField = false;
            Iterator<Map.Entry<String, DynamicObject>> fieldIterator = entityItem.getValue().entrySet().iterator();
            while (fieldIterator.hasNext()) {
                Map.Entry<String, DynamicObject> fieldItem = fieldIterator.next();
                String attr = fieldItem.getKey();
                DynamicObject row = fieldItem.getValue();
                // Fields the template does not import, and custom fields, are ignored both for the
                // number/name check and for the self-reference check.
                if (!row.getBoolean("isimport") || row.getBoolean("iscusfield")) {
                    //跳过模版没有导入的字段和自定义字段
                    continue;
                }
                // The number/name check is on the field key and ignores case.
                if (attr.equalsIgnoreCase("number") || attr.equalsIgnoreCase("name")) {
                    containRefField = true;
                }
                // Metadata is fetched inside the field loop, so the lookup repeats for every
                // imported field of the entity.
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
                //只判断实体自身属性中的字段
                if (ImportDataUtil.checkIfF7RefSelf(dataEntityType, attr) && dataEntityType.getProperties().containsKey(attr)) {
                    Set<String> fieldSet = f7RefSelf.computeIfAbsent(entityNumber, k -> Sets.newHashSetWithExpectedSize(0));
                    fieldSet.add(attr);
                }
            }
            Set<String> fields = f7RefSelf.get(entityNumber);
            // Entities with self-referencing fields but no imported number or name field are
            // removed again, with a warning.
            if (!ObjectUtils.isEmpty(fields) && !containRefField) {
                f7RefSelf.remove(entityNumber);
                log.warn("parsef7RefSelf template not contain number or name field.entityId:{}", entityNumber);
            }
        }
        log.info("parsef7RefSelf f7RefSelf:{}", f7RefSelf);
        return f7RefSelf;
    }

    /**
     * 获取存在条件必录的字段
     *
     * @param tplFieldConfig
     * @return
     */
    public static Map<String, Set<String>> getMustInputFieldsWithCondition(Map<String, Map<String, DynamicObject>> tplFieldConfig) {
        // Collects, per entity, imported non-custom fields that are required and carry a
        // must-input condition. Fields whose property does not implement IFieldRuleHandle are
        // never included.
        Map<String, Set<String>> resutl = Maps.newHashMapWithExpectedSize(0);
        //解析条件必录字段
        Iterator<Map.Entry<String, Map<String, DynamicObject>>> iterator = tplFieldConfig.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Map<String, DynamicObject>> entityItem = iterator.next();
            String entityNumber = entityItem.getKey();
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
            Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
            Iterator<Map.Entry<String, DynamicObject>> fieldIterator = entityItem.getValue().entrySet().iterator();
            while (fieldIterator.hasNext()) {
                Map.Entry<String, DynamicObject> fieldItem = fieldIterator.next();
                String attr = fieldItem.getKey();
                DynamicObject row = fieldItem.getValue();
                if (!row.getBoolean("isimport") || row.getBoolean("iscusfield")) {
                    //跳过模版没有导入的字段和自定义字段
                    continue;
                }
                IDataEntityProperty property = allFields.get(attr);
                // FieldProp and BasedataProp fields must also be marked must-input; other
                // IFieldRuleHandle types are judged only by the condition check.
                if (property instanceof IFieldRuleHandle) {
                    IFieldRuleHandle prop = (IFieldRuleHandle) property;
                    if (prop instanceof FieldProp) {
                        FieldProp fieldProp = (FieldProp) prop;
                        if (!fieldProp.isMustInput()) {
                            continue;
                        }
                    }
                    if (prop instanceof BasedataProp) {
                        BasedataProp fieldProp = (BasedataProp) prop;
                        if (!fieldProp.isMustInput()) {
                            continue;
                        }
                    }
                    // Only a non-null condition qualifies, so unconditionally required fields are
                    // left out.
                    if (prop.getMustInputCondition() != null) {
                        Set<String> fields = resutl.computeIfAbsent(entityNumber, k -> Sets.newHashSetWithExpectedSize(6));
                        fields.add(attr);
                    }
                }
            }
        }
        log.info("getMustInputFieldsWithCondition resutl:{}", resutl);
        return resutl;
    }

    /**
     * 是否需要加载限制并发度的校验插件
     * 条件：实体中包含引用人员实体的字段时
     *
     * @param entityNumber
     * @return
     */
    public static boolean needLoadDegreeValidateMaxThreadPlugin(String entityNumber) {
        // Scans only getFields of the entity. The first query-type property whose base entity
        // HRPersonUtil recognises as a person entity returns true; otherwise the result is false.
        Map<String, IDataEntityProperty> allFields = MetadataServiceHelper.getDataEntityType(entityNumber).getFields();
        for (Map.Entry<String, IDataEntityProperty> entityPropertyEntry : allFields.entrySet()) {
            IDataEntityProperty property = entityPropertyEntry.getValue();
            if (property instanceof IQueryProp) {
                String baseEntityId = ((IQueryProp) property).getBaseEntityId();
                if (HRPersonUtil.isHRPersonEntity(baseEntityId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 校验是否有可用编码规则
     *
     * @param entityNumber
     */
    public static boolean hasAvailableCodeRule(String entityNumber) {
        // Returns false when the entity has no cached code rules at all.
        List<CodeRuleInfo> allCodeRule = CodeRuleCache.getAllCodeRuleByEntity(entityNumber);

        if (allCodeRule == null || allCodeRule.isEmpty()) {
            return false;
        }

        for (CodeRuleInfo codeRuleInfo : allCodeRule) {
            // Rules without condition entries do not affect the result.
            if (codeRuleInfo.getRuleEntry() == null || codeRuleInfo.getRuleEntry().isEmpty()) {
                continue;
            }
            // Any rule with an entry whose value attribute is set makes the method return false at
            // once. True is returned only when rules exist and none has such an entry.
            boolean hasValue = codeRuleInfo.getRuleEntry().stream()
                .anyMatch(conditionEntry -> HRStringUtils.isNotEmpty(conditionEntry.getValueAtribute()));

            if (hasValue) {
                log.warn("hasAvailableCodeRule has available code rule with other field entityNumber:{}", entityNumber);
                return false;
            }
        }
        return true;
    }

    /**
     * 获取子实体、字段与导入格式的对应关系，映射为HashBasedTable
     *
     * @param templateData
     * @return 子实体-字段-导入格式
     */
    public static HashBasedTable<String, String, String> getBasedataImpttrTable(DynamicObject templateData) {
        // Rows of tpltreeentryentity with an empty imptattr are skipped. The rest fill
        // (childentity, fieldnumber) -> imptattr, with a later row overwriting an earlier one for
        // the same pair.
        DynamicObjectCollection templateEntry = templateData.getDynamicObjectCollection("tpltreeentryentity");
        HashBasedTable<String, String, String> basedataImpttrTable = HashBasedTable.create();
        templateEntry.stream().filter(dy -> kd.bos.util.StringUtils.isNotEmpty(dy.getString("imptattr")))
            .forEach(dy -> basedataImpttrTable.put(dy.getString("childentity"), dy.getString("fieldnumber"), dy.getString("imptattr")));
        return basedataImpttrTable;
    }

}
