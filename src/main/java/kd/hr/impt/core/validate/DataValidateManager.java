/*
 * Takes batches of parsed import bills from the validation input queue, checks them, and sends
 * only bills without errors to the output queue. The call loop first prepares shared state once: a
 * form view for each entity, the DataValidateParams filled by beforeValidate, and any
 * plugin-supplied handlers. It then keeps asking the suggester whether another worker task may
 * start, takes up to 1000 bills, runs the up-front duplicate check and hands the batch to a pooled
 * task. Each task runs handleBatchData, which walks the ValidatorEnum validators in order and may
 * narrow the bill list between them, and then validatePutToOutQueue, which fires afterValidate,
 * drops bills with error rows, may run operation validation, and pushes the rest. Counts for
 * finished, validated and successful bills are added to the shared ImportContext along the way.
 */
package kd.hr.impt.core.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.ReflectUtil;
import kd.hr.hies.common.HiesCommonRes;
import kd.hr.hies.common.dto.MultiValueMap;
import kd.hr.hies.common.util.ExcelStyleUtil;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.HRPersonUtil;
import kd.hr.hies.common.util.ImportDataUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.hies.common.util.PermissionUtil;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.AfterValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.util.ImportUtil;
import kd.hr.impt.core.ImportQueue;
import kd.hr.impt.core.ImportWorker;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.save.InstoreDispatcher;
import kd.hr.impt.core.validate.dto.BaseDataContainer;
import kd.hr.impt.core.validate.dto.DataValidateParams;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;
import kd.hr.impt.core.validate.util.ValidatorUtils;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 数据校验类，按校验器顺序对导入数据执行各类校验
 */
public class DataValidateManager extends ImportWorker {
    private static final Log LOGGER = LogFactory.getLog(DataValidateManager.class);

    /**
     * Holds the time the first batch with at least one counted bill arrived. It stays null until
     * then, and this class never resets it.
     */
    private Date validateStartTime;
    /**
     * The suggester is recomputed before every submission, and its suggested thread count limits
     * how many validation tasks run at once.
     */
    private ValidateDataFlowSuggester suggester;
    /**
     * The upper bound of worker threads. call treats all child work as finished only when the
     * child semaphore again has exactly this many permits.
     */
    private int workerMaxThread;
    /**
     * Built once in beforeValidate before any task is submitted, then read by every task.
     * handleBatchData overwrites its F7 extension maps for each batch with values from the
     * beforeValidate plugin event.
     */
    private DataValidateParams dataValidateParams;
    /**
     * Runs the up-front duplicate check on each batch in the manager thread, before the batch is
     * handed to a task.
     */
    private RepeatDataValidator repeatDataValidator;
    /**
     * Plugin-supplied handlers, grouped by the built-in validator slot they attach to. The map is
     * filled from the beforeInitValidator event and is null while no one has set it.
     */
    private MultiValueMap<ValidatorEnum, AbstractValidateHandler> customValidateHandlers = null;
    /**
     * When true, validatePutToOutQueue skips the serial-model operation validation; a plugin may
     * change it during beforeInitValidator.
     */
    private boolean disableOPValidator;
    /**
     * Names the validator slot whose built-in handler gets setDisableNextValidate(true). After
     * that handler runs, the bill list is narrowed to bills without errors.
     */
    private ValidatorEnum disableNextValidator;

    /**
     * Reads input from the import start's validate queue and writes to the given out queue. The
     * repeat validator and the flow suggester are created here, and the suggester shares the same
     * out queue and thread limit.
     */
    public DataValidateManager(ImportStart importStart, ImportQueue<ImportBillData> outQueue, int workerMaxThread) {
        super(DataValidateManager.class.getSimpleName(),
                importStart,
                importStart.getValidateInQueue(),
                outQueue,
                workerMaxThread);
        this.workerMaxThread = workerMaxThread;
        repeatDataValidator = new RepeatDataValidator(importStart);
        suggester = new ValidateDataFlowSuggester(importStart, this.workerMaxThread, outQueue);
    }

    public Date getValidateStartTime() {
        return validateStartTime;
    }

    public ValidateDataFlowSuggester getSuggester() {
        return suggester;
    }

    /**
     * The manager loop, run on its own thread. It exits only when the import is stopped or the
     * worker is marked ended. A busy pool or an empty batch simply starts the next round, and when
     * the pool is busy canSubmitTask supplies a 500 ms pause. Total time for this worker is
     * recorded under its name, even after a failure.
     */
    @Override
    public Object call() throws Exception {
        long start = System.currentTimeMillis();
        ImportContext importContext = this.importStart.getImportContext();
        MethodUtil.syncRequestTraceId(importContext.getRc());
        LOGGER.info("DataValidateManager_started3.");
        try {
            // 初始化实体表单view
            importContext.setFormIdEntityFormViewMap(this.initEntityAllFormView(importContext.getTpl()));
            // 释放入库调度器的信号量
            InstoreDispatcher instoreDispatcher = importStart.getInstoreDispatcher();
            // The form views exist by this point. Releasing one permit on the dispatcher's
            // semaphore lets whatever waits on that semaphore on the instore side continue.
            instoreDispatcher.getEntityBlankDynamicObjectSemaphore().release();
            // 校验前处理，初始化一些校验需要用到的一些数据。
            LOGGER.info("DataValidateManager_beforeValidate");
            // Must finish before the loop starts, because every submitted task reads
            // dataValidateParams and the handler settings that this step fills in.
            this.beforeValidate();
            while (true) {
                if (importStart.isStoped() || isEnd) {
                    break;
                }
                try {
                    // 判断当前校验线程是否达到最大线程数
                    if (!this.canSubmitTask()) {
                        continue;
                    }

                    // Takes at most the configured batch size (1000, 500 or 660) from the input
                    // queue. An empty list just restarts the loop.
                    List<ImportBillData> batchData = super.getBatchData(getFinallyValidateBatchSize());
                    LOGGER.info("processInNormalModel_batchDataCount=" + batchData.size());
                    if (CollectionUtils.isEmpty(batchData)) {
                        continue;
                    }

                    // countInit is the batch's bill count before the duplicate check, as counted
                    // by ImportUtil.statisticsBillCount under the context's row-statistics
                    // setting. Both later steps use it: the duplicate check books the difference
                    // against it, and the task adds it to the validated total.
                    AtomicInteger countInit = new AtomicInteger();
                    batchData.forEach(item -> {
                        countInit.getAndAdd(ImportUtil.statisticsBillCount(item, importContext.isEnableRowStatistics()));
                    });

                    // The start time comes from the first batch with a positive count, so batches
                    // with no counted bills do not start the clock.
                    if (validateStartTime == null) {
                        if (countInit.get() > 0) {
                            validateStartTime = new Date();
                        }
                    }

                    // 前置重复值校验
                    this.repeatDataValidate(batchData, importContext, countInit);

                    // 提交任务到线程池处理
                    this.submitTask(batchData, importContext, countInit);
                } catch (Throwable e) {
                    // 记录错误并中断主线程
                    LOGGER.error(e);
                    // A failure in any step of one round, including the duplicate check, is logged
                    // and written to the import log and interrupts the main thread. The loop then
                    // checks the stop and end flags again.
                    importStart.writeErrorLog(e);
                    this.interruptMainThread();
                } finally {
                    // 当所有的子线程完成，发送同步锁
                    if (this.syncLock != null && childThreadMonitor.get() == 0 && this.childThreadSemaphore.availablePermits() == workerMaxThread) {
                        super.putToOutQueue(this.syncLock);
                        this.syncLock = null;
                    }
                }
            }
            // 清理资源
            super.end(workerMaxThread);
        } catch (Throwable exception) {
            // Setup failures, such as building the form views or running beforeValidate, land
            // here, so both the loop and end() are skipped.
            LOGGER.error("DataValidateManager-call() error:", exception);
            importStart.writeErrorLog(exception);
            super.interruptMainThread();
        }
        importStart.getMonitor().addExpenseStatistics(this.getName(), System.currentTimeMillis() - start, true);
        return null;
    }

    /**
     * 初始化主实体及其关联实体的表单view
     */
    private Map<String, IFormView> initEntityAllFormView(DynamicObject tpl) {
        // Builds one form view per entity id: the template's main entity plus each related entity
        // under rentity.id. A related entity that repeats an id overwrites the earlier view, so
        // the map holds one view per distinct id; a main entity with two relations gives at most
        // three entries. The time spent is recorded under initEntityAllFormView.
        long start = System.currentTimeMillis();
        String mainEntityId = tpl.getString("entity.id");
        IFormView mainEntityFormView = HIESUtil.createEntityFormView(mainEntityId);
        DynamicObjectCollection entityrelation = tpl.getDynamicObjectCollection("entityrelation");
        // 以实体formid为key、表单view为值存入map
        Map<String, IFormView> formIdEntityFormViewMap = Maps.newHashMapWithExpectedSize(entityrelation.size() + 1);
        formIdEntityFormViewMap.put(mainEntityId, mainEntityFormView);
        for (DynamicObject child : entityrelation) {
            String formid = child.getString("rentity.id");
            IFormView entityFormView = HIESUtil.createEntityFormView(formid);
            formIdEntityFormViewMap.put(formid, entityFormView);
        }
        importStart.getMonitor().addExpenseStatistics("initEntityAllFormView", System.currentTimeMillis() - start, true);
        return formIdEntityFormViewMap;
    }

    /**
     * 校验前处理，初始化一些校验需要用到的一些数据
     */
    private void beforeValidate() {
        // Gathers, once per import, everything the validators need into dataValidateParams. This
        // covers required fields per entity, country area codes, per-form phone, email, date-range
        // and time-range controls, data-rule scripts and field-control rules, template default
        // values, base-data control flags, unique-key fields and number-field keys. It ends by
        // firing beforeInitValidator, so plugins can change handlers and switches before any batch
        // runs.
        ImportContext importContext = importStart.getImportContext();
        DynamicObject tplDy = importContext.getTpl();
        String importType = tplDy.getString("importtype");
        // For a delete template the field-control rules below are skipped; the same flag is passed
        // to DataValidateParams.
        boolean isDeleteTemplate = "delete".equals(importType);
        String mainEntity = tplDy.getString("entity.number");
        Map<String, Boolean> isBaseDataCtrlMap = new HashMap<>();
        DynamicObjectCollection fieldEntryCollection = tplDy.getDynamicObjectCollection("tpltreeentryentity");
        // 通过id获取模板字段行
        Map<Long, DynamicObject> idMap = fieldEntryCollection.stream()
                .collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (x1, x2) -> x2));
        // 封装一些后续需要用到的参数
        dataValidateParams = new DataValidateParams(isDeleteTemplate);
        dataValidateParams.setSerialModel(importContext.isSerialModel());
        dataValidateParams.setBaseDataContainer(new BaseDataContainer());
        dataValidateParams.setImportStart(importStart);
        dataValidateParams.setTpl(tplDy);
        dataValidateParams.setCellIndexOfEntities(importContext.getCellIndexOfEntities());
        dataValidateParams.setCellNameIndexOfEntities(importContext.getCellNameIndexOfEntities());

        Map<String, String> entityToNumberKey = Maps.newHashMapWithExpectedSize(16);
        Map<String, Map<String, IDataEntityProperty>> allFieldsOfEntities = Maps.newHashMapWithExpectedSize(16);

        // 获取主实体元数据
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(mainEntity);
        Map<String, EntityType> allEntities = mainType.getAllEntities();
        //获取number属性
        this.getNumberProp(mainEntity, entityToNumberKey, mainType);
        // The primary key gets a localized display name and is added to the main entity's field
        // map under its own name, so validators can look it up and report it like any other field.
        DynamicProperty primaryKey = (DynamicProperty) mainType.getPrimaryKey();
        primaryKey.setDisplayName(new LocaleString(ResManager.loadKDString("内码", HiesCommonRes.EntityTreeServiceHelper_5.resId(), "hrmp-hies-common")));
        Map<String, IDataEntityProperty> allFields = mainType.getAllFields();
        allFields.put(primaryKey.getName(), primaryKey);
        allFieldsOfEntities.put(mainEntity, allFields);
        DynamicObjectCollection entityRelationCollection = tplDy.getDynamicObjectCollection("entityrelation");
        //获取number属性
        entityRelationCollection.forEach(dy -> {
            String entityId = dy.getString("rentity.number");
            MainEntityType realEntityType = EntityMetadataCache.getDataEntityType(entityId);
            this.getNumberProp(entityId, entityToNumberKey, realEntityType);
            allFieldsOfEntities.put(entityId, realEntityType.getAllFields());
        });
        // 获取所有实体必填字段
        Map<String, List<IDataEntityProperty>> entityToMustFillFields = fieldEntryCollection.stream()
                .filter(field -> field.getBoolean("isfield") && field.getBoolean("ismustinput") && field.getBoolean("isimport"))
                .collect(Collectors.groupingBy(dy -> dy.getString("childentity"), Collectors.mapping(field -> {
                    // Rows reaching this point are fields that are marked required and imported,
                    // grouped by childentity. A custom field becomes a new TextProp named after
                    // the row's fieldnumber, with its parent set by reflection to the entity named
                    // by the parent template row, when that row exists.
                    if (field.getBoolean("iscusfield")) {
                        TextProp textProp = new TextProp();
                        textProp.setName(field.getString("fieldnumber"));
                        if (idMap.get(field.getLong("pid")) != null) {
                            String parentFieldKey = idMap.get(field.getLong("pid")).getString("fieldnumber");
                            ReflectUtil.setFieldValue(textProp, "_parent", allEntities.get(parentFieldKey));
                        }
                        return textProp;
                    }
                    // A normal field is looked up in its entity's field map. The result is null
                    // when the entity or the field is unknown, and those nulls stay in the list;
                    // the code-rule step below skips them through Objects::nonNull.
                    return allFieldsOfEntities.getOrDefault(field.getString("childentity"), new HashMap<>()).get(field.getString("fieldnumber"));
                }, Collectors.toList())));

        // For an entity with an available code rule, its code field is taken out of the required
        // list, so a row without a number is not reported as missing one. The code field is the
        // number property, the bill-number field or "number". Only the first matching entry is
        // removed.
        entityToMustFillFields.forEach((entityNumber, value) -> {
            boolean hasAvailableCodeRule = ImportUtil.hasAvailableCodeRule(entityNumber);
            if (hasAvailableCodeRule) {
                String number = entityToNumberKey.getOrDefault(entityNumber, "number");
                Optional<IDataEntityProperty> optional = value.stream()
                        .filter(Objects::nonNull)
                        .filter(prop -> number.equals(prop.getName()))
                        .findFirst();
                optional.ifPresent(value::remove);
            }
        });

        dataValidateParams.setEntity2MustFillInFields(entityToMustFillFields);

        // 获取国家地区码
        dataValidateParams.setCountryToAreaCode(ImportServiceHelper.getCountries());

        // 获取字段需要电话或邮箱校验的控件和时间区间控件
        Map<String, IFormView> formIdEntityFormViewMap = importContext.getFormIdEntityFormViewMap();
        // For each form view, walks its root controls once. Under that form id it records which
        // fields need phone or email format checks, which are date or time ranges, and the period
        // marks. The field control metadata comes from ExcelStyleUtil for the same form id.
        formIdEntityFormViewMap.forEach((key, value) -> {
            List<String> allTelephoneControls = new ArrayList<>();
            List<String> allEmailControls = new ArrayList<>();
            Map<String, String> allDateRangeControls = new HashMap<>();
            Map<String, String> allTimeRangeControls = new HashMap<>();
            Map<String, String> marks = new HashMap<>();
            Map<String, ControlAp<?>> fieldApMap = ExcelStyleUtil.getFieldControlApMap(key);
            List<Control> contains = ((FormRoot) formIdEntityFormViewMap.get(key).getRootControl()).getItems();
            ValidatorUtils.getControlsFromContains(contains, allTelephoneControls, allEmailControls,
                    allDateRangeControls, allTimeRangeControls, fieldApMap, marks, key);
            // 电话格式
            dataValidateParams.setNeedFormatTelFields(key, allTelephoneControls);
            // 邮箱格式
            dataValidateParams.setNeedFormatEmailFields(key, allEmailControls);
            // 日期区间控件
            dataValidateParams.setDateRangeFields(key, allDateRangeControls);
            // 时间区间控件
            dataValidateParams.setTimeRangeFields(key, allTimeRangeControls);
            // 期间控件标记
            dataValidateParams.setMarksMap(key, marks);
        });

        // 获取数据规则参数
        String permissionStatus = DataValidateServiceHelper.getPermissionStatus(importType);
        // Table rows are entity ids and columns are permission keys. The columns are the status
        // from getPermissionStatus(importType) and, for updateandnew imports, the extra fixed key
        // added by putDataRuleScript.
        Table<String, String, BOSExpression> entityToDataRuleScript = HashBasedTable.create();
        String mainFormId = importStart.getImportContext().getMainFormId();
        String bizAppId = PermissionUtil.getPermAppIdPkid(importContext.getAppId(), mainFormId, true);
        putDataRuleScript(importType, permissionStatus, entityToDataRuleScript, mainFormId, bizAppId);
        // Field-control rules are loaded only when rows are written, never for delete templates.
        if (!isDeleteTemplate) {
            putFieldControlRules(mainFormId, bizAppId);
        }
        // Each related entity gets its own script and field-control rules. The app id is resolved
        // from the import's app and main form in the same way as for the main entity.
        entityRelationCollection.forEach(dy -> {
            String entityId = dy.getString("rentity.number");
            String relBizAppId = PermissionUtil.getPermAppIdPkid(importContext.getAppId(), mainFormId, true);
            putDataRuleScript(importType, permissionStatus, entityToDataRuleScript, entityId, relBizAppId);
            if (!isDeleteTemplate) {
                putFieldControlRules(entityId, relBizAppId);
            }
        });
        dataValidateParams.setEntity2DataRuleScript(entityToDataRuleScript);

        // 模板字段设置了默认值之后需要进行校验
        dataValidateParams.setTplFieldDefValue(getTplFieldDefValue(tplDy));

        // 获取各实体是否受基础资料管控
        isBaseDataCtrlMap.put(mainEntity, BaseDataServiceHelper.checkBaseDataCtrl(mainEntity));
        // Base-data control flags are keyed by entity number, for the main entity and each related
        // entity.
        DynamicObjectCollection entityRelation = tplDy.getDynamicObjectCollection("entityrelation");
        for (DynamicObject dynamicObject : entityRelation) {
            String relationEntityNum = dynamicObject.getString("rentity.number");
            isBaseDataCtrlMap.put(relationEntityNum, BaseDataServiceHelper.checkBaseDataCtrl(relationEntityNum));
        }

        // 批量检查唯一值使用entityNum与fieldName封装参数
        dataValidateParams.setUniqueKeyFieldsMap(getUniqueKeyFieldsMap());

        // 各实体的基础资料管控标识
        dataValidateParams.setIsBaseDataCtrlMap(isBaseDataCtrlMap);
        // 各实体的编码字段标识
        dataValidateParams.setEntityToNumberKey(entityToNumberKey);

        // Seeds the event with the current handlers and switches, then reads every value back
        // after the plugins run. A plugin can therefore add or replace handlers, turn off
        // operation validation, choose the validator after which failed bills are dropped, and
        // change the fields to skip. On the first call customValidateHandlers is null, so the
        // event starts from its own collection.
        BeforeInitValidatorEventArgs args = new BeforeInitValidatorEventArgs(importStart.getImportContext());
        if (customValidateHandlers != null) {
            args.getAbstractValidateHandler().addAll(customValidateHandlers);
        }
        args.setDisableOPValidator(disableOPValidator);
        args.setDisableNextValidator(disableNextValidator);
        args.setIgnoreValidateField(dataValidateParams.getIgnoreValidateField());
        HRImpPluginEngine.fireImptPluginEvent(importStart, "beforeInitValidator", args);
        this.customValidateHandlers = args.getAbstractValidateHandler();
        this.disableOPValidator = args.getDisableOPValidator();
        this.disableNextValidator = args.getDisableNextValidator();
        dataValidateParams.setIgnoreValidateField(args.getIgnoreValidateField());
    }

    /**
     * 获取实体number字段标识
     */
    private void getNumberProp(String mainEntity, Map<String, String> entityToNumberKey, MainEntityType mainType) {
        // Chooses the field that holds an entity's code: the number property for base data, the
        // bill-number field for bills, and the literal "number" for any other entity type. The
        // result is keyed by entity number and used when dropping code-rule fields from the
        // required list.
        if (mainType instanceof BasedataEntityType) {
            entityToNumberKey.put(mainEntity, ((BasedataEntityType) mainType).getNumberProperty());
        } else if (mainType instanceof BillEntityType) {
            entityToNumberKey.put(mainEntity, ((BillEntityType) mainType).getBillNo());
        } else {
            entityToNumberKey.put(mainEntity, "number");
        }
    }

    /**
     * 设置数据规则字段
     */
    private void putDataRuleScript(String importType, String permissionStatus, Table<String, String, BOSExpression> entityToDataRuleScript, String entityFormId, String appId) {
        // Stores the entity's data-rule script under the permission status. For updateandnew
        // imports, a second script is fetched and stored in the same row under the fixed key.
        // Calling again for the same entity and key replaces the earlier script.
        BOSExpression bosExpression = PermissionUtil.getDataRuleScript(permissionStatus, entityFormId, appId);
        entityToDataRuleScript.put(entityFormId, permissionStatus, bosExpression);
        if (importType.equalsIgnoreCase("updateandnew")){
            //保存类型为更新和新增时需要获取新增权限
            // 新增权限内码
            bosExpression = PermissionUtil.getDataRuleScript("4715a0df000000ac", entityFormId, appId);
            entityToDataRuleScript.put(entityFormId, "4715a0df000000ac", bosExpression);
        }
    }

    /**
     * Loads the field-control rule set for this app and entity and stores it per entity. A null
     * set stores nothing, so that entity then has no entry in the map.
     */
    private void putFieldControlRules(String entityFormId, String bizAppId) {
        Set<String> nonFieldPermSet = PermissionUtil.getFieldControlRules(bizAppId, entityFormId);
        LOGGER.info("DataValidateManager_getFieldControlRules(),appId:{},entityFormId:{},nonFieldPermSet:{}", bizAppId, entityFormId, nonFieldPermSet);
        if (nonFieldPermSet != null) {
            dataValidateParams.setNonFieldPermMap(entityFormId, nonFieldPermSet);
        }
    }

    /**
     * 判断当前校验线程是否达到最大线程数
     */
    private boolean canSubmitTask() {
        // Asks the suggester to recompute first, then allows a new task only while the active
        // child count is below the suggestion. For example, with 3 suggested and 3 tasks running,
        // it returns false after a 500 ms sleep, and the caller loops and asks again. An interrupt
        // during the sleep is only logged, and the method still returns false.
        suggester.runDataFlowSuggest();
        if (suggester.getSuggestThreads() <= childThreadMonitor.get()) {
            try {
                TimeUnit.MILLISECONDS.sleep(500L);
            } catch (InterruptedException e) {
                LOGGER.error(e);
            }
            return false;
        }
        return true;
    }

    /**
     * 前置重复值校验
     */
    private void repeatDataValidate(List<ImportBillData> batchData, ImportContext importContext, AtomicInteger countInit) {
        // Skipped only when the context's disable flag is exactly Boolean.TRUE; any other value,
        // including null, runs the check. The validator may shrink the batch, and the drop in
        // count is booked as finished: 10 counted before and 7 after adds 3. countInit itself is
        // not changed, so the task later still adds the pre-check count to the validated total.
        Object disableRepeatDataValidator = importContext.getDisableRepeatDataValidator();
        if (!Boolean.TRUE.equals(disableRepeatDataValidator)) {
            repeatDataValidator.validate(batchData, importContext.getImportLog());

            AtomicInteger afterRepeatDataValidatorcount = new AtomicInteger();
            batchData.forEach(item -> {
                afterRepeatDataValidatorcount.getAndAdd(ImportUtil.statisticsBillCount(item, importContext.isEnableRowStatistics()));
            });
            importContext.addFinishedBillCount(countInit.get() - afterRepeatDataValidatorcount.get());
        }
    }

    /**
     * 提交任务至线程池，子线程执行数据校验逻辑
     */
    private void submitTask(List<ImportBillData> batchData, ImportContext importContext, AtomicInteger countInit) {
        // Runs one batch on the pool with a timeout. Inside the task, the active counter is raised
        // first. In finally, it is lowered again and a child permit is released, which is what
        // call watches before sending a pending sync marker. Reference base-data caching is turned
        // off for the task. On any failure, every bill of the batch is written as an exception row
        // log, its count is booked as finished, and nothing is pushed.
        String taskName = this.getClass().getSimpleName() + "_task";
        super.submitWithTimeOut(() -> {
            long start = System.currentTimeMillis();
            CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
            AtomicInteger beforeDataValidatorCount = new AtomicInteger();
            try {
                childThreadMonitor.getAndIncrement();
                MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
                batchData.forEach(item -> {
                    // This count is taken after the duplicate check, so a failing batch books only
                    // the bills that actually reached the task.
                    beforeDataValidatorCount.getAndAdd(ImportUtil.statisticsBillCount(item, importContext.isEnableRowStatistics()));
                });
                // 1，执行数据校验，包括值的正确性，重复性等校验。
                List<ImportBillData> billDataList = this.handleBatchData(batchData);
                // 2，执行下游逻辑处理并将数据推送至队列。
                this.validatePutToOutQueue(billDataList);
            } catch (final Throwable e) {
                LOGGER.error("DataValidateManager-processInNormalModel(),error:", e);
                importStart.writeErrorLog(e);
                ImportUtil.writeExceptionRowLog(batchData, importStart, e);
                importContext.addFinishedBillCount(beforeDataValidatorCount.get());
                return null;
            } finally {
                // Always adds the count taken before the duplicate check, whether the batch
                // passed, failed or threw.
                importStart.getImportContext().addFinishedValidateBillCount(countInit.get());
                long spense = System.currentTimeMillis() - start;
                importStart.getMonitor().addExpenseStatistics(taskName, spense, false);
                childThreadMonitor.getAndDecrement();
                childThreadSemaphore.release();

            }
            return null;
        });
    }

    /**
     * 1，执行数据校验，包括值的正确性，重复性等校验。
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected synchronized List<ImportBillData> handleBatchData(List<ImportBillData> billDataList) throws Throwable {
        // Runs every validator over one batch. Slots come from ValidatorEnum sorted by getOrder.
        // Each slot may have a built-in handler created by reflection from its class name, plus
        // plugin handlers for that slot. After any handler flagged with disableNextValidate, the
        // working list is replaced by a filtered one, so the returned list can be shorter than the
        // input. billCount keeps the input size for the comparison at the end.
        int billCount = billDataList.size();
        // 清除无效字段
        ValidatorUtils.clearInvalidFiled(dataValidateParams.getTpl(), billDataList);
        // 调用插件事件：导入校验前beforeValidate
        BeforeValidateEventArgs beforeValidateEventArgs = new BeforeValidateEventArgs(importStart.getImportContext(), billDataList);
        HRImpPluginEngine.fireImptPluginEvent(importStart, "beforeValidate", beforeValidateEventArgs);
        // These four maps come from the beforeValidate plugin for this batch. They overwrite the
        // values the previous batch left in the shared params.
        dataValidateParams.setF7ExtFieldUseKeyMap(beforeValidateEventArgs.getF7ExtFieldUseKeyMap());
        dataValidateParams.setF7ExtUniqueValMap(beforeValidateEventArgs.getF7ExtUniqueValMap());
        dataValidateParams.setF7ExtUniqueValFieldMap(beforeValidateEventArgs.getF7ExtUniqueValFieldMap());
        dataValidateParams.setEntityExtUniqueValMap(beforeValidateEventArgs.getEntityExtUniqueValMap());
        // F7 extension markers are applied only when both the unique-value map and the use-key map
        // are non-empty. This is also why getF7ExtFieldUseKeyMap can read its map without a null
        // check.
        if (MapUtils.isNotEmpty(dataValidateParams.getF7ExtUniqueValMap()) && MapUtils.isNotEmpty(dataValidateParams.getF7ExtFieldUseKeyMap())) {
            this.dealExtMultiBdField(billDataList);
        }
        // 根据导入顺序枚举，进行排序
        List<ValidatorEnum> toSort = Lists.newArrayList(ValidatorEnum.values());
        toSort.sort(Comparator.comparing(ValidatorEnum::getOrder));
        // One set per batch. Rows that a FormatValidator reports as failed are added after it
        // runs, and every ExistsValidator in this batch receives the set as filled so far.
        AtomicReference<Set<Integer>> formatFailedRowIndex = new AtomicReference<>();// 格式校验失败的行，供存在性校验使用
        formatFailedRowIndex.set(new HashSet<>());
        // 依次执行排序后的校验逻辑
        for (ValidatorEnum validator : toSort) {
            AbstractValidateHandler validateHandler = null;
            List<AbstractValidateHandler> list = new LinkedList<>();
            // A slot with a blank class name has no built-in handler and runs only plugin
            // handlers, if there are any.
            if (!HRStringUtils.isBlank(validator.getClassName())) {
                Class<?> validatorClass = Class.forName(validator.getClassName());
                validateHandler = (AbstractValidateHandler) validatorClass.newInstance();
                // The built-in handler of the slot chosen in beforeInitValidator is flagged, so
                // the bill list is filtered right after it runs.
                if (validator == disableNextValidator) {
                    validateHandler.setDisableNextValidate(true);
                }
            }
            if (customValidateHandlers != null && customValidateHandlers.get(validator) != null) {
                List<AbstractValidateHandler> tempList = (List) customValidateHandlers.get(validator);
                // If any plugin handler in the slot is REPLACE or IGNORE, the built-in handler
                // stays in the list but is disabled through setEnable(false). Otherwise it stays
                // enabled and runs alongside the plugin handlers.
                boolean has = tempList.stream().anyMatch(x -> x.getValidatorOrderEnum() == ValidatorOrderEnum.REPLACE || x.getValidatorOrderEnum() == ValidatorOrderEnum.IGNORE);
                if (validateHandler != null) {
                    ((InnerValidateHandler) validateHandler).setEnable(!has);
                    list.add(validateHandler);
                }
                list.addAll(tempList);
                // A plugin handler without an order stops the whole batch. This check runs before
                // the sort, which compares these values.
                tempList.forEach(x -> {
                    if (x.getValidatorOrderEnum() == null) {
                        throw new KDBizException(new ErrorCode("999", "customValidator ValidatorOrderEnum can't return null."));
                    }
                });
                // Handlers, the built-in one included, are ordered by the declaration order of
                // their ValidatorOrderEnum value. The built-in handler's own order value decides
                // where it sits among the plugin handlers.
                list.sort(Comparator.comparing(AbstractValidateHandler::getValidatorOrderEnum));
            } else if (validateHandler != null) {
                list.add(validateHandler);
            }
            for (AbstractValidateHandler validatorTemp : list) {
                // Once the import is stopped, the remaining handlers are skipped without timing,
                // but the loop over slots still runs to the end.
                if (importStart.isStoped()) {
                    continue;
                }
                long start = System.currentTimeMillis();
                // Built-in handlers are always called with the shared params, whatever setEnable
                // was given; how a disabled one behaves is up to the handler itself.
                if (validatorTemp instanceof InnerValidateHandler) {
                    InnerValidateHandler handler = (InnerValidateHandler) validatorTemp;
                    handler.setCustomParams(dataValidateParams);
                    if (validatorTemp instanceof ExistsValidator) {
                        ExistsValidator existsValidator = (ExistsValidator) validatorTemp;
                        existsValidator.setFormatFailedRowIndex(formatFailedRowIndex.get());
                    }
                    validatorTemp.validate(billDataList, importStart.getImportContext().getImportLog());
                    if (validatorTemp instanceof FormatValidator) {
                        FormatValidator formatValidator = (FormatValidator) validatorTemp;
                        formatFailedRowIndex.get().addAll(formatValidator.getFailedRowIndex());
                    }
                } else if (validatorTemp.getValidatorOrderEnum() != ValidatorOrderEnum.IGNORE) {
                    validatorTemp.validate(billDataList, importStart.getImportContext().getImportLog());
                }
                long spense = System.currentTimeMillis() - start;
                String simpleName = validatorTemp.getClass().getSimpleName();
                importStart.getMonitor().addExpenseStatistics(simpleName, spense, false);
                // After a handler flagged this way, bills with row errors are removed and counted
                // as finished by getPassedBillData, so later handlers never see them.
                if (validatorTemp.isDisableNextValidate()) {
                    billDataList = getPassedBillData(billDataList, importStart.getImportContext());
                }
            }
        }
        // A non-zero difference means bills were dropped between handlers. The logged number is
        // the new size minus the original: 100 in and 95 out logs -5.
        if (billDataList.size() != billCount) {
            LOGGER.warn("校验环节存在数据丢失，数量:{}", billDataList.size() - billCount);
        }
        return billDataList;
    }

    /**
     * 2，执行下游逻辑处理并将数据推送至队列。
     */
    protected void validatePutToOutQueue(List<ImportBillData> dataList) {
        // Second stage of a task. Plugins see the validated list first, then the shared base-data
        // container is published to the context, failed bills are removed, and the rest are pushed
        // on.
        ImportContext importContext = this.getImportStart().getImportContext();
        // 导入校验后afterValidate
        AfterValidateEventArgs args = new AfterValidateEventArgs(importContext, dataList);
        HRImpPluginEngine.fireImptPluginEvent(importStart, "afterValidate", args);
        importContext.setBaseDataContainer(dataValidateParams.getBaseDataContainer());
        // 3，过滤掉存在错误行的单据，其余传递至下一队列
        List<ImportBillData> passedBillDatas = this.getPassedBillData(dataList, importContext);
        if (passedBillDatas.size() > 0) {
            // 串行模型下执行操作校验
            if (importContext.isSerialModel() && !importContext.issMPartInstore() && importContext.getCustomInstoreParam() == null && !disableOPValidator) {
                OPValidatorManager.dealOPValidate(passedBillDatas, importStart, dataValidateParams);
                passedBillDatas = getPassedBillData(passedBillDatas, importContext);
            }
            // An empty list is never pushed, and the success count covers only bills actually put
            // on the queue.
            super.putToOutQueue(passedBillDatas);
            passedBillDatas.forEach(item -> {
                int count = ImportUtil.statisticsBillCount(item, importStart.getImportContext().isEnableRowStatistics());
                importStart.getImportContext().addSuccessedValidateBillCount(count);
            });
        }
    }

    /**
     * 过滤出没有校验报错的单据
     */
    private List<ImportBillData> getPassedBillData(List<ImportBillData> dataList, ImportContext importContext) {
        // Keeps a bill when none of its sheet's error rows falls inside its row range, both ends
        // inclusive. A bill covering rows 5 to 8 is dropped for an error on row 7 or row 8 but
        // kept for one on row 9. Every bill, kept or dropped, has its base-data JSON cleared.
        // Dropped bills are counted as finished, and when the context needs related instore, their
        // link values are recorded. A bill dropped once is absent from later lists, so it is
        // counted only once.
        ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> rowErrors = importContext.getImportLog().getRowErrors();
        List<ImportBillData> collect = dataList.stream().filter(billData -> {
            // 清除json中baseData相关数据
            billData.clearBaseDataJson();
            ConcurrentHashMap<Integer, ImportRowErrorLog> errLogMap = rowErrors.get(billData.getSheetName());
            // 校验下当前单据行号是否有错误行
            if (errLogMap != null) {
                Enumeration<Integer> keys = errLogMap.keys();
                while (keys.hasMoreElements()) {
                    Integer row = keys.nextElement();
                    if (billData.getStartIndex() <= row && billData.getEndIndex() >= row) {
                        if (importContext.isNeedRelationInStoreForMEMS()) {
                            this.addEntityFailedValue(billData);
                        }
                        //处理统计数据
                        importContext.addFinishedBillCount(ImportUtil.statisticsBillCount(billData, importStart.getImportContext().isEnableRowStatistics()));
                        return false;
                    }
                }
            }
            return true;
        }).collect(Collectors.toList());

        return collect;
    }


    /**
     * 存储校验失败单据的关联字段值
     */
    @ExcludeFromJacocoGeneratedReport
    @SuppressWarnings("unchecked")
    private void addEntityFailedValue(ImportBillData billData) {
        // Records, per sheet, the link-field values of a bill that failed, using the map's keys as
        // a set with a fresh placeholder object as each value. The fields come from the context's
        // relation-field setting for the bill's entity, as a comma list. For the template's main
        // entity every listed field is read; for any other entity, only the first. Null values are
        // not stored, and nothing is stored when no relation field is set.
        ConcurrentHashMap<String, Map<Object, Object>> fieldVaues = dataValidateParams.getBaseDataContainer().getValidateFailedBillDataFieldVaues();
        Map<Object, Object> fieldValueMap = fieldVaues.computeIfAbsent(billData.getSheetName(), val -> new ConcurrentHashMap<Object, Object>(16));
        String mainEntityId = importStart.getImportContext().getTpl().getString("entity.id");
        String field = importStart.getImportContext().getEntityRelationField().get(billData.getMainEntityId());
        if (HRStringUtils.isNotEmpty(field)) {
            String[] split = HRStringUtils.split(field, true, ',');
            JSONObject obj = billData.getData().getJSONObject(billData.getMainEntityId());
            if (mainEntityId.equalsIgnoreCase(billData.getMainEntityId())) {
                for (String fd : split) {
                    Object fieldValue = ImportUtil.getBillDataValue(fd, obj);
                    if (fieldValue != null) {
                        fieldValueMap.put(fieldValue, new Object());
                    }
                }
            } else {
                Object fieldValue = ImportUtil.getBillDataValue(split[0], obj);
                if (fieldValue != null) {
                    fieldValueMap.put(fieldValue, new Object());
                }
            }
        }
    }

    /**
     * 返回各实体的唯一值字段列表
     */
    private Map<String, List<String>> getUniqueKeyFieldsMap() {
        // Turns each entity's comma-separated unique-value setting into a list under the same
        // entity id, for example "number,name" becomes [number, name].
        ImportContext importContext = importStart.getImportContext();
        Map<String, List<String>> uniqueKeyFieldsMap = Maps.newHashMapWithExpectedSize(importContext.getEntityIdToUniqueValMap().size());

        for (Map.Entry<String, String> next : importContext.getEntityIdToUniqueValMap().entrySet()) {
            String[] split = HRStringUtils.split(next.getValue(), true, ',');
            uniqueKeyFieldsMap.put(next.getKey(), MethodUtil.arrayToList(split));
        }
        return uniqueKeyFieldsMap;
    }

    /**
     * 模板字段设置默认值之后，需要重新进行格式校验
     */
    @ExcludeFromJacocoGeneratedReport
    private JSONObject getTplFieldDefValue(DynamicObject tpl) {
        // Collects default values for template fields that are not imported, not custom and have a
        // default set. The result is nested: childentity, then the entity named by the parent
        // template row (or the childentity when there is none), then field number to converted
        // value. Field types come only from the main entity's field map, so a field not found
        // there is stored as its raw text.
        JSONObject result = new JSONObject();
        DynamicObjectCollection templateEntry = tpl.getDynamicObjectCollection("tpltreeentryentity");
        // 非字段节点的id到实体标识的映射
        Map<Long, String> idToEntity = templateEntry.stream()
                .filter(dy -> !dy.getBoolean("isfield"))
                .collect(Collectors.toMap(dy1 -> dy1.getLong("id"), dy2 -> dy2.getString("fieldnumber"), (x1, x2) -> x1));
        // 仅获取未导入、非自定义且设置了默认值的字段
        Map<String, List<DynamicObject>> entityToFields = templateEntry.stream()
                .filter(dy -> !dy.getBoolean("isimport") && !dy.getBoolean("iscusfield") && HRStringUtils.isNotBlank(dy.getString("defvalprop")))
                .collect(Collectors.groupingBy(item -> item.getString("childentity"), Collectors.toList()));
        // When no field qualifies, the result is an empty object.
        if (entityToFields.size() == 0) {
            return result;
        }
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(tpl.getString("entity.number"));
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        for (Map.Entry<String, List<DynamicObject>> entry : entityToFields.entrySet()) {
            String entityKey = entry.getKey();
            // Each childentity appears only once in the grouping, so this always starts a fresh
            // object.
            JSONObject map = (JSONObject) result.getOrDefault(entityKey, new JSONObject());
            entry.getValue().forEach(dy -> {
                // A pid pointing to a non-field template node files the value under that node's
                // fieldnumber; otherwise it goes under the childentity.
                String entityKeyTemp = idToEntity.get(dy.getLong("pid"));
                if (HRStringUtils.isBlank(entityKeyTemp)) {
                    entityKeyTemp = entityKey;
                }
                // getOrDefault does not insert, which is why mapTemp is put back into map after
                // the conversion.
                JSONObject mapTemp = (JSONObject) map.getOrDefault(entityKeyTemp, new JSONObject());
                String fieldNumber = dy.getString("fieldnumber");
                String defVal = dy.getString("defvalprop");
                IDataEntityProperty property = allFields.get(fieldNumber);
                // 按字段类型转换默认值
                if (defVal.contains("$dynamicFlag_")) {
                    // 动态取值
                    mapTemp.put(fieldNumber, defVal);
                } else if (property instanceof LongProp || property instanceof BigIntProp) {
                    // Numeric defaults are parsed by field type. Text that does not parse throws
                    // NumberFormatException out of this method and so out of beforeValidate.
                    // Values containing $dynamicFlag_ are kept as raw text before any parsing.
                    mapTemp.put(fieldNumber, Long.valueOf(defVal));
                } else if (property instanceof IntegerProp) {
                    mapTemp.put(fieldNumber, Integer.valueOf(defVal));
                } else if (property instanceof DecimalProp) {
                    mapTemp.put(fieldNumber, new BigDecimal(defVal));
                } else if (property instanceof MuliLangTextProp) {
                    mapTemp.put(fieldNumber, JSONObject.parseObject(defVal));
                } else if (property instanceof DateTimeProp) {
                    // DateTime defaults are epoch milliseconds, so "0" gives 1970-01-01 00:00:00
                    // UTC.
                    mapTemp.put(fieldNumber, new Timestamp(Long.parseLong(defVal)));
                } else if (property instanceof TimeProp) {
                    // Time defaults are seconds of the day, so "3600" gives 01:00.
                    mapTemp.put(fieldNumber, LocalTime.ofSecondOfDay(Long.parseLong(defVal)));
                } else if (property instanceof MulComboProp) {
                    // 多选下拉
                    StringBuilder stringBuilder = new StringBuilder();
                    // Each comma-separated value is swapped for its matching item's localized
                    // name, joined with a trailing comma: "A,B" gives "NameA,NameB,". Values with
                    // no matching item are left out.
                    String[] split = defVal.split(",");
                    for (String key : split) {
                        ((ComboProp) property).getComboItems().forEach(valueMapItem -> {
                            if (valueMapItem.getValue().equals(key)) {
                                stringBuilder.append(valueMapItem.getName().getLocaleValue()).append(",");
                            }
                        });
                    }
                    mapTemp.put(fieldNumber, stringBuilder.toString());
                } else if (property instanceof ComboProp) {
                    // 普通下拉
                    ((ComboProp) property).getComboItems().forEach(valueMapItem -> {
                        // Stores the localized name of the matching item. If no item matches, the
                        // field gets no entry at all.
                        if (valueMapItem.getValue().equals(defVal)) {
                            mapTemp.put(fieldNumber, valueMapItem.getName().getLocaleValue());
                        }
                    });
                } else if (property instanceof BasedataProp) {
                    JSONObject jsonObject = new JSONObject();
                    String basedataId = ((BasedataProp) property).getBaseEntityId();
                    HRBaseServiceHelper helper = new HRBaseServiceHelper(basedataId);
                    DynamicObject singleDy = null;
                    String realNumber;
                    String realName;
                    // id starts as the raw text and becomes a Long when it parses. A numeric
                    // default therefore loads by Long id, and anything else loads by the text
                    // itself.
                    Object id = defVal;
                    try {
                        // 优先按Long内码加载，非数字时按原值加载
                        id = Long.parseLong(defVal);
                        singleDy = helper.loadSingle(id);
                    } catch (NumberFormatException e) {
                        singleDy = helper.loadSingle(id);
                    }
                    // Number and name are filled only when the record loads. The id is written
                    // either way, so a missing record still yields an object holding just the id.
                    if (singleDy != null) {
                        // IQueryProp fields take their name and number property keys from
                        // HRPersonUtil for the base entity. Other fields take them from the
                        // context map, keyed by childentity and field name.
                        if (property instanceof IQueryProp) {
                            Map<String, Object> hrPersonMainProp = HRPersonUtil.getHRPersonMainProp(basedataId);
                            realName = (String) hrPersonMainProp.get("name");
                            realNumber = (String) hrPersonMainProp.get("number");
                        } else {
                            Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName = importStart.getImportContext().getEntityBdFieldMainPropName();
                            Map<String, Object> bdFieldMainPropName = entityBdFieldMainPropName.get(entityKey).get(property.getName());
                            realNumber = (String) bdFieldMainPropName.get("number");
                            realName = (String) bdFieldMainPropName.get("name");
                        }
                        jsonObject.put("number", singleDy.getString(realNumber));
                        jsonObject.put("name", singleDy.getString(realName));
                        jsonObject.put("$basedataentity", basedataId);
                        jsonObject.put("$basedataBelongEntity", entityKey);
                        // BasedataContainer添加基础资料内码缓存。
                        int count = dataValidateParams.getBaseDataContainer().addBaseDataDy(entityKey, basedataId, property.getName(), singleDy.getString(realNumber), Collections.singletonList(singleDy));
                        // Loaded records are added to the shared base-data container for
                        // validators to reuse, and the count it returns is reported to the
                        // monitor.
                        importStart.getMonitor().addTotalCachedCount("BasedataTable", count);
                    }
                    jsonObject.put("id", id);
                    mapTemp.put(fieldNumber, jsonObject);
                } else if (property instanceof MulBasedataProp) {
                    JSONArray jsonArray = new JSONArray();
                    // Each comma-separated id becomes one array element, converted to a Long when
                    // the base entity's primary key is a LongProp; "1,2" loads records 1 and 2.
                    Object[] split = (Object[]) ConvertUtils.convert(defVal.split(","), Object.class);
                    String basedataId = ((MulBasedataProp) property).getBaseEntityId();
                    ISimpleProperty primaryKey = ((MulBasedataProp) property).getComplexType().getPrimaryKey();
                    if (primaryKey instanceof LongProp) {
                        for (int i = 0; i < split.length; i++) {
                            split[i] = Long.parseLong(split[i].toString());
                        }
                    }
                    DynamicObject[] dynamicObjects = new HRBaseServiceHelper(basedataId).loadDynamicObjectArray(split);
                    // Only records that load are added, each using the same property-key rule as
                    // the single base-data case. The array is stored even when it is empty.
                    if (dynamicObjects != null) {
                        Arrays.stream(dynamicObjects).forEach(dynamicObject -> {
                            String realNumber;
                            String realName;
                            if (property instanceof IQueryProp) {
                                Map<String, Object> hrPersonMainProp = HRPersonUtil.getHRPersonMainProp(basedataId);
                                realName = (String) hrPersonMainProp.get("name");
                                realNumber = (String) hrPersonMainProp.get("number");
                            } else {
                                Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName = importStart.getImportContext().getEntityBdFieldMainPropName();
                                Map<String, Object> bdFieldMainPropName = entityBdFieldMainPropName.get(entityKey).get(property.getName());
                                realNumber = (String) bdFieldMainPropName.get("number");
                                realName = (String) bdFieldMainPropName.get("name");
                            }
                            JSONObject jsonObject1 = new JSONObject();
                            jsonObject1.put("number", dynamicObject.getString(realNumber));
                            jsonObject1.put("name", dynamicObject.getString(realName));
                            jsonObject1.put("$basedataentity", basedataId);
                            jsonObject1.put("$basedataBelongEntity", entityKey);
                            jsonObject1.put("id", dynamicObject.get("id"));
                            jsonArray.add(jsonObject1);
                            // BasedataContainer添加基础资料内码缓存。
                            int count = dataValidateParams.getBaseDataContainer().addBaseDataDy(entityKey, basedataId, property.getName(), dynamicObject.getString(realNumber), Collections.singletonList(dynamicObject));
                            importStart.getMonitor().addTotalCachedCount("BasedataTable", count);
                        });
                    }
                    mapTemp.put(fieldNumber, jsonArray);
                } else {
                    // Every other type, including plain text and a field not found in the main
                    // entity, keeps the default text as it is.
                    mapTemp.put(fieldNumber, defVal);
                }
                // 设置默认值后需要重新塞
                map.put(entityKeyTemp, mapTemp);
            });
            result.put(entityKey, map);
        }
        return result;
    }

    /**
     * 校验批次可根据客开定义进行调整
     */
    private int getFinallyValidateBatchSize() {
        // The base batch size is 1000. The setting "1/2" gives 500 and "2/3" gives (int)(1000 ×
        // 0.66) = 660; any other value, or none, keeps 1000.
        int size = 1000;
        String cusValidateBatchSize = importStart.getImportContext().getCusValidateBatchSize();
        if (HRStringUtils.isNotEmpty(cusValidateBatchSize)) {
            switch (cusValidateBatchSize) {
                case "1/2":
                    size = (int) (size * 0.5);
                    break;
                case "2/3":
                    size = (int) (size * 0.66);
                    break;
                default:
                    break;
            }
        }
        return size;
    }

    /**
     * 为单据数据中配置了扩展唯一标识的基础资料字段设置扩展标识
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void dealExtMultiBdField(List<ImportBillData> billDatas) {
        // Each bill's data maps an entity key to either one row object or an array of rows. Every
        // row is handed to changeF7JsonData with that entity's metadata, the context's base-data
        // property names and the template field settings.
        billDatas.forEach(billData -> {
            billData.getData().forEach((entityKey, value) -> {
                MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityKey);
                ImportContext importContext = getImportStart().getImportContext();
                Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName = importContext.getEntityBdFieldMainPropName();
                Map<String, Map<String, DynamicObject>> tplFieldConfig = importContext.getTplFieldConfig();
                if (value instanceof JSONArray) {
                    for (Object data : (JSONArray) value) {
                        this.changeF7JsonData(data, entityType, entityKey, entityBdFieldMainPropName, tplFieldConfig);
                    }
                } else {
                    this.changeF7JsonData(value, entityType, entityKey, entityBdFieldMainPropName, tplFieldConfig);
                }
            });
        });
    }

    /**
     * 处理需要扩展F7的数据.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void changeF7JsonData(Object rowJsonObj, MainEntityType entityType, String entityKey, Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName, Map<String, Map<String, DynamicObject>> tplFieldConfig) {
        // Checks every field of the entity but touches only base-data fields that have both
        // extension unique values and a use key configured. Multi base-data fields are passed to
        // ImportDataUtil for each row or entry row. Single base-data fields get $useExtKey set to
        // the use key on their value object. Fields inside an entry are found under the entry name
        // as an array of entry rows.
        for (IDataEntityProperty property : entityType.getAllFields().values()) {
            String[] extF7UniqueVal = this.getExtF7UniqueVal(entityKey, property.getName());
            String f7ExtFieldUseKey = this.getF7ExtFieldUseKeyMap(entityKey, property.getName());
            if (property instanceof IBasedataField && !ObjectUtils.isEmpty(extF7UniqueVal) && !HRStringUtils.isEmpty(f7ExtFieldUseKey)) {
                // Base-data property names are keyed first by entity type name and then by field
                // name.
                Map<String, Object> bdFieldMainPropName = entityBdFieldMainPropName.get(entityType.getName()).get(property.getName());
                String baseDataFormat = ImportUtil.getBaseDataFormat(entityType.getName(), property.getName(), tplFieldConfig, getImportStart().getImportContext().getExtF7Imptattrs());
                // dealExtMultiBdField passes either the row value itself or each element of a row
                // array, and both are read as a JSONObject here.
                JSONObject rowJson = (JSONObject) rowJsonObj;
                if (property instanceof MulBasedataProp) {
                    if (property.getParent() instanceof EntryType) {
                        JSONArray entryJson = rowJson.getJSONArray(property.getParent().getName());
                        // A missing or empty entry makes this continue move on to the next field,
                        // not the next entry row.
                        if (ObjectUtils.isEmpty(entryJson)) continue;
                        for (Object entryJsonObj : entryJson) {
                            JSONObject entryItemJson = (JSONObject) entryJsonObj;
                            JSONArray mulF7Json = entryItemJson.getJSONArray(property.getName());
                            ImportDataUtil.changeF7JsonDataForMultiBd(entryItemJson, mulF7Json, baseDataFormat, f7ExtFieldUseKey, property, bdFieldMainPropName);
                        }
                    } else {
                        JSONArray mulF7Json = rowJson.getJSONArray(property.getName());
                        ImportDataUtil.changeF7JsonDataForMultiBd(rowJson, mulF7Json, baseDataFormat, f7ExtFieldUseKey, property, bdFieldMainPropName);
                    }
                } else {
                    if (property.getParent() instanceof EntryType) {
                        JSONArray entryJson = rowJson.getJSONArray(property.getParent().getName());
                        if (ObjectUtils.isEmpty(entryJson)) continue;
                        for (Object entryJsonObj : entryJson) {
                            JSONObject entryItemJson = (JSONObject) entryJsonObj;
                            JSONObject f7Json = entryItemJson.getJSONObject(property.getName());
                            // Here continue skips only this entry row when its value object is
                            // empty.
                            if (ObjectUtils.isEmpty(f7Json)) continue;
                            f7Json.put("$useExtKey", f7ExtFieldUseKey);
                        }
                    } else {
                        JSONObject f7Json = rowJson.getJSONObject(property.getName());
                        // An empty value object at the top level skips the field.
                        if (ObjectUtils.isEmpty(f7Json)) continue;
                        f7Json.put("$useExtKey", f7ExtFieldUseKey);
                    }
                }
            }
        }
    }

    /**
     * 获取扩展字段唯一标识字段值
     *
     * @param entityNum  实体number
     * @param fieldNum   字段number
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    String[] getExtF7UniqueVal(String entityNum, String fieldNum) {
        // Looks up the extension unique-value text for the entity and field and splits it on
        // commas, so "a,b" gives [a, b]. Returns null when the whole map or the entity's entry is
        // empty.
        Map<String, Map<String, String>> f7UniqueValMap = dataValidateParams.getF7ExtUniqueValMap();
        if (ObjectUtils.isNotEmpty(f7UniqueValMap)) {
            Map<String, String> entityMap = f7UniqueValMap.get(entityNum);
            if (ObjectUtils.isNotEmpty(entityMap)) {
                return HRStringUtils.split(entityMap.get(fieldNum), true, ',');
            }
        }
        return null;
    }

    /**
     * 获取扩展字段使用唯一标识字段Key
     *
     * @param entityNum  实体number
     * @param fieldNum   字段number
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    String getF7ExtFieldUseKeyMap(String entityNum, String fieldNum) {
        // Returns the use key for the field, or null when the entity or the field has none; the
        // empty default map avoids looking up a field on a null entity map. The outer map itself
        // must be non-null, which handleBatchData checks before this path can run.
        Map<String, Map<String, String>> f7ExtFieldUseKeyMap = dataValidateParams.getF7ExtFieldUseKeyMap();
        return f7ExtFieldUseKeyMap.getOrDefault(entityNum, Maps.newHashMapWithExpectedSize(0)).get(fieldNum);
    }
}
