/*
 * Estimates how large and how many bills a sheet will yield, from a small sample of bills that
 * have already been parsed. call() reads the sheet's total row count from the import context and
 * passes the sample to assessParse. It then stores the resulting map under the sheet name in the
 * context's sheet data size map and also exposes that map in the monitor's trace. assessParse
 * measures each sampled bill's serialized JSON length and its row span through parseEntryCount and
 * maxEntityRow, which read the comma-joined entry field names the Parser built per entity. The
 * static canTriggerBillDataSizeAssess decides from file size and row count whether an estimate is
 * wanted.
 */
package kd.hr.impt.core.parse;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.core.init.ImportStart;

/**
 * @desc 导入数据估量大小任务类
 */
@ExcludeFromJacocoGeneratedReport
public class BillDataSizeAssessTask implements Callable<Object> {

    private static final Log log = LogFactory.getLog(BillDataSizeAssessTask.class);
    /**
     * 文件大小阀值
     **/
    public static final long FILE_SIZE_THRESHOLD = 2 * 1024 * 1024;
    /**
     * 总行数阀值（单位：行）
     */
    public static final int TOTAL_ROW_COUNT_THRESHOLD = 10000;
    /**
     * 收集单据数据阀值大小（单位：个）
     */
    public static final int COLLECT_BILL_DATA_THRESHOLD = 10;

    /**
     * sheet转的单据数据大小（单位：M）
     */
    public static final String TOTAL_SIZE = "totalSize";
    /**
     * sheet转单据的总数（单位：个、张）
     */
    public static final String TOTAL_COUNT = "totalCount";
    /**
     * sheet转单据每一个单据的平均大小
     */
    public static final String PER_SIZE = "perSize";

    private Parser parser;

    /**
     * Sampled bills of one sheet; the constructor reads the sheet name from the first element, so
     * the list must not be empty.
     */
    private List<ImportBillData> tempBilldatas;

    private String sheetName;

    public BillDataSizeAssessTask(Parser parser, List<ImportBillData> tempBilldatas) {
        this.parser = parser;
        this.sheetName = tempBilldatas.get(0).getSheetName();
        this.tempBilldatas = tempBilldatas;
    }


    @Override
    public Object call() throws Exception {
        long start = System.currentTimeMillis();

        ImportStart importStart = parser.getImportStart();
        // Syncs the request trace id from the context's request context onto the thread running
        // this task before anything is logged.
        MethodUtil.syncRequestTraceId(importStart.getImportContext().getRc());
        String name = BillDataSizeAssessTask.class.getSimpleName();
        log.info(name + "_started.");

        try {


            // Row count recorded for this sheet; it is unboxed into assessParse's int parameter,
            // so an entry must exist for this sheet name.
            Integer totalRowCount = importStart.getImportContext().getSheetRowCountMap().get(sheetName);
            long start1 = System.currentTimeMillis();
            Map<String, Integer> stringIntegerMap = assessParse(tempBilldatas, totalRowCount);
            long end1 = System.currentTimeMillis() - start1;
            importStart.getMonitor().addExpenseStatistics("assessParse", end1, false);

            // Keyed by sheet name, so a later assessment of the same sheet replaces the earlier
            // one; the whole map, not just this entry, is then put into the trace.
            importStart.getImportContext().getSheetDataSizeMap().put(sheetName, stringIntegerMap);
            importStart.getMonitor().getImportTrace().getOther().put("sheetDataSize", importStart.getImportContext().getSheetDataSizeMap());
        } catch (Throwable e) {
            log.error(e);
            importStart.writeErrorLog(e);
        }

        long end = System.currentTimeMillis() - start;
        importStart.getMonitor().addExpenseStatistics(name, end, false);
        return null;
    }


    private Map<String, Integer> assessParse(List<ImportBillData> tempBilldatas, int totalRowCount) {
        Map<String, Integer> reuslt = Maps.newHashMapWithExpectedSize(2);
        List<Integer> sizeSamplingList = new ArrayList<>(10);
        List<Integer> rowCountSamplingList = new ArrayList<>(10);
        // Sampling happens only for lists of at most COLLECT_BILL_DATA_THRESHOLD (10) bills; each
        // bill contributes its fastjson string length and its row span.
        if (tempBilldatas.size() <= COLLECT_BILL_DATA_THRESHOLD) {
            tempBilldatas.forEach(data -> {
                sizeSamplingList.add(JSONObject.toJSONString(data).length());
                int rowCount = parseEntryCount(data);
                rowCountSamplingList.add(rowCount);
            });
        }
        // 单据转报文单据类占用两倍大小所以* 2
        long size = 0;
        // Example: two samples of lengths 500 and 700 give 1000 + 1400 = 2400, averaged below to
        // 1200 per bill.
        for (Integer item : sizeSamplingList) {
            size += item * 2;
        }
        // 单据转报文单据的平均大小
        size = size / sizeSamplingList.size();

        // The count starts at 1, the samples are added, and the sum is then divided by the sample
        // count with integer division; spans 3 and 5 give (1 + 3 + 5) / 2 = 4 rows per bill.
        int rowCount = 1;
        for (Integer item : rowCountSamplingList) {
            rowCount += item;
        }
        // 平均每个单据占用多少行，最小1行
        rowCount = rowCount / sizeSamplingList.size();
        // 推算总单据条数
        int totalCount = totalRowCount / rowCount;
        // 推算总大小
        long totalSize = totalCount * size;
        // With 10000 rows and 4 rows per bill, totalCount is 2500 and totalSize is 2500 * 1200 =
        // 3000000; dividing by 1024 twice and truncating gives 2, and any total under 1048576
        // gives 0.
        int totalSize1 = (int) (totalSize / 1024 / 1024);
        // 存放各个评估参数
        reuslt.put(TOTAL_SIZE, totalSize1);
        // PER_SIZE holds the doubled average length, narrowed to int.
        reuslt.put(TOTAL_COUNT, totalCount);
        reuslt.put(PER_SIZE, (int) size);
        log.info("assessImportBillDataSize_result:" + reuslt);
        return reuslt;
    }

    /**
     * 解析单个单据每个分录单据的行数
     *
     * @param billData
     * @return
     */
    private int parseEntryCount(ImportBillData billData) {
        ImportContext importContext = parser.getImportStart().getImportContext();
        // Only the template entity type "MESS" gets the mixed object and array handling; every
        // other type expects each payload value to be a JSONObject.
        String entitytype = importContext.getTpl().getString("entitytype");
        int maxRow = 1;
        if ("MESS".equals(entitytype)) {
            Iterator<Map.Entry<String, Object>> iterator = billData.getData().entrySet().iterator();
            //遍历载荷
            while (iterator.hasNext()) {
                Map.Entry<String, Object> next = iterator.next();
                // 主实体数据：取其分录的最大行数
                if (next.getValue() instanceof JSONObject) {
                    int mainEntityRow = maxEntityRow((JSONObject) next.getValue(), next.getKey());
                    if (mainEntityRow > maxRow) {
                        maxRow = mainEntityRow;
                    }
                } else if (next.getValue() instanceof JSONArray) {
                    // 分录数据组，每个载荷单据会有多个主实体和分录的JSONObject，这里需要按照逻辑稍处理
                    // 取每个主实体和行实体组合下层级分录最多的行数
                    JSONArray jsonArray = (JSONArray) next.getValue();
                    // For an array, the spans of its objects are summed rather than maxed; two
                    // objects whose longest entries hold 2 and 3 rows give 5.
                    int childTotalRows = 0;
                    Iterator<Object> iterator1 = jsonArray.iterator();
                    while (iterator1.hasNext()) {
                        JSONObject next1 = (JSONObject) iterator1.next();
                        childTotalRows += maxEntityRow(next1, next.getKey());
                    }
                    if (childTotalRows > maxRow) {
                        maxRow = childTotalRows;
                    }
                }
            }
        } else {
            Iterator<Map.Entry<String, Object>> iterator = billData.getData().entrySet().iterator();
            //遍历载荷
            while (iterator.hasNext()) {
                Map.Entry<String, Object> next = iterator.next();
                // The payload key serves as the entity id for the lookup in the parser's entry
                // field map.
                JSONObject entity = (JSONObject) next.getValue();
                maxRow = Math.max(maxRow, maxEntityRow(entity, next.getKey()));
            }
        }
        return maxRow;
    }

    /**
     * 计算实体数据中分录的最大行数
     *
     * @param entity
     * @param entityId
     * @return
     */
    private int maxEntityRow(JSONObject entity, String entityId) {
        // Comma-joined entry field names built by Parser.addEntityEntryFields, for example
        // "entryA,entryB,"; the entity id must be present in that map.
        String entityFields = parser.getEntityEntryFields().get(entityId);
        // 没有分录行数为1行
        int maxRow = 1;
        Iterator<Map.Entry<String, Object>> iterator1 = entity.entrySet().iterator();
        // 遍历每条分录字段的数据
        while (iterator1.hasNext()) {
            Map.Entry<String, Object> next1 = iterator1.next();
            // Only array values whose key plus a comma occurs in that string count; empty or
            // one-element arrays leave the result at 1.
            if (next1.getValue() instanceof JSONArray) {
                // 分录字段key后加上逗号，减少误判
                if (entityFields.contains(next1.getKey() + ",")) {
                    JSONArray array = (JSONArray) next1.getValue();
                    if (array.size() > maxRow) {
                        maxRow = array.size();
                    }
                }
            }
        }
        return maxRow;
    }

    /**
     * 是否可以触发导入前单据大小评估
     *
     * @param importContext
     * @return
     */
    public static boolean canTriggerBillDataSizeAssess(ImportContext importContext) {
        long fileSize = importContext.getFileSize();
        int totalRowCount = importContext.getTotalRowCount();
        // Both conditions must hold: a 3 MiB file with 9999 rows returns false, and so does a 1
        // MiB file with 20000 rows.
        if (fileSize >= BillDataSizeAssessTask.FILE_SIZE_THRESHOLD && totalRowCount >= BillDataSizeAssessTask.TOTAL_ROW_COUNT_THRESHOLD) {
            return true;
        }
        return false;
    }
}
