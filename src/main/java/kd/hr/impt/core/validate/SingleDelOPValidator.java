/*
 * Checks the rows of a delete import by running the configured operation in validate-only mode.
 * validate stores the batch, sheet name, form id and ImportStart in fields that callOp later
 * reads. It loads the existing records for the rows and maps record ids to Excel rows, so
 * operation errors land on the right row. When base-data control is on, records are grouped by
 * creating organisation and the operation runs once per group; otherwise it runs once for all.
 * Before each call, plugins may replace the operation and its options through the
 * beforeCallOperation event.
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
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.util.ImportUtil;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.save.CallDeleteOperationTask;

/**
 * 删除时单条校验
 * 
 */
public class SingleDelOPValidator extends InnerValidateHandler {

	private static final Log log = LogFactory.getLog(SingleDelOPValidator.class);
	private ImportStart importStart;

	private List<ImportBillData> tempBilldatas;
	private String sheetName;
	private Map<Object, Map<String, Object>> idMapRowIndex;
	private String formId;

	@Override
	public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
		if (billDataList == null || billDataList.size() == 0) {
			return;
		}
		// These fields are overwritten on every call and read by callOp, so callOp is only valid
		// after validate has set them.
		this.tempBilldatas = billDataList;
		this.sheetName = this.tempBilldatas.get(0).getSheetName();
		this.importStart = getDataValidateParams().getImportStart();

		ImportContext importContext = importStart.getImportContext();
		// The first bill's main entity id is used as the form for the whole batch.
		formId = billDataList.get(0).getMainEntityId();

		DynamicObject blankDynamicObject = importStart.getInstoreDispatcher()
				.getEntityBlankDynamicObject().get(formId);

		log.info("vali_before_getDynamicObjects_count=" + tempBilldatas.size());
		DynamicObject[] dynamicObjects = CallDeleteOperationTask.getDynamicObjects(tempBilldatas, importStart);
		log.info("vali_after_getDynamicObjects_count=" + dynamicObjects.length);

		// 将ID与Excel行号进行关联
		idMapRowIndex = ImportUtil.initIdMapRowIndexForSingle(tempBilldatas,
				blankDynamicObject.getDynamicObjectType().getProperties());

		// The id-to-row map is already built here; when no records were loaded there is nothing to
		// validate and no row error is written.
		if (dynamicObjects == null || dynamicObjects.length == 0) {
			log.warn("vali_getDynamicObjects_failed.count=" + tempBilldatas.size());
			return;
		}

		if (ImportServiceHelper.isBuBaseData(formId)) {
			// 业务组织基础资料设置使用组织字段值
			ImportServiceHelper.setUseOrgFieldValue(dynamicObjects);
		}

		OperateOption operateOption = importContext.getOpParam().copy();
		// 是否开了基础资料数据控制策略
		boolean ctrl = BaseDataServiceHelper.checkBaseDataCtrl(formId);
		// With data control on, the operation runs once per creating organisation, which is passed
		// as the createOrg variable.
		if (ctrl) {
			// 如果开了，那么按创建组织分组调用操作
			Map<String, List<DynamicObject>> map = CallDeleteOperationTask.groupByCreateOrg(dynamicObjects);
			for (Iterator<Map.Entry<String, List<DynamicObject>>> iterator = map.entrySet().iterator(); iterator
					.hasNext();) {
				Map.Entry<String, List<DynamicObject>> next = iterator.next();
				DynamicObject[] subDys = next.getValue().toArray(new DynamicObject[0]);
				// The same option object receives each group's createOrg before its call, so each
				// group overwrites the previous value.
				operateOption.setVariableValue("createOrg", next.getKey());

				callOp(subDys, operateOption);
			}
		} else {
			callOp(dynamicObjects, operateOption);
		}

	}

	private void callOp(DynamicObject[] dys, OperateOption operateOption) {
		ImportContext importContext = importStart.getImportContext();
		// The operation to run comes from the import's extension options and may be replaced by a
		// plugin below.
		String submitOP = (String) importStart.getImportContext().getExtOption().get("submitOP");
		String extParam = (String) importContext.getExtOption().get("extParam");

		BeforeCallOperationEventArgs args = new BeforeCallOperationEventArgs(importContext);
		args.setImportBillDatas(tempBilldatas);
		args.setDynamicObjects(dys);
		Map<String, String> submitOPMap = Maps.newHashMapWithExpectedSize(1);
		submitOPMap.put(formId, submitOP);
		args.setSubmitOPs(submitOPMap);
		Map<String, OperateOption> operateOptionMap = Maps.newHashMapWithExpectedSize(1);
		// Plugins receive a copy of the option passed in, and the option used for the call is
		// whatever they leave in the map.
		operateOptionMap.put(formId, operateOption.copy());
		args.setOperateOptions(operateOptionMap);
		HRImpPluginEngine.fireImptPluginEvent(importStart, "beforeCallOperation", args);
		// Only the option and operation are read back from the event; the records passed in stay
		// the ones invoked.
		operateOption = args.getOperateOptions().get(formId);
		submitOP = args.getSubmitOPs().get(formId);

		OperationServiceImpl im = new OperationServiceImpl();
		log.info("vali_localInvokeOperation_dys.size=" + dys.length);
		operateOption.setVariableValue("extParam", extParam);
		// onlyvalidate makes the operation run its checks without saving or deleting anything.
		operateOption.setVariableValue("onlyvalidate", "true");

		OperationResult result = im.localInvokeOperation(submitOP, dys, operateOption);
		// Failures are mapped back to Excel rows through idMapRowIndex built in validate.
		if (!result.isSuccess()) {
			ImportUtil.writeOperationResultLog(result, idMapRowIndex, dys, importStart, sheetName);
		}
	}

}
