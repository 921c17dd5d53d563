/*
 * Instore dispatcher used when an import plug-in set a CustomInstoreParam in afterInitContext.
 * Bills are handed to the save tasks in batches of the plug-in's size instead of the suggested
 * one; in sync mode the dispatcher runs a single task at a time, so each batch is saved only after
 * the previous one finished.
 */
package kd.hr.impt.core.save;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.plugin.CustomInstoreParam;
import kd.hr.impt.core.ImportQueue;
import kd.hr.impt.core.init.ImportStart;

/**
 * 自定义数据入库调度器
 */
public class CustomInstoreDispatcher extends InstoreDispatcher {

    /**
     * The plug-in's batch size; 0 or less keeps the suggested size.
     */
    private final int customBatchSize;

    public CustomInstoreDispatcher(ImportStart importStart, int workerMaxThread) {
        super(CustomInstoreDispatcher.class.getSimpleName(), importStart, workerMaxThread);
        CustomInstoreParam param = importStart.getImportContext().getCustomInstoreParam();
        this.customBatchSize = param == null ? 0 : param.getBatchSize();
    }

    @Override
    protected List<ImportBillData> getBatchData(int size) {
        return super.getBatchData(batchSize(size));
    }

    @Override
    protected void submitTask(ImportQueue<ImportBillData> dataQueue, int suggestBatchSize) {
        super.submitTask(dataQueue, batchSize(suggestBatchSize));
    }

    private int batchSize(int suggested) {
        return customBatchSize > 0 ? customBatchSize : suggested;
    }
}
