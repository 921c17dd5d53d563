/*
 * Runs one large spreadsheet import on a pool thread. It restores the caller's request context and
 * builds an ImportContext from the string-keyed params map and the loaded template, then starts
 * the file download in the background and hands control to ImportStart.start(), which runs the
 * registered Monitor and Parser workers. Whatever the outcome, the finally block frees caches,
 * fires the afterImportComplete plugin event, publishes result
 * counters to the "hies" app cache, and persists a TaskInfo record and an operation log. Setup
 * order matters: the template is loaded before anything that reads it, and the main form id is set
 * before the app id.
 */
package kd.hr.impt.core.init;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.management.ManagementFactory;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.NetAddressUtils;
import kd.hr.hbp.business.service.operatelog.OperateLogService;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.business.TaskInfoHelper;
import kd.hr.hies.business.TaskService;
import kd.hr.hies.common.cache.EHcacheDiskCacheManager;
import kd.hr.hies.common.cache.NettyOutJVMHeapManager;
import kd.hr.hies.common.constant.ImportCacheKeyType;
import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.hies.common.dto.TaskInfo;
import kd.hr.hies.common.enu.TaskResult;
import kd.hr.hies.common.enu.TaskState;
import kd.hr.hies.common.task.IEGlobalTaskUtil;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.templateConf.TemplateConfService;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.common.plugin.ImportContextArgsDto;
import kd.hr.impt.common.plugin.UserImportPluginUtil;
import kd.hr.impt.common.util.ImportUtil;
import kd.hr.impt.core.monitor.Monitor;
import kd.hr.impt.core.parse.Parser;
import kd.hr.impt.core.save.InstoreDispatcher;
import kd.hr.impt.core.validate.dto.BaseDataContainer;

import org.apache.commons.lang3.ObjectUtils;

public class BigExcelImportTask implements Callable<Object> {
  private static final Log logger = LogFactory.getLog(BigExcelImportTask.class);
  /**
   * Counter shared with the dispatcher; each call increments it on entry and decrements it as the
   * last step of finally.
   */
  private AtomicInteger childThreadMonitor;
  /**
   * Source of the child-thread semaphore; call() releases exactly one permit at the end of its
   * finally block on every path through the try.
   */
  private ImportTaskDispatcher dispatcher;
  /**
   * Launch parameters keyed by name; call() removes the "requestContext" entry, so the map logged
   * and kept afterwards no longer holds it.
   */
  private Map<String, Object> params;

  public BigExcelImportTask(Map<String, Object> params, ImportTaskDispatcher dispatcher,
      AtomicInteger childThreadMonitor) {
    this.childThreadMonitor = childThreadMonitor;
    this.dispatcher = dispatcher;
    this.params = params;
  }

  @Override
  public Object call() throws Exception {
    // Paired with the decrement at the end of finally, so the dispatcher can see how many import
    // tasks are running.
    childThreadMonitor.getAndIncrement();
    // Single start time reused for the trace entry, the task's total expense, the cached
    // spendTotalTime and the saved "total" statistic.
    long start = System.currentTimeMillis();
    ImportContext importContext = new ImportContext();
    importContext.setRecoveryTask((Boolean) params.get("isRecoveryTask"));
    ImportStart importStart = new ImportStart(importContext);
    try {
      // 0、开启导入任务
      Long taskPkid = (Long) params.get("taskPkId");
      // The Monitor is registered before recordTraceLog, which writes into the import trace
      // reached through importStart.getMonitor().
      Monitor monitor = new Monitor(importStart);
      importStart.getWorkers().put(monitor.getName(), monitor);
      recordTraceLog(importStart, params, start);
      // Removed before the "started" log line below, so params.toString() does not print the
      // request context.
      Object sourceRc = params.remove("requestContext");
      // 还原请求上下文：直接使用传入的对象，或从序列化文本中解析
      if (sourceRc instanceof RequestContext) {
        RequestContext.set((RequestContext) sourceRc);
      } else {
        // Any other value is treated as serialized JSON text; a missing entry fails on toString()
        // and ends up in the Throwable handler.
        RequestContext.set(JSONObject.parseObject(sourceRc.toString(), RequestContext.class));
      }
      // Aligns this thread's trace id with the restored context, so log lines from this task share
      // the caller's trace id.
      MethodUtil.syncRequestTraceId(RequestContext.get());
      ConcurrentHashMap<String, Object> other =
          importStart.getMonitor().getImportTrace().getOther();
      other.put("traceId", RequestContext.get().getTraceId());
      logger.info("BigExcelImportTask_started!trace_id=" + RequestContext.get().getTraceId()
          + ",params=".concat(params.toString()));
      importContext.setRc(RequestContext.get());
      // 更新中间状态。
      TaskService.updateTaskAFOOTStatus(taskPkid);

      // 1、初始化文件解析器。
      importContext.setFilePath((String) params.get("fileUrl"));
      Parser parser = new Parser(importStart);
      importStart.getWorkers().put(parser.getName(), parser);

      // 2、异步下载文件。
      asyncDownloadFile(importStart);

      // 3、初始化导入参数。
      initGlobalSysParam(importContext);
      importContext.setImportLog(new ImportLog());
      importContext.setTaskPkId(taskPkid);
      // The template key arrives as a decimal string; a non-numeric value throws
      // NumberFormatException and goes to the Throwable handler.
      importContext.setTplPkid(Long.parseLong((String) params.get("tplpkid")));
      // Every setter below that reads getTpl() depends on this load, so it must stay ahead of
      // them.
      importContext.setTpl(getTpl(importStart));
      importContext.setTplFieldConfig(HIESUtil.getTplFieldConfig(importContext.getTpl()));
      importContext.setMustInputFieldsWithCondition(
          ImportUtil.getMustInputFieldsWithCondition(importContext.getTplFieldConfig()));
      importContext.setEntityBdFieldMainPropName(
          MethodUtil.initEntityF7MainPropName(importContext.getTpl()));
      importContext.setExtOption(initExtOption(params, importContext.getTpl()));
      importContext
          .setNeedRelationInStoreForMEMS(HIESUtil.needRelationInStoreForMEMS(importContext.getTpl()));
      // Must follow the field config and NeedRelationInStoreForMEMS setters, because
      // needAutoPreSortData reads both.
      importContext.setNeedPreSortData(needAutoPreSortData(importContext));



      // Any value other than exactly "concurrent", including a missing one, selects serial mode.
      importContext.setSerialModel(initSerialModel(params.get("serialModel")));
      importContext
          .setsMPartInstore(Boolean.parseBoolean((String) params.get("sMPartInstore")));

      importContext.setServiceAppId((String) params.get("ServiceAppId"));
      // Set before getAppId, which matches the main form id against the multiEntiAppId pairs.
      importContext.setMainFormId(getMainFormId(importContext.getTpl()));
      importContext.setAppId(getAppId(params, importContext));
      importContext.setPageId((String) params.get("pageId"));
      Object fileSize = params.get("fileSize");
      // Going through String.valueOf accepts a Long or a numeric string; a missing value becomes
      // "null" and fails in Long.valueOf.
      importContext.setFileSize(Long.valueOf(String.valueOf(fileSize)));
      importContext.setFileName((String) params.get("fileName"));
      initEntityCofigInfo(importContext, importStart);
      importContext.setSheetEntityMap(
          JSONObject.parseObject((String) params.get("sheetEntityMap"), Map.class));

      importContext
          .setSheetRowCountMap(JSONObject.parseObject((String) params.get("sheetCountRow"), Map.class));
      importContext.setEffectSheetNames(
          JSONObject.parseObject((String) params.get("effectSheetNames"), List.class));
      importContext.setTotalRowCount((Integer) params.get("totalRow"));
      // Keeps the extension with its dot, e.g. "/tmp/a.xlsx" gives ".xlsx"; a path without a dot
      // makes substring(-1) throw, which the Throwable handler catches.
      importContext.setFileType(importContext.getFilePath()
          .substring(importContext.getFilePath().lastIndexOf(".")));
      importContext.setEntityType(
          MetadataServiceHelper.getDataEntityType(importContext.getMainFormId()));
      other.put("serialModel", importContext.isSerialModel());
      other.put("sMPartInstore", importContext.issMPartInstore());
      // Plugins are resolved last because they need the template and the extParam stored in
      // extOption above.
      initUserPlugin(importStart, (String) params.get("importPlugin"));
      // 4、执行导入动作。
      importStart.start();
      IHRAppCache cache = HRAppCache.get("hies");
      cache.put(
          MethodUtil.getTaskCachePath(String.valueOf(importContext.getTaskPkId()),
              ImportCacheKeyType.IMPORT, "status"),
          "finished");
    } catch (InterruptedException interruptedException) {
      // Interruption path: the stop flags go into the trace, the run ends with false, and the
      // cached status becomes "stop" instead of "finished".
      logger.error("BigExcelImportTask_recievered_InterruptedException", interruptedException);
      boolean sysTerminator = importContext.isSysTerminator();
      boolean userHasTerminator = importContext.isUserHasTerminator();
      importStart.getMonitor().getImportTrace().getOther().put("sysTerminator", sysTerminator);
      importStart.getMonitor().getImportTrace().getOther().put("userHasTerminator",
          userHasTerminator);
      if (importStart != null) {
        importStart.end(false);
        IHRAppCache cache = HRAppCache.get("hies");
        cache.put(
            MethodUtil.getTaskCachePath(String.valueOf(importContext.getTaskPkId()),
                ImportCacheKeyType.IMPORT, "status"),
            "stop");
        logger.info("BigExcelImportTask_user_normally_InterruptedException.");
      }
      return null;
    } catch (Throwable e) {
      // Any other failure ends the run, records the error and sets sysTerminator, so saveTaskInfo
      // later stores the task as TERMINATED.
      logger.error("BigExcelImportTask_recievered_Exception", e);
      if (importStart != null) {
        importStart.end(false);
      }
      importStart.writeErrorLog(e);
      importContext.setSysTerminator(true);
      return null;
    } finally {
      try {
        // Off-heap and disk caches are released before the plugin event and the bookkeeping steps,
        // even after a failure.
        releaseCache(importContext);

        ImportContextArgsDto dto = new ImportContextArgsDto(importContext);
        dto.setImportContext(importContext);
        // 导入结束，触发插件事件：afterImportComplete
        int beforeSuccessedBillCount = importContext.getSuccessedBillCount().get();
        // A failing plugin is only logged, so the status, cache and task records below are still
        // written.
        try {
          HRImpPluginEngine.fireImptPluginEvent(importStart, "afterImportComplete", dto);
        } catch (Throwable e) {
          logger.error("BigExcelImportTask_finally_error.afterImportComplete", e);
        }
        if (beforeSuccessedBillCount != importContext.getSuccessedBillCount().get()) {
          logger.info("afterImportComplete_SuccessedBillCount:before={},after={} ",
              beforeSuccessedBillCount, importContext.getSuccessedBillCount().get());
          importStart.getMonitor().getImportTrace().getOther().put("successedBillCount_edit",
              beforeSuccessedBillCount + "," + importContext.getSuccessedBillCount().get());
        }


        // Must be set before collectAppCacheData and saveTaskInfo, which both read userEndTime
        // from extOption.
        importContext.getExtOption().put("userEndTime", System.currentTimeMillis());

        collectAppCacheData(importStart, start);
        // Progress is reported as 100 on every outcome, including stopped and failed runs.
        IEGlobalTaskUtil.feedbackProgress(String.valueOf(importContext.getTaskPkId()), 100,
            ImportCacheKeyType.IMPORT);
        importStart.getMonitor().addExpenseStatistics(BigExcelImportTask.class,
            System.currentTimeMillis() - start, true);
        // saveTaskInfo catches its own errors and always returns a TaskInfo, so the logging line
        // below does not fail on a failed save.
        TaskInfo info = saveTaskInfo(importStart, start);
        logger.info("Systemerrlog->" + info.getSystemerrlog());

        // 记录操作日志BOS.HRMP.OPLOG
        OperateLogService.commonWriteLog(importContext.getAppId(), importContext.getMainFormId(),
            "bigExcelImport",
            new MultiLangEnumBridge("开始导入", "BigExcelImportTask_0", "hrmp-hies-import"),
            new MultiLangEnumBridge("导入完成", "BigExcelImportTask_1", "hrmp-hies-import"),
            new String[0]);
      } catch (Throwable e) {
        // Swallowing errors here lets the counter decrement and the semaphore release below always
        // run.
        logger.error("BigExcelImportTask_finally_error.", e);
      }
      // Placed after the inner try so every path through call() that reaches finally gives back
      // its slot to the dispatcher.
      childThreadMonitor.getAndDecrement();
      dispatcher.getChildThreadSemaphore().release();
    }
    return null;
  }

  /**
   * Merges the plugins named in the launch parameters with the template's "plugin" field, passing
   * extParam, custom params and every template entity, and stores the resulting instances on the
   * context.
   */
  private void initUserPlugin(ImportStart importStart, String importPlugins) {
    ImportContext importContext = importStart.getImportContext();
    String templatePlugins = importContext.getTpl().getString("plugin");
    List<String> tplAllEntitys = MethodUtil.getTplAllEntitys(importContext.getTpl());
    List<HRImportPlugin> hrImportPlugin =
        UserImportPluginUtil.getHRImportPlugin(importPlugins, templatePlugins, null,
            (String) importContext.getExtOption().get("extParam"), importContext.getCustomParams(),
            tplAllEntitys, importContext.getTpl());
    importContext.setUserPluginInstances(hrImportPlugin);
  }

  /**
   * Waits for the instore worker threads first so the counters are final, then stores a snapshot
   * under the task's "result" key in the "hies" cache; counts and times are stored as strings,
   * progress as the integer 100, and the stop flags as booleans.
   */
  private void collectAppCacheData(ImportStart importStart, long start) {
    InstoreDispatcher instoreDispatcher = importStart.getInstoreDispatcher();
    if (instoreDispatcher != null) {
      instoreDispatcher.waiteChildFinished(instoreDispatcher.getWorkerMaxThread());
    }
    ImportContext importContext = importStart.getImportContext();
    int successedBillCount = importContext.getSuccessedBillCount().get();
    int finishedBillCount = importContext.getFinishedBillCount().get();
    int totalBillCount = importContext.getTotalBillCount();
    int finishedValidateBillCount = importContext.getFinishedValidateBillCount().get();
    int successedValidateBillCount = importContext.getSuccessedValidateBillCount().get();
    long spense = System.currentTimeMillis() - start;
    Map<String, Object> customData = Maps.newHashMapWithExpectedSize(2);
    customData.put("spendTotalTime", String.valueOf(spense));
    customData.put("successedBillCount", String.valueOf(successedBillCount));
    customData.put("finishedBillCount", String.valueOf(finishedBillCount));
    customData.put("totalBillCount", String.valueOf(totalBillCount));
    customData.put("finishedValidateBillCount", String.valueOf(finishedValidateBillCount));
    customData.put("successedValidateBillCount", String.valueOf(successedValidateBillCount));
    customData.put("progress", 100);
    boolean isSysTerminator = importContext.isSysTerminator();
    customData.put("sysTerminator", isSysTerminator);
    boolean userTerminator = importContext.isUserHasTerminator();
    customData.put("userHasTerminator", userTerminator);
    customData.put("userStartTime",
        String.valueOf(importContext.getExtOption().get("userStartTime")));
    customData.put("userEndTime", String.valueOf(importContext.getExtOption().get("userEndTime")));
    IHRAppCache cache = HRAppCache.get("hies");
    cache.put(
        MethodUtil.getTaskCachePath(String.valueOf(importStart.getImportContext().getTaskPkId()),
            ImportCacheKeyType.IMPORT, "result"),
        customData);
  }

  /**
   * Builds the mutable extension options shared by later steps; submitOP is "delete" only for a
   * delete template, so "update" or a missing type both give "save".
   */
  private Map<String, Object> initExtOption(Map<String, Object> map, DynamicObject tpl) {
    Map<String, Object> option = Maps.newHashMapWithExpectedSize(16);
    option.put("userStartTime", map.get("userStartTime"));
    option.put("extParam", map.get("extParam"));
    option.put("callopStandExpense", MCConfigConstant.getStandExpense());

    String importtype = tpl.getString("importtype");
    if ("delete".equals(importtype)) {
      option.put("submitOP", "delete");
    } else {
      option.put("submitOP", "save");
    }
    return option;
  }

  /**
   * Returns true (serial) unless the value equals "concurrent" exactly, e.g. null or "Concurrent"
   * both give true.
   */
  private boolean initSerialModel(Object serialModel) {
    if (!("concurrent".equals(serialModel))) {
      return true;
    }
    return false;
  }

  /**
   * 单据信息、实体唯一标识、相关实体及字段信息初始化
   */
  private void initEntityCofigInfo(ImportContext importContext, ImportStart importStart) {
    // 事务执行顺序，按以下顺序执行业务持久化
    List<String> multiEntityDbTranSeq = Lists.newArrayListWithCapacity(6);
    // Maps each entity id to its unique-value field; a child entity listed twice keeps its last
    // entry.
    Map<String, String> entityUniqueVal = Maps.newHashMapWithExpectedSize(6);
    String mainEntityId = importContext.getTpl().getString("entity.id");
    String mainentityuniqueval = importContext.getTpl().getString("mainentityuniqueval");
    entityUniqueVal.put(mainEntityId, mainentityuniqueval);
    // The main entity always comes first in the persistence order, followed by the related
    // entities in template row order.
    multiEntityDbTranSeq.add(mainEntityId);

    DynamicObjectCollection entityrelation =
        importContext.getTpl().getDynamicObjectCollection("entityrelation");
    LinkedHashMap<String, String> entityRelationField =
        Maps.newLinkedHashMapWithExpectedSize(entityrelation.size() + 1);
    // 主实体关联字段，支持根据多个字段进行关联
    Set<String> allRelatMainEntityFields = new HashSet<>();
    // Placeholder so the main entity holds the first slot of the linked map; its value is replaced
    // after the loop.
    entityRelationField.put(mainEntityId, "");
    for (DynamicObject child : entityrelation) {
      String childId = child.getString("rentity.id");
      String entityuniqueval = child.getString("entityuniqueval");
      entityUniqueVal.put(childId, entityuniqueval);
      multiEntityDbTranSeq.add(childId);
      String relationleftprop = child.getString("relationleftprop");
      String relationrightprop = child.getString("relationrightprop");
      if (StringUtils.isNotEmpty(relationleftprop) && StringUtils.isNotEmpty(relationrightprop)) {
        // Drops everything up to the first dot, e.g. "entry.field" gives "field"; a value without
        // a dot stays whole because indexOf returns -1.
        relationleftprop = relationleftprop.substring(relationleftprop.indexOf('.') + 1);
        relationrightprop = relationrightprop.substring(relationrightprop.indexOf('.') + 1);
        // Stored as "left,right"; a child without both properties gets no entry here.
        entityRelationField.put(childId, relationleftprop + ',' + relationrightprop);
        // Right-hand properties are the main-entity fields the children join on, collected without
        // duplicates.
        allRelatMainEntityFields.add(relationrightprop);
      }
    }

    // 初始化
    importContext.setEntityIdToUniqueValMap(entityUniqueVal);
    importContext.setMultiEntityDbTranSeq(multiEntityDbTranSeq);

    // HashSet iteration order is not fixed, so the joined field list can come out in any order.
    entityRelationField.put(mainEntityId, String.join(",", allRelatMainEntityFields));
    // 分录按照主实体字段进行关联，设置分录关联字段信息
    if (entityRelationField.size() > 1) {
      importContext.setEntityRelationField(entityRelationField);
      importStart.getMonitor().getImportTrace().getMems().put("entityRelationField",
          entityRelationField);
    }
  }

  /**
   * Builds and persists the task record. Failures are logged and the partly filled TaskInfo is
   * still returned.
   */
  private TaskInfo saveTaskInfo(ImportStart importStart, long start) {
    TaskInfo info = new TaskInfo();
    try {
      ImportContext importContext = importStart.getImportContext();
      info.setId(importContext.getTaskPkId());

      info.setTotalamount(importContext.getTotalBillCount());
      info.setSucamount(importContext.getSuccessedBillCount().get());
      // Failures are derived rather than counted, e.g. 100 total and 97 successes give 3.
      info.setFailamount(
          importContext.getTotalBillCount() - importContext.getSuccessedBillCount().get());
      Long starttime = (Long) importContext.getExtOption().get("userStartTime");
      Long endtime = (Long) importContext.getExtOption().get("userEndTime");
      info.setEtime(new Date(endtime));
      // Elapsed user time in milliseconds, from userStartTime in params to the userEndTime set in
      // call()'s finally.
      info.setTotalcost((int) (endtime - starttime));
      info.setProgress(100);

      boolean sysTerminator = importContext.isSysTerminator();
      boolean userHasTerminator = importContext.isUserHasTerminator();// 是否点击过结束按钮

      // A stopped task gets TERMINATED with no result; a finished one is SUCCESS only when every
      // bill succeeded, so 99 of 100 is FAIL.
      if (sysTerminator || userHasTerminator) {
        info.setStatus(TaskState.TERMINATED);
      } else {
        info.setStatus(TaskState.FINISHED);
        if (importContext.getTotalBillCount() == importContext.getSuccessedBillCount().get()) {
          info.setResult(TaskResult.SUCCESS);
        } else {
          info.setResult(TaskResult.FAIL);
        }
      }

      // 存入用户主动停止任务时间
      if (userHasTerminator) {
        // The current time is recorded as the moment of a user stop.
        info.setInttime(new Date());
      }

      long spense = System.currentTimeMillis() - start;
      importStart.getMonitor().addExpenseStatistics("total", spense, true);
      int successedValidateBillCount = importContext.getSuccessedValidateBillCount().get();

      ConcurrentHashMap<String, Object> other =
          importStart.getMonitor().getImportTrace().getOther();
      other.put("sheetDataSize", importStart.getImportContext().getSheetDataSizeMap());
      // 收集运行时jvm参数
      other.put("jvm", SerializationUtils
          .toJsonString(ManagementFactory.getRuntimeMXBean().getInputArguments()));
      // The cached-F7 list is serialized only when it holds entries, which keeps empty data out of
      // the trace.
      if (importStart.getMonitor().getBigCachedF7().size() > 0) {
        other.put("bigCachedF7",
            SerializationUtils.toJsonString(importStart.getMonitor().getBigCachedF7()));
      }
      // The monitor's counts and averages are computed before its performance log is read on the
      // next line.
      importStart.getMonitor().collectBillCount(importContext);
      importStart.getMonitor().collectBdCacheCount(importContext);
      importStart.getMonitor().computeAverageExpense();
      info.setPerformancelog(importStart.getMonitor().getPerformancelog());


      // The system error flag and log are set only when errors were recorded, so a clean run
      // leaves them at their defaults.
      if (importContext.getImportLog().getErrorLogs().size() > 0) {
        info.setSystemerrlog(
            SerializationUtils.toJsonString(importContext.getImportLog().getErrorLogs()));
        info.setIssysexpt(true);
      }
      Map<String, Object> validataMap = Maps.newHashMapWithExpectedSize(3);
      validataMap.put("rows", importContext.getImportLog().getRowErrors());
      validataMap.put("errors", importContext.getImportLog().getErrorInfos());
      // WriteNonStringKeyAsString makes any non-string map keys in the row errors serialize as
      // JSON strings.
      info.setDatavalidlog(JSONObject.toJSONString(validataMap,
          SerializerFeature.WriteNonStringKeyAsString));

      // Class names joined with a trailing comma, e.g. two plugins A and B give "A,B,"; no plugins
      // give an empty string.
      StringBuilder str = new StringBuilder();
      importContext.getUserPluginInstances().forEach(pl -> {
        str.append(pl.getClass().getName());
        str.append(",");
      });
      info.setPluginrunlog(str.toString());

      Map<String, Object> extparamMap = Maps.newHashMapWithExpectedSize(16);
      extparamMap.put("successedValidateBillCount", successedValidateBillCount);
      // Pre-validation mode means serial mode without partial instore.
      extparamMap.put("isPreValidateModel",
          importContext.isSerialModel() && !importContext.issMPartInstore());
      info.setExtparam(JSONObject.toJSONString(extparamMap));

      // The update runs last so the record holds every field set above.
      TaskInfoHelper.doUpdate(info);
    } catch (Throwable e) {
      logger.error("saveTaskInfo_exception.", e);
    }

    return info;
  }

  /**
   * Loads the template and records the load time under "loadTpl".
   */
  private DynamicObject getTpl(ImportStart importStart) {
    long start = System.currentTimeMillis();
    DynamicObject tpl =
        TemplateConfService.load(importStart.getImportContext().getTplPkid());
    importStart.getMonitor().addExpenseStatistics("loadTpl", System.currentTimeMillis() - start,
        true);
    return tpl;
  }

  private void initGlobalSysParam(ImportContext context) {
    QFilter[] qFilters = null;
    // The system parameter record is loaded with no filter conditions given and kept on the
    // context as returned.
    DynamicObject sysparam =
        BusinessDataServiceHelper.loadSingle("hies_diaesysparam", qFilters);
    context.setSysParam(sysparam);
  }

  /**
   * The download semaphore is acquired here on the calling thread and released only in the
   * download task's finally, so the permit is held until the download succeeds or fails. A blocked
   * acquire that is interrupted throws InterruptedException into call()'s interrupt handler.
   */
  private void asyncDownloadFile(ImportStart importStart) throws InterruptedException {
    ImportContext importContext = importStart.getImportContext();
    Parser parser = (Parser) importStart.getWorkers().get(Parser.class.getSimpleName());
    parser.getFileDownloadSemaphore().acquire();
    importStart.getPool().submit(new Callable<Object>() {
      @Override
      public Object call() {
        long start = System.currentTimeMillis();
        logger.info("asyncDownloadFileTask_started.");
        try {
          // Done on the pool thread so the download's log lines carry the task's trace id.
          MethodUtil.syncRequestTraceId(RequestContext.get());
          String localPatch = ImportFileUtil.downloadFile(importContext.getFilePath());
          importContext.setFileLocalPath(localPatch);
        } catch (Throwable e) {
          logger.error(e);
          importStart.writeErrorLog(e);
        } finally {
          parser.getFileDownloadSemaphore().release();
          importStart.getMonitor().addExpenseStatistics("asyncDownloadFileTask",
              System.currentTimeMillis() - start, true);
        }
        return null;
      }
    });
  }

  /**
   * 记录链路改造相关日志
   */
  private void recordTraceLog(ImportStart importStart, Map map, long startTime) {
    // Writes where and when the task ran, plus its identifiers and memory settings, into the
    // trace's "other" map.
    ConcurrentHashMap<String, Object> other =
        importStart.getMonitor().getImportTrace().getOther();
    other.put("taskExecuteTime", HRDateTimeUtils.format(new Date(startTime)));
    other.put("sourceIp", map.get("sourceIp"));
    other.put("excuteIp", NetAddressUtils.getLocalIpAddress());
    // Reads the params field rather than the map argument; call() passes params, so both give the
    // same value here.
    other.put("isRecoveryTask", params.get("isRecoveryTask"));
    other.put("routeAppId", map.get("routeAppId"));
    other.put("taskPkId", map.get("taskPkId"));
    other.put("memoryConfig", MethodUtil.getMemoryConfig());
  }

  /**
   * 导入过程中创建的缓存及打开的IO流，需要关闭。
   */
  private void releaseCache(ImportContext importContext) {
    // The off-heap and disk caches are released independently; a missing container or manager is
    // skipped.
    BaseDataContainer baseDataContainer = importContext.getBaseDataContainer();
    if (baseDataContainer != null) {
      NettyOutJVMHeapManager outJVMHeapManager = baseDataContainer.getOutJVMHeapManager();
      if (outJVMHeapManager != null) {
        outJVMHeapManager.release();
        logger.info("releaseCache_outJVMHeapManager_release.");
      }
      EHcacheDiskCacheManager diskCacheManager = baseDataContainer.getDiskCacheManager();
      if (diskCacheManager != null) {
        diskCacheManager.close();
        logger.info("releaseCache_diskCacheManager_release.");
      }
    }
  }

  /**
   * 模板主实体与前端传入的实体标识不一致时，以模板主实体为准。
   */
  private String getMainFormId(DynamicObject tpl) {
    // 获取前端界面那个实体元数据标识
    String formId = (String) params.get("formId");
    // The template's entity number wins whenever it differs, e.g. formId "x" with template "y"
    // gives "y"; formId is returned when they match or no template exists.
    if (tpl != null) {
      // 获取模板中存储的的实体元数据标识
      String tplMainEntityNumber = tpl.getString("entity.number");
      if (!formId.equals(tplMainEntityNumber))
        return tplMainEntityNumber;
    }
    return formId;
  }

  private String getAppId(Map<String, Object> params, ImportContext importContext) {
    // multiEntiAppId holds comma-separated "form:app" pairs, e.g. "a:app1,b:app2" with main form
    // "b" returns "app2"; with no match the plain appId parameter is returned.
    String appid = (String) params.get("appId");
    // 获取用于初始化操作的主实体元数据标识
    String mianFormId = importContext.getMainFormId();
    // 获取枢纽件组合实体元数据标识信息
    String multiEntiAppId = (String) params.get("multiEntiAppId");

    if (HRStringUtils.isNotEmpty(multiEntiAppId)) {
      String[] items = HRStringUtils.split(multiEntiAppId, true, new char[] {','});
      for (String item : items) {
        String[] split = HRStringUtils.split(item, true, new char[] {':'});
        if (HRStringUtils.equals(split[0], mianFormId)) {
          return split[1];
        }
      }
    }
    return appid;
  }


  /**
   * 是否需要根据当前导入模板前置排序数据
   */
  private boolean needAutoPreSortData(ImportContext importContext) {
    // Pre-sorting is chosen only when parsef7RefSelf finds entries in the field config, the import
    // type is not "update", and the entity type is "SE" (ignoring case) or no MEMS relation
    // instore is needed.
    Map<String, Set<String>> parsef7RefSelf =
        ImportUtil.parsef7RefSelf(importContext.getTplFieldConfig());
    if (ObjectUtils.isEmpty(parsef7RefSelf)) {
      return false;
    }
    String tmpltype = importContext.getTpl().getString("importtype");
    if ("update".equals(tmpltype)) {
      return false;
    }
    String entitytype = importContext.getTpl().getString("entitytype");
    if (!("SE").equalsIgnoreCase(entitytype) && importContext.isNeedRelationInStoreForMEMS()) {
      return false;
    }
    return true;
  }
}
