/*
 * Checks bills that span more than one business entity by running the submit operation on them in
 * validate-only mode, then writes any operation errors back to the import log. validate converts
 * the bills into per-bill maps of entity data and lets plugins adjust them through the
 * AfterConvertDynamicObjects event. It also records which row each object id came from, then hands
 * the grouped maps to callOp. callOp merges every bill's lists per entity, orders the entities,
 * and invokes the operation once per entity. The bill list, main sheet name and id-to-row index
 * are fields that only validate sets and callOp reads, so callOp depends on validate having run
 * first.
 */
package kd.hr.impt.core.validate;

import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.impt.business.ImportServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.plugin.AfterConvertDynamicObjectsEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.util.ImportUtil;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.save.CombineDataConvertDynamicObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 多实体操作校验器
 * 以仅校验方式调用提交操作
 */
public class MultiOPValidator extends InnerValidateHandler {

    private static final Log log = LogFactory.getLog(MultiOPValidator.class);
    /**
     * 初始化信息对象
     */
    private ImportStart importStart;

    /**
     * 临时单据列表
     */
    private List<ImportBillData> tempBilldatas;

    /**
     * 主sheet名，实体未对应sheet时使用
     */
    private String mainSheetName;

    /**
     * id,行号对应关系
     */
    private Map<Object, Map<String, Object>> idMapRowIndex;

    /**
     * 多实体操作校验
     *
     * @param billDataList 单据列表
     * @param importLog    导入日志
     */
    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {

        // An empty or null batch returns before any field is set, and the import log is left
        // untouched.
        if (billDataList == null || billDataList.size() == 0) {
            return;
        }

        // Kept in fields because callOp reads the bills, the fallback sheet and the row index
        // without receiving them as arguments; the first bill's sheet is used for entities that
        // have no sheet of their own.
        this.tempBilldatas = billDataList;
        // 更新临时单据数据
        this.mainSheetName = tempBilldatas.get(0).getSheetName();
        this.importStart = getDataValidateParams().getImportStart();
        // 导入上下文信息
        ImportContext importContext = this.importStart.getImportContext();

        // 映射对象
        CombineDataConvertDynamicObject convert = new CombineDataConvertDynamicObject(this.importStart,
                this.importStart.getInstoreDispatcher());
        // 构建动态对象列表,这里使用统一合并方式
        List<Map<String, Object>> dynamicObjects = convert.toDynamicObject(this.tempBilldatas,
                importStart.getInstoreDispatcher().getEntityBlankDynamicObject());

        // 动态对象数据转换后事件
        AfterConvertDynamicObjectsEventArgs afterConvertArgs = new AfterConvertDynamicObjectsEventArgs(importContext);
        // Plugins receive the same map object that callOp later iterates, so lists they add,
        // remove or replace under the single default group are what gets submitted.
        afterConvertArgs.setImportBillDatas(this.tempBilldatas);
        Map<String, java.util.List<Map<String, Object>>> groupDys = Maps.newHashMapWithExpectedSize(1);
        groupDys.put("default", dynamicObjects);
        afterConvertArgs.setMutilDynamicObjects(groupDys);
        HRImpPluginEngine.fireImptPluginEvent(importStart, "AfterConvertDynamicObjects", afterConvertArgs);

        // 初始化id与行号对应关系
        this.idMapRowIndex = ImportUtil.initIdMapRowIndexForMulti(this.tempBilldatas,
                this.importStart.getInstoreDispatcher());

        // The id-to-row index is already built at this point, from the bills rather than from the
        // converted objects; an empty conversion result ends the run with only an info log line
        // and no per-row errors.
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            // 转换失败
            log.info("convert.toDynamicObject_failed.count=" + this.tempBilldatas.size());
            return;
        }
        this.callOp(groupDys);
    }

    /**
     * 调用操作
     *
     * @param groupDys 分组动态对象Map
     */
    private void callOp(Map<String, java.util.List<Map<String, Object>>> groupDys) {

        // Default operation number and option from the import context; each entity below may
        // replace them with the values the beforeCallOperation plugins left in the event
        // arguments.
        ImportContext importContext = importStart.getImportContext();
        String submitOP = (String) importContext.getExtOption().get("submitOP");
        OperateOption operateOption = importContext.getOpParam();

        // 多业务实体才会进入此方法
        Iterator<Entry<String, java.util.List<Map<String, Object>>>> groupIterator = groupDys.entrySet().iterator();
        // The map built in validate holds only the default group, but any group a plugin added is
        // processed the same way.
        while (groupIterator.hasNext()) {
            Entry<String, java.util.List<Map<String, Object>>> groupEntry = groupIterator.next();
            List<Map<String, Object>> dyslist = groupEntry.getValue();

            BeforeCallOperationEventArgs args = new BeforeCallOperationEventArgs(importContext);
            args.setImportBillDatas(tempBilldatas);
            args.setDynamicObjects(dyslist.toArray());
            // lambda中使用的maps,只能用final/effectively final定义
            Map<String, IFormView> formIdEntityFormViewMap = importContext.getFormIdEntityFormViewMap();
            // Pre-filled for every form id in the context with the context's submit operation and
            // a copied operation option, as the per-entity defaults that plugins may override
            // during beforeCallOperation.
            Map<String, String> submitOPMap = Maps.newHashMapWithExpectedSize(formIdEntityFormViewMap.size());
            Map<String, OperateOption> operateOptionMap = Maps.newHashMapWithExpectedSize(formIdEntityFormViewMap.size());
            formIdEntityFormViewMap.forEach((formId, formView) -> {
                submitOPMap.put(formId, (String) importStart.getImportContext().getExtOption().get("submitOP"));
                operateOptionMap.put(formId, importContext.getOpParam().copy());
            });
            args.setSubmitOPs(submitOPMap);
            args.setOperateOptions(operateOptionMap);

            HRImpPluginEngine.fireImptPluginEvent(this.importStart, "beforeCallOperation", args);
            // Merges the converted bill maps by key: every list value is appended to one
            // LinkedList per entity and non-list values are skipped. Bills {a:[x1], b:[y1]} and
            // {a:[x2]} give a:[x1, x2] and b:[y1], so each entity is submitted once for the whole
            // batch.
            Map<String, Object> batchEntitys = Maps.newHashMapWithExpectedSize(formIdEntityFormViewMap.size());
            for (Map<String, Object> entitys : dyslist) {
                entitys.forEach((key, val) -> {
                    if (val instanceof java.util.List) {
                        Object objval = batchEntitys.computeIfAbsent(String.valueOf(key), listKey -> new LinkedList<>());
                        java.util.List list = (java.util.List) objval;
                        list.addAll((java.util.List) val);
                    }
                });
            }

            // 按顺序重新排列各实体数据
            LinkedHashMap<String, Object> newBatchEntitys = ImportUtil.createNewOrderBySeq(batchEntitys, importContext);
            // Entities are invoked in the order returned by createNewOrderBySeq, one operation
            // call per entity.
            Iterator<Entry<String, Object>> childIterator = newBatchEntitys.entrySet().iterator();
            while (childIterator.hasNext()) {
                Entry<String, Object> childEntry = childIterator.next();
                java.util.List<DynamicObject> collection = (java.util.List) childEntry.getValue();
                // An empty or missing per-entity operation leaves submitOP as it was, which is the
                // context default or the value picked for an earlier entity in this loop; the
                // option falls back the same way when none is mapped.
                String childSubmitOP = args.getSubmitOPs().get(childEntry.getKey());
                if (StringUtils.isNotEmpty(childSubmitOP)) {
                    submitOP = childSubmitOP;
                }
                OperateOption childOperateOption = args.getOperateOptions().get(childEntry.getKey());
                if (childOperateOption != null) {
                    operateOption = childOperateOption;
                }
                OperationServiceImpl operationService = new OperationServiceImpl();
                log.debug("entity_localInvokeOperation_collection.size()=" + collection.size() + ",entityId=" + childEntry.getKey());

                DynamicObject[] dys = collection.toArray(new DynamicObject[0]);
                // Entities recognised by isBuBaseData get their use-org field filled on the
                // objects before the call.
                if (ImportServiceHelper.isBuBaseData(childEntry.getKey())) {
                    // 组织数据加useorg字段
                    ImportServiceHelper.setUseOrgFieldValue(dys);
                }

                // 仅校验标志参数，给下游判断
                operateOption.setVariableValue("onlyvalidate", "true");

                // The operation runs locally with onlyvalidate set to true on the option, so
                // downstream handlers can tell the call is a check.
                OperationResult result = operationService.localInvokeOperation(submitOP, dys, operateOption);
                if (!result.isSuccess()) {
                    // A successful result writes nothing. Failures go to the entity's own sheet
                    // when the dispatcher maps one, otherwise the main sheet;
                    // writeOperationResultLog uses the id-to-row index to place the messages on
                    // the source rows.
                    String sheetName = this.importStart.getInstoreDispatcher().getEntitySheetMap().get(childEntry.getKey());
                    if (StringUtils.isEmpty(sheetName)) {
                        sheetName = this.mainSheetName;
                    }
                    // 将操作结果中的错误信息写入导入日志
                    ImportUtil.writeOperationResultLog(result, this.idMapRowIndex, dys, this.importStart, sheetName);
                }
            }
        }
    }
}
