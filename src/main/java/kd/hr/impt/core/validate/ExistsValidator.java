/*
 * Checks that every record an imported batch of bills points to really exists, and turns each
 * matched value into an id inside the row JSON. For imports other than new, it first decides which
 * rows match stored data. validate then builds one BaseDataWrapping per main entity, base entity
 * and field, holding all the lookup keys. It runs one query per wrapping, organisations first, and
 * caches the results in the shared BaseDataContainer. After that it walks every row again,
 * matching values against that cache and either writing error logs or stamping ids, then fills
 * template defaults. Referenced bills are resolved by bill number in the same way, and a final
 * pass checks update rows of controlled entities for a changed main org. curBillData and
 * mainOrgValue carry the current bill and row between the private methods, so those methods only
 * work inside validate's loops.
 */
package kd.hr.impt.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.function.service.ReportFunctionExecuteService;
import kd.hr.hbp.business.service.function.FunctionSubPageService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.enu.BaseInfoFormatEnum;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.HRPersonUtil;
import kd.hr.hies.common.util.HisModelUtil;
import kd.hr.hies.common.util.ImportDataUtil;
import kd.hr.hies.common.util.LogUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.hies.common.util.PermissionUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImptPluginContext;
import kd.hr.impt.common.plugin.AfterF7MatchedEventArgs;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.util.ImportUtil;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hr.impt.core.validate.dto.BaseDataWrapping;
import kd.hr.impt.core.validate.dto.DistinctionWrapping;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;
import kd.hr.impt.core.validate.util.ExistValidatorHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 数据存在性校验
 *
 */
@SuppressWarnings({"rawtypes"})
public final class ExistsValidator extends InnerValidateHandler {

    private static final Log LOGGER = LogFactory.getLog(ExistsValidator.class);
    // Languages enabled for multilingual text; handleDynamicDefValue evaluates a multilingual
    // default expression once for each of them.
    private final List<EnabledLang> enabledLang = ((IInteService) ServiceFactory.getService(IInteService.class)).getMultiLangEnabledLang();
    private FunctionSubPageService functionSubPageService = new FunctionSubPageService();
    // Bill currently being walked. Both loops in validate set it before the bill's rows are
    // processed, and it is read when error logs are written and when resolved F7 JSON is
    // registered on the bill.
    private ImportBillData curBillData;
    // Main org JSON of the row being checked, set before iterateCheckBaseData. It is the same
    // object as the row's org cell, so the id that the org pass stamps on it is visible to the
    // fields checked later.
    private Object mainOrgValue;
    // Ids of base data entities that BaseDataServiceHelper reports as controlled. It is filled
    // while wrappers are built and read when choosing among several matches and when stamping
    // $useOrgId.
    private Set<String> baseDataCtrl = new HashSet<>();
    // Passed to ImportDataUtil.getF7SelectFields for every new wrapper and kept for the whole run
    // of this validator.
    private Map<String, Map<String, Set<String>>> allRefBdSelectedAtrr = new HashMap<>(16);
    // Row indexes whose format checks failed; handed on to the new-or-update analysis in
    // handleDataOpType.
    private Set<Integer> formatFailedRowIndex = new HashSet<>();

    // Must be called before validate for the indexes to reach handleDataOpType; the given set is
    // held as is.
    public void setFormatFailedRowIndex(Set<Integer> formatFailedRowIndex) {
        this.formatFailedRowIndex = formatFailedRowIndex;
    }

    // Runs the existence checks in a fixed order: op-type analysis, wrapper collection, base data
    // queries, referenced-bill queries, per-row matching with defaults, then main-org change
    // checks. Each later step reads what the earlier ones stored in the BaseDataContainer, so the
    // steps cannot be reordered.
    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {

        // A null or empty batch returns before the reference cache is disabled and before any
        // container or monitor is touched.
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }

        // 禁用基础资料引用缓存
        CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
        // 收集所有基础资料，减少查询次数
        Map<String, BaseDataWrapping> baseDataWrappingMap = Maps.newHashMapWithExpectedSize(16);
        // Groups referenced bill numbers by owning entity, bill entity and field, so each group
        // costs one query instead of one per row.
        Map<DistinctionWrapping, Set<String>> refBillNoMap = Maps.newHashMapWithExpectedSize(16);
        BaseDataContainer baseDataContainer = getDataValidateParams().getBaseDataContainer();

        ImportContext importContext = getDataValidateParams().getImportStart().getImportContext();

        // 处理数据存在性
        String opType = billDataList.get(0).getOpType();
        // The op type of the first bill is applied to the whole batch.
        handleDataOpType(billDataList, importLog, baseDataContainer, opType);

        // Per-entity default values from the template. They are applied to each row only after its
        // base data has been resolved.
        JSONObject tplFieldDefValue = getDataValidateParams().getTplFieldDefValue();
        LOGGER.info("ExistsValidator.validate_tplFieldDefValue:{}", tplFieldDefValue);
        //删除模板，不需要进行查询基础资料
        if (getDataValidateParams().isDeleteTemplate()) {
            // A delete template stops after the op-type step, so no lookups, defaults or
            // org-change checks are run for it.
            return;
        }

        // 依次获取基础资料属性信息
        billDataList.forEach(billData -> {
            // curBillData is set first because addBaseDataWrap reads the bill's op type through it
            // when it looks up the data rule.
            curBillData = billData;
            // Per-bill map from an item-class type field to the entity id chosen by its type text.
            // A later blank type cell in the same bill reuses that id.
            Map<String, String> MulClassTypeToValueTemp = Maps.newHashMapWithExpectedSize(16);
            billData.getData().forEach((key, value) -> {
                // Each key of the bill data is an entity number. An array value holds several rows
                // of that entity, and each row is walked on its own.
                MainEntityType entityType = MetadataServiceHelper.getDataEntityType(key);
                if (value instanceof JSONArray) {
                    //分录实体，多行取子实体
                    for (Object data : (JSONArray) value) {
                        iterateBaseDataProp(baseDataWrappingMap, entityType, entityType.getProperties(), billData, (JSONObject) data, null, MulClassTypeToValueTemp, refBillNoMap);
                    }
                } else {
                    iterateBaseDataProp(baseDataWrappingMap, entityType, entityType.getProperties(), billData, (JSONObject) value, null, MulClassTypeToValueTemp, refBillNoMap);
                }
            });
        });

        // 排序，先查询组织
        Collection<BaseDataWrapping> baseDataWrappingCollection = baseDataWrappingMap.values();
        // Organisation wrappers are placed first so their records are cached before
        // setControlledBDPermTable looks up use orgs through getBaseDataDy. The comparator returns
        // 1 only when o2 alone is an org.
        baseDataWrappingCollection.stream().sorted((o1, o2) -> {
            if (!(o1.getProp() instanceof OrgProp) && (o2.getProp() instanceof OrgProp)) {
                return 1;
            } else {
                return -1;
            }
        }).forEachOrdered(baseDataWrapping -> {
            // 查询受控权限表
            setControlledBDPermTable(baseDataContainer, baseDataWrapping);
            // 查询基础资料
            queryBaseDataByWrap(billDataList, baseDataContainer, importContext, baseDataWrapping);
        });

        // For each group of referenced bills, plugins may adjust the default bill-number filters
        // before a single id,billno query is run.
        refBillNoMap.entrySet().forEach(entry -> {
            DistinctionWrapping distinctionWrapping = entry.getKey();
            QFilter[] qFilters = ImportServiceHelper.getRefBillDefaultQFilter(distinctionWrapping, entry.getValue());
            BeforeQueryRefBdEventArgs args = new BeforeQueryRefBdEventArgs(
                    (String) importContext.getExtOption().get("extParam"), importContext.getCustomParams());
            args.setEntityId(distinctionWrapping.getEntityId());
            args.setBaseDataName(distinctionWrapping.getBdType());
            args.setFieldId(distinctionWrapping.getFieldKey());
            args.setFilters(qFilters);
            args.setProp(distinctionWrapping.getProperty());
            LinkedHashSet<String> hashSet = new LinkedHashSet<>();
            hashSet.add("billno");
            args.setSelectFields(hashSet);
            args.setBillDataList(billDataList);
            ImptPluginContext context = new ImptPluginContext();
            context.setTaskPkId(importContext.getTaskPkId());
            context.setImporttype(importContext.getTpl().getString("importtype"));
            context.setEnablePersonid(importContext.getTpl().getBoolean("enablepersonid"));
            context.setAppId(importContext.getAppId());
            args.setContext(context);
            args.setImportInvoke(true); // 区分是导入模式
            HRImpPluginEngine.fireImptPluginEvent(getDataValidateParams().getImportStart(),
                    "beforeQueryRefBd", args);
            // 查询单据编号与ID的对应关系
            try (DataSet dataSet = new HRBaseServiceHelper(distinctionWrapping.getBdType()).queryDataSet(
                    "ExistsValidator_query_refbill", "id,billno", args.getFilters())) {
                // Existing entries for the bill entity are kept and extended. The map stores
                // billno to id, and checkRefBillExists reads it back under the referenced bill
                // entity id.
                ConcurrentHashMap<Object, Object> map =
                        baseDataContainer.getBasedataIdMap().
                                getOrDefault(distinctionWrapping.getBdType(), new ConcurrentHashMap<>());
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    // Row column 1 is billno and column 0 is id, following the select order
                    // "id,billno".
                    map.put(row.get(1), row.get(0));
                }
                // Put back because getOrDefault may have returned a new map that the container
                // does not hold yet.
                baseDataContainer.getBasedataIdMap().put(distinctionWrapping.getBdType(), map);
            }
        });

        // Second pass over the same bills, now that every lookup cache has been filled by the
        // queries above.
        billDataList.forEach(billData -> {
            curBillData = billData;
            billData.getData().forEach((entityId, jsonValue) -> {
                MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityId);
                if (jsonValue instanceof JSONArray) {
                    for (Object data : (JSONArray) jsonValue) {
                        // mainOrgValue must be set per row before checking, because fields without
                        // their own use org fall back to it.
                        mainOrgValue = ((JSONObject) data).get(entityType.getMainOrg());
                        iterateCheckBaseData(importLog, entityType.getProperties(), entityId, (JSONObject) data, baseDataContainer);
                        // Defaults are applied after the checks, so values filled here are not
                        // validated in this pass, while dynamic defaults can read ids already
                        // stamped on F7 cells.
                        handleDefValue(tplFieldDefValue, entityId, (JSONObject) data, entityType.getAllFields());
                    }
                } else {
                    mainOrgValue = ((JSONObject) jsonValue).get(entityType.getMainOrg());
                    iterateCheckBaseData(importLog, entityType.getProperties(), entityId, (JSONObject) jsonValue, baseDataContainer);
                    handleDefValue(tplFieldDefValue, entityId, (JSONObject) jsonValue, entityType.getAllFields());
                }
            });
        });
        // 验证权限主业务单元
        checkBaseDataCtrlOrg(billDataList, baseDataContainer, importContext, importLog);
    }

    // Runs the base data query for one wrapper. It builds filters from the collected keys and lets
    // beforeQueryRefBd plugins change filters and fields. It then records which ids pass the row
    // data rule, loads full objects by id, lets AfterQueryRefBd plugins replace or extend them,
    // and caches them by the key rows will use.
    private void queryBaseDataByWrap(List<ImportBillData> billDataList, BaseDataContainer baseDataContainer,
                                     ImportContext importContext, BaseDataWrapping baseDataWrapping) {
        String baseDataEntityNum = baseDataWrapping.getBaseDataEntityNum();
        String mainEntityNum = baseDataWrapping.getEntityType().getName();
        String fieldNum = baseDataWrapping.getProp().getName();
        // The timestamp keeps log lines from separate calls for the same field apart.
        String logKey = "queryBaseDataByWrap_" + mainEntityNum + "&" + baseDataEntityNum + "&" + baseDataWrapping.getProp().getName() + "_" + System.currentTimeMillis();
        // getQFiltrs works from the container as well as the collected keys. A null result returns
        // below without firing plugins or caching anything.
        QFilter[] qFilters = baseDataWrapping.getQFiltrs(baseDataContainer);

        //跳过查询
        if (qFilters == null) {
            return;
        }
        LOGGER.info(logKey + "_BeforeQueryRefBdEvent_before_selectFields:{}", baseDataWrapping.getSelectFields());
        /*
         * 触发拟取表单基础资料前置查询插件
         */
        BeforeQueryRefBdEventArgs args = new BeforeQueryRefBdEventArgs(
                (String) importContext.getExtOption().get("extParam"), importContext.getCustomParams());
        args.setEntityId(mainEntityNum);
        args.setBaseDataName(baseDataEntityNum);
        args.setFieldId(fieldNum);
        args.setFilters(qFilters);
        args.setSelectFields(baseDataWrapping.getSelectFields());
        args.setBillDataList(billDataList);
        args.setSourceCondition(baseDataWrapping.getSourceCondition());
        args.setProp((IDataEntityProperty) baseDataWrapping.getProp());
        ImptPluginContext context = new ImptPluginContext();
        context.setTaskPkId(importContext.getTaskPkId());
        context.setImporttype(importContext.getTpl().getString("importtype"));
        context.setEnablePersonid(importContext.getTpl().getBoolean("enablepersonid"));
        context.setAppId(importContext.getAppId());
        args.setContext(context);
        args.setImportInvoke(true); // 区分是导入模式
        HRImpPluginEngine.fireImptPluginEvent(getDataValidateParams().getImportStart(),
                "beforeQueryRefBd", args);
        // Filters are read back because plugins may have replaced them. The data-rule filter comes
        // from the wrapper and is never handed to the plugin.
        qFilters = args.getFilters();
        QFilter bdRefPermQFilters = baseDataWrapping.getBDRefPermQFilters();
        Set<String> selectFields = args.getSelectFields();
        LOGGER.info(logKey + "_BeforeQueryRefBdEvent_after_selectFields:{}", selectFields);
        LogUtil.printQfilters(qFilters, logKey + "_BeforeQueryRefBdEvent_after_qFilters");
        long start = System.currentTimeMillis();
        // Whether the field is an IQueryProp is passed as a flag to the F7 query.
        boolean isQueryProp = baseDataWrapping.getProp() instanceof IQueryProp;
        Set<Object> ids = Sets.newHashSetWithExpectedSize(16);
        // Only ids are read from this dataset. The permission filtering inside
        // queryF7AndBdPermData runs on a copy and stores the permitted ids separately.
        try (DataSet resultDataSet = queryF7AndBdPermData(mainEntityNum, baseDataEntityNum, fieldNum, selectFields, qFilters,
                args.getOrderbys(), isQueryProp, bdRefPermQFilters, logKey, baseDataContainer, "normally")) {
            while (resultDataSet.hasNext()) {
                Row next = resultDataSet.next();
                ids.add(next.get("id"));
            }
        }
        // Elapsed time is recorded twice: once as a total and once per base data entity.
        getDataValidateParams().getImportStart().getMonitor().addExistsValidatorStat("queryBd_id", System.currentTimeMillis() - start, false);
        getDataValidateParams().getImportStart().getMonitor().addExistsValidatorStat("queryBd_id_" + baseDataEntityNum, System.currentTimeMillis() - start, false);
        LOGGER.info(logKey + "_resultDataSet_idsSize:{}", ids.size());
        if (ids.size() > 0) {
            // Loading uses a sub type built from the wrapper's select fields, so only those
            // properties are present on the loaded objects.
            DynamicObjectType type = EntityMetadataCache.getSubDataEntityType(baseDataEntityNum, baseDataWrapping.getSelectFields());
            start = System.currentTimeMillis();
            DynamicObject[] dynamicObjects = BusinessDataReader.load(ids.toArray(), type, true);
            getDataValidateParams().getImportStart().getMonitor().addExistsValidatorStat("queryBd_load", System.currentTimeMillis() - start, false);
            getDataValidateParams().getImportStart().getMonitor().addExistsValidatorStat("queryBd_load_" + baseDataEntityNum, System.currentTimeMillis() - start, false);
            LOGGER.info(logKey + "_BusinessDataReader_load_dynamicObjects_size:{}",
                    (dynamicObjects == null ? 0 : dynamicObjects.length));
            /**
             * 触发拟取表单基础资料后置查询插件
             */
            AfterQueryRefBdEventArgs args2 = new AfterQueryRefBdEventArgs(
                    (String) importContext.getExtOption().get("extParam"), baseDataEntityNum, dynamicObjects);
            args2.setProp((IDataEntityProperty) baseDataWrapping.getProp());
            args2.setEntityId(mainEntityNum);
            args2.setFieldId(fieldNum);
            args2.setImportInvoke(true); //区分是导入模式
            args2.setBillDataList(billDataList);
            args2.setCustomParams(importContext.getCustomParams());
            HRImpPluginEngine.fireImptPluginEvent(getDataValidateParams().getImportStart(),
                    "AfterQueryRefBd", args2);
            // Plugins may replace or drop the loaded objects; a null result skips caching
            // entirely.
            dynamicObjects = args2.getDatas();
            LOGGER.info(logKey + "_AfterQueryRefBdEventArgs_after_dynamicObjects_size:{}",
                    (dynamicObjects == null ? 0 : dynamicObjects.length));
            if (dynamicObjects != null) {
                // 增加过大缓存监控
                if (dynamicObjects.length > (billDataList.size()) * 2) {
                    getDataValidateParams().getImportStart().getMonitor().getBigCachedF7().add(baseDataWrapping.getProp().getName());
                }
                // Ids added by the plugin did not pass through the data-rule filtering of the
                // first query. They are queried again, and their permitted ids are recorded under
                // the source tag addNewPkids.
                if (ObjectUtils.isNotEmpty(args2.getAddNewPkids())) {
                    /**
                     * 对插件新增的主键重新查询行数据权限
                     */
                    LOGGER.info(logKey + "_AfterQueryRefBdEventArgs_after_addNewPkids_size:{}",
                            args2.getAddNewPkids().size());
                    QFilter[] qFilters2 = {new QFilter("id", "in", args2.getAddNewPkids())};
                    queryF7AndBdPermData(mainEntityNum, baseDataEntityNum, fieldNum, selectFields, qFilters2,
                            args.getOrderbys(), isQueryProp, bdRefPermQFilters, logKey, baseDataContainer, "addNewPkids").close();
                }
                String baseDataFormat = baseDataWrapping.getBaseDataFormat();
                // Main property names of the field, keyed by format code, decide how each loaded
                // object is turned into a cache key.
                Map<String, Object> bdFieldMainPropName = getEntityBdFieldMainProp(mainEntityNum, fieldNum);
                // HR person entities go through cacheHRPersonF7, which caches only when rows
                // actually carry values in the chosen format.
                if (HRPersonUtil.isHRPersonEntity(baseDataWrapping.getProp().getBaseEntityId())) {
                    cacheHRPersonF7(dynamicObjects, baseDataContainer, billDataList, baseDataWrapping, baseDataFormat, bdFieldMainPropName);
                } else {
                    cacheF7(dynamicObjects, baseDataContainer, billDataList, baseDataWrapping, baseDataFormat, bdFieldMainPropName);
                }
            }
        }
    }

    /**
     * 查询受控基础资料的权限表
     */
    @ExcludeFromJacocoGeneratedReport
    private void setControlledBDPermTable(BaseDataContainer baseDataContainer, BaseDataWrapping baseDataWrapping) {
        // Only wrappers for controlled base data fill the permission table; all others return
        // after logging.
        if (!baseDataWrapping.isBaseDataCtrl()) {
            LOGGER.info(getClass().getSimpleName() + "_setControlledBDPermTable(),BaseDataEntityNum:{},field:{}",
                    baseDataWrapping.getBaseDataEntityNum(),
                    baseDataWrapping.getProp().getName());
            return;
        }
        // Use-org match keys collected from rows. Each is resolved to an org record from the cache
        // that the earlier org queries filled.
        Set<Object> useOrgValueSet = baseDataWrapping.getUseOrgValue();
        LOGGER.info(getClass().getSimpleName() + "_setControlledBDPermTable(),BaseDataEntityNum:{},useOrgValueSet:{}",
                baseDataWrapping.getBaseDataEntityNum(),
                useOrgValueSet);
        if (useOrgValueSet == null || useOrgValueSet.size() == 0) {
            return;
        }
        long start = System.currentTimeMillis();
        /*
         * 按使用组织查询受控基础资料的可用数据
         */
        useOrgValueSet.forEach(useOrgValue -> {
            // Blank org values are skipped silently, not reported as errors.
            if (useOrgValue == null || HRStringUtils.isBlank(String.valueOf(useOrgValue))) {
                LOGGER.info(getClass().getSimpleName() + "_setControlledBDPermTable(),useOrgValue is empty,BaseDataEntityNum:{}," +
                                "useOrgValue:{}",
                        baseDataWrapping.getBaseDataEntityNum(),
                        useOrgValue);
                return;
            }
            List<DynamicObject> useOrgDy = baseDataContainer.getBaseDataDy(baseDataWrapping.getEntityType().getName(),
                    baseDataWrapping.getUseOrgEntityNum(), baseDataWrapping.getUseOrgFieldKey(), useOrgValue);
            if (ObjectUtils.isEmpty(useOrgDy)) {
                // 这里跳过了查询
                LOGGER.info(getClass().getSimpleName() + "_setControlledBDPermTable()_getBaseDataDy(),mainEntityNum:{}," +
                                "baseDataEntityNum:{},fieldNum:{},useOrgValue:{}",
                        baseDataWrapping.getEntityType().getName(),
                        baseDataWrapping.getUseOrgEntityNum(),
                        baseDataWrapping.getProp().getName(),
                        useOrgValue);
                return;
            }
            // Only an unambiguous org match is used, and an org already in the table is not
            // queried again, so repeated rows cost one query per org.
            if (useOrgDy != null && useOrgDy.size() == 1 && baseDataContainer.getControlledBDPermTable(
                    baseDataWrapping.getBaseDataEntityNum(), useOrgDy.get(0).getLong("id")) == null) {
                //查询
                long userOrgId = useOrgDy.get(0).getLong("id");
                QFilter baseDataQFilter = PermissionUtil.getBaseDataQFilter(baseDataWrapping.getBaseDataEntityNum(),
                        Long.valueOf(userOrgId));
                LOGGER.info(getClass().getSimpleName() + "_setControlledBDPermTable(),BaseDataEntityNum:{}," +
                                "baseDataQFilter:{}",
                        baseDataWrapping.getBaseDataEntityNum(),
                        baseDataQFilter);
                DynamicObject[] results = new HRBaseServiceHelper(baseDataWrapping.getBaseDataEntityNum()).queryOriginalArray("id",
                        new QFilter[]{baseDataQFilter});
                Set<Long> collect = Arrays.stream(results).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
                // Stored under the org id, which checkBaseDataExists later looks up with the row's
                // use org id.
                baseDataContainer.setControlledBDPermTable(baseDataWrapping.getBaseDataEntityNum(),
                        userOrgId, collect);
                LOGGER.info(getClass().getSimpleName() + "_setControlledBDPermTable(),BaseDataEntityNum:{},userOrgId:{}," +
                                "results:{}",
                        baseDataWrapping.getBaseDataEntityNum(),
                        userOrgId,
                        collect
                );
            }
        });
        /*
         * 按当前用户有权限的组织查询受控基础资料的可用数据
         */
        if (HRStringUtils.isNotEmpty(baseDataWrapping.getUseOrgFieldKey())) {
            // The user-level entry is stored in the same table under the current user id. An
            // existing entry ends the method here, and this return and the next one skip the
            // timing statistics at the end.
            long currUserId = RequestContext.get().getCurrUserId();
            Set<Long> controlledBDPermTable = baseDataContainer.getControlledBDPermTable(
                    baseDataWrapping.getBaseDataEntityNum(), currUserId);
            if (controlledBDPermTable != null) {
                LOGGER.info(getClass().getSimpleName() + "_setControlledBDPermTable(),has user org perm," +
                                "controlledBDPermTable.sise:{}",
                        controlledBDPermTable.size());
                return;
            }
            // The data rule is read for the main entity's app and its use org field.
            QFilter dataRuleForBdProp = PermissionUtil.getDataRuleForBdProp(baseDataWrapping.getEntityType().getName(),
                    baseDataWrapping.getEntityType().getAppId(), baseDataWrapping.getUseOrgFieldKey(),
                    "47150e89000000ac");
            // 如果没有行数据权限控制, 则校验通过
            if (dataRuleForBdProp == null) {
                LOGGER.info(getClass().getSimpleName() + "_setControlledBDPermTable()_has all perm");
                return;
            }
            // 如果有行权限控制, 则将有权限的组织获取出来
            List<Long> orgID = new LinkedList<>();
            // Permitted org ids are read from bos_org with the data rule as filter, then the base
            // data usable by any of those orgs is fetched.
            try (DataSet dataSet = new HRBaseServiceHelper("bos_org").queryDataSet(this.getClass().getSimpleName() + ".setControlledBDPermTable()",
                    "id", new QFilter[]{dataRuleForBdProp})) {
                while (dataSet.hasNext()) {
                    orgID.add(dataSet.next().getLong(0));
                }
            }
            QFilter baseDataQFilter = PermissionUtil.getBaseDataQFilter(baseDataWrapping.getBaseDataEntityNum(), orgID, true);
            DynamicObject[] results = new HRBaseServiceHelper(baseDataWrapping.getBaseDataEntityNum()).queryOriginalArray("id",
                    new QFilter[]{baseDataQFilter});
            Set<Long> collect = Arrays.stream(results).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
            baseDataContainer.setControlledBDPermTable(baseDataWrapping.getBaseDataEntityNum(), currUserId, collect);
            LOGGER.info(getClass().getSimpleName() + "_setControlledBDPermTable(),BaseDataEntityNum:{},currUserId:{}," +
                            "results:{}",
                    baseDataWrapping.getBaseDataEntityNum(),
                    currUserId,
                    collect
            );
        }
        getDataValidateParams().getImportStart().getMonitor().addExistsValidatorStat("queryBd_load",
                System.currentTimeMillis() - start, false);
        getDataValidateParams().getImportStart().getMonitor().addExistsValidatorStat("queryBd_load_" + baseDataWrapping.getBaseDataEntityNum(),
                System.currentTimeMillis() - start, false);
    }

    // Prepares existence state by op type. For non-new imports it matches bills against stored
    // data, keeps the stored objects for checkBaseDataCtrlOrg and logs unmatched and repeated
    // rows. For new imports it judges bill status, assigns coded numbers unless disabled, and
    // checks entry ids per sheet.
    private void handleDataOpType(List<ImportBillData> billDataList, ImportLog importLog, BaseDataContainer baseDataContainer, String opType) {
        long start = System.currentTimeMillis();
        if (!"new".equals(opType)) {
            Set<ImportBillData> noAdaptBilldatas = Sets.newHashSetWithExpectedSize(16);
            Set<ImportBillData> dbRepeatBilldatas = Sets.newHashSetWithExpectedSize(16);
            String entitytype = getDataValidateParams().getTpl().getString("entitytype");
            Map<Object, DynamicObject> existsDysMap;
            // Templates whose entity type is MESS use the compose analysis, all others the simple
            // one; both fill the two sets passed in.
            if ("MESS".equals(entitytype)) {
                existsDysMap = ImportServiceHelper.analysisComposeDataNewOrUpdate(billDataList, noAdaptBilldatas,
                        dbRepeatBilldatas, getDataValidateParams(), formatFailedRowIndex);
            } else {
                existsDysMap = ImportServiceHelper.analysisSimpleDataNewOrUpdate(billDataList, noAdaptBilldatas,
                        dbRepeatBilldatas, getDataValidateParams(), formatFailedRowIndex);
            }
            // Kept for checkBaseDataCtrlOrg, which reads it when the import is not in serial mode.
            baseDataContainer.addExistsEntityDyMap(existsDysMap);
            // 删除模板使用对应的删除类错误类型
            boolean deleteTemplate = getDataValidateParams().isDeleteTemplate();
            // 打印异常日志
            if ("update".equals(opType) || "delete".equals(opType)) {
                // Unmatched rows are logged only for update and delete, as type 8, or 18 on a
                // delete template. Other non-new types do not report them.
                int type = deleteTemplate ? 18 : 8;
                noAdaptBilldatas.forEach(item -> DataValidateServiceHelper.writeRowErrorLog(
                        type, importLog, item.getSheetName(), item.getStartIndex(), item.getEndIndex(), item.getStartIndex()));
            }
            // Rows the analysis put into dbRepeatBilldatas are reported for every non-new type, as
            // type 9 or 19.
            int type = deleteTemplate ? 19 : 9;
            dbRepeatBilldatas.forEach(item -> DataValidateServiceHelper.writeRowErrorLog(
                    type, importLog, item.getSheetName(), item.getStartIndex(), item.getEndIndex(), item.getStartIndex()));
        } else {
            DataValidateServiceHelper.dealBillstatusJudge(billDataList, getDataValidateParams().getImportStart().getImportContext(),
                    null);
            // Coding-rule numbers are assigned before entry ids are checked, unless the context
            // disables auto generation.
            if (!getDataValidateParams().getImportStart().getImportContext().getDisableAutoGenCodeRule()) {
                ImportServiceHelper.setRuleNumber(billDataList, getDataValidateParams().getEntityToNumberKey());
            }
            Map<String, Set<Object>> entryToEntryId = Maps.newHashMapWithExpectedSize(16);
            Map<Object, Integer> entryIdToLine = Maps.newHashMapWithExpectedSize(16);
            Map<String, List<ImportBillData>> sheetGroupDataList = billDataList.stream().collect(
                    Collectors.groupingBy(ImportBillData::getMainEntityId));
            // 循环Sheet
            sheetGroupDataList.forEach((entityId, sheetDataList) -> {
                // The two maps are reused and cleared for each sheet, so entry ids are compared
                // only within one main entity.
                entryToEntryId.clear();
                entryIdToLine.clear();
                // 分录实体分组
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
                // Only child entities of type EntryType take part in the entry id check.
                List<String> entryList = mainEntityType.getAllEntities().entrySet().stream().filter(
                        entry -> entry.getValue() instanceof EntryType).map(Map.Entry::getKey).collect(
                        Collectors.toList());
                // 循环分录
                sheetDataList.forEach(importBillData ->
                        ImportServiceHelper.checkEntryIdExistsOfNew(mainEntityType, entityId, entryList, importBillData,
                                entryToEntryId, entryIdToLine, importLog));
                ImportServiceHelper.tipEntryIdExists(getDataValidateParams().getImportStart(), sheetDataList, mainEntityType, entryToEntryId,
                        entryIdToLine);
            });
        }
        getDataValidateParams().getImportStart().getMonitor().addExistsValidatorStat("handleDataOpType",
                System.currentTimeMillis() - start, false);
    }

    // Walks one row's properties recursively and registers every base data value in a wrapper.
    // Single values and each multi-select item go to addBaseDataWrap, and entries recurse with
    // their name as entryPropName. Header item-class type values are resolved to entity ids, and
    // referenced bills are collected by number.
    private void iterateBaseDataProp(Map<String, BaseDataWrapping> baseDataWrappingMap, MainEntityType entityType,
                                     DataEntityPropertyCollection properties, ImportBillData billData, JSONObject rowJson,
                                     String entryPropName, Map<String, String> MulClassTypeToValueTemp,
                                     Map<DistinctionWrapping, Set<String>> refBillNoMap) {
        for (IDataEntityProperty property : properties) {
            String propName = property.getName();
            // 数据为空直接下一个
            if (rowJson.get(propName) == null) {
                continue;
            }
            ImportContext importContext = getDataValidateParams().getImportStart().getImportContext();
            ImportUtil.getBaseDataFormat(entityType.getName(), property.getName(),
                    importContext.getTplFieldConfig(), importContext.getExtF7Imptattrs());
            if (property instanceof BasedataProp) {
                addBaseDataWrap(baseDataWrappingMap, billData, rowJson, rowJson.getJSONObject(propName), entityType, property,
                        entryPropName, MulClassTypeToValueTemp);
            } else if (property instanceof MulBasedataProp) {
                rowJson.getJSONArray(propName).forEach(itemData -> {
                    JSONObject itemJson = (JSONObject) itemData;
                    // Items carrying $imptattr are skipped here and again in checkBaseData, so
                    // they get neither a query nor a check.
                    if (!itemJson.containsKey("$imptattr")) {
                        addBaseDataWrap(baseDataWrappingMap, billData, rowJson, itemJson, entityType, property, entryPropName,
                                MulClassTypeToValueTemp);
                    }
                });
            } else if (property instanceof EntryProp) {
                // Entry rows recurse with the entry's property name. That name marks the nested
                // wrappers and keeps entry item-class types out of the per-bill map.
                rowJson.getJSONArray(propName).forEach(entryData -> {
                    iterateBaseDataProp(baseDataWrappingMap, entityType,
                            ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties(), billData,
                            (JSONObject) entryData, propName, MulClassTypeToValueTemp, refBillNoMap);
                });
            } else if (property instanceof ItemClassTypeProp) {
                // 如果这个属性名为空，证明不属于分录
                if (HRStringUtils.isBlank(entryPropName)) {
                    // The type cell holds display text, matched against the localized combo item
                    // names. The matching item's value is kept as the base entity id for this
                    // bill.
                    List<ValueMapItem> comboItems = ((ItemClassTypeProp) property).getComboItems();
                    Optional<ValueMapItem> optional = comboItems.stream().filter(comboItem -> comboItem.getName().getLocaleValue().equals(String.valueOf(rowJson.get(propName)))).findFirst();
                    optional.ifPresent(valueMapItem -> {
                        String s = MulClassTypeToValueTemp.put(propName, valueMapItem.getValue());
                    });
                }
            } else if (property instanceof RefBillProp) {
                iterateRefBillProp(entityType.getName(), (RefBillProp) property, rowJson, refBillNoMap,
                        getDataValidateParams().getBaseDataContainer());
            }
        }
    }

    // Adds the row's referenced bill number to the set for its entity, bill entity and field. Rows
    // of the same field share one set through DistinctionWrapping equality, and a bill number
    // already present leaves the set unchanged in every branch.
    @ExcludeFromJacocoGeneratedReport
    private void iterateRefBillProp(String entityTypeName, RefBillProp property, JSONObject dataJson,
                                    Map<DistinctionWrapping, Set<String>> refBillNoMap, BaseDataContainer baseDataContainer) {
        String billEntityId = property.getBillEntityId();
        String propName = property.getName();
        JSONObject valueJson = dataJson.getJSONObject(propName);
        // Only the billno attribute of the cell is used for matching referenced bills.
        String billNo = valueJson.getString("billno");
        DistinctionWrapping key = new DistinctionWrapping(entityTypeName, billEntityId, propName);
        key.setProperty(property);
        Set<String> set = refBillNoMap.get(key);
        if (set == null) {
            refBillNoMap.put(key, Sets.newHashSet(billNo));
        } else if (set.add(billNo)) {
            refBillNoMap.put(key, set);
        } else if (!(baseDataContainer.getRefBillIdMap().get(entityTypeName) != null && !((ConcurrentHashMap) baseDataContainer.getRefBillIdMap().get(entityTypeName)).containsKey(billNo))) {
            return;
        } else {
            set.add(billNo);
            refBillNoMap.put(key, set);
        }
    }

    // Checks org fields before all others. Checking stamps ids on the org JSON, and later fields
    // read their use org id from that JSON, either directly or through mainOrgValue.
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void iterateCheckBaseData(ImportLog importLog, DataEntityPropertyCollection properties, String entityNumber,
                                      JSONObject data, BaseDataContainer baseDataContainer) {
        for (IDataEntityProperty property : properties) {
            if (property instanceof OrgProp) {
                //先处理权限组织?
                checkBaseData(importLog, entityNumber, data, baseDataContainer, property);
            }
        }
        for (IDataEntityProperty prop : properties) {
            if (!(prop instanceof OrgProp)) {
                checkBaseData(importLog, entityNumber, data, baseDataContainer, prop);
            }
        }
    }

    // Dispatches one property of a row to the check for its kind. Entries and tree entries recurse
    // into each entry row through iterateCheckBaseData, so nested org fields are also checked
    // first there.
    private void checkBaseData(ImportLog importLog, String entityNumber, JSONObject rowJson,
                               BaseDataContainer baseDataContainer, IDataEntityProperty property) {

        Object propValue = rowJson.get(property.getName());
        ImportContext importContext = getDataValidateParams().getImportStart().getImportContext();
        ImportUtil.getBaseDataFormat(entityNumber, property.getName(),
                importContext.getTplFieldConfig(), importContext.getExtF7Imptattrs());
        if (property instanceof BasedataProp && propValue != null) {
            JSONObject baseDataJson = rowJson.getJSONObject(property.getName());
            checkBaseDataExists(importLog, baseDataContainer, (BasedataProp) property, entityNumber, rowJson, baseDataJson);
        } else if (property instanceof MulBasedataProp && propValue != null) {
            rowJson.getJSONArray(property.getName()).forEach(dataTemp -> {
                JSONObject data = (JSONObject) dataTemp;
                if (!data.containsKey("$imptattr")) {
                    checkBaseDataExists(importLog, baseDataContainer, (MulBasedataProp) property, entityNumber, rowJson,
                            data);
                }
            });
        } else if (property instanceof AdminDivisionProp && propValue != null) {
            handleAdminDivision(importLog, entityNumber, rowJson, property, propValue);
        } else if (property instanceof RefBillProp && propValue != null) {
            checkRefBillExists(importLog, entityNumber, rowJson, baseDataContainer, property);
        }else if (property instanceof TreeEntryProp) {
            String propName = property.getName();
            JSONArray dataJSONArray = rowJson.getJSONArray(propName);
            if (dataJSONArray == null) {
                return;
            }

            // Ids and parent ids come from the <prop>_id and <prop>_pid cells, where null or zero
            // counts as absent. Parent ids are keyed by Excel row index for reporting.
            Set<Long> entryIds = Sets.newHashSet();
            Map<Integer, Long> entryPids = Maps.newHashMap();
            dataJSONArray.forEach(entryData -> {
                iterateCheckBaseData(importLog,
                        ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties(), entityNumber,
                        (JSONObject) entryData, baseDataContainer);
                Long id = ((JSONObject) entryData).getLong(propName + "_id");
                if (id != null && id != 0) {
                    entryIds.add(id);
                }

                Long pid = ((JSONObject) entryData).getLong(propName + "_pid");
                if (pid != null && pid != 0) {
                    entryPids.put(((JSONObject) entryData).getInteger("$excelIndex"), pid);
                }
            });

            // 校验父节点是否存在于导入数据中
            entryPids.forEach((rowNum, value) -> {
                // A parent id not among this import's node ids is error type 29 at that row. For
                // example, ids {1, 2} and row 7 with pid 3 log row 7.
                if (!entryIds.contains(value)) {

                    String cellIndex = getCellIndex(propName + "_pid", entityNumber);
                    DataValidateServiceHelper.writeRowErrorLog(29, importLog, curBillData.getSheetName(),
                            curBillData.getStartIndex(), curBillData.getEndIndex(),
                            rowNum, cellIndex);

                }
            });

        } else if (property instanceof EntryProp && propValue != null) {
            rowJson.getJSONArray(property.getName()).forEach(entryData -> {
                iterateCheckBaseData(importLog,
                        ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties(), entityNumber,
                        (JSONObject) entryData, baseDataContainer);
            });
        }
    }

    // Resolves a referenced bill by number from the map filled in validate. A miss logs error type
    // 5 with the bill number; a hit stamps the bill entity and id onto the cell JSON.
    @ExcludeFromJacocoGeneratedReport
    private void checkRefBillExists(ImportLog importLog, String entityNumber, JSONObject data,
                                    BaseDataContainer baseDataContainer, IDataEntityProperty property) {
        JSONObject baseDataJson = data.getJSONObject(property.getName());
        String billno = baseDataJson.getString("billno");
        ConcurrentHashMap<Object, Object> map =
                baseDataContainer.getBasedataIdMap().get(((RefBillProp) property).getBillEntityId());
        // Both a missing map for the bill entity and a missing bill number count as not found.
        if (!(map != null && map.get(billno) != null)) {
            int rowIndex = data.getIntValue("$excelIndex");
            String cellIndex = getCellIndex(property.getName(), entityNumber);
            DataValidateServiceHelper.writeRowErrorLog(5, importLog, curBillData.getSheetName(),
                    curBillData.getStartIndex(), curBillData.getEndIndex(), rowIndex,
                    cellIndex, getCellName(cellIndex, property.getName(), entityNumber), billno);
        } else {
            baseDataJson.put("$refbillentity", ((RefBillProp) property).getBillEntityId());
            baseDataJson.put("id", map.get(billno));
        }
    }

    // Matches an administrative division text of the form country/path against all divisions
    // allowed by the default import filter for this field.
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void handleAdminDivision(ImportLog importLog, String entityNumber, JSONObject data, IDataEntityProperty property,
                                     Object propValue) {
        Map<String, Long> adminDivisionMap = getDataValidateParams().getBaseDataContainer().getAdminDivisionMap();
        // The division list is queried only when the container's map is empty.
        if (adminDivisionMap.size() == 0) {
            List<QFilter> qFilters = PermissionUtil.getDefaultQFilterForImpt(entityNumber, property,
                    "bd_admindivision", true);
            // Keys are the country name, a slash, then the full name with underscores turned into
            // slashes: country A and full name B_C give A/B/C. On duplicate keys the first id
            // wins.
            DynamicObjectCollection collection = new HRBaseServiceHelper("bd_admindivision").
                    queryOriginalCollection("id,fullname,country.name", qFilters.toArray(new QFilter[0]));
            // 键为 国家/全称，值为行政区划ID
            adminDivisionMap = (Map<String, Long>) collection.stream().collect(
                    Collectors.toMap(dy -> dy.getString(2) + "/" + dy.getString(1).replace("_",
                                    "/"),
                            dy2 -> dy2.getLong(0), (x1, x2) -> x1));
        }

        // A match rewrites the cell to value##id; for example, A/B/C with id 101 becomes
        // A/B/C##101.
        if (adminDivisionMap.get(propValue) != null) {
            data.put(property.getName(), propValue + "##" + adminDivisionMap.get(propValue));
        } else {
            // 纯数字且为已有行政区划ID时视为通过
            Pattern pattern = Pattern.compile("^[1-9]\\d*$");
            // A positive integer without a leading zero that equals a known division id passes
            // unchanged. Anything else falls through to error type 5.
            if (pattern.matcher(String.valueOf(propValue)).matches() && adminDivisionMap.containsValue(
                    Long.valueOf(String.valueOf(propValue)))) {
                return;
            }
            String cellIndex = getCellIndex(property.getName(), entityNumber);
            DataValidateServiceHelper.writeRowErrorLog(5, importLog, curBillData.getSheetName(),
                    curBillData.getStartIndex(), curBillData.getEndIndex(),
                    data.getIntValue("$excelIndex"), cellIndex,
                    getCellName(cellIndex, property.getName(), entityNumber), propValue);
        }
    }

    // Resolves one F7 value of a row. An id in the cell is tried first; otherwise the match key
    // selects cached candidates, and plugins may fix empty or ambiguous results. No match is error
    // type 5 (30 for item-class without type). Several matches are narrowed by main-org or
    // controlled-data permission, or else error type 6. One match is accepted after the HR person
    // check.
    @ExcludeFromJacocoGeneratedReport
    @SuppressWarnings("unchecked")
    private void checkBaseDataExists(ImportLog importLog, BaseDataContainer baseDataContainer,
                                     IBasedataField property, String entityNumber, JSONObject rowJson, JSONObject f7ItemJson) {
        ImportContext importContext = getDataValidateParams().getImportStart().getImportContext();
        Map<String, Map<String, DynamicObject>> tplFieldConfig = importContext.getTplFieldConfig();
        String baseDataFormat = ImportUtil.getBaseDataFormat(entityNumber, property.getName(), tplFieldConfig,
                importContext.getExtF7Imptattrs());
        Map<String, Object> bdFieldMainPropName = getEntityBdFieldMainProp(entityNumber, property.getName());
        String baseDataEntityId = f7ItemJson.getString("$basedataentity");
        int rowIndex = rowJson.getIntValue("$excelIndex");
        // The field key names the cell that errors point at, and it is also stamped on the
        // resolved JSON.
        String fieldKey = DataValidateServiceHelper.getFieldKey(property.getName(), baseDataFormat, bdFieldMainPropName);

        Object id = f7ItemJson.get("id");
        if (ObjectUtils.isNotEmpty(id)) {
            Object val = bdFieldMainPropName.get(baseDataFormat);
            // Ids typed as text become Long when the format's main property is a LongProp, so
            // "1001" becomes 1001L and equals the cached key.
            if (val instanceof LongProp && id instanceof String) {
                id = Long.parseLong(String.valueOf(id));
            }
            // 先根据ID查询
            DynamicObject baseDataDys = baseDataContainer.getBasedataIdMap(entityNumber, baseDataEntityId,
                    property.getName(), id);
            if (baseDataDys != null) {
                setBaseDataF7Json(property, entityNumber, rowJson, f7ItemJson, baseDataEntityId, baseDataDys, rowIndex,
                        fieldKey);
                return;
            }
        }

        /*
         * 再根据导入值匹配缓存的基础资料
         */

        Object putWhereKey = getPutWhereKey(f7ItemJson, baseDataFormat, bdFieldMainPropName, rowJson,
                getExtF7UniqueVal(entityNumber, MethodUtil.getLevelOneKey(fieldKey)),
                getExtF7UniqueValFieldMap(entityNumber, MethodUtil.getLevelOneKey(fieldKey)),
                getF7ExtFieldUseKey(entityNumber, MethodUtil.getLevelOneKey(fieldKey)));
        // A null match key leaves the value unchecked and unreported; only a log line is written.
        if (putWhereKey == null) {
            LOGGER.info("ExistsValidator.checkBaseDataExists.putWhereKey_f7ItemJson:{},bdFieldMainPropName:{}",
                    f7ItemJson,
                    bdFieldMainPropName);
            return;
        }
        List<DynamicObject> baseDataDys = baseDataContainer.getBaseDataDy(entityNumber, baseDataEntityId,
                property.getName(), putWhereKey);

        //未匹配或匹配到多条时，触发AfterF7Matched插件，由插件更新baseDataDys
        if (ObjectUtils.isEmpty(baseDataDys) || baseDataDys.size() > 1) {
            AfterF7MatchedEventArgs args = new AfterF7MatchedEventArgs(importContext);
            args.setEntityId(entityNumber);
            args.setFieldId(property.getName());
            args.setProp((IDataEntityProperty) property);
            args.setCurrentF7Key(putWhereKey);
            args.setBaseDataDys(baseDataDys);
            args.setData(rowJson);

            //未匹配时，传入缓存的查询数据
            if (ObjectUtils.isEmpty(baseDataDys)) {
                args.setF7QueryDataMap(baseDataContainer.getBaseDataDyMap(entityNumber, baseDataEntityId,
                        property.getName(), args.getCurrentF7Key()));

            }

            HRImpPluginEngine.fireImptPluginEvent(getDataValidateParams().getImportStart(),
                    "AfterF7Matched", args);

            baseDataDys = args.getBaseDataDys();
            // A record added by the plugin is cached under this key, so later rows with the same
            // value match it without another plugin call.
            if (args.getAddNewDyData() != null) {
                baseDataContainer.addBaseDataDy(entityNumber, baseDataEntityId, property.getName(),
                        putWhereKey, Collections.singletonList(args.getAddNewDyData()));
                getDataValidateParams().getImportStart().getMonitor().addTotalCachedCount("BasedataTable", 1);
                getDataValidateParams().getImportStart().getMonitor().addTotalCachedCount("AddNewDyCache", 1);
            }
        }

        if (ObjectUtils.isEmpty(baseDataDys)) {
            LOGGER.info(
                    "ExistsValidator.checkBaseDataExists_baseDataDys_is_null,entityNumber:{},baseDataEntityId:{},fieldId:{},putWhereKey:{}",
                    entityNumber, baseDataEntityId, property.getName(), putWhereKey);
            // Nothing is reported when the validator is disabled or the template deletes; the cell
            // keeps its unresolved value.
            if (!isEnable() || getDataValidateParams().isDeleteTemplate()) {
                return;
            }

            if (property instanceof ItemClassProp && HRStringUtils.isBlank(baseDataEntityId)) {
                String cellIndex = getCellIndex(((ItemClassProp) property).getTypePropName(), entityNumber);
                DataValidateServiceHelper.writeRowErrorLog(30, importLog, curBillData.getSheetName(),
                        curBillData.getStartIndex(), curBillData.getEndIndex(), rowIndex,
                        cellIndex, getCellName(cellIndex, entityNumber));
                return;
            }
            String cellIndex = getCellIndexWithExtKey(fieldKey, entityNumber, f7ItemJson);
            if (!HRObjectUtils.isEmpty(putWhereKey)) {
                String tempPutWhereKey;
                if (!(putWhereKey instanceof String)) {
                    tempPutWhereKey = putWhereKey.toString();
                } else {
                    tempPutWhereKey = (String) putWhereKey;
                }
                // Only the part before the first comma appears in the message, so the key A01,ORG1
                // is reported as A01.
                String[] split = tempPutWhereKey.split(",");
                if (split.length > 1) {
                    tempPutWhereKey = split[0];
                    LOGGER.info("putWhereKey is change,putWhereKey ori={} cur:{}", putWhereKey, tempPutWhereKey);
                    putWhereKey = tempPutWhereKey;
                }
            }
            DataValidateServiceHelper.writeRowErrorLog(5, importLog, curBillData.getSheetName(),
                    curBillData.getStartIndex(), curBillData.getEndIndex(), rowIndex,
                    cellIndex, getCellName(cellIndex, property.getName(), entityNumber), putWhereKey);

        } else if (baseDataDys.size() > 1) {
            if (!isEnable() || getDataValidateParams().isDeleteTemplate()) {
                return;
            }
            // 看权限信息
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
            // Several matches on the main org field are narrowed to orgs in the permitted business
            // units, unless getPermMainBU's first element is -2.
            if (property.getName().equals(entityType.getMainOrg())) {
                List<Long> permMainBU = getPermMainBU(baseDataContainer, entityType, entityNumber);
                if (permMainBU.get(0) != -2L) {
                    List<DynamicObject> collect = new ArrayList<>(baseDataDys.size());
                    List<Object> errCollect = new ArrayList<>(baseDataDys.size());
                    baseDataDys.forEach(dy -> {
                        if (permMainBU.contains(dy.getLong("id"))) {
                            collect.add(dy);
                        } else {
                            errCollect.add(dy.get("id"));
                        }
                    });
                    // Exactly one permitted org is accepted, and the others are dropped from the
                    // caches so later rows resolve the same way. Any other count falls through to
                    // the next rule.
                    if (collect.size() == 1) {
                        Object bdId = collect.get(0).get("id");
                        LOGGER.info("ExistsValidator.checkBaseDataExists()_PermMainBU()," +
                                        "entityNumber:{},baseDataEntityId:{},collect:{}",
                                entityNumber, baseDataEntityId,
                                bdId);
                        setBaseDataF7Json(property, entityNumber, rowJson, f7ItemJson, baseDataEntityId,
                                collect.get(0),
                                rowIndex, fieldKey);
                        LOGGER.info("ExistsValidator.checkBaseDataExists()_PermMainBU(),errCollect:{},rowJson:{}", errCollect,
                                rowJson);
                        List<DynamicObject> collectOfDy = removeErrDy(baseDataContainer,
                                entityNumber, baseDataEntityId, property.getName(), errCollect, bdId);
                        LOGGER.info("ExistsValidator.checkBaseDataExists()_BasedataIdTable:{}", collectOfDy);
                        return;
                    }
                }
            }
            /*
             *
             * 查询受控基础资料的使用权限
             */
            if (baseDataCtrl.contains(baseDataEntityId)) {
                Object useOrg = rowJson.get(property.getOrgProp());
                Long userOrgId;
                if (useOrg == null) {
                    userOrgId = mainOrgValue == null ? null : ((JSONObject) mainOrgValue).getLong("id");
                } else {
                    userOrgId = ((JSONObject) useOrg).getLong("id");
                }
                Set<Long> controlledBDPermTable = baseDataContainer.getControlledBDPermTable(baseDataEntityId, userOrgId);
                // A missing or empty permission set keeps every candidate, so the value ends in
                // error type 6.
                if (controlledBDPermTable != null && controlledBDPermTable.size() > 0) {
                    List<Object> errCollect = new ArrayList<>(baseDataDys.size());
                    List<DynamicObject> collect = new ArrayList<>(baseDataDys.size());
                    baseDataDys.forEach(dy -> {
                        if (controlledBDPermTable.contains(dy.getLong("id"))) {
                            collect.add(dy);
                        } else {
                            errCollect.add(dy.getLong("id"));
                        }
                    });
                    if (collect.size() == 1) {
                        Object bdId = collect.get(0).getLong("id");
                        LOGGER.info("ExistsValidator.checkBaseDataExists()_ControlledBDPerm(),entityNumber:{},baseDataEntityId:{}," +
                                        "collect:{}",
                                entityNumber, baseDataEntityId, bdId);
                        setBaseDataF7Json(property, entityNumber, rowJson, f7ItemJson, baseDataEntityId,
                                collect.get(0),
                                rowIndex, fieldKey);
                        // 将权限外的数据从缓存中去除
                        LOGGER.info("ExistsValidator.checkBaseDataExists()_ControlledBDPerm(),errCollect:{},rowJson:{}", errCollect,
                                rowJson);
                        List<DynamicObject> collectOfDy = removeErrDy(baseDataContainer,
                                entityNumber, baseDataEntityId, property.getName(), errCollect, bdId);
                        LOGGER.info("ExistsValidator.checkBaseDataExists()_BasedataIdTable:{}", collectOfDy);
                        return;
                    }
                }
            }

            // Still ambiguous after both narrowing rules: error type 6 is logged with the match
            // key.
            String cellIndex = getCellIndexWithExtKey(fieldKey, entityNumber, f7ItemJson);
            DataValidateServiceHelper.writeRowErrorLog(6, importLog, curBillData.getSheetName(),
                    curBillData.getStartIndex(), curBillData.getEndIndex(),
                    rowIndex, cellIndex,
                    getCellName(cellIndex, entityNumber), putWhereKey);
        } else {
            // 需要校验HRPerson的F7类型, 导入是否相等
            if (HRPersonUtil.isHRPersonEntity(baseDataEntityId)) {
                // A single HR person match is rejected when the other person attributes in the
                // cell disagree with it; the error is written inside the call.
                boolean noPass = validateHRPersonNoPass(importLog, entityNumber, f7ItemJson, baseDataEntityId,
                        rowIndex, fieldKey, baseDataDys);
                if (noPass) {
                    return;
                }
            }
            setBaseDataF7Json(property, entityNumber, rowJson, f7ItemJson, baseDataEntityId, baseDataDys.get(0),
                    rowIndex, fieldKey);
        }
    }

    // Returns true and logs error type 42 when HRPersonUtil.validateF7 finds the cell disagreeing
    // with the matched person. The message lists the field's own cell plus the cells of every
    // non-$ attribute that maps to a column, sorted by cell index and joined with the ideographic
    // comma.
    private boolean validateHRPersonNoPass(ImportLog importLog, String entityNumber, JSONObject f7ItemJson, String baseDataEntityId, int rowIndex, String fieldKey, List<DynamicObject> baseDataDys) {
        boolean validateF7 = HRPersonUtil.validateF7(baseDataEntityId, baseDataDys.get(0), f7ItemJson);
        // 获取不通过的字段
        if (!validateF7) {
            LinkedHashSet<String> cellIndexList = new LinkedHashSet<>();
            String cellIndex = getCellIndex(fieldKey, entityNumber);
            cellIndexList.add(cellIndex);
            Iterator<Map.Entry<String, Object>> iterator = f7ItemJson.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> next = iterator.next();
                if (next.getKey().startsWith("$")) {
                    continue;
                }
                String cellIndex2 = getCellIndex(MethodUtil.getLevelOneKey(fieldKey) + "." + next.getKey(),
                        entityNumber);
                if (HRStringUtils.isNotEmpty(cellIndex2)) {
                    cellIndexList.add(cellIndex2);
                }
            }
            Stream<String> sortedCellIndex = cellIndexList.stream().sorted(Comparator.naturalOrder());
            StringBuilder cellNameTemp = new StringBuilder();
            sortedCellIndex.forEach(cellIndex2 -> {
                String cellName2 = getCellName(cellIndex2, entityNumber);
                cellNameTemp.append(cellName2).append("\u3001");
            });
            // Drops the trailing separator. The set always holds at least the field's own cell, so
            // the builder is never empty here.
            String cellName = cellNameTemp.substring(0, cellNameTemp.length() - 1);
            // 人员F7信息与数据不一致
            DataValidateServiceHelper.writeRowErrorLog(42, importLog,
                    curBillData.getSheetName(), curBillData.getStartIndex(),
                    curBillData.getEndIndex(), rowIndex, cellIndex, cellName);
            return true;
        }
        return false;
    }

    // After one candidate is chosen, removes the rejected ones from the list cached under bdId and
    // removes their ids from the base entity's id map. Returns the remaining list for logging.
    @ExcludeFromJacocoGeneratedReport
    private List<DynamicObject> removeErrDy(BaseDataContainer baseDataContainer,
                                            String entityNumber, String baseDataEntityId, String fieldId, List<Object> errCollect,
                                            Object bdId) {
        List<DynamicObject> collectOfDy = baseDataContainer.getBaseDataDy(entityNumber, baseDataEntityId, fieldId,
                bdId);
        List<DynamicObject> errCollectOfDy = collectOfDy.stream().filter(dy -> errCollect.contains(dy.getLong("id")))
                .collect(Collectors.toList());
        collectOfDy.removeAll(errCollectOfDy);
        errCollect.forEach(id -> {
            ConcurrentHashMap<Object, Object> map = baseDataContainer.getBasedataIdMap().get(baseDataEntityId);
            if (map != null) {
                map.remove(id);
            }
        });
        return collectOfDy;
    }

    // Accepts a match. It stamps entity, owner, id, row and field key on the cell JSON, adds
    // use-org markers for controlled data, copies attributes the data rule needs, and registers
    // the JSON on curBillData under the field name.
    @ExcludeFromJacocoGeneratedReport
    private void setBaseDataF7Json(IBasedataField property, String entityNumber,
                                   JSONObject baseDataParentJson, JSONObject baseDataJson,
                                   String baseDataEntityId, DynamicObject baseDataDy,
                                   int rowIndex, String fieldKey) {
        baseDataJson.put("$basedataentity", baseDataEntityId);
        baseDataJson.put("$basedataBelongEntity", entityNumber);
        baseDataJson.put("id", baseDataDy.get("id"));
        // 历史模型实体需要带上boid
        if (HisModelUtil.isHisModelEntity(baseDataEntityId)) {
            baseDataJson.put("boid", baseDataDy.get("boid"));
        }
        baseDataJson.put("$excelIndex", rowIndex);
        baseDataJson.put("$basedataFieldKey", fieldKey);

        // $useOrgId comes from the field's own org cell. Without one, the row's main org is used
        // only when the field declares no org property; otherwise it is 0.
        if (baseDataCtrl.contains(baseDataEntityId)) {
            Object useOrg = baseDataParentJson.get(property.getOrgProp());
            if (useOrg == null) {
                if (mainOrgValue != null && !HRStringUtils.isNotBlank(property.getOrgProp())) {
                    baseDataJson.put("$useOrgId", ((JSONObject) mainOrgValue).getLong("id") == null ? 0L :
                            ((JSONObject) mainOrgValue).getLong("id"));
                } else {
                    baseDataJson.put("$useOrgId", 0L);
                }
            } else {
                baseDataJson.put("$useOrgId", ((JSONObject) useOrg).getLong("id"));
            }
            baseDataJson.put("$isBaseDataCtrl", "1");
        }
        /*
         * 判断是否有字段行数据权限
         */
        BOSExpression bosExpression = getDataValidateParams().getEntity2DataRuleScript(entityNumber,
                DataValidateServiceHelper.getPermissionStatus(curBillData.getOpType()));
        // Each data-rule variable like field.attr not yet in the JSON is copied from the matched
        // object. For example, dept.org.name reads org.name, falling back to org_name when that is
        // null.
        if (bosExpression != null) {
            Set<String> vars = bosExpression.getVars();
            vars.stream().filter(key -> key.contains(property.getName() + ".") && !baseDataJson.containsKey(key)).forEach(key -> {
                String[] split = key.split("\\.", 2);
                if (property.getName().equals(split[0])) {
                    String tempKey = split[1];
                    // For HR persons, the underscore form is tried only when the object has that
                    // property, and a first miss is logged.
                    if (HRPersonUtil.isHRPersonEntity(baseDataEntityId)) {
                        Object obje = baseDataDy.get(tempKey);
                        if (obje == null) {
                            LogUtil.infoByPermit(LOGGER,
                                    getDataValidateParams().getImportStart().getImportContext().getTotalBillCount(),
                                    "BOSExpression_tempKey not find.tempKey:{}", tempKey);
                        }
                        if (obje == null && baseDataDy.containsProperty(tempKey.replace(".", "_"))) {
                            obje = baseDataDy.get(tempKey.replace(".", "_"));
                        }
                        baseDataJson.put(tempKey, obje);
                    } else {
                        // 判断行权限需要key=property.属性名
                        baseDataJson.put(tempKey, baseDataDy.get(tempKey) == null ? baseDataDy.get(tempKey.replace(".","_")) :
                                baseDataDy.get(tempKey));
                    }
                }
            });
        }
        // 重复时候需要使用数组
        Object curBaseDataJson = curBillData.getBaseDataJson(property.getName());
        // A field resolved more than once in a bill, such as in several entry rows, is kept as an
        // array. Later values whose id is already in the array are not added again.
        if (curBaseDataJson != null) {
            if (curBaseDataJson instanceof JSONObject) {
                JSONArray tempArray = new JSONArray();
                tempArray.add(curBaseDataJson);
                tempArray.add(baseDataJson);
                curBillData.setBaseDataJson(property.getName(), tempArray);
            } else if (curBaseDataJson instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) curBaseDataJson;
                if (jsonArray.stream().noneMatch(jsonOb -> ((JSONObject) jsonOb).getLong("id").longValue() == baseDataJson.getLong("id").longValue())) {
                    ((JSONArray) curBaseDataJson).add(baseDataJson);
                }
                curBillData.setBaseDataJson(property.getName(), curBaseDataJson);
            }
        } else {
            curBillData.setBaseDataJson(property.getName(), baseDataJson);
        }
    }

    // Registers one F7 value on the wrapper for its main entity, base entity and field, creating
    // the wrapper on first use with select fields, control flag and data-rule attributes. Every
    // call adds the value's match key and source condition and refreshes the use-org value read by
    // setControlledBDPermTable.
    private void addBaseDataWrap(Map<String, BaseDataWrapping> baseDataWrappingMap, ImportBillData billData,
                                 JSONObject rowJson, JSONObject f7JsonItem, MainEntityType entityType,
                                 IDataEntityProperty property, String entryPropName,
                                 Map<String, String> MulClassTypeToValueTemp) {

        ImportContext importContext = getDataValidateParams().getImportStart().getImportContext();
        // Work is done on a clone so dropping the name attribute leaves the row untouched; only
        // $basedataentity is written to the original.
        JSONObject f7JsonItemCopy = f7JsonItem.clone();
        Map<String, Map<String, DynamicObject>> tplFieldConfig = getDataValidateParams().getImportStart().getImportContext()
                .getTplFieldConfig();
        String baseDataFormat = ImportUtil.getBaseDataFormat(entityType.getName(), property.getName(),
                tplFieldConfig, importContext.getExtF7Imptattrs());
        Map<String, Object> bdFieldMainPropName = getEntityBdFieldMainProp(entityType.getName(), property.getName());
        // 按编码导入且编码与名称字段不同时，去掉名称条件
        if (BaseInfoFormatEnum.NUMBER.getCode().equalsIgnoreCase(baseDataFormat) && ((!(bdFieldMainPropName.get(BaseInfoFormatEnum.NUMBER.getCode()).equals(bdFieldMainPropName.get(BaseInfoFormatEnum.NAME.getCode())))))) {
            f7JsonItemCopy.remove(bdFieldMainPropName.get(BaseInfoFormatEnum.NAME.getCode()));
        }
        if (f7JsonItemCopy.isEmpty()) {
            LOGGER.info("ExistsValidator.addBaseDataWrap_f7JsonItem:{},bdFieldMainPropName:{}", f7JsonItem, bdFieldMainPropName);
            return;
        }
        String baseEntityId = handleMulClassBD(rowJson, entityType, property, entryPropName, MulClassTypeToValueTemp);
        // Written even when blank, so checkBaseDataExists reads the same entity id back from the
        // cell.
        f7JsonItem.put("$basedataentity", baseEntityId);

        if (HRStringUtils.isBlank(baseEntityId)) {
            return;
        }
        // Wrapper key joins main entity, base entity and field with &; for example, bill A, entity
        // B and field dept give A&B&dept.
        String bdkey = entityType.getName() + '&' + baseEntityId + '&' + property.getName();
        BaseDataWrapping baseDataWrapping = baseDataWrappingMap.get(bdkey);
        String[] extF7UniqueVal = getExtF7UniqueVal(entityType.getName(), property.getName());
        String f7ExtFieldUseKey = getF7ExtFieldUseKey(entityType.getName(), property.getName());
        // The stored where-condition carries the extended unique fields copied from the row, next
        // to the cell's own attributes.
        JSONObject f7JsonTempCopyClone = addExtF7UniqueVal(f7JsonItemCopy, rowJson, extF7UniqueVal,
                getExtF7UniqueValFieldMap(entityType.getName(), property.getName()));
        if (baseDataWrapping != null) {
            Object putWhereKey = getPutWhereKey(f7JsonItemCopy, baseDataFormat, bdFieldMainPropName,
                    rowJson, extF7UniqueVal, getExtF7UniqueValFieldMap(entityType.getName(), property.getName()),
                    f7ExtFieldUseKey);
            if (putWhereKey == null) {
                LOGGER.info("ExistsValidator.putWhereKey_f7JsonItemCopy:{},bdFieldMainPropName:{}",
                        f7JsonItemCopy, bdFieldMainPropName);
                return;
            }
            baseDataWrapping.putWhere(putWhereKey, f7JsonTempCopyClone);
            baseDataWrapping.setEntryPropName(entryPropName);
            // The use-org entity is reset for every value and recomputed only when a use-org field
            // applies, so it follows the latest row.
            baseDataWrapping.setUseOrgEntityNum("");
            addSourceCondition(billData, f7JsonTempCopyClone, baseDataWrapping);

            String useOrgFieldKey = ((IBasedataField) property).getOrgProp();
            JSONObject useOrgJson = rowJson.getJSONObject(useOrgFieldKey);
            // A field with no org property falls back to the entity's main org field.
            if (useOrgJson == null && HRStringUtils.isBlank(useOrgFieldKey)) {
                useOrgFieldKey = entityType.getMainOrg();
            }
            if (HRStringUtils.isNotEmpty(useOrgFieldKey)) {
                useOrgJson = rowJson.getJSONObject(useOrgFieldKey);
                baseDataFormat = ImportUtil.getBaseDataFormat(entityType.getName(), useOrgFieldKey,
                        tplFieldConfig, importContext.getExtF7Imptattrs());
                baseDataWrapping.setUseOrgValue(getPutWhereKey(useOrgJson, baseDataFormat,
                        getEntityBdFieldMainProp(entityType.getName(), useOrgFieldKey), rowJson,
                        getExtF7UniqueVal(entityType.getName(), useOrgFieldKey),
                        getExtF7UniqueValFieldMap(entityType.getName(), useOrgFieldKey),
                        getF7ExtFieldUseKey(entityType.getName(), useOrgFieldKey)));
                // The use-org field must be an OrgProp, since its base entity id is read through
                // that cast.
                baseDataWrapping.setUseOrgEntityNum(((OrgProp) entityType.getAllFields().get(useOrgFieldKey)).getBaseEntityId());
            }
        } else {
            Object putWhereKey = getPutWhereKey(f7JsonItemCopy, baseDataFormat, bdFieldMainPropName,
                    rowJson, extF7UniqueVal, getExtF7UniqueValFieldMap(entityType.getName(), property.getName()),
                    getF7ExtFieldUseKey(entityType.getName(), property.getName()));
            if (putWhereKey == null) {
                LOGGER.info("ExistsValidator.putWhereKey_f7JsonItem:{},bdFieldMainPropName:{}", f7JsonItemCopy,
                        bdFieldMainPropName);
                return;
            }
            Map<String, Object> fieldMainPropName = getEntityBdFieldMainProp(entityType.getName(), property.getName());
            LinkedHashSet<String> defaultF7SelectFields = ImportDataUtil.getF7SelectFields(entityType, property, fieldMainPropName, allRefBdSelectedAtrr, rowJson);
            addF7ExtUniqueField(defaultF7SelectFields, entityType.getName(), property.getName());
            // Whether the base entity is controlled is asked once, when its wrapper is created.
            Boolean aBoolean = BaseDataServiceHelper.checkBaseDataCtrl(baseEntityId);
            baseDataWrapping = new BaseDataWrapping((IBasedataField) property, defaultF7SelectFields, baseDataFormat);
            baseDataWrapping.setAppId(importContext.getAppId());
            baseDataWrapping.setMainFormId(importContext.getMainFormId());
            baseDataWrapping.setEntityType(entityType);
            baseDataWrapping.setBaseDataEntityNum(baseEntityId);
            baseDataWrapping.putWhere(putWhereKey, f7JsonTempCopyClone);
            addSourceCondition(billData, f7JsonTempCopyClone, baseDataWrapping);
            // When isShowUsed is false for the field, the wrapper allows disabled data in its
            // query.
            if (!((IBasedataField) property).isShowUsed()) {
                baseDataWrapping.setAllowDisableData(true);
            }
            baseDataWrapping.setBaseDataCtrl(aBoolean);
            baseDataWrapping.setExtF7UniqueVal(extF7UniqueVal);
            baseDataWrapping.setF7ExtFieldUseKey(f7ExtFieldUseKey);
            baseDataWrapping.setUseOrgEntityNum("");
            baseDataWrapping.setEntryPropName(entryPropName);
            if (aBoolean) {
                baseDataCtrl.add(baseEntityId);
                LOGGER.info("ExistsValidator_add_baseDataCtrl:{}", baseEntityId);
            }

            String useOrgFieldKey = ((IBasedataField) property).getOrgProp();
            JSONObject useOrgJson = rowJson.getJSONObject(useOrgFieldKey);
            LOGGER.info("ExistsValidator_new_BaseDataWrapping,bdkey:{},Org:{}", bdkey, useOrgFieldKey);
            if (useOrgJson == null && HRStringUtils.isBlank(useOrgFieldKey)) {
                useOrgFieldKey = entityType.getMainOrg();
                useOrgJson = rowJson.getJSONObject(useOrgFieldKey);
                LOGGER.info("ExistsValidator_new_BaseDataWrapping,bdkey:{},MainOrg:{}", bdkey, useOrgFieldKey);
            }
            if (!HRStringUtils.isBlank(useOrgFieldKey)) {
                baseDataFormat = ImportUtil.getBaseDataFormat(entityType.getName(), useOrgFieldKey,
                        tplFieldConfig, importContext.getExtF7Imptattrs());
                baseDataWrapping.setUseOrgValue(getPutWhereKey(useOrgJson, baseDataFormat,
                        getEntityBdFieldMainProp(entityType.getName(), useOrgFieldKey), rowJson,
                        getExtF7UniqueVal(entityType.getName(), useOrgFieldKey),
                        getExtF7UniqueValFieldMap(entityType.getName(), useOrgFieldKey),
                        getF7ExtFieldUseKey(entityType.getName(), useOrgFieldKey)));
                baseDataWrapping.setUseOrgFieldKey(useOrgFieldKey);
                baseDataWrapping.setUseOrgEntityNum(((OrgProp) entityType.getAllFields().get(useOrgFieldKey)).getBaseEntityId());
            }
            BOSExpression bosExpression = getDataValidateParams().getEntity2DataRuleScript(entityType.getName(),
                    DataValidateServiceHelper.getPermissionStatus(curBillData.getOpType()));
            // Sub-attributes referenced by the data rule are added to the select fields, so the
            // variable dept.number adds number. This lets setBaseDataF7Json copy them later.
            if (bosExpression != null) {
                LinkedHashSet<String> selectFields = baseDataWrapping.getSelectFields();
                Set<String> vars = bosExpression.getVars();
                vars.stream().filter(key -> key.indexOf(property.getName() + ".") == 0).forEach(key -> selectFields.add(key.split("\\.", 2)[1]));
                baseDataWrapping.setSelectFields(selectFields);
            }
            baseDataWrappingMap.put(bdkey, baseDataWrapping);
        }
    }

    // Returns the base entity id for a value: the field's own id, or for an item-class field the
    // entity chosen by its type cell. A blank type cell falls back to the id remembered for that
    // type field in this bill, or to an empty string. An unmatched type text keeps the field's
    // default id.
    private String handleMulClassBD(JSONObject rowJson, MainEntityType entityType, Object property,
                                    String entryPropName, Map<String, String> MulClassTypeToValueTemp) {
        String baseEntityId = ((IBasedataField) property).getBaseEntityId();
        if (property instanceof ItemClassProp) {
            String typePropName = ((ItemClassProp) property).getTypePropName();
            String typeValue = rowJson.getString(typePropName);
            if (HRStringUtils.isBlank(typeValue)) {
                return MulClassTypeToValueTemp.getOrDefault(typePropName, "");
            } else {
                List<ValueMapItem> comboItems = ((ItemClassTypeProp) entityType.getAllFields().get(typePropName)).getComboItems();
                Optional<ValueMapItem> optional = comboItems.stream().filter(comboItem -> comboItem.getName().getLocaleValue().equals(typeValue)).findFirst();
                if (optional.isPresent()) {
                    baseEntityId = optional.get().getValue();
                    if (HRStringUtils.isBlank(entryPropName)) {
                        // Only header rows remember the choice; entry rows resolve their type on
                        // their own each time.
                        MulClassTypeToValueTemp.put(typePropName, baseEntityId);
                    }
                }
            }
        }
        return baseEntityId;
    }

    // Extended unique fields are selected too, so loaded objects can build the same match key as
    // the rows.
    private void addF7ExtUniqueField(Set<String> defaultF7SelectFields, String entityNum, String fieldNum) {
        String[] extF7UniqueVal = getExtF7UniqueVal(entityNum, fieldNum);
        if (ObjectUtils.isNotEmpty(extF7UniqueVal)) {
            Collections.addAll(defaultF7SelectFields, extF7UniqueVal);
        }
    }

    // Appends a condition entry holding the bill under data and the cell's non-$ attributes under
    // val. HR person attribute keys are first turned into their query keys.
    private void addSourceCondition(ImportBillData billData, JSONObject valueJson, BaseDataWrapping baseDataWrapping) {
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(3);
        map.put("data", billData); //ImportBillData类型参数
        Map<String, Object> map1 = Maps.newHashMapWithExpectedSize(3);
        for (Map.Entry<String, Object> entryTemp : valueJson.entrySet()) {
            String key = entryTemp.getKey();
            if (!key.startsWith("$")) {
                if (baseDataWrapping.isHRPersonProp()) {
                    // 人员F7需要转换为查询用的字段key
                    key = HRPersonUtil.getHRPersonQueryF7Key(key, baseDataWrapping.getBaseDataEntityNum());
                }
                map1.put(key, entryTemp.getValue());
            }
        }
        map.put("val", map1); //行数据匹配F7的字段信息
        baseDataWrapping.getSourceCondition().add(map);
    }

    // Fills template defaults into one row. The entity's section maps entity numbers to field
    // defaults: the entry under the entity's own number fills header fields, and every other entry
    // fills the same fields in each row of that entry. Values flagged $dynamicFlag_ are computed;
    // booleans treat 1 as true and anything else as false; plain values overwrite the row.
    @SuppressWarnings({"rawtypes"})
    private void handleDefValue(JSONObject tplFieldDefValue, String entityId, JSONObject dataJson,
                                Map<String, IDataEntityProperty> allFieldMap) {
        JSONObject fieldDefMap = tplFieldDefValue.getJSONObject(entityId);
        if (fieldDefMap != null && dataJson != null) {

            // Cloned so that removing the header section does not alter the template shared by all
            // rows.
            JSONObject fieldDefMapClone = fieldDefMap.clone();
            JSONObject fieldDef = fieldDefMapClone.getJSONObject(entityId);
            Map<String, Object> defaultValMap = Maps.newHashMap(); //动态默认值表达式的变量取值
            StringBuilder errorMsg = new StringBuilder();

            if (fieldDef != null) {
                fieldDef.forEach((fieldNumber, defValue) -> {
                    // 带动态标识的默认值按表达式计算，其余直接填充
                    if (defValue.toString().contains("$dynamicFlag_")) {
                        handleDynamicDefValue(dataJson, null, allFieldMap, defaultValMap, errorMsg,
                                fieldNumber, defValue, "");
                    } else {
                        Object value = defValue;
                        IDataEntityProperty property = allFieldMap.get(fieldNumber);
                        if (property instanceof BooleanProp) {
                            if ("1".equals(String.valueOf(defValue))) {
                                value = Boolean.TRUE;
                            } else {
                                value = Boolean.FALSE;
                            }
                        }
                        dataJson.put(fieldNumber, value);
                    }

                });
                fieldDefMapClone.remove(entityId);
            }

            fieldDefMapClone.forEach((entryNumber, entryDefValue) -> {
                // An entry missing from the row gets an empty array, so its defaults are not
                // applied.
                JSONArray entityJson = !dataJson.containsKey(entryNumber) ? new JSONArray() :
                        (JSONArray) dataJson.get(entryNumber);
                entityJson.forEach(json -> {
                    ((JSONObject) entryDefValue).forEach((fieldNumber, defValue) -> {
                        if (defValue.toString().contains("$dynamicFlag_")) {
                            handleDynamicDefValue(dataJson, (JSONObject) json, allFieldMap, defaultValMap, errorMsg,
                                    fieldNumber, defValue, entryNumber + ".");
                        } else {
                            Object value = defValue;
                            IDataEntityProperty property = allFieldMap.get(fieldNumber);
                            if (property instanceof BooleanProp) {
                                if ("1".equals(String.valueOf(defValue))) {
                                    value = Boolean.TRUE;
                                } else {
                                    value = Boolean.FALSE;
                                }
                            }
                            ((JSONObject) json).put(fieldNumber, value);
                        }
                    });
                });
            });
        }
    }

    // Computes an expression default for one field, with variables written as $path$. Multilingual
    // fields are evaluated once per enabled language, and base data fields copy a referenced F7
    // value or one of its attributes. Other fields fill variables from the header row, then the
    // entry row, before evaluating. A failed evaluation with a message leaves the field unchanged
    // and is logged.
    @SuppressWarnings({"rawtypes", "unchecked"})
    void handleDynamicDefValue(JSONObject rowJson, JSONObject entryRowJson,
                               Map<String, IDataEntityProperty> allFieldMap, Map<String, Object> defaultValMap,
                               StringBuilder errorMsg, String fieldNumber, Object function, String fieldPatchPrefix) {
        // The shared variable map is cleared so values from the previous field cannot leak into
        // this one.
        defaultValMap.clear();
        errorMsg.setLength(0);
        // 替换默认值字段标识$dynamicFlag_
        String valueTemp = function.toString().replace("$dynamicFlag_", "");
        long start = System.currentTimeMillis();
        IDataEntityProperty prop = allFieldMap.get(fieldNumber);
        if (prop instanceof MuliLangTextProp) {
            JSONObject valueJson = new JSONObject();
            // 按启用的语言分别计算
            for (EnabledLang lang : enabledLang) {
                String langNumber = lang.getNumber();
                boolean flag = false;
                for (Map.Entry<String, Object> entryTemp : rowJson.entrySet()) {
                    String key = entryTemp.getKey();
                    Object value = entryTemp.getValue();
                    // Only row keys written as $key$ in the expression become variables for the
                    // multilingual evaluation.
                    if (!valueTemp.contains("$" + key + "$")) {
                        continue;
                    }

                    // A referenced value that is neither a string nor holds this language stops
                    // evaluation for that language, so the language is left out of the result.
                    if (value instanceof JSONObject && ((JSONObject) value).get(langNumber) != null) {
                        defaultValMap.put(key, ((JSONObject) value).get(langNumber));
                    } else if (value instanceof String) {
                        defaultValMap.put(key, value);
                    } else {
                        flag = true;
                        break;
                    }
                }
                if (!flag) {
                    Object executeResult = functionSubPageService.preExecuteExpr(valueTemp, defaultValMap, errorMsg,
                            ReportFunctionExecuteService.class.getName());
                    if (executeResult == null && errorMsg.length() > 0) {
                        LOGGER.info("ExistsValidator.handleDefValue_fieldNumber:{},error:{}",
                                fieldNumber, errorMsg);
                    } else {
                        valueJson.put(langNumber, String.valueOf(executeResult));
                    }
                }
            }
            // The JSON is written even when no language evaluated, leaving an empty multilingual
            // value.
            if (entryRowJson == null) {
                rowJson.put(fieldNumber, valueJson);
            } else {
                entryRowJson.put(fieldNumber, valueJson);
            }
        } else if (prop instanceof BasedataProp || prop instanceof MulBasedataProp) {
            // In a header row, the first row field referenced as $field$ or $field. is used, and
            // the loop stops after it.
            if (entryRowJson == null) {
                for (Map.Entry<String, Object> fieldTemp : rowJson.entrySet()) {
                    String f7Attrkey = fieldTemp.getKey();
                    String fieldPatchTmp = f7Attrkey;
                    if (!valueTemp.contains("$" + fieldPatchTmp + "$") && !valueTemp.contains("$" + fieldPatchTmp + ".")) {
                        continue;
                    }
                    dealF7JsonData(valueTemp, rowJson, fieldNumber, fieldTemp, f7Attrkey, 1);
                    break;
                }
            } else {
                boolean isDealed = false;
                // 匹配同一分录下的字段 分录匹配优先，$分录编码$分录字段编码
                for (Map.Entry<String, Object> fieldTemp : entryRowJson.entrySet()) {
                    String f7Attrkey = fieldTemp.getKey();
                    // Entry variables carry the entry prefix, as in entry.dept, and their target
                    // is found after skipping two leading parts.
                    String fieldPatchTmp = fieldPatchPrefix + f7Attrkey;
                    if (valueTemp.contains("$" + fieldPatchTmp + "$") || valueTemp.contains("$" + fieldPatchTmp + ".")) {
                        dealF7JsonData(valueTemp, entryRowJson, fieldNumber, fieldTemp, f7Attrkey, 2);
                        isDealed = true;
                        break;
                    }
                }
                // 非同一分录下的字段
                if (!isDealed) {
                    for (Map.Entry<String, Object> fieldTemp : rowJson.entrySet()) {
                        String f7Attrkey = fieldTemp.getKey();
                        String fieldPatchTmp = f7Attrkey;
                        if (!valueTemp.contains("$" + fieldPatchTmp + "$") && !valueTemp.contains("$" + fieldPatchTmp + ".")) {
                            continue;
                        }
                        // Header fields referenced from an entry row: only the first variable in
                        // the expression is read, and paths deeper than field.attr are skipped.
                        String[] split = valueTemp.split("\\$")[1].split("\\.");
                        if (split.length > 2) {
                            // 不支持多层基础资料字段的引用
                            continue;
                        }
                        String targetField = String.join(".", Arrays.stream(split).skip(1).collect(Collectors.toList()));
                        JSONObject value = (JSONObject) fieldTemp.getValue();
                        value.put("$relBDFieldNumber", f7Attrkey);
                        if (ObjectUtils.isNotEmpty(value.get(targetField))) {
                            entryRowJson.put(fieldNumber, value);
                        } else {
                            Object pkid = value.get("id");
                            if (ObjectUtils.isNotEmpty(pkid)) {
                                DynamicObject dyn = new HRBaseServiceHelper(value.getString("$basedataentity")).queryOne(pkid);
                                String[] split2 = targetField.split("\\.");
                                if (split2.length > 2) {
                                    targetField = split2[1];
                                } else {
                                    targetField = split2[0];
                                }
                                entryRowJson.put(fieldNumber, dyn.get(targetField));
                            }
                        }
                        break;
                    }
                }
            }
        } else {
            // 表达式中变量定义及赋值 $分录编码$分录字段编码$子分录编码$子分录字段编码
            for (Map.Entry<String, Object> entryTemp : rowJson.entrySet()) {
                // Header row fields fill variables named by their plain keys, with skipNum 1 for
                // base data paths.
                dealDynamicDefValue(allFieldMap, defaultValMap, valueTemp, entryTemp, 1, "");
            }
            //第二层变量赋值：同一分录下的字段 $分录编码$分录字段编码$子分录编码$子分录字段编码
            if (entryRowJson != null) {
                for (Map.Entry<String, Object> entryTemp : entryRowJson.entrySet()) {
                    // Entry row fields fill variables named with the entry prefix, with skipNum 2
                    // for base data paths.
                    dealDynamicDefValue(allFieldMap, defaultValMap, valueTemp, entryTemp, 2, fieldPatchPrefix);
                }
            }
            // 填充变量后，计算表达式
            Object executeResult = functionSubPageService.preExecuteExpr(valueTemp, defaultValMap, errorMsg,
                    ReportFunctionExecuteService.class.getName());
            if (executeResult == null && errorMsg.length() > 0) {
                LOGGER.info("ExistsValidator.handleDefValue_fieldNumber:{},error:{}",
                        fieldNumber, errorMsg);
            } else {
                if (entryRowJson == null) {
                    rowJson.put(fieldNumber, executeResult);
                } else {
                    entryRowJson.put(fieldNumber, executeResult);
                }
            }
        }
        getDataValidateParams().getImportStart().getMonitor().addExistsValidatorStat("handleDynamicDefValue",
                System.currentTimeMillis() - start, false);
        getDataValidateParams().getImportStart().getMonitor().addExistsValidatorStat("handleDynamicDefValue_" + fieldNumber,
                System.currentTimeMillis() - start, false);
    }

    // Sets a base data default from the first variable of the expression; with skip 1,
    // $dept.number$ targets number. If the F7 JSON already has that attribute, the whole JSON is
    // copied to the field and marked with $relBDFieldNumber. Otherwise the record is read by id
    // and the target property is taken from it.
    private void dealF7JsonData(String valueTemp, JSONObject rowJson, String fieldNumber, Map.Entry<String, Object> fieldTemp, String f7Attrkey, int skip) {
        String[] split = valueTemp.split("\\$")[1].split("\\.");
        String targetField = Arrays.stream(split).skip(skip).collect(Collectors.joining("."));
        JSONObject value = (JSONObject) fieldTemp.getValue();
        value.put("$relBDFieldNumber", f7Attrkey);
        if (ObjectUtils.isNotEmpty(value.get(targetField))) {
            rowJson.put(fieldNumber, value);
        } else {
            Object pkid = value.get("id");
            if (ObjectUtils.isNotEmpty(pkid)) {
                DynamicObject dyn = new HRBaseServiceHelper(value.getString("$basedataentity")).queryOne(pkid);
                // Only one part of a dotted target is read: the second when there are more than
                // two parts, else the first, so a.b reads a.
                String[] split2 = targetField.split("\\.");
                if (split2.length > 2) {
                    targetField = split2[1];
                } else {
                    targetField = split2[0];
                }
                rowJson.put(fieldNumber, dyn.get(targetField));
            }
        }
    }

    // Adds one row value to the variable map when the expression names it. For base data, each
    // $-segment that starts with the field path gives a target after skipNum parts; dept.name with
    // skipNum 1 gives name, taken from the JSON when present. Missing targets are read from one
    // loaded record. Other fields map their path to the raw value.
    @SuppressWarnings({"rawtypes"})
    @ExcludeFromJacocoGeneratedReport
    private void dealDynamicDefValue(Map<String, IDataEntityProperty> allFieldMap, Map<String, Object> defaultValMap, String valueTemp, Map.Entry<String, Object> entryTemp, int skipNum, String fieldPatchPrefix) {
        String key = entryTemp.getKey();
        Object value = entryTemp.getValue();
        String fieldPatchTmp = fieldPatchPrefix + key;
        if (valueTemp.contains("$" + fieldPatchTmp + "$") || valueTemp.contains("$" + fieldPatchTmp + ".")) {
            IDataEntityProperty property = allFieldMap.get(key);
            if (ObjectUtils.isNotEmpty(property) && property instanceof BasedataProp) {
                // 导入数据中没有的属性，需要从数据库查询
                List<String> targetFields = new ArrayList<>(8);
                String[] fieldPaths = valueTemp.split("\\$");
                for (String fieldPath : fieldPaths) {
                    if (fieldPath.startsWith(fieldPatchTmp)) {
                        String[] split = fieldPath.split("\\.");
                        String targetField = String.join(".",
                                Arrays.stream(split).skip(skipNum).collect(Collectors.toList()));
                        if (((JSONObject) value).containsKey(targetField)) {
                            defaultValMap.put(fieldPath, ((JSONObject) value).get(targetField));
                        } else {
                            targetFields.add(targetField);
                        }
                    }
                }
                // One query serves all missing attributes of this field, and their variables are
                // stored as path.attr.
                if (CollectionUtils.isNotEmpty(targetFields)) {
                    // 查询DyObject
                    DynamicObject dyn = new HRBaseServiceHelper(((JSONObject) value).getString("$basedataentity")).queryOne(((JSONObject) value).get("id"));
                    for (String targetField : targetFields) {
                        defaultValMap.put(fieldPatchTmp + "." + targetField, dyn.get(targetField));
                    }
                }
            } else {
                // 非基础资料字段，直接使用原值
                defaultValMap.put(fieldPatchTmp, value);
            }
        }
    }


    // Reports update rows of controlled entities whose main org differs from the stored record, as
    // error type 26 at the bill's first row. Templates importing new or deleting skip the check.
    @ExcludeFromJacocoGeneratedReport
    private void checkBaseDataCtrlOrg(List<ImportBillData> billDataList, BaseDataContainer baseDataContainer,
                                      ImportContext importContext, ImportLog importLog) {
        long start = System.currentTimeMillis();
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(billDataList.get(0)
                .getMainEntityId());

        String importtype = importContext.getTpl().getString("importtype");
        if ("new".equalsIgnoreCase(importtype) || "delete".equalsIgnoreCase(importtype)) {
            return;
        }
        Map<Object, DynamicObject> map = Maps.newHashMapWithExpectedSize(baseDataCtrl.size());
        DynamicObject[] dynamicObjects;
        // 串行模式，需要查询库中数据核对权限组织变动情况
        if (importContext.isSerialModel()) {
            // In serial mode the stored orgs are queried again per controlled entity; otherwise
            // the objects saved by handleDataOpType are reused.
            Map<String, List<ImportBillData>> entityGroupMap = billDataList.stream().filter(x -> "update".equalsIgnoreCase(
                    x.getOpType())).collect(Collectors.groupingBy(ImportBillData::getMainEntityId, Collectors.toList()));
            for (Map.Entry<String, List<ImportBillData>> next : entityGroupMap.entrySet()) {
                if (BaseDataServiceHelper.checkBaseDataCtrl(next.getKey())) {
                    List<ImportBillData> vals = next.getValue();
                    List<Object> ids = vals.stream().map(ImportBillData::getPkId).collect(Collectors.toList());
                    HRBaseServiceHelper helper = new HRBaseServiceHelper(vals.get(0).getMainEntityId());
                    // Only the id and the main org id are selected, and the org id is read back
                    // under the key mainorg.id.
                    dynamicObjects = helper.queryOriginalArray("id," + entityType.getMainOrg() + ".id",
                            new QFilter[]{new QFilter("id", "in", ids)});
                    map.putAll(Arrays.stream(dynamicObjects).collect(
                            Collectors.toMap(dy -> dy.get("id"), dy2 -> dy2, (x1, x2) -> x1)));
                }
            }
        } else {
            map = baseDataContainer.getExistsEntityDyMap();
        }
        Map<Object, DynamicObject> finalMap = map;
         billDataList.stream().filter(x -> "update".equalsIgnoreCase(
                 x.getOpType())).forEach(billData -> {
             if (BaseDataServiceHelper.checkBaseDataCtrl(billData.getMainEntityId())) {
                 DynamicObject dy = finalMap.get(billData.getPkId());
                 JSONObject jObject = billData.getData().getJSONObject(billData.getMainEntityId());
                 JSONObject orgObject = jObject.getJSONObject(entityType.getMainOrg());
                 // Rows without an org cell or without a stored record are not checked.
                 if (orgObject == null || dy == null) {
                     return;
                 }
                 long oldMainOrgId = dy.getLong(entityType.getMainOrg() + ".id");
                 Long newMainOrgId = orgObject.getLong("id");
                 // The Long is unboxed for the comparison, so equal ids never report; a null new
                 // id is skipped.
                 if (newMainOrgId != null && newMainOrgId != oldMainOrgId) {
                     Map<String, Object> bdFieldMainPropName = getEntityBdFieldMainProp(billData.getMainEntityId(), entityType.getMainOrg());
                     String baseDataFormat = ImportUtil.getBaseDataFormat(billData.getMainEntityId(), entityType.getMainOrg(),
                             importContext.getTplFieldConfig(), importContext.getExtF7Imptattrs());
                     String fieldKey = DataValidateServiceHelper.getFieldKey(entityType.getMainOrg(),
                             baseDataFormat, bdFieldMainPropName);
                     String cellIndex = getCellIndex(fieldKey, billData.getMainEntityId());
                     Object putWhereKey = getPutWhereKey(orgObject, baseDataFormat, bdFieldMainPropName,
                             billData.getData().getJSONObject(billData.getMainEntityId()),
                             getExtF7UniqueVal(billData.getMainEntityId(), MethodUtil.getLevelOneKey(fieldKey)),
                             getExtF7UniqueValFieldMap(entityType.getName(),
                                     MethodUtil.getLevelOneKey(fieldKey)),
                             getF7ExtFieldUseKey(entityType.getName(),
                                     MethodUtil.getLevelOneKey(fieldKey)));
                     // 受控基础资料的主组织不允许变更
                     DataValidateServiceHelper.writeRowErrorLog(26, importLog, billData.getSheetName(),
                             billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), cellIndex,
                             getCellName(cellIndex, billData.getMainEntityId()), putWhereKey);
                 }
             }
         });
        getDataValidateParams().getImportStart().getMonitor().addExistsValidatorStat("checkBaseDataCtrlOrg",
                System.currentTimeMillis() - start, false);
    }

    // Returns a copy of the cell JSON with each extended unique field added from the row, using
    // the mapped row key when one exists. For example, ext useorg mapped to org reads the row's
    // org value. The input map is not modified.
    private JSONObject addExtF7UniqueVal(JSONObject valueJson, JSONObject billJson, String[] extF7UniqueVal,
                                         Map<String, String> f7ExtUniqueValFieldMap) { //f7ExtUniqueValFieldMap为扩展唯一字段到行数据字段的映射
        JSONObject clone = valueJson.clone();
        if (ObjectUtils.isNotEmpty(extF7UniqueVal) && ObjectUtils.isNotEmpty(billJson)) {
            for (String ext : extF7UniqueVal) {
                if (!ObjectUtils.isEmpty(f7ExtUniqueValFieldMap) && f7ExtUniqueValFieldMap.containsKey(ext)) {
                    String ext2 = f7ExtUniqueValFieldMap.get(ext);
                    clone.put(ext, billJson.get(ext2)); //get需要保持key的大小写一致，否则返回为空
                } else {
                    clone.put(ext, billJson.get(ext));
                }
            }
        }
        return clone;
    }

    // Runs the F7 query and, when a data-rule filter exists, records in the container which
    // returned ids pass it. The filter runs in memory on a copy, so the caller still receives
    // every row, and permission is judged later from the recorded ids.
    private DataSet queryF7AndBdPermData(String mainEntityNum, String baseDataEntityNum, String fieldNum,
                                         Set<String> selectFields, QFilter[] qFilters, String orderbys, boolean isQueryProp,
                                         QFilter bdRefPermQFilters, String logKey,
                                         BaseDataContainer baseDataContainer, String source) {
        // 查询F7数据
        DataSet resultDataSet = HIESUtil.smartQueryF7(baseDataEntityNum, selectFields, qFilters, orderbys, isQueryProp, logKey);
        // 在内存中按行数据权限过滤，记录有权限的ID
        if (bdRefPermQFilters != null) {
            LogUtil.printQfilters(new QFilter[]{bdRefPermQFilters}, logKey + "_" + source + "_bdRefPermQFilters_");
            long start1 = System.currentTimeMillis();
            Set<Object> hasPermId = Sets.newHashSetWithExpectedSize(16);
            // 复制结果集过滤，原结果集返回给调用方
            try (DataSet dataSet = resultDataSet.copy().filter(bdRefPermQFilters.tryConvertToAlgoExpression())) {
                while (dataSet.hasNext()) {
                        Row next = dataSet.next();
                        hasPermId.add(next.get("id"));
                }
            }
            getDataValidateParams().getImportStart().getMonitor().addExistsValidatorStat("queryBd_dataRule",
                    System.currentTimeMillis() - start1, false);
            getDataValidateParams().getImportStart().getMonitor().addExistsValidatorStat("queryBd_dataRule_" + baseDataEntityNum,
                    System.currentTimeMillis() - start1, false);
            baseDataContainer.addDataRulePermBasedata(mainEntityNum, baseDataEntityNum, fieldNum,
                    hasPermId);
            LOGGER.info(logKey + "_" + source + "_AfterQueryRefBdEventArgs_before_addDataRulePermBasedata," +
                            "fieldNum:{},hasPermId:{}", fieldNum, hasPermId);
        }
        return resultDataSet;
    }

    // Caches HR person records only when ExistValidatorHelper finds rows carrying values in the
    // chosen format. It caches again by extended field when such a field is set and rows carry it.
    void cacheHRPersonF7(DynamicObject[] dynamicObjects, BaseDataContainer baseDataContainer, List<ImportBillData> billDataList,
                         BaseDataWrapping baseDataWrapping, String baseDataFormat, Map<String, Object> bdFieldMainPropName) {
        String mainEntityNum = baseDataWrapping.getEntityType().getName();
        String baseEntityId = baseDataWrapping.getProp().getBaseEntityId();
        IDataEntityProperty prop = (IDataEntityProperty) baseDataWrapping.getProp();
        String fieldNum = baseDataWrapping.getProp().getName();
        String f7ExtFieldUseKey = getF7ExtFieldUseKey(mainEntityNum, fieldNum);

        boolean existFieldValue = ExistValidatorHelper.existFieldValue(billDataList, mainEntityNum, fieldNum, baseEntityId, baseDataFormat, prop);
        if (existFieldValue) {
            cacheF7ByImptAttr(dynamicObjects, baseDataContainer, billDataList, baseDataWrapping, baseDataFormat, bdFieldMainPropName);
        }
        // 存在扩展字段时按扩展字段再缓存一次
        if (HRStringUtils.isNotEmpty(f7ExtFieldUseKey)) {
            boolean existFieldValue2 = ExistValidatorHelper.existFieldValueForExtField(billDataList, mainEntityNum, fieldNum, MethodUtil.getLastKey(f7ExtFieldUseKey), prop);
            if (existFieldValue2) {
                cacheF7ByExtField(dynamicObjects, baseDataContainer, billDataList, baseDataWrapping, baseDataFormat, bdFieldMainPropName);
            }
        }
    }

    // Caches all loaded records by import attribute, and again by extended field when one is
    // configured, so a row can match through either key.
    void cacheF7(DynamicObject[] dynamicObjects, BaseDataContainer baseDataContainer, List<ImportBillData> billDataList,
                 BaseDataWrapping baseDataWrapping, String baseDataFormat, Map<String, Object> bdFieldMainPropName) {
        String mainEntityNum = baseDataWrapping.getEntityType().getName();
        String fieldNum = baseDataWrapping.getProp().getName();
        String f7ExtFieldUseKey = getF7ExtFieldUseKey(mainEntityNum, fieldNum);
        cacheF7ByImptAttr(dynamicObjects, baseDataContainer, billDataList, baseDataWrapping, baseDataFormat, bdFieldMainPropName);
        // 存在扩展字段时按扩展字段再缓存一次
        if (HRStringUtils.isNotEmpty(f7ExtFieldUseKey)) {
            cacheF7ByExtField(dynamicObjects, baseDataContainer, billDataList, baseDataWrapping, baseDataFormat, bdFieldMainPropName);
        }
    }

    // Groups records by the key getDyPutWhereKey builds with extended-field mode off, the
    // counterpart of getPutWhereKey on rows, and adds each group under the field. Several records
    // in one group later count as an ambiguous match.
    void cacheF7ByImptAttr(DynamicObject[] dynamicObjects, BaseDataContainer baseDataContainer, List<ImportBillData> billDataList,
                           BaseDataWrapping baseDataWrapping, String baseDataFormat, Map<String, Object> bdFieldMainPropName) {
        String mainEntityNum = baseDataWrapping.getEntityType().getName();
        String baseDataEntityNum = baseDataWrapping.getBaseDataEntityNum();
        String fieldNum = baseDataWrapping.getProp().getName();
        String f7ExtFieldUseKey = getF7ExtFieldUseKey(mainEntityNum, fieldNum);

        Arrays.stream(dynamicObjects).collect(
                Collectors.groupingBy(
                        dy -> getDyPutWhereKey(dy, baseDataWrapping.getProp(), baseDataFormat,
                                bdFieldMainPropName, getExtF7UniqueVal(mainEntityNum, fieldNum),
                                getExtF7UniqueValFieldMap(mainEntityNum, fieldNum), f7ExtFieldUseKey, false))
        ).forEach((key, value) -> {
            int count = baseDataContainer.addBaseDataDy(mainEntityNum, baseDataEntityNum, fieldNum, key, value);
            getDataValidateParams().getImportStart().getMonitor().addTotalCachedCount("BasedataTable", count);
            getDataValidateParams().getImportStart().getMonitor().addTotalCachedCount("BasedataTable_" + fieldNum, count);
        });
    }

    // Same grouping with extended-field mode on, so rows keyed by the extended field find the same
    // records.
    void cacheF7ByExtField(DynamicObject[] dynamicObjects, BaseDataContainer baseDataContainer, List<ImportBillData> billDataList,
                           BaseDataWrapping baseDataWrapping, String baseDataFormat, Map<String, Object> bdFieldMainPropName) {
        String mainEntityNum = baseDataWrapping.getEntityType().getName();
        String baseDataEntityNum = baseDataWrapping.getBaseDataEntityNum();
        String fieldNum = baseDataWrapping.getProp().getName();
        String f7ExtFieldUseKey = getF7ExtFieldUseKey(mainEntityNum, fieldNum);
        Arrays.stream(dynamicObjects).collect(
                Collectors.groupingBy(
                        dy -> getDyPutWhereKey(dy, baseDataWrapping.getProp(), baseDataFormat,
                                bdFieldMainPropName, getExtF7UniqueVal(mainEntityNum, fieldNum),
                                getExtF7UniqueValFieldMap(mainEntityNum, fieldNum), f7ExtFieldUseKey, true))
        ).forEach((key, value) -> {
            int count = baseDataContainer.addBaseDataDy(mainEntityNum, baseDataEntityNum, fieldNum, key, value);
            getDataValidateParams().getImportStart().getMonitor().addTotalCachedCount("BasedataTable", count);
            getDataValidateParams().getImportStart().getMonitor().addTotalCachedCount("BasedataTable_" + fieldNum, count);
        });
    }
}
