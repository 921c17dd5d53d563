/*
 * Validates converted import rows by invoking the submit operation in validate-only mode and
 * logging its failures against Excel rows. validate converts the batch to DynamicObjects and
 * builds maps from record id to Excel data and to row index. It then fires
 * AfterConvertDynamicObjects with all records under the group "default", so plugins can split them
 * into several groups. callOp handles each group in turn: it narrows the row data and row map to
 * that group, fires beforeCallOperation so plugins can swap records, operation or options, then
 * runs the operation locally.
 */
package kd.hr.impt.core.validate;

import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.plugin.AfterConvertDynamicObjectsEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.util.ImportUtil;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.save.DataConvertDynamicObject;

/**
 * 单条引入仅校验时，调用操作进行校验
 * 
 */
public class SingleOPValidator extends InnerValidateHandler {

	private static final Log log = LogFactory.getLog(SingleOPValidator.class);
	private ImportStart importStart;

	private List<ImportBillData> tempBilldatas;
	private String sheetName;
	private Map<Object, Map<String, Object>> idMapRowIndex;
	private Map<Object, ImportBillData> idAndbillDataMap;
	private String formId;

	@Override
	public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
		if (billDataList == null || billDataList.size() == 0) {
			return;
		}

		// These fields are overwritten on each call and read by callOp, so callOp depends on
		// validate setting them first.
		this.tempBilldatas = billDataList;
		this.sheetName = tempBilldatas.get(0).getSheetName();
		this.importStart = getDataValidateParams().getImportStart();
		ImportContext importContext = importStart.getImportContext();

		// The first bill's main entity id keys the operation and options for every group.
		formId = billDataList.get(0).getMainEntityId();

		DynamicObject blankDynamicObject = importStart.getInstoreDispatcher()
				.getEntityBlankDynamicObject().get(formId);
		DataConvertDynamicObject convert = new DataConvertDynamicObject(importStart, importStart.getInstoreDispatcher());
		DynamicObject[] dynamicObjects = convert.toDynamicObject(tempBilldatas, null, blankDynamicObject);

		// 将ID与Excel字段值进行关联
		idAndbillDataMap = ImportUtil.initIdAndbillDataMapForSingle(tempBilldatas);
		// 将ID与Excel行号进行关联
		idMapRowIndex = ImportUtil.initIdMapRowIndexForSingle(tempBilldatas,
				blankDynamicObject.getDynamicObjectType().getProperties());

		// Both id maps are built before this check; if conversion produced nothing there is no
		// operation call and no row error.
		if (dynamicObjects == null || dynamicObjects.length == 0) {
			log.warn("vali_convert.toDynamicObject_failed.count=" + tempBilldatas.size());
			return;
		}

		AfterConvertDynamicObjectsEventArgs args = new AfterConvertDynamicObjectsEventArgs(importContext);
		args.setImportBillDatas(tempBilldatas);
		Map<String, DynamicObject[]> groupDys = Maps.newHashMapWithExpectedSize(1);
		// All records start in one group named "default"; the group map a plugin leaves in the
		// event is what callOp walks.
		groupDys.put("default", dynamicObjects);
		args.setDynamicObjects(groupDys);
		HRImpPluginEngine.fireImptPluginEvent(importStart, "AfterConvertDynamicObjects", args);

		callOp(args.getDynamicObjects());

	}

	private void callOp(Map<String, DynamicObject[]> groupDys) {

		ImportContext importContext = importStart.getImportContext();
		// 执行操作附加参数
		String extParam = (String) importContext.getExtOption().get("extParam");
		String submitOP = (String) importStart.getImportContext().getExtOption().get("submitOP");
		// This initial option is replaced inside the loop by the one a plugin returns, before it
		// is used.
		OperateOption operateOption = importContext.getOpParam();

		for (Iterator<Map.Entry<String, DynamicObject[]>> iterator = groupDys.entrySet().iterator(); iterator
				.hasNext();) {
			Map.Entry<String, DynamicObject[]> next = iterator.next();
			DynamicObject[] dynamicObjects = next.getValue();
			List<ImportBillData> relateBilldatas = null;
			// 取分组对应的Excel数据
			relateBilldatas = ImportUtil.getRelateBilldatasForSingle(dynamicObjects, idAndbillDataMap);
			// 取分组对应的ID与行号映射
			Map<Object, Map<String, Object>> subIdMapRowIndex = Maps.newHashMapWithExpectedSize(dynamicObjects.length);
			// Row entries are taken by primary key before the plugin event, so a record missing
			// from idMapRowIndex maps to null here.
			for (DynamicObject dy : dynamicObjects) {
				subIdMapRowIndex.put(dy.getPkValue(), idMapRowIndex.get(dy.getPkValue()));
			}
			log.debug("vali_dynamicObjects_localInvokeOperation_subIdMapRowIndex.size=" + subIdMapRowIndex.size());

			BeforeCallOperationEventArgs args = new BeforeCallOperationEventArgs(importContext);
			args.setGroupName(next.getKey());
			args.setImportBillDatas(relateBilldatas);
			args.setDynamicObjects(dynamicObjects);
			Map<String, String> submitOPMap = Maps.newHashMapWithExpectedSize(1);
			submitOPMap.put(formId, submitOP);
			args.setSubmitOPs(submitOPMap);
			Map<String, OperateOption> operateOptionMap = Maps.newHashMapWithExpectedSize(1);
			operateOptionMap.put(formId, importContext.getOpParam().copy());
			args.setOperateOptions(operateOptionMap);
			HRImpPluginEngine.fireImptPluginEvent(importStart, "beforeCallOperation", args);
			// Records, option and operation are all read back, so a plugin may replace any of them
			// for this group.
			dynamicObjects = (DynamicObject[]) args.getDynamicObjects();
			operateOption = args.getOperateOptions().get(formId);
			// The operation read back applies to this group only; each group is offered the
			// configured submitOP.
			String groupSubmitOP = args.getSubmitOPs().get(formId);

			OperationServiceImpl im = new OperationServiceImpl();
			log.debug("vali_localInvokeOperation_dynamicObjects.size=" + dynamicObjects.length);
			operateOption.setVariableValue("extParam", extParam);

			// 仅校验不进行任何数据的修改与提交
			operateOption.setVariableValue("onlyvalidate", "true");

			OperationResult result = im.localInvokeOperation(groupSubmitOP, dynamicObjects, operateOption);

			log.debug("vali_localInvokeOperation_OperationResult.getBillNos.size={} getErrorPkIds.size={}",
					result.getBillNos().size(), result.getValidateResult().getErrorPkIds().size());
			// Errors are mapped to rows through this group's subset of the id-to-row map.
			if (!result.isSuccess()) {
				ImportUtil.writeOperationResultLogForOnlyValidate(result, subIdMapRowIndex, dynamicObjects, importStart,
						sheetName);
			}
		}
	}

}
