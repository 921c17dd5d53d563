/*
 * Holds the shared state of one import run: the template and its field configuration, file
 * locations, sheet-to-entity maps, feature switches, plugins, progress counters and stop flags,
 * all behind plain getters and setters. Counters that several workers touch are AtomicInteger
 * instances updated through the add methods. Stop flags and file paths are volatile, and several
 * per-entity maps are ConcurrentHashMap. Fields marked with both @JsonIgnore and
 * @JSONField(serialize = false), such as the request context, template object, form views,
 * plugins, log and base data container, are left out by both Jackson and fastjson, so JSON made
 * from an instance carries only the plain values.
 */
package kd.hr.impt.common.dto;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.hr.impt.common.plugin.CustomInstoreParam;
import kd.hr.impt.common.plugin.CustomPreSortParam;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.dto.BaseDataContainer;

/**
 * 导入上下文配置
 *
 */
public class ImportContext {

	/**
	 * 请求上下文
	 */
	@JsonIgnore
	@JSONField(serialize = false)
	private RequestContext rc;
	/**
	 * 是否恢复导入任务，默认为假
	 */
	private boolean isRecoveryTask = false;
	/**
	 * 模板主键
	 */
	private Long tplPkid;
	/**
	 * 导入模板
	 */
	@JsonIgnore
	@JSONField(serialize = false)
	private DynamicObject tpl;
	/**
	 * 模板字段配置
	 */
	@JsonIgnore
	@JSONField(serialize = false)
	private Map<String, Map<String, DynamicObject>> tplFieldConfig;

	/**
	 * 每个实体下的基础资料字段的主属性名称 Map<实体标识, Map<字段标识, Map<String, Object>>>
	 */
	Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName;
	/**
	 * 系统参数
	 */
	@JsonIgnore
	@JSONField(serialize = false)
	private DynamicObject sysParam;

	/**
	 * 导入文件大小
	 */
	private Long fileSize;

	/**
	 * 导入文件
	 */
	private volatile String filePath;

	/**
	 * 导入文件。本地部署 地址
	 */
	private volatile String fileLocalPath;
	/**
	 * 导入文件类型
	 */
	private String fileType;

	/**
	 * 文件名称
	 */
	private String fileName;

	/**
	 * 用户自定义插件实例
	 */
	@JsonIgnore
	@JSONField(serialize = false)
	private List<HRImportPlugin> userPluginInstances = new LinkedList<>();

	/**
	 * 是否使用串行模式，默认否
	 */
	private boolean serialModel = false;

	/**
	 *  是否需要对子表数据预处理
	 */
	private boolean needPreSortData = false;

	/**
	 * 是否支持子表部分暂存
	 */
	private boolean sMPartInstore;

	/**
	 * 是否禁用重复行验证
	 */
	private Boolean disableRepeatDataValidator;

	/**
	 * 是否禁用生成编码规则生成
	 */
	private boolean disableAutoGenCodeRule;

	/**
	 * 是否启用导入序号字段保存
	 */
	private boolean enableSequenceInstore;

	/**
	 * 是否是自定义模板
	 */
	private boolean isCusUploadTpl = false;

	/**
	 * 导入日志
	 */
	@JsonIgnore
	@JSONField(serialize = false)
	private ImportLog importLog;

	/**
	 * 总行数
	 */
	private int totalRowCount;

	/**
	 * 已经读取的行数
	 */
	private int finishedRowCount;

	/**
	 * 导入数据单据数量汇总
	 */
	private int totalBillCount;

	/**
	 * 已经执行暂存入库单据数量汇总
	 */
	private volatile AtomicInteger finishedBillCount = new AtomicInteger(0);

	/**
	 * 成功执行暂存入库单据数量汇总
	 */
	private volatile AtomicInteger successedBillCount = new AtomicInteger(0);

	/**
	 * 已经验证的单据数量汇总
	 */
	private volatile AtomicInteger finishedValidateBillCount = new AtomicInteger(0);

	/**
	 * 成功执行验证入库单据数量汇总
	 */
	private volatile AtomicInteger successedValidateBillCount = new AtomicInteger(0);

	/**
	 * 任务id
	 */
	private Long taskPkId;

	/**
	 * 拓展参数
	 */
	private Map<String, Object> extOption = Maps.newHashMapWithExpectedSize(16);

	/**
	 * 应用id
	 */
	private String appId;

	/**
	 * 服务应用id
	 */
	private String serviceAppId;

	/**
	 * 页面标识
	 */
	private String pageId;

	/**
	 * 主表单标识
	 */
	private String mainFormId;

	/**
	 * sheet页的行数
	 */
	private Map<String, Integer> sheetRowCountMap = new HashMap<>(6);
	/**
	 * sheet页和实体的关系
	 */
	private Map<String, String> sheetEntityMap = new HashMap<>(6);

	/**
	 * 实体标识和唯一字段标识对应关系
	 */
	private Map<String, String> entityIdToUniqueValMap = new HashMap<>(6);

	/**
	 * 字段属性配置必填，满足条件必填
	 */
	private Map<String, Set<String>> mustInputFieldsWithCondition = new HashMap<>(6);

	/**
	 * sheetName-实体-数据大小对应关系
	 */
	private ConcurrentHashMap<String, Map<String, Integer>> sheetDataSizeMap = new ConcurrentHashMap<>(6);

	/**
	 * 实体关系
	 */
	private LinkedHashMap<String, String> entityRelationField = Maps.newLinkedHashMapWithExpectedSize(6);

	/**
	 * 多实体按照指定顺序保存
	 */
	private List<String> multiEntityDbTranSeq;

	/**
	 * 排除多实体分库提交
	 */
	private Set<String> excludeMultiEntityDbTran;

	/**
	 * 批量调用各单据操作（提交，保存，作废等）
	 */
	private boolean enableBatchMultiCallOp = false;

	/**
	 * Primitive with no initializer, so it reads false until setEnableRowStatistics is called.
	 * Unlike the runtime objects it is included in serialized output.
	 */
	private boolean enableRowStatistics;
	// 实体-行索引映射关系
	private Map<String, Map<String, String>> cellIndexOfEntities = new ConcurrentHashMap<>(6);
	// 实体-字段名-字段标识映射关系
	private Map<String, Map<String, String>> cellNameIndexOfEntities = new ConcurrentHashMap<>(6);

	/**
	 * formId　每个表单对象
	 */
	@JsonIgnore()
	@JSONField(serialize = false)
	private Map<String, IFormView> formIdEntityFormViewMap = new HashMap<>(6);

	// 有效sheet页
	private List<String> effectSheetNames;

	/**
	 * 业务对象的实体类型
	 */
	@JsonIgnore()
	@JSONField(serialize = false)
	private MainEntityType entityType;

	/**
	 * 操作参数
	 */
	@JsonIgnore
	@JSONField(serialize = false)
	private OperateOption opParam;

	/**
	 * 是否有错误记录
	 */
	private boolean hasErrorRow = false;

	/**
	 * 用户主动发起中断
	 */
	private volatile boolean userHasTerminator = false;

	/**
	 * 导入中断
	 */
	private volatile boolean sysTerminator = false;

	/**
	 * 多实体是否需要关联比较暂存
	 */
	private boolean needRelationInStoreForMEMS = false;

	/**
	 * 用户能否停止任务
	 */
	private volatile boolean canUserTerminate = true;

	// 自定义入库操作参数
	private CustomInstoreParam customInstoreParam;
	// 自定义数据预处理参数
	private CustomPreSortParam customPreSortParam;

	// 自定义批量验证数据，单个线程处理的数据量
	private String cusValidateBatchSize;
	//自定义批量验证最大并发线程
	private String cusValidateMaxThread;
	//自定义回收队列大小
	private String cusQueueSize;

	/**
	 *  源文件
	 */
	private String srcFile;

	/**
	 * Plain String with no default, null until setErrorFileForAllData is called, and serialized
	 * with the other plain values.
	 */
	private String errorFileForAllData;

	/**
	 * Also null until set and serialized like errorFileForAllData.
	 */
	private String errorFileForErrorData;

	/**
	 * 自定义参数
	 */
	@JsonIgnore
	@JSONField(serialize = false)
	private ConcurrentHashMap<String, Object> customParams = new ConcurrentHashMap<>(16);

	/**
	 * Unlike sheetRowCountMap this map has no initial instance, so getReadRowOfSheetName returns
	 * null until a map is set.
	 */
	private Map<String, Integer> readRowOfSheetName;

	/**
	 * Nested string map with no initial instance; it stays null until setExtF7Imptattrs is called.
	 */
	private Map<String, Map<String, String>> extF7Imptattrs;

	/**
	 * Excluded from JSON like the other runtime objects, and null until setBaseDataContainer is
	 * called.
	 */
	@JsonIgnore
	@JSONField(serialize = false)
	private BaseDataContainer baseDataContainer;

	/**
	 * Returns the live ConcurrentHashMap, so values one caller puts are seen by every holder of
	 * this context. ConcurrentHashMap rejects a null key or value with NullPointerException.
	 */
	public ConcurrentHashMap<String, Object> getCustomParams() {
		return customParams;
	}

	/**
	 * Replaces the map wholesale, so entries in the old map are not carried over. Passing null
	 * makes getCustomParams return null.
	 */
	public void setCustomParams(ConcurrentHashMap<String, Object> customParams) {
		this.customParams = customParams;
	}

	public boolean isHasErrorRow() {
		return hasErrorRow;
	}

	public void setHasErrorRow(boolean hasErrorRow) {
		this.hasErrorRow = hasErrorRow;
	}

	/**
	 * Being a LinkedHashMap, it iterates in the order in which relations were put, so callers that
	 * walk it see a stable entity sequence.
	 */
	public LinkedHashMap<String, String> getEntityRelationField() {
		return entityRelationField;
	}

	public void setEntityRelationField(LinkedHashMap<String, String> entityRelationField) {
		this.entityRelationField = entityRelationField;
	}

	public Map<String, Map<String, String>> getCellIndexOfEntities() {
		return cellIndexOfEntities;
	}

	/**
	 * Adds or overwrites the entry for one entity rather than replacing the whole map, so mappings
	 * for other entities remain; no setter swaps the map itself. A null entityNum or map throws
	 * NullPointerException from ConcurrentHashMap.
	 */
	public void setCellIndexOfEntities(String entityNum, Map<String, String> cellIndexOfEntities) {
		this.cellIndexOfEntities.put(entityNum, cellIndexOfEntities);
	}

	public Map<String, Map<String, String>> getCellNameIndexOfEntities() {
		return cellNameIndexOfEntities;
	}

	/**
	 * Same per-entity put as setCellIndexOfEntities, but on the field-name map; a second call for
	 * the same entity replaces only that entity's map.
	 */
	public void setCellNameIndexOfEntities(String entityNum, Map<String, String> cellNameIndexOfEntities) {
		this.cellNameIndexOfEntities.put(entityNum, cellNameIndexOfEntities);
	}

	/**
	 * The request context is excluded from JSON by both annotations, so it exists only in memory
	 * on this instance.
	 */
	public RequestContext getRc() {
		return rc;
	}

	public void setRc(RequestContext rc) {
		this.rc = rc;
	}

	public boolean isRecoveryTask() {
		return isRecoveryTask;
	}

	/**
	 * Stores into isRecoveryTask, which starts false, so a context counts as a recovery run only
	 * after this is called with true.
	 */
	public void setRecoveryTask(boolean recoveryTask) {
		isRecoveryTask = recoveryTask;
	}

	public Long getTplPkid() {
		return tplPkid;
	}

	public void setTplPkid(Long tplPkid) {
		this.tplPkid = tplPkid;
	}

	/**
	 * tpl is excluded from JSON while tplPkid is not, so the template key survives serialization
	 * and the loaded template object does not.
	 */
	public DynamicObject getTpl() {
		return tpl;
	}

	public void setTpl(DynamicObject tpl) {
		this.tpl = tpl;
	}

	public Long getFileSize() {
		return fileSize;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	public String getFilePath() {
		return filePath;
	}

	/**
	 * filePath is volatile, so a path written here by one thread is visible to other threads
	 * reading getFilePath without extra locking.
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileLocalPath() { return fileLocalPath; }

	public void setFileLocalPath(String fileLocalPath) { this.fileLocalPath = fileLocalPath; }

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	/**
	 * Starts as an empty LinkedList, so callers may add plugins in place; the setter replaces the
	 * list and can leave it null.
	 */
	public List<HRImportPlugin> getUserPluginInstances() {
		return userPluginInstances;
	}

	public void setUserPluginInstances(List<HRImportPlugin> userPluginInstances) {
		this.userPluginInstances = userPluginInstances;
	}


	public ImportLog getImportLog() {
		return importLog;
	}

	public void setImportLog(ImportLog importLog) {
		this.importLog = importLog;
	}

	/**
	 * Plain int starting at 0; unlike finishedRowCount it changes only through its setter.
	 */
	public int getTotalRowCount() {
		return totalRowCount;
	}

	public void setTotalRowCount(int totalRowCount) {
		this.totalRowCount = totalRowCount;
	}

	public int getFinishedRowCount() {
		return finishedRowCount;
	}

	public void setFinishedRowCount(int finishedRowCount) {
		this.finishedRowCount = finishedRowCount;
	}

	public int getTotalBillCount() {
		return totalBillCount;
	}

	public void setTotalBillCount(int totalBillCount) {
		this.totalBillCount = totalBillCount;
	}

	/**
	 * Returns the AtomicInteger itself rather than its value, so callers can read or increment it
	 * from several threads. No setter exists, so the counter object stays the same for the life of
	 * the context.
	 */
	public AtomicInteger getFinishedBillCount() {
		return finishedBillCount;
	}

	public AtomicInteger getSuccessedBillCount() {
		return successedBillCount;
	}

	/**
	 * The validation counters work the same way: read them with get() and raise them through
	 * addFinishedValidateBillCount or directly.
	 */
	public AtomicInteger getFinishedValidateBillCount() {
		return finishedValidateBillCount;
	}

	public AtomicInteger getSuccessedValidateBillCount() {
		return successedValidateBillCount;
	}

	public Long getTaskPkId() {
		return taskPkId;
	}

	public void setTaskPkId(Long taskPkId) {
		this.taskPkId = taskPkId;
	}

	/**
	 * Starts as an empty HashMap presized for 16 entries. It is a plain HashMap, not a concurrent
	 * one, and it is serialized with the context.
	 */
	public Map<String, Object> getExtOption() {
		return extOption;
	}

	public void setExtOption(Map<String, Object> extOption) {
		this.extOption = extOption;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getServiceAppId() {
		return serviceAppId;
	}

	public void setServiceAppId(String serviceAppId) {
		this.serviceAppId = serviceAppId;
	}

	public String getMainFormId() {
		return mainFormId;
	}

	public void setMainFormId(String mainFormId) {
		this.mainFormId = mainFormId;
	}

	/**
	 * The default map starts empty. setSheetRowCountMap swaps in the caller's own map, so later
	 * changes the caller makes through that reference show here too.
	 */
	public Map<String, Integer> getSheetRowCountMap() {
		return sheetRowCountMap;
	}

	public void setSheetRowCountMap(Map<String, Integer> sheetRowCountMap) {
		this.sheetRowCountMap = sheetRowCountMap;
	}

	public Map<String, String> getSheetEntityMap() {
		return sheetEntityMap;
	}

	public void setSheetEntityMap(Map<String, String> sheetEntityMap) {
		this.sheetEntityMap = sheetEntityMap;
	}

	public Map<String, String> getEntityIdToUniqueValMap() {
		return entityIdToUniqueValMap;
	}

	public void setEntityIdToUniqueValMap(Map<String, String> entityIdToUniqueValMap) {
		this.entityIdToUniqueValMap = entityIdToUniqueValMap;
	}

	/**
	 * The outer map is concurrent and keyed by sheet name, but the inner entity-to-size maps are
	 * whatever callers store, so their behaviour across threads depends on the map type supplied.
	 */
	public ConcurrentHashMap<String, Map<String, Integer>> getSheetDataSizeMap() {
		return sheetDataSizeMap;
	}

	public void setSheetDataSizeMap(ConcurrentHashMap<String, Map<String, Integer>> sheetDataSizeMap) {
		this.sheetDataSizeMap = sheetDataSizeMap;
	}

	/**
	 * Plain HashMap excluded from JSON, so a serialized context never carries these form views.
	 */
	public Map<String, IFormView> getFormIdEntityFormViewMap() {
		return formIdEntityFormViewMap;
	}

	public void setFormIdEntityFormViewMap(Map<String, IFormView> formIdEntityFormViewMap) {
		this.formIdEntityFormViewMap = formIdEntityFormViewMap;
	}

	/**
	 * There is no default list, so this returns null until setEffectSheetNames is called.
	 */
	public List<String> getEffectSheetNames() {
		return effectSheetNames;
	}

	public void setEffectSheetNames(List<String> effectSheetNames) {
		this.effectSheetNames = effectSheetNames;
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public MainEntityType getEntityType() {
		return entityType;
	}

	public void setEntityType(MainEntityType entityType) {
		this.entityType = entityType;
	}

	public OperateOption getOpParam() {
		return opParam;
	}

	public void setOpParam(OperateOption opParam) {
		this.opParam = opParam;
	}

	public BaseDataContainer getBaseDataContainer() {
		return baseDataContainer;
	}

	public void setBaseDataContainer(BaseDataContainer baseDataContainer) {
		this.baseDataContainer = baseDataContainer;
	}

	public DynamicObject getSysParam() {
		return sysParam;
	}

	public void setSysParam(DynamicObject sysParam) {
		this.sysParam = sysParam;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Null until set and excluded from JSON.
	 */
	public Map<String, Map<String, DynamicObject>> getTplFieldConfig() {
		return tplFieldConfig;
	}

	public void setTplFieldConfig(Map<String, Map<String, DynamicObject>> tplFieldConfig) {
		this.tplFieldConfig = tplFieldConfig;
	}

	/**
	 * entityBdFieldMainPropName has package access and no JSON exclusion, so unlike tplFieldConfig
	 * it is serialized; it is null until set.
	 */
	public Map<String, Map<String, Map<String, Object>>> getEntityBdFieldMainPropName() {
		return entityBdFieldMainPropName;
	}

	public void setEntityBdFieldMainPropName(Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName) {
		this.entityBdFieldMainPropName = entityBdFieldMainPropName;
	}

	/**
	 * getAndAdd lets concurrent additions from several workers sum without lost updates, and a
	 * negative argument lowers the count. For example, calls of 5 and 3 from two threads leave the
	 * count at 8 whatever their order.
	 */
	public void addFinishedBillCount(int i) {
		finishedBillCount.getAndAdd(i);
	}

	public void addSuccessedBillCount(int i) {
		successedBillCount.getAndAdd(i);
	}

	/**
	 * Same atomic addition for the validation counters; adding 0 leaves them unchanged.
	 */
	public void addFinishedValidateBillCount(int i){
		finishedValidateBillCount.getAndAdd(i);
	}

	public void addSuccessedValidateBillCount(int i){
		successedValidateBillCount.getAndAdd(i);
	}

	/**
	 * Adds to the plain int totalBillCount with +=, not through an AtomicInteger like the finished
	 * and successed counters. For example, setTotalBillCount(10) followed by addTotalBillCount(4)
	 * gives 14.
	 */
	public void addTotalBillCount(int i) {
		totalBillCount += i;
	}

	/**
	 * Raises finishedRowCount by one on each call, on top of any value set with
	 * setFinishedRowCount. For example, after setFinishedRowCount(10) and three calls,
	 * getFinishedRowCount returns 13.
	 */
	public void addParserCount() {
		finishedRowCount++;
	}

	/**
	 * Defaults to false; as a plain boolean it is also written out when the context is serialized.
	 */
	public boolean isSerialModel() {
		return serialModel;
	}

	public void setSerialModel(boolean serialModel) {
		this.serialModel = serialModel;
	}

	public boolean isNeedPreSortData() {
		return needPreSortData;
	}

	public void setNeedPreSortData(boolean needPreSortData) {
		this.needPreSortData = needPreSortData;
	}

	/**
	 * Primitive with no initializer, so it reads false until set.
	 */
	public boolean issMPartInstore() {
		return sMPartInstore;
	}

	public void setsMPartInstore(boolean sMPartInstore) {
		this.sMPartInstore = sMPartInstore;
	}

	/**
	 * userHasTerminator is volatile, so a stop request set from one thread is seen by other
	 * threads polling this getter.
	 */
	public boolean isUserHasTerminator() {
		return userHasTerminator;
	}

	public void setUserHasTerminator(boolean userHasTerminator) {
		this.userHasTerminator = userHasTerminator;
	}

	public boolean isSysTerminator() {
		return sysTerminator;
	}

	/**
	 * sysTerminator is volatile for the same visibility across threads. It starts false and stays
	 * true once set, until this is called again with false.
	 */
	public void setSysTerminator(boolean sysTerminator) {
		this.sysTerminator = sysTerminator;
	}

	public boolean isNeedRelationInStoreForMEMS() {
		return needRelationInStoreForMEMS;
	}

	public void setNeedRelationInStoreForMEMS(boolean needRelationInStoreForMEMS) {
		this.needRelationInStoreForMEMS = needRelationInStoreForMEMS;
	}

	/**
	 * Starts true, so a user may stop the task until this is set to false. The field is volatile
	 * so that readers on other threads see the change.
	 */
	public boolean isCanUserTerminate() {
		return canUserTerminate;
	}

	public void setCanUserTerminate(boolean canUserTerminate) {
		this.canUserTerminate = canUserTerminate;
	}

	/**
	 * Null until set; the list keeps the order given for saving multiple entities.
	 */
	public List<String> getMultiEntityDbTranSeq() {
		return multiEntityDbTranSeq;
	}

	public void setMultiEntityDbTranSeq(List<String> multiEntityDbTranSeq) {
		this.multiEntityDbTranSeq = multiEntityDbTranSeq;
	}

	/**
	 * Null until set, so readers must handle a missing set.
	 */
	public Set<String> getExcludeMultiEntityDbTran() {
		return excludeMultiEntityDbTran;
	}

	public void setExcludeMultiEntityDbTran(Set<String> excludeMultiEntityDbTran) {
		this.excludeMultiEntityDbTran = excludeMultiEntityDbTran;
	}

	public String getErrorFileForAllData() {
		return errorFileForAllData;
	}

	public void setErrorFileForAllData(String errorFileForAllData) {
		this.errorFileForAllData = errorFileForAllData;
	}

	public String getErrorFileForErrorData() {
		return errorFileForErrorData;
	}

	public void setErrorFileForErrorData(String errorFileForErrorData) {
		this.errorFileForErrorData = errorFileForErrorData;
	}

	public String getSrcFile() {
		return srcFile;
	}

	public void setSrcFile(String srcFile) {
		this.srcFile = srcFile;
	}

	public boolean isCusUploadTpl() {
		return isCusUploadTpl;
	}

	/**
	 * Stores into isCusUploadTpl, which starts false.
	 */
	public void setCusUploadTpl(boolean cusUploadTpl) {
		isCusUploadTpl = cusUploadTpl;
	}

	public Map<String, Integer> getReadRowOfSheetName() {
		return readRowOfSheetName;
	}

	public void setReadRowOfSheetName(Map<String, Integer> readRowOfSheetName) {
		this.readRowOfSheetName = readRowOfSheetName;
	}

	public boolean isEnableBatchMultiCallOp() {
		return enableBatchMultiCallOp;
	}

	public void setEnableBatchMultiCallOp(boolean enableBatchMultiCallOp) {
		this.enableBatchMultiCallOp = enableBatchMultiCallOp;
	}

	public CustomInstoreParam getCustomInstoreParam() {
		return customInstoreParam;
	}

	public void setCustomInstoreParam(CustomInstoreParam customInstoreParam) {
		this.customInstoreParam = customInstoreParam;
	}

	public CustomPreSortParam getCustomPreSortParam() {
		return customPreSortParam;
	}

	public void setCustomPreSortParam(CustomPreSortParam customPreSortParam) {
		this.customPreSortParam = customPreSortParam;
	}

	public boolean isEnableSequenceInstore() {
		return enableSequenceInstore;
	}

	public void setEnableSequenceInstore(boolean enableSequenceInstore) {
		this.enableSequenceInstore = enableSequenceInstore;
	}

	public boolean isEnableRowStatistics() {
		return enableRowStatistics;
	}

	public void setEnableRowStatistics(boolean enableRowStatistics) {
		this.enableRowStatistics = enableRowStatistics;
	}

	/**
	 * The custom batch size, thread limit and queue size are held as String. Parsing them to
	 * numbers and handling non-numeric text are left to the reader, and each is null until set.
	 */
	public String getCusValidateBatchSize() {
		return cusValidateBatchSize;
	}

	public void setCusValidateBatchSize(String cusValidateBatchSize) {
		this.cusValidateBatchSize = cusValidateBatchSize;
	}

	public String getCusValidateMaxThread() {
		return cusValidateMaxThread;
	}

	public void setCusValidateMaxThread(String cusValidateMaxThread) {
		this.cusValidateMaxThread = cusValidateMaxThread;
	}

	public String getCusQueueSize() {
		return cusQueueSize;
	}

	public void setCusQueueSize(String cusQueueSize) {
		this.cusQueueSize = cusQueueSize;
	}

	/**
	 * Boxed Boolean with no initial value, so this returns null until set, and unboxing that null
	 * in a condition throws NullPointerException.
	 */
	public Boolean getDisableRepeatDataValidator() {
		return disableRepeatDataValidator;
	}

	public void setDisableRepeatDataValidator(Boolean disableRepeatDataValidator) {
		this.disableRepeatDataValidator = disableRepeatDataValidator;
	}

	public Map<String, Map<String, String>> getExtF7Imptattrs() {
		return extF7Imptattrs;
	}

	public void setExtF7Imptattrs(Map<String, Map<String, String>> extF7Imptattrs) {
		this.extF7Imptattrs = extF7Imptattrs;
	}

	/**
	 * Boxes the primitive field, so the result is never null and is false by default.
	 */
	public Boolean getDisableAutoGenCodeRule() {
		return disableAutoGenCodeRule;
	}

	/**
	 * The argument is unboxed into the primitive field, so passing null throws
	 * NullPointerException.
	 */
	public void setDisableAutoGenCodeRule(Boolean disableAutoGenCodeRule) {
		this.disableAutoGenCodeRule = disableAutoGenCodeRule;
	}

	/**
	 * Starts as an empty HashMap whose values are string sets per key; the setter can replace it,
	 * including with null.
	 */
	public Map<String, Set<String>> getMustInputFieldsWithCondition() {
		return mustInputFieldsWithCondition;
	}

	public void setMustInputFieldsWithCondition(Map<String, Set<String>> mustInputFieldsWithCondition) {
		this.mustInputFieldsWithCondition = mustInputFieldsWithCondition;
	}
}
