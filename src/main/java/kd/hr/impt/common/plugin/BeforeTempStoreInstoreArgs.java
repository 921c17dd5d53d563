/*
 * Given to plugins before temporarily stored import data is written. It exposes the per-sheet
 * DataSets and the sheet-to-entity map, and lets a plugin push batches of ImportBillData to the
 * TempStoreDispatcher's out queue. The framework injects the dispatcher and two optional
 * semaphores through SdkInternal setters, and pushInstore needs the dispatcher set.
 * rebuildNewDsByKey turns stored JSON rows into a DataSet of key columns. getInCondition formats
 * values as a parenthesised, comma-separated list.
 */
package kd.hr.impt.common.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.constant.MCConfigConstant;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.core.tempstore.TempStoreDispatcher;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 导入暂存入库前事件参数
 */
@SdkPublic(scriptName = "数据包临时存储入库前事件参数")
@ExcludeFromJacocoGeneratedReport
public class BeforeTempStoreInstoreArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = -531156960410140639L;

    private static final Log log = LogFactory.getLog(BeforeTempStoreInstoreArgs.class);

    private Map<String, String> sheetEntityMap;

    private Map<String, DataSet> datas;

    private TempStoreDispatcher dispatcher;

    private Semaphore syncSemaphore;

    private Semaphore groupSemaphore;

    public BeforeTempStoreInstoreArgs(ImportContext importContext) {
        super(importContext);
    }

    public Map<String, String> getSheetEntityMap() {
        return sheetEntityMap;
    }

    @SdkInternal
    public void setSheetEntityMap(Map<String, String> sheetEntityMap) {
        this.sheetEntityMap = sheetEntityMap;
    }

    public Map<String, DataSet> getDatas() {
        return datas;
    }

    @SdkInternal
    public void setDatas(Map<String, DataSet> datas) {
        this.datas = datas;
    }

    @SdkInternal
    public void setDispatcher(TempStoreDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public Semaphore getSyncSemaphore() {
        return syncSemaphore;
    }

    @SdkInternal
    public void setSyncSemaphore(Semaphore syncSemaphore) {
        this.syncSemaphore = syncSemaphore;
    }

    public Semaphore getGroupSemaphore() {
        return groupSemaphore;
    }

    @SdkInternal
    public void setGroupSemaphore(Semaphore groupSemaphore) {
        this.groupSemaphore = groupSemaphore;
    }

    /**
     * An empty batch releases one permit on each semaphore that is set and returns without
     * touching the dispatcher; a non-empty batch is enqueued, waiting first for an empty out queue
     * only when groupSemaphore is set. A batch whose wait was interrupted is not enqueued.
     */
    public void pushInstore(List<ImportBillData> dataList) {
        if (CollectionUtils.isEmpty(dataList)) {
            if (syncSemaphore != null) {
                syncSemaphore.release();
            }
            if (groupSemaphore != null) {
                groupSemaphore.release();
            }
            return;
        }
        if (groupSemaphore != null) {
            // Example: if getQueueSize() returns 1000, a list of 1001 items throws before anything
            // is enqueued; this limit is checked only when groupSemaphore is set.
            if (dataList.size() > MCConfigConstant.getQueueSize()) {
                log.error("pushInstore groupSemaphore dataList.size()> {}", MCConfigConstant.getQueueSize());
                throw new RuntimeException("pushInstore groupSemaphore data overflow max size " + MCConfigConstant.getQueueSize());
            }
            groupSemaphoreLoop();
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
        }
        dispatcher.putToOutQueue(dataList);
    }

    /**
     * While the out queue holds anything, releases one group permit, sleeps one second and checks
     * again by calling itself, so a three-second wait releases three permits. An interruption is
     * logged, the interrupt flag is kept and the wait ends.
     */
    private void groupSemaphoreLoop(){
        if (dispatcher.getOutQueueSize() > 0){
            log.info("pushInstore dispatcher.getOutQueueSize() > 0");
            groupSemaphore.release();
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                log.error("pushInstore InterruptedException", e);
                Thread.currentThread().interrupt();
                return;
            }
            groupSemaphoreLoop();
        }
    }

    /**
     * 字段顺序固定，seq 放第一位，剩余内容严格按照uniqueSet获取顺序
     * @param ds
     * @param entityId
     * @param uniqueSet
     */
    public DataSet rebuildNewDsByKey(DataSet ds, String entityId, List<String> uniqueSet){
        // seq is inserted at index 0 just long enough to build the column name array and is then
        // removed, so the caller's list ends unchanged but must be modifiable. Example: [number,
        // name] gives columns seq as Long, then number and name as String.
        uniqueSet.add(0,"seq");
        String[] fileds = uniqueSet.toArray(new String[]{});
        uniqueSet.remove(0);
        List<DataType> typesList = new ArrayList<>(uniqueSet.size() + 1);
        typesList.add(DataType.LongType);
        uniqueSet.forEach(key -> typesList.add(DataType.StringType));
        DataType[] types = typesList.toArray(new DataType[]{});
        RowMeta meta = new RowMeta(fileds, types);
        // A random UUID gives each call its own Algo name.
        DataSetBuilder builder = Algo.create("import_".concat(UUID.randomUUID().toString())).createDataSetBuilder(meta);
        while (ds.hasNext()){
            Row next = ds.next();
            // Each input row must have a seq column and a data column holding ImportBillData as a
            // JSON string; key values are read from the object stored under entityId in that data,
            // in list order.
            Object seq = next.get("seq");
            String json = (String) next.get("data");
            ImportBillData billData = JSONObject.parseObject(json, ImportBillData.class);
            List<Object> rowList = new ArrayList<>(uniqueSet.size() + 1);
            rowList.add(seq);
            JSONObject jsonObject = billData.getData().getJSONObject(entityId);
            uniqueSet.forEach(key -> rowList.add(jsonObject.get(key)));
            builder.append(rowList.toArray(new Object[]{}));
        }
        // The input DataSet has been read to its end at this point.
        return builder.build();
    }

    /**
     * Values are appended with their string form and no quoting, then the trailing comma is
     * dropped. Example: [1, 2, 3] gives "(1,2,3)" and an empty list gives "()".
     */
    public String getInCondition(List<Object> vals){
        StringBuilder builder = new StringBuilder("(");
        vals.forEach(id -> builder.append(id).append(','));
        String str = builder.toString();
        str = HRStringUtils.removeEnd(str, ",");
        return str + ")";
    }
}
