/*
 * Event argument bean a plugin receives after the import context is built, used to set import
 * options on it. Options include transaction order and exclusions for multi-bill saves, the
 * duplicate-data and auto-numbering switches, the submit operation, batching, pre-sort and
 * in-store parameters, validation tuning values and extra F7 query fields. Only
 * setCallopStandExpense changes its input, clamping it to 1000 through 30000; every other setter
 * stores the value as given. Fields the plugin leaves alone stay null or false.
 */
package kd.hr.impt.common.plugin;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.impt.common.dto.ImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 * 初始化Context上下文后事件参数
 */
@SdkPublic(scriptName = "初始化上下文后事件参数")
@ExcludeFromJacocoGeneratedReport
public class AfterInitContextArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = -7553277075949870043L;
    /**
     * Maps an entity id to a string value for that entity; it is null until
     * setEntityIdToUniqueValMap is called.
     */
    private Map<String, String> entityIdToUniqueValMap;
    /**
     * 需要提交多个单据事务时候的顺序
     */
    private List<String> multiEntityDbTranSeq;
    /**
     * 不参与多单据事务的实体
     */
    private Set<String> excludeMultiEntityDbTran;
    /**
     * 是否禁用重复数据校验器
     */
    private Boolean disableRepeatDataValidator;
    /**
     * 自定义设置自动编码规则
     * eg: disableAutoGenCodeRule = true,不启用自动编码规则
     */
    private boolean disableAutoGenCodeRule;
    /**
     * 标准导入接口调用参数，取值限定在1000到30000之间
     */
    private Integer callopStandExpense;
    /**
     * 自定义设置单据提交操作
     */
    private String submitOP;
    /**
     * 自定义设置是否启用批量多单据提交
     */
    private boolean enableBatchMultiCallOp;

    /**
     * 是否需要预排序 默认不需要
     */
    private boolean needPreSortData = false;
    /**
     * 自定义开启预排序数据
     */
    private CustomPreSortParam customPreSortParam;
    /**
     * 自定义开启分批保存
     */
    private CustomInstoreParam customInstoreParam;

    /**
     * 是否启用顺序保存
     */
    private boolean enableSequenceInstore;

    /**
     * 是否启用行数统计
     */
    private boolean enableRowStatistics;
    /**
     * 动态设置作用域  自定义校验批大小
     */
    private String cusValidateBatchSize;
    /**
     * 动态设置作用域  自定义校验线程数
     */
    private String cusValidateMaxThread;

    /**
     * 动态设置作用域  自定义队列长度
     */
    private String cusQueueSize;
    /**
     * 额外F7查询字段 entityId,<binderProp,BdRowNumber>
     */
    private Map<String, Map<String, String>> extF7Imptattrs;

    /**
     * Only the context is passed to ImportBaseEventArgs; every option starts at its Java default.
     */
    public AfterInitContextArgs(ImportContext context) {
        super(context);
    }

    public List<String> getMultiEntityDbTranSeq() {
        return multiEntityDbTranSeq;
    }

    /**
     * The list is stored by reference and its order is the sequence, so a caller who changes the
     * list afterwards changes the stored order.
     */
    public void setMultiEntityDbTranSeq(List<String> multiEntityDbTranSeq) {
        this.multiEntityDbTranSeq = multiEntityDbTranSeq;
    }

    public Set<String> getExcludeMultiEntityDbTran() {
        return excludeMultiEntityDbTran;
    }

    public void setExcludeMultiEntityDbTran(Set<String> excludeMultiEntityDbTran) {
        this.excludeMultiEntityDbTran = excludeMultiEntityDbTran;
    }

    /**
     * Returns null if the setter was never called, because the 1000 to 30000 clamp is applied only
     * in the setter.
     */
    public Integer getCallopStandExpense() {
        return callopStandExpense;
    }

    /**
     * The argument must not be null, since comparing it unboxes it. Values above 30000 become
     * 30000 and values below 1000 become 1000, so 500 is stored as 1000, 45000 as 30000, and 5000
     * unchanged.
     */
    public void setCallopStandExpense(Integer callopStandExpense) {
        if (callopStandExpense > 30000) {
            callopStandExpense = 30000;
        } else if (callopStandExpense < 1000) {
            callopStandExpense = 1000;
        }
        this.callopStandExpense = callopStandExpense;
    }

    public Map<String, String> getEntityIdToUniqueValMap() {
        return entityIdToUniqueValMap;
    }

    public void setEntityIdToUniqueValMap(Map<String, String> entityIdToUniqueValMap) {
        this.entityIdToUniqueValMap = entityIdToUniqueValMap;
    }

    public String getSubmitOP() {
        return submitOP;
    }

    public void setSubmitOP(String submitOP) {
        this.submitOP = submitOP;
    }

    /**
     * A boxed Boolean with three states: null means the plugin never set it, which is distinct
     * from an explicit false.
     */
    public Boolean getDisableRepeatDataValidator() {
        return disableRepeatDataValidator;
    }

    public void setDisableRepeatDataValidator(Boolean disableRepeatDataValidator) {
        this.disableRepeatDataValidator = disableRepeatDataValidator;
    }

    /**
     * The getter uses a get prefix rather than is, so callers must use getEnableBatchMultiCallOp;
     * the field defaults to false.
     */
    public boolean getEnableBatchMultiCallOp() {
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
     * The batch size, thread count and queue size are kept as raw strings with no parsing or range
     * check here, unlike callopStandExpense.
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

    public Map<String, Map<String, String>> getExtF7Imptattrs() {
        return extF7Imptattrs;
    }

    public void setExtF7Imptattrs(Map<String, Map<String, String>> extF7Imptattrs) {
        this.extF7Imptattrs = extF7Imptattrs;
    }

    /**
     * Defaults to false, so the auto-numbering rule stays enabled unless a plugin sets this to
     * true.
     */
    public boolean getDisableAutoGenCodeRule() {
        return disableAutoGenCodeRule;
    }

    public void setDisableAutoGenCodeRule(boolean disableAutoGenCodeRule) {
        this.disableAutoGenCodeRule = disableAutoGenCodeRule;
    }

    public CustomPreSortParam getCustomPreSortParam() {
        return customPreSortParam;
    }

    public void setCustomPreSortParam(CustomPreSortParam customPreSortParam) {
        this.customPreSortParam = customPreSortParam;
    }

    /**
     * Defaults to false through the field initializer. Setting customPreSortParam does not change
     * this flag, so each value must be set on its own.
     */
    public boolean isNeedPreSortData() {
        return needPreSortData;
    }

    public void setNeedPreSortData(boolean needPreSortData) {
        this.needPreSortData = needPreSortData;
    }
}
