package kd.hr.impt.common.plugin;

import kd.sdk.annotation.SdkPlugin;

/**
 * 导入插件
 */
@SdkPlugin(name = "HR导入插件接口")
public interface HRImportPlugin {

    /**
     * 导入插件加载后触发
     * 
     * @param afterLoadUserPluginEventArgs
     */
    public default void afterLoadUserPlugin(AfterLoadUserPluginEventArgs afterLoadUserPluginEventArgs) {}

    /**
     * 导入页面初始化成功后触发
     * 
     * @param afterLoadStartPageEventArgs
     */
    public default void afterLoadStartPage(AfterLoadStartPageEventArgs afterLoadStartPageEventArgs) {}

    /**
     * 文件上传成功后触发
     * 
     * @param afterUploadFileEventArgs
     */
    public default void afterUploadFile(AfterUploadFileEventArgs afterUploadFileEventArgs) {}

    /**
     * 模板选择页面展示前触发
     * 
     * @param beforeShowTemplateSelectListEventArgs
     */
    public default void
        beforeShowTemplateSelectList(BeforeShowTemplateSelectListEventArgs beforeShowTemplateSelectListEventArgs) {}

    /**
     * 文件字段及解析条件展示前触发
     * 
     * @param beforeShowFieldConditionPageEventArgs
     */
    public default void
        beforeShowFieldConditionPage(BeforeShowFieldConditionPageEventArgs beforeShowFieldConditionPageEventArgs) {}

    /**
     * 文件表头列创建前触发
     * 
     * @param beforeCreateHeaderColumnEventArgs
     */
    public default void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs beforeCreateHeaderColumnEventArgs) {}

    /**
     * 文件数据写入前触发
     * 
     * @param beforeWriteDataEventArgs
     */
    public default void beforeWriteData(BeforeWriteDataEventArgs beforeWriteDataEventArgs) {}

    /**
     * 模板校验前触发
     * 
     * @param beforeTemplateValidateEventArgs
     */
    public default void
        beforeTemplateValidate(BeforeTemplateValidateEventArgs beforeTemplateValidateEventArgs) {}

    /**
     * 模板校验后触发
     * 
     * @param afterTemplateValidateEventArgs
     */
    public default void
        afterTemplateValidate(AfterTemplateValidateEventArgs afterTemplateValidateEventArgs) {}

    /**
     * 导入上下文初始化后触发
     * 
     * @param afterInitContextArgs
     */
    public default void afterInitContext(AfterInitContextArgs afterInitContextArgs) {}

    /**
     * 导入文本解析动态对象
     * 
     * @param afterParseBillDataEventArgs
     */
    public default void afterParseBillData(AfterParseBillDataEventArgs afterParseBillDataEventArgs) {}

    /**
     * 排序数据缓存入库后触发
     * @param afterSortDataTempStoreArgs
     */
    public default void afterSortDataTempStore(AfterSortDataTempStoreArgs afterSortDataTempStoreArgs) {}

    /**
     * 校验数据前触发
     * 
     * @param beforeValidateEventArgs
     */
    public default void beforeValidate(BeforeValidateEventArgs beforeValidateEventArgs) {}

    /**
     * 对数据进行基础验证前触发
     * 
     * @param beforeInitValidatorEventArgs
     */
    public default void beforeInitValidator(BeforeInitValidatorEventArgs beforeInitValidatorEventArgs) {}

    /**
     * 加载实体数据前触发
     * 
     * @param beforeLoadEntityEventArgs
     */
    public default void beforeLoadEntity(BeforeLoadEntityEventArgs beforeLoadEntityEventArgs) {}

    /**
     * 加载实体数据后触发
     * 
     * @param afterLoadEntityEventArgs
     */
    public default void afterLoadEntity(AfterLoadEntityEventArgs afterLoadEntityEventArgs) {}

    /** 
     * 基础资料查询前触发
     * @param beforeQueryRefBdEventArgs
     */
    public default void beforeQueryRefBd(BeforeQueryRefBdEventArgs beforeQueryRefBdEventArgs) {}

    /**
     * 基础资料查询后触发
     * @param afterQueryRefBdEventArgs
     */
    public default void afterQueryRefBd(AfterQueryRefBdEventArgs afterQueryRefBdEventArgs) {}

    /**
     * F7匹配完成后触发
     * @param afterF7MatchedEventArgs
     */
    public default void afterF7Matched(AfterF7MatchedEventArgs afterF7MatchedEventArgs) {}

    /**
     * 数据校验后触发
     * 
     * @param afterValidateEventArgs
     */
    public default void afterValidate(AfterValidateEventArgs afterValidateEventArgs) {}


    /**
     * 数据缓存入库完成后触发
     * 
     * @param afterDataTempStoreArgs
     */
    public default void afterDataTempStore(AfterDataTempStoreArgs afterDataTempStoreArgs) {}
    
    /**
     * 缓存数据入库前触发
     * 
     * @param beforeTempStoreInstoreArgs
     */
    public default void beforeTempStoreInstore(BeforeTempStoreInstoreArgs beforeTempStoreInstoreArgs) {}

    /**
     * 数据转换为对应实体的动态对象后触发
     * 
     * @param afterConvertDynamicObjectsEventArgs
     */
    public default void
        afterConvertDynamicObjects(AfterConvertDynamicObjectsEventArgs afterConvertDynamicObjectsEventArgs) {}

    /**
     * 调用操作前触发
     * 
     * @param beforeCallOperationEventArgs
     */
    public default void beforeCallOperation(BeforeCallOperationEventArgs beforeCallOperationEventArgs) {}

    /**
     * 调用操作后触发
     * 
     * @param afterCallOperationEventArgs
     */
    public default void afterCallOperation(AfterCallOperationEventArgs afterCallOperationEventArgs) {}

    /**
     * 事务回滚后触发
     * 
     * @param afterDbTanRollbackEventArgs
     */
    public default void afterDbTanRollback(AfterDbTanRollbackEventArgs afterDbTanRollbackEventArgs) {}

    /**
     * 导入任务完成后
     * 
     * @param afterImportCompleteArgs
     */
    public default void afterImportComplete(AfterImportCompleteArgs afterImportCompleteArgs) {}

    /**
     * 生成下载报告前
     * @param beforeGenReportEventArgs
     */
    public default void beforeGenReport(BeforeGenReportEventArgs beforeGenReportEventArgs) {}

}
