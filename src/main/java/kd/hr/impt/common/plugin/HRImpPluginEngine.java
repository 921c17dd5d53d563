/*
 * Dispatches named import-pipeline events to every loaded import plugin, calling each plugin's
 * matching hook in list order. A static table maps each event name to a handler that casts the
 * shared argument object to that event's concrete args type before calling the hook. Two events,
 * afterInitContext and afterImportComplete, differ: they take an ImportContextArgsDto, build fresh
 * args from its ImportContext for each plugin, and write chosen values back after each call, so
 * later plugins and later import steps see the changes. Callers pick between two
 * fireImptPluginEvent overloads: one reports failures and slow events to the ImportStart monitor,
 * the other only logs slow events.
 */
package kd.hr.impt.common.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.dto.AbstractEventArgs;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.core.init.ImportStart;

/**
 * @Description 导入插件引擎
 */
@ExcludeFromJacocoGeneratedReport
public class HRImpPluginEngine {

	private static Log log = LogFactory.getLog(HRImpPluginEngine.class);
	/**
	 * Built once when the class loads and only read afterwards by the two methods below. Keys are
	 * matched exactly and case-sensitively against the eventMethod argument. A key missing from
	 * this table makes get return null, so accept throws NullPointerException. An args object of
	 * the wrong type throws ClassCastException at the first plugin, before any hook runs.
	 */
	private static final Map<String, BiConsumer<List<HRImportPlugin>, AbstractEventArgs>> imptPluginMappings = new HashMap<String, BiConsumer<List<HRImportPlugin>, AbstractEventArgs>>() {

		private static final long serialVersionUID = -2968592180970395648L;

		{
			put("afterLoadUserPlugin",
					(plugins, params) -> plugins.forEach(userImportPlugin -> {
						userImportPlugin.afterLoadUserPlugin((AfterLoadUserPluginEventArgs) params);
					}));

			put("afterLoadStartPage",
					(plugins, params) -> plugins.forEach(userImportPlugin -> {
						userImportPlugin.afterLoadStartPage((AfterLoadStartPageEventArgs) params);
					}));

			put("afterUploadFile",
					(plugins, params) -> plugins.forEach(userImportPlugin -> {
						userImportPlugin.afterUploadFile((AfterUploadFileEventArgs) params);
					}));

			put("beforeShowTemplateSelectList",
					(plugins, params) -> plugins.forEach(userImportPlugin -> {
						userImportPlugin.beforeShowTemplateSelectList((BeforeShowTemplateSelectListEventArgs) params);
					}));

			put("beforeShowFieldConditionPage",
					(plugins, params) -> plugins.forEach(userImportPlugin -> {
						userImportPlugin.beforeShowFieldConditionPage((BeforeShowFieldConditionPageEventArgs) params);
					}));

			put("beforeWriteData",
					(plugins, params) -> plugins.forEach(userImportPlugin -> {
						userImportPlugin.beforeWriteData((BeforeWriteDataEventArgs) params);
					}));

			put("beforeTemplateValidate",
					(plugins, params) -> plugins.forEach(userImportPlugin -> {
						userImportPlugin.beforeTemplateValidate((BeforeTemplateValidateEventArgs) params);
					}));

			put("afterTemplateValidate",
					(plugins, params) -> plugins.forEach(userImportPlugin -> {
						userImportPlugin.afterTemplateValidate((AfterTemplateValidateEventArgs) params);
					}));

			put("beforeCreateHeaderColumn",
					(plugins, params) -> plugins.forEach(userImportPlugin -> {
						userImportPlugin.beforeCreateHeaderColumn((BeforeCreateHeaderColumnEventArgs) params);
					}));

			// Each plugin gets a new snapshot taken from the context as the previous plugin left
			// it. With plugins A then B, B's args already hold A's written-back settings.
			put("afterInitContext",
					(plugins, params) -> plugins.forEach(userImportPlugin -> {
						ImportContextArgsDto dto = (ImportContextArgsDto) params;
						ImportContext importContext = dto.getImportContext();
						AfterInitContextArgs args = new AfterInitContextArgs(dto.getImportContext());
						args.setEntityIdToUniqueValMap(importContext.getEntityIdToUniqueValMap());
						args.setMultiEntityDbTranSeq(importContext.getMultiEntityDbTranSeq());
						args.setExcludeMultiEntityDbTran(importContext.getExcludeMultiEntityDbTran());
						// These two settings live in the extOption map, not in fields. A value of
						// another type stored under either key throws ClassCastException here. The
						// write-back below puts whatever the args hold back under the same keys.
						args.setSubmitOP((String) importContext.getExtOption().get("submitOP"));
						args.setCallopStandExpense((Integer) importContext.getExtOption().get("callopStandExpense"));

						args.setDisableRepeatDataValidator(importContext.getDisableRepeatDataValidator());
						args.setDisableAutoGenCodeRule(importContext.getDisableAutoGenCodeRule());
						args.setEnableBatchMultiCallOp(importContext.isEnableBatchMultiCallOp());
						args.setCustomInstoreParam(importContext.getCustomInstoreParam());
						args.setCustomPreSortParam(importContext.getCustomPreSortParam());
						args.setEnableSequenceInstore(importContext.isEnableSequenceInstore());
						args.setEnableRowStatistics(importContext.isEnableRowStatistics());
						args.setCusValidateBatchSize(importContext.getCusValidateBatchSize());
						args.setCusValidateMaxThread(importContext.getCusValidateMaxThread());
						args.setCusQueueSize(importContext.getCusQueueSize());
						args.setNeedPreSortData(importContext.isNeedPreSortData());
						args.setExtF7Imptattrs(importContext.getExtF7Imptattrs());
						userImportPlugin.afterInitContext(args);
						importContext.setEntityIdToUniqueValMap(args.getEntityIdToUniqueValMap());
						importContext.setMultiEntityDbTranSeq(args.getMultiEntityDbTranSeq());
						importContext.setExcludeMultiEntityDbTran(args.getExcludeMultiEntityDbTran());
						importContext.getExtOption().put("submitOP", args.getSubmitOP());
						importContext.getExtOption().put("callopStandExpense", args.getCallopStandExpense());

						importContext.setDisableRepeatDataValidator(args.getDisableRepeatDataValidator());
						importContext.setDisableAutoGenCodeRule(args.getDisableAutoGenCodeRule());
						importContext.setEnableBatchMultiCallOp(args.getEnableBatchMultiCallOp());
						importContext.setEnableSequenceInstore(args.isEnableSequenceInstore());
						importContext.setEnableRowStatistics(args.isEnableRowStatistics());
						importContext.setCusValidateBatchSize(args.getCusValidateBatchSize());
						importContext.setCusValidateMaxThread(args.getCusValidateMaxThread());
						importContext.setCusQueueSize(args.getCusQueueSize());
						importContext.setNeedPreSortData(args.isNeedPreSortData());
						// The instore parameter is applied only in serial mode. The pre-sort
						// parameter is applied only when needPreSortData is set. That flag was
						// just written back from the args one line earlier, so a plugin that turns
						// pre-sorting on in this event also gets its pre-sort parameter applied.
						// Keep that order.
						if (importContext.isSerialModel()) {
							importContext.setCustomInstoreParam(args.getCustomInstoreParam());
						}
						if (importContext.isNeedPreSortData()) {
							importContext.setCustomPreSortParam(args.getCustomPreSortParam());
						}
						importContext.setExtF7Imptattrs(args.getExtF7Imptattrs());
					}));

			put("afterParseBillData",
					(plugins, params) -> plugins.forEach(userImportPlugin -> {
						userImportPlugin.afterParseBillData((AfterParseBillDataEventArgs) params);
					}));

			put("afterSortDataTempStore",
					(plugins, params) -> plugins.forEach(userImportPlugin -> {
						userImportPlugin.afterSortDataTempStore((AfterSortDataTempStoreArgs) params);
					}));

			put("beforeValidate",
					(plugins, params) -> plugins.forEach(userImportPlugin -> {
						userImportPlugin.beforeValidate((BeforeValidateEventArgs) params);
					}));

			put("beforeInitValidator",
					(plugins, params) -> plugins.forEach(userImportPlugin -> {
						userImportPlugin.beforeInitValidator((BeforeInitValidatorEventArgs) params);
					}));

			put("beforeLoadEntity",
					(plugins, params) -> plugins.forEach(userImportPlugin -> {
						userImportPlugin.beforeLoadEntity((BeforeLoadEntityEventArgs) params);
					}));

			put("afterLoadEntity",
					(plugins, params) -> plugins.forEach(userImportPlugin -> {
						userImportPlugin.afterLoadEntity((AfterLoadEntityEventArgs) params);
					}));

			put("beforeQueryRefBd",
					(plugins, params) -> plugins.forEach(userImportPlugin -> {
						userImportPlugin.beforeQueryRefBd((BeforeQueryRefBdEventArgs) params);
					}));
			// This key and the next begin with a capital letter, unlike most others, so callers
			// must pass exactly this spelling.
			put("AfterQueryRefBd",
					(plugins, params) -> plugins.forEach(userImportPlugin -> {
						userImportPlugin.afterQueryRefBd((AfterQueryRefBdEventArgs) params);
					}));
			put("AfterF7Matched",
					(plugins, params) -> plugins.forEach(userImportPlugin -> {
						userImportPlugin.afterF7Matched((AfterF7MatchedEventArgs) params);
					}));

			put("afterValidate",
					(plugins, params) -> plugins.forEach(userImportPlugin -> {
						userImportPlugin.afterValidate((AfterValidateEventArgs) params);
					}));

			put("AfterConvertDynamicObjects",
					(plugins, params) -> plugins.forEach(userImportPlugin -> {
						userImportPlugin.afterConvertDynamicObjects((AfterConvertDynamicObjectsEventArgs) params);
					}));

			put("beforeCallOperation",
					(plugins, params) -> plugins.forEach(userImportPlugin -> {
						userImportPlugin.beforeCallOperation((BeforeCallOperationEventArgs) params);
					}));

			put("afterCallOperation",
					(plugins, params) -> plugins.forEach(userImportPlugin -> {
						userImportPlugin.afterCallOperation((AfterCallOperationEventArgs) params);
					}));

			put("afterDataTempStore",
					(plugins, params) -> plugins.forEach(userImportPlugin -> {
						userImportPlugin.afterDataTempStore((AfterDataTempStoreArgs) params);
					}));

			put("beforeTempStoreInstore",
					(plugins, params) -> plugins.forEach(userImportPlugin -> {
						userImportPlugin.beforeTempStoreInstore((BeforeTempStoreInstoreArgs) params);
					}));

			put("afterDbTanRollback",
					(plugins, params) -> plugins.forEach(userImportPlugin -> {
						userImportPlugin.afterDbTanRollback((AfterDbTanRollbackEventArgs) params);
					}));

			// Counters are read fresh from the context for every plugin. Only the successful bill
			// count is written back, so a plugin's changes to any other count in the args are
			// dropped. A second plugin sees the success count the first one set.
			put("afterImportComplete",
					(plugins, params) -> plugins.forEach(userImportPlugin -> {
						ImportContextArgsDto dto = (ImportContextArgsDto) params;
						ImportContext importContext = dto.getImportContext();
						AfterImportCompleteArgs args = new AfterImportCompleteArgs(dto.getImportContext());
						args.setEnableRowStatistics(importContext.isEnableRowStatistics());
						args.setFinishedBillCount(importContext.getFinishedBillCount().get());
						args.setFinishedRowCount(importContext.getFinishedRowCount());
						args.setFinishedValidateBillCount(importContext.getFinishedValidateBillCount().get());
						args.setSuccessedBillCount(importContext.getSuccessedBillCount().get());
						args.setSuccessedValidateBillCount(importContext.getSuccessedValidateBillCount().get());
						args.setTotalBillCount(importContext.getTotalBillCount());
						args.setTotalRowCount(importContext.getTotalRowCount());
						userImportPlugin.afterImportComplete(args);
						importContext.getSuccessedBillCount().set(args.getSuccessedBillCount());
					}));

			// The key ends in "Args" even though the hook it calls is beforeGenReport.
			put("beforeGenReportArgs",
					(plugins, params) -> plugins.forEach(userImportPlugin -> {
						userImportPlugin.beforeGenReport((BeforeGenReportEventArgs) params);
					}));

		}

	};

	/**
	 * 触发插件事件，记录插件异常次数及超过100毫秒的耗时
	 */
	public static void fireImptPluginEvent(ImportStart importStart, String eventMethod, AbstractEventArgs params) {
		// With no plugins, returns at once, so nothing is timed or counted for this event.
		List<HRImportPlugin> userPluginInstances = importStart.getImportContext().getUserPluginInstances();
		if (CollectionUtils.isEmpty(userPluginInstances)) {
			return;
		}
		long start = System.currentTimeMillis();
		try {
			// forEach does not catch, so a plugin that throws stops the plugins after it for this
			// event.
			imptPluginMappings.get(eventMethod).accept(userPluginInstances, params);
		} catch (Throwable e) {
			// Counts one failure per fired event, not per plugin. It also catches Errors, then
			// rethrows the same object so the caller still sees the original failure.
			importStart.getMonitor().addOtherTotalCount("pluginExceptionCount", 1);
			throw e;
		} finally {
			// Runs in finally, so slow events are recorded even when a plugin failed. For example,
			// 150 ms is recorded under the event name, while exactly 100 ms is not.
			long spense = (System.currentTimeMillis() - start);
			if (spense > 100) {
				importStart.getMonitor().addExpenseStatistics(eventMethod, spense, false);
			}
		}
	}

	/**
	 * Used where no ImportStart monitor is at hand. Exceptions propagate uncounted, and because
	 * there is no finally, the timing log happens only when every plugin returns normally.
	 */
	public static void fireImptPluginEvent(List<HRImportPlugin> userPluginInstances, String eventMethod,
			AbstractEventArgs params) {
		if (CollectionUtils.isEmpty(userPluginInstances)) {
			return;
		}
		long start = System.currentTimeMillis();
		imptPluginMappings.get(eventMethod).accept(userPluginInstances, params);
		long spense = (System.currentTimeMillis() - start);
		if (spense > 100) {
			log.info("fireImptPluginEvent_{},expense:{}", eventMethod, spense);
		}
	}
}
