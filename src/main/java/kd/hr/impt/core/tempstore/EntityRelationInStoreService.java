/*
 * Links rows of a main entity with rows of its related child entities, all read from
 * temporary-store DataSets keyed by sheet name, and pushes the merged ImportBillData records to
 * the worker's output queue. Relating works either as a batched nested loop or as a chain of full
 * joins. Both merge each matched child's JSON into an array under the child entity id inside the
 * main record's data. Both keep a per-entity BitSet of child seqs already attached, push unmatched
 * child rows on their own, and close every DataSet when done. Rows are skipped when their seq is
 * listed, per sheet name, in getValidatefailedBillDatasForMEMS, which has the same shape as the
 * map validateRelationEntityData builds. An entity's relation field is a "childField,mainField"
 * pair.
 */
package kd.hr.impt.core.tempstore;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.util.ImportUtil;
import kd.hr.impt.core.ImportWorker;
import kd.hr.impt.core.validate.helper.DataValidateServiceHelper;

/**
 * 临时库数据关联服务
 **/
public class EntityRelationInStoreService {
    private static final Log LOGGER = LogFactory.getLog(EntityRelationInStoreService.class);
    /**
     * Monitor counter key, raised once for each main record pushed with more than one top-level
     * key in its data, meaning at least one child array was merged into it.
     */
    private static final String MEMS_RELATED_COUNT = "mems_related_count";

    /**
     * Walks the main sheet in batches of up to 1000 distinct main seqs. For each full batch it
     * attaches matching child rows and pushes the merged records; the remainder is flushed after
     * the loop. Child rows still unattached are then pushed individually.
     */
    public static void relateTempDataByNestLoop(Map<String, DataSet> dataSetMap, DynamicObject tpl, TempStoreDispatcher worker) {
        long start = System.currentTimeMillis();
        LOGGER.info("relateTempDataByNestLoop_started.");
        worker.getImportStart().getMonitor().getImportTrace().getMems().put("relateTempDataByNestLoop", true);

        String mainEntityId = tpl.getString("entity.id");
        // Keyed by child entity id, with one bit per child seq already attached. It is shared
        // across all batches, so a child matched in one batch is ignored by later batches and by
        // noRelateChildDataPushToQueue.
        final Map<String, BitSet> bitSetMap = Maps.newHashMapWithExpectedSize(dataSetMap.size());
        Map<String, String> sheetEntityMap = worker.getImportStart().getImportContext().getSheetEntityMap();
        Map<String, String> entitySheetMap = MethodUtil.reversalMap(sheetEntityMap); // KEY : entityId, VALUE: sheetName

        //循环主实体，从主实体开始关联
        DataSet dataSet = dataSetMap.get(entitySheetMap.get(mainEntityId));
        // Without a main-sheet DataSet no batches run, and every non-cancelled child row goes out
        // unrelated in the call below.
        if (dataSet != null) {
            // Each entry holds the main row under mainEntityId plus a list of matched child rows
            // under each child entity id.
            final Map<Integer, Map<String, List<Row>>> batchMap = Maps.newHashMapWithExpectedSize(1000); // KEY INT: seq value  KEY string: entityId; value: rows
            Iterator<Row> iterator = dataSet.iterator();
            while (iterator.hasNext()) {
                // A stop request returns at once, leaving any partly filled batch unpushed.
                if (worker.getImportStart().isStoped()) {
                    return;
                }
                Row mainRow = iterator.next();
                //判断关联实体是否需要取消，若取消，则直接跳过此批关联数据
                Integer mainSeq = mainRow.getInteger("seq");
                // Main rows whose seq was marked for cancellation during validation never enter a
                // batch, so no child can attach to them.
                Set<Integer> seqs = worker.getValidatefailedBillDatasForMEMS().get(entitySheetMap.get(mainEntityId));
                if (seqs != null && seqs.contains(mainSeq)) {
                    continue;
                }
                // Entries are keyed by seq, so a second main row with an equal seq would replace
                // the first within the same entry.
                final Map<String, List<Row>> rowMap = batchMap.computeIfAbsent(mainSeq, key -> Maps.newHashMapWithExpectedSize(6));
                rowMap.put(mainEntityId, Collections.singletonList(mainRow));
                // Flushes only once 1000 distinct seqs are collected. With 2500 main rows, two
                // full batches are handled here and the last 500 by the block after the loop.
                if (batchMap.size() < 1000) {
                    continue;
                }
                long batchStart = System.currentTimeMillis();
                qureyRelateEntityData(batchMap, dataSetMap, bitSetMap, worker, mainEntityId);
                packageDataPushToQueue(batchMap, worker, mainEntityId);
                // packageDataPushToQueue only removes the main row from each entry, so the map
                // must be cleared before the next batch starts filling it.
                batchMap.clear();
                worker.getImportStart().getMonitor().addExpenseStatistics("mianEntity_batch", System.currentTimeMillis() - batchStart, false);
            }
            if (batchMap.size() > 0) {
                long batchStart = System.currentTimeMillis();
                qureyRelateEntityData(batchMap, dataSetMap, bitSetMap, worker, mainEntityId);
                packageDataPushToQueue(batchMap, worker, mainEntityId);
                worker.getImportStart().getMonitor().addExpenseStatistics("mianEntity_batch", System.currentTimeMillis() - batchStart, false);
            }
        }

        // Must run after every batch, because it relies on the bits set while attaching children.
        noRelateChildDataPushToQueue(dataSetMap, bitSetMap, worker, mainEntityId);

        worker.getImportStart().getMonitor().addExpenseStatistics("relateTempDataByNestLoop", System.currentTimeMillis() - start, true);
        // The per-batch copies are closed where they are created; this closes the original
        // DataSets only after all pushing is finished.
        dataSetMap.values().forEach(ds -> ds.close());
        LOGGER.info("relateTempDataByNestLoop_end.");
    }

    /**
     * For every non-main sheet, scans the whole child DataSet once for each batch. Each child row
     * not yet attached is compared with every batched main row: the child's split[0] value against
     * the main row's split[1] value, as strings, ignoring case. On a match the child is added to
     * that main entry and its seq bit is set. The cost per batch is child rows times batch size.
     */
    private static void qureyRelateEntityData(Map<Integer, Map<String, List<Row>>> batchMap, Map<String, DataSet> dataSetMap, Map<String, BitSet> bitSetMap,
                                              ImportWorker worker, String mainEntityId) {
        Map<String, String> sheetEntityMap = worker.getImportStart().getImportContext().getSheetEntityMap();
        MethodUtil.reversalMap(sheetEntityMap);
        Map<String, String> needRelationInStoreChildEntitys = worker.getImportStart().getImportContext().getEntityRelationField();
        for (Iterator<Map.Entry<String, DataSet>> sheetIterator = dataSetMap.entrySet().iterator(); sheetIterator.hasNext(); ) {
            Map.Entry<String, DataSet> sheetEntry = sheetIterator.next();
            String entityId = sheetEntityMap.get(sheetEntry.getKey());
            if (entityId.equalsIgnoreCase(mainEntityId)) {
                continue;
            }
            final BitSet bitSet = bitSetMap.computeIfAbsent(entityId, key -> new BitSet());
            String relateField = needRelationInStoreChildEntitys.get(entityId);
            if (relateField == null) {
                continue;
            }
            // split[0] names the field on the child row and split[1] the field on the main row.
            String[] split = relateField.split(",");
            // The work runs on a copy, so the original DataSet can be iterated again by later
            // batches and by noRelateChildDataPushToQueue.
            try (DataSet childDataSet = sheetEntry.getValue().copy()) { //childDataSet一次在一条分录中循环完
                for (Iterator<Row> iterator = childDataSet.iterator(); iterator.hasNext(); ) {
                    Row childRow = iterator.next();
                    Object childVal = childRow.get(split[0]);
                    Integer seq = childRow.getInteger("seq");
                    // The bit is checked only before the batch scan. The inner loop does not stop
                    // at the first match, so a child matching several main rows in this batch is
                    // added to each of them.
                    if (bitSet.get(seq)) {// 判断:此主数据已处理的,此条分录不需要再处理
                        continue;
                    }// 因为分录这一方，此方循环一次就不需要再循环，所以在batchMap中不需要判断是此条数据是否已处理完（会在packageDataPushToQueue进行删除）
                    for (Iterator<Map.Entry<Integer, Map<String, List<Row>>>> batchIterator = batchMap.entrySet().iterator(); batchIterator.hasNext(); ) {
                        Map.Entry<Integer, Map<String, List<Row>>> batchEntry = batchIterator.next();
                        // The main row is always present, because every entry gets it in
                        // relateTempDataByNestLoop before the batch is flushed.
                        Row mainRow = batchEntry.getValue().get(mainEntityId).get(0);//保证用到的主数据一定要有，主表数据必定加载到队列
                        Object mianVal = mainRow.get(split[1]);
                        if (childVal != null && ((String) childVal).equalsIgnoreCase((String) mianVal)) {
                            List<Row> childRows = batchEntry.getValue().computeIfAbsent(entityId, key -> new LinkedList<>());
                            childRows.add(childRow);
                            //已关联到主数据，这条分录不用再找了
                            bitSet.set(seq, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * 将关联好的数据打包成ImportBillData AND 将没有子实体的主实体数据也推到队列
     *
     * @param batchMap
     *            将要关联的数据包
     * @param worker
     * @param mainEntityId
     */
    private static void packageDataPushToQueue(Map<Integer, Map<String, List<Row>>> batchMap, ImportWorker worker, String mainEntityId) {
        // Removing the main row first leaves only child entity ids as keys in the entry, so the
        // inner loop sees children only.
        for (Iterator<Map.Entry<Integer, Map<String, List<Row>>>> batchIterator = batchMap.entrySet().iterator(); batchIterator.hasNext(); ) {
            Map.Entry<Integer, Map<String, List<Row>>> batchEntry = batchIterator.next();
            List<Row> removeMainRow = batchEntry.getValue().remove(mainEntityId);
            Row mainRow = removeMainRow.get(0);
            //解析主数据
            String mainJson = (String) mainRow.get("data");
            ImportBillData mainBillData = JSONObject.parseObject(mainJson, ImportBillData.class);
            JSONObject mainData = mainBillData.getData();
            // 解析子实体数据
            for (Iterator<Map.Entry<String, List<Row>>> childIterator = batchEntry.getValue().entrySet().iterator(); childIterator.hasNext(); ) {
                Map.Entry<String, List<Row>> childEntry = childIterator.next();
                childEntry.getValue().forEach(childRow -> {
                    String childJson = (String) childRow.get("data");
                    ImportBillData childBillData = JSONObject.parseObject(childJson, ImportBillData.class);
                    // Only the child's object under its own entity key is kept. Its pkId, opType
                    // and index range are copied into that object as id, $opType, $startIndex and
                    // $endIndex before it is merged.
                    JSONObject jsonObject = childBillData.getData().getJSONObject(childEntry.getKey());
                    if (null != childBillData.getPkId()) {
                        jsonObject.put("id", childBillData.getPkId());
                    }
                    if (StringUtils.isNotBlank(childBillData.getOpType())) {
                        jsonObject.put("$opType", childBillData.getOpType());
                    }
                    jsonObject.put("$startIndex", childBillData.getStartIndex()); //记录子实体所在序号
                    jsonObject.put("$endIndex", childBillData.getEndIndex());

                    // The array is created on the first child of that entity. For example, two
                    // matched rows of entity X give data.X = [first, second] in match order.
                    JSONArray childArry = (JSONArray) mainData.computeIfAbsent(childEntry.getKey(), key -> new JSONArray());
                    childArry.add(jsonObject);
                });
            }

            //推到队列
            int count = 100;
            worker.putToOutQueue(mainBillData, count);
        }
    }

    /**
     * Second pass over every non-main sheet, reading the original DataSets rather than copies.
     * Each row whose seq bit is unset and whose seq is not cancelled is parsed and pushed as its
     * own ImportBillData, unchanged.
     */
    private static void noRelateChildDataPushToQueue(Map<String, DataSet> dataSetMap, Map<String, BitSet> bitSetMap, TempStoreDispatcher worker, String mainEntityId) {
        Map<String, String> sheetEntityMap = worker.getImportStart().getImportContext().getSheetEntityMap();
        Map<String, String> entitySheetMap = MethodUtil.reversalMap(sheetEntityMap);

        for (Iterator<Map.Entry<String, DataSet>> sheetIterator = dataSetMap.entrySet().iterator(); sheetIterator.hasNext(); ) {
            Map.Entry<String, DataSet> sheetEntry = sheetIterator.next();
            if (sheetEntry.getKey().equalsIgnoreCase(entitySheetMap.get(mainEntityId))) { //主数据在队列已处理
                continue;
            }
            // Uses the same entity-id key as qureyRelateEntityData. A sheet never scanned there
            // gets an empty BitSet, so all of its non-cancelled rows are pushed.
            final BitSet bitSet = bitSetMap.computeIfAbsent(sheetEntityMap.get(sheetEntry.getKey()), key -> new BitSet());
            for (Iterator<Row> rowIterator = sheetEntry.getValue().iterator(); rowIterator.hasNext(); ) {
                if (worker.getImportStart().isStoped()) {
                    return;
                }
                Row row = rowIterator.next();
                Integer seq = row.getInteger("seq");
                // The attached check comes before the cancellation check; either one keeps the row
                // off the queue.
                if (bitSet.get(seq)) {
                    continue;
                }
                Set<Integer> seqs = worker.getValidatefailedBillDatasForMEMS().get(sheetEntry.getKey());
                if (seqs != null && seqs.contains(seq)) {
                    continue;
                }

                String json = (String) row.get("data");
                ImportBillData billData = JSONObject.parseObject(json, ImportBillData.class);

                //推到队列
                int count = 100;
                worker.putToOutQueue(billData, count);
            }
        }
    }

    /**
     * Builds one wide DataSet by full-joining the main DataSet with each related child in the
     * relation map's order. It then walks the joined rows, grouping consecutive rows with equal
     * main seq into one merged record, and finally pushes rows of sheets that have no
     * relation-field entry unchanged.
     */
    public static void relateTempDataByJoin(Map<String, DataSet> dataSetMap, DynamicObject tpl, TempStoreDispatcher worker) {
        LOGGER.info("relateTempDataByJoin_started.");
        worker.getImportStart().getMonitor().getImportTrace().getMems().put("relateTempDataByJoin", true);
        long start = System.currentTimeMillis();

        String mainEntityId = tpl.getString("entity.id");
        LinkedHashMap<String, String> needRelationInStoreChildEntitys = worker.getImportStart().getImportContext().getEntityRelationField();
        Map<String, String> sheetEntityMap = worker.getImportStart().getImportContext().getSheetEntityMap();
        Map<String, String> entitySheetMap = MethodUtil.reversalMap(sheetEntityMap);
        DataSet mainDataSet = dataSetMap.get(entitySheetMap.get(mainEntityId));

        LOGGER.info("relateTempDataByJoin_entitySheetMap:{},dataSetMap:{}", entitySheetMap, dataSetMap.keySet());

        Map<String, BitSet> bitSetMap = Maps.newHashMapWithExpectedSize(dataSetMap.size());
        // Each join replaces tempDataSet. index provides the column suffix for the child joined in
        // that round.
        DataSet tempDataSet = mainDataSet;
        int index = 1;
        long joinStart = System.currentTimeMillis();
        for (Iterator<Map.Entry<String, String>> next = needRelationInStoreChildEntitys.entrySet().iterator(); next.hasNext(); ) {
            Map.Entry<String, String> next1 = next.next();
            if (next1.getKey().equalsIgnoreCase(mainEntityId)) {
                continue;
            }
            String childSheetname = entitySheetMap.get(next1.getKey());
            DataSet childDataSet = dataSetMap.get(childSheetname);
            // Skipped children do not consume an index, matching the relate loop below, which
            // skips entities whose sheet is absent.
            if (tempDataSet == null || childDataSet == null) {
                continue;
            }

            String[] split = next1.getValue().split(",");
            // 字段名以@开头的不参与查询；子实体字段加上序号后缀作为别名
            String[] tempFieldNames = tempDataSet.getRowMeta().getFieldNames();
            List<String> tempFieldNamesList = new ArrayList<>(tempFieldNames.length);
            for (String field : tempFieldNames) {
                if (!field.startsWith("@")) {
                    tempFieldNamesList.add(field);
                }
            }
            String[] childFieldNames = childDataSet.getRowMeta().getFieldNames();
            List<String> childFieldNamesList = new ArrayList<>(childFieldNames.length);
            for (String field : childFieldNames) {
                if (!field.startsWith("@")) {
                    // Each field is aliased with the round number. For the second joined child,
                    // "data" is selected as data_2 and "seq" as seq_2.
                    childFieldNamesList.add(field + ' ' + field + '_' + index);
                }
            }
            // A full join keeps main rows with no matching child, with null child columns, and
            // child rows with no matching main, with a null main seq. Rows pair on main field
            // split[1] against child field split[0].
            tempDataSet = tempDataSet.fullJoin(childDataSet).on(split[1], split[0])
                    .select(tempFieldNamesList.toArray(new String[0]), childFieldNamesList.toArray(new String[0]))
                    .finish();
            index++;

        }
        worker.getImportStart().getMonitor().addExpenseStatistics("relateTempDataByJoin_join", System.currentTimeMillis() - joinStart, true);

        // lastMainSeq is the seq of the previous related row. currentMainBillData is the record
        // being assembled. lastMainBillData is the finished record waiting to be pushed.
        Integer lastMainSeq = null;
        ImportBillData lastMainBillData = null;
        ImportBillData currentMainBillData = null;
        long relateStart = System.currentTimeMillis();
        if (tempDataSet != null) {
            try (DataSet finalDataSet = tempDataSet) {
                for (Iterator<Row> rowIterator = finalDataSet.iterator(); rowIterator.hasNext(); ) {
                    if (worker.getImportStart().isStoped()) {
                        return;
                    }
                    Row row = rowIterator.next();
                    //取出当前批行的主体数据seq，建立分录与主体数据的对应关系
                    Integer mainSeq = row.getInteger("seq");

                    if (mainSeq == null) { //关联的数据行没有主体数据时，直接将分录数据推到队列
                        lastMainBillData = currentMainBillData;
                        int childIndex = 1;
                        // Each non-empty data_n here belongs to a child that matched no main row.
                        // childIndex advances for cancelled sheets too, so the next sheet reads
                        // the next suffix.
                        for (Iterator<Map.Entry<String, String>> childIterator = needRelationInStoreChildEntitys.entrySet().iterator(); childIterator.hasNext(); ) {

                            Map.Entry<String, String> childEntry = childIterator.next();
                            String childSheetName = entitySheetMap.get(childEntry.getKey());
                            if (childEntry.getKey().equalsIgnoreCase(mainEntityId) || !dataSetMap.containsKey(childSheetName)) {
                                continue;
                            }
                            String childJson = (String) row.get("data_" + childIndex);
                            if (StringUtils.isNotEmpty(childJson)) {
                                Integer seq = row.getInteger("seq_" + childIndex);
                                Set<Integer> seqs = worker.getValidatefailedBillDatasForMEMS().get(childSheetName);
                                if (seqs != null && seqs.contains(seq)) {
                                    childIndex++;
                                    continue;
                                }

                                ImportBillData billData = JSONObject.parseObject(childJson, ImportBillData.class);
                                //推到队列
                                int count = 100;
                                worker.putToOutQueue(billData, count);
                            }
                            childIndex++;
                        }
                        continue;
                    }

                    //若关联的子实体校验失败，导致主实体需要取消，这条关联数据将被丢弃
                    Set<Integer> seqs = worker.getValidatefailedBillDatasForMEMS().get(entitySheetMap.get(mainEntityId));
                    // A cancelled main row is skipped before the seq comparison, so lastMainSeq
                    // still refers to the last row that was kept.
                    if (seqs != null && seqs.contains(mainSeq)) {
                        continue;
                    }

                    // Example: seqs 1, 1, 2 parse record A on the first row, add the second row's
                    // children to A, then on seq 2 move A to lastMainBillData and parse B.
                    if (!mainSeq.equals(lastMainSeq)) {
                        String mainJson = (String) row.get("data");
                        lastMainBillData = currentMainBillData;
                        currentMainBillData = JSONObject.parseObject(mainJson, ImportBillData.class);
                    }

                    JSONObject data = null;
                    if (currentMainBillData != null) {
                        data = currentMainBillData.getData();
                    }

                    int childIndex = 1;
                    // Iterates in the same order and with the same skips as the join loop, so the
                    // n-th visited child entity reads the data_n and seq_n columns.
                    for (Iterator<Map.Entry<String, String>> next2 = needRelationInStoreChildEntitys.entrySet().iterator(); next2.hasNext(); ) {
                        Map.Entry<String, String> next = next2.next();
                        if (next.getKey().equalsIgnoreCase(mainEntityId) || !dataSetMap.containsKey(entitySheetMap.get(next.getKey()))) {
                            continue;
                        }
                        //拿到分录数据
                        String childJson = (String) row.get("data_" + childIndex);
                        if (StringUtils.isNotEmpty(childJson)) {
                            BitSet bitSet = bitSetMap.computeIfAbsent(next.getKey(), key -> new BitSet());
                            Integer seq = row.getInteger("seq_" + (childIndex));
                            // A main with 2 rows of child A and 3 of child B yields 6 joined rows.
                            // The per-entity bits make each child seq merge only once.
                            if (bitSet.get(seq)) {// 判断:此主数据已处理的,此条分录不需要再处理
                                LOGGER.debug("bitSet.get(seq) is ture,next2.getKey():{}",next.getKey());
                                childIndex++;
                                continue;
                            }
                            bitSet.set(seq, true);

                            ImportBillData childBillData = JSONObject.parseObject(childJson, ImportBillData.class);
                            JSONObject jsonObject = childBillData.getData().getJSONObject(next.getKey());
                            if (null != childBillData.getPkId()) {
                                jsonObject.put("id", childBillData.getPkId());
                            }
                            if (StringUtils.isNotBlank(childBillData.getOpType())) {
                                jsonObject.put("$opType", childBillData.getOpType());
                            }
                            jsonObject.put("$startIndex", childBillData.getStartIndex()); //记录子实体所在序号
                            jsonObject.put("$endIndex", childBillData.getEndIndex());
                            // data is null only while no main record has been parsed yet.
                            if (data != null) {
                                Object childArry = data.get(next.getKey());
                                if (childArry == null) {
                                    childArry = new JSONArray();
                                    data.put(next.getKey(), childArry);
                                }
                                ((JSONArray) childArry).add(jsonObject);
                            }
                        }
                        childIndex++;
                    }
                    // The seq changed, so the previous record has received all its children and is
                    // pushed. It is counted as related when its data holds more than the main
                    // entity key.
                    if (lastMainSeq != null && !lastMainSeq.equals(mainSeq)) {
                        int count = 100;
                        worker.putToOutQueue(lastMainBillData, count);
                        // 统计，主表有关联数据则增加关联数计数
                        if (lastMainBillData != null && lastMainBillData.getData().size() > 1) {
                            worker.getImportStart().getMonitor().addOtherTotalCount(MEMS_RELATED_COUNT, 1);
                        }
                        lastMainBillData = null;
                    }
                    lastMainSeq = mainSeq;
                }
                // The last main record has no following seq change to trigger its push, so it is
                // pushed here.
                if (currentMainBillData != null) {
                    int count = 100;
                    worker.putToOutQueue(currentMainBillData, count);
                    // 统计，主表有关联数据则增加关联数计数
                    if (currentMainBillData.getData().size() > 1) {
                        worker.getImportStart().getMonitor().addOtherTotalCount(MEMS_RELATED_COUNT, 1);
                    }
                }
                worker.getImportStart().getMonitor().addExpenseStatistics("relateTempDataByJoin_relate", System.currentTimeMillis() - relateStart, true);
            }
        }

        LOGGER.info("relateTempDataByJoin_started2.");
        // Sheets whose entity has no relation-field entry took no part in the joins; their rows
        // are parsed and pushed one by one.
        for (Iterator<Map.Entry<String, DataSet>> sheetIterator = dataSetMap.entrySet().iterator(); sheetIterator.hasNext(); ) {
            Map.Entry<String, DataSet> sheetEntry = sheetIterator.next();
            String entityId = worker.getImportStart().getImportContext().getSheetEntityMap().get(sheetEntry.getKey());
            if (needRelationInStoreChildEntitys.containsKey(entityId)) {
                continue;
            }

            for (Iterator<Row> rowIterator = sheetEntry.getValue().iterator(); rowIterator.hasNext(); ) {
                if (worker.getImportStart().isStoped()) {
                    return;
                }
                Row row = rowIterator.next();
                String json = (String) row.get("data");
                ImportBillData billData = JSONObject.parseObject(json, ImportBillData.class);

                //推到队列
                int count = 100;
                worker.putToOutQueue(billData, count);
            }
        }
        // Every original DataSet is closed here. The joined DataSet was closed by the
        // try-with-resources above.
        dataSetMap.values().forEach(dataSet -> dataSet.close());
        worker.getImportStart().getMonitor().addExpenseStatistics("relateTempDataByJoin_all", System.currentTimeMillis() - start, true);
        LOGGER.info("relateTempData_end.");
    }

    /**
     * 校验关联实体的所有分录子数据，如果有校验失败的,则主数据需要取消
     *
     * @return map key sheet name , value seq;
     */
    public static Map<String, Set<Integer>> validateRelationEntityData(Map<String, DataSet> dataSetMap, DynamicObject tpl, TempStoreDispatcher worker) {
        // Main sheet rows are checked first, through reOrderBy. A failing main row therefore
        // records its relation value before child rows are checked, letting children of a
        // cancelled main be cancelled in the same pass. Every sheet is read through a copy, so the
        // originals stay readable. A stop request returns the seqs gathered so far.
        LOGGER.info("validateRelationEntityData_started.");
        long start = System.currentTimeMillis();
        Map<String, String> sheetEntityMap = worker.getImportStart().getImportContext().getSheetEntityMap();
        Map<String, String> entitySheetMap = MethodUtil.reversalMap(sheetEntityMap);
        Map<String, Set<Integer>> failedBillDatas = Maps.newHashMapWithExpectedSize(6);
        String mainEntityId = tpl.getString("entity.id");
        String mainSheetName = entitySheetMap.get(mainEntityId);

        LinkedHashMap<String, DataSet> reOrderSheetMap = reOrderBy(dataSetMap, mainSheetName);
        for (Iterator<Map.Entry<String, DataSet>> sheetIterator = reOrderSheetMap.entrySet().iterator(); sheetIterator.hasNext(); ) {
            Map.Entry<String, DataSet> entry = sheetIterator.next();
            try (DataSet copyDs = entry.getValue().copy()) {
                for (Iterator<Row> iterator = copyDs.iterator(); iterator.hasNext(); ) {
                    if (worker.getImportStart().isStoped()) {
                        return failedBillDatas;
                    }
                    Row row = iterator.next();
                    String json = (String) row.get("data");
                    ImportBillData billData = JSONObject.parseObject(json, ImportBillData.class);
                    boolean needCancel = isNeedCancel(billData, worker, mainSheetName, sheetEntityMap);
                    if (needCancel) {
                        // The result is keyed by sheet name, matching how the relate methods look
                        // up cancelled seqs.
                        Set<Integer> seqs = failedBillDatas.computeIfAbsent(entry.getKey(), (key) -> new HashSet<>(16));
                        Integer seq = row.getInteger("seq");
                        seqs.add(seq);
                    }
                }
            }
        }
        worker.getImportStart().getMonitor().addExpenseStatistics("validateRelationEntityData", System.currentTimeMillis() - start, true);
        LOGGER.info("validateRelationEntityData_end.");

        return failedBillDatas;
    }

    /**
     * failedBillDataFieldVaues maps a sheet name to relation values that failed, with keys used as
     * a set. A main row is cancelled when its split[1] value is a failed value of any related
     * child sheet; that value is then recorded under the main sheet. A child row is cancelled when
     * its split[0] value is among the main sheet's failed values. Example: child sheet S has
     * failed value v, so a main row holding v is cancelled and v is added for the main sheet;
     * later child rows holding v are cancelled too.
     */
    private static boolean isNeedCancel(ImportBillData billData, ImportWorker worker, String mainSheetName, Map<String, String> sheetEntityMap) {
        ImportContext importContext = worker.getImportStart().getImportContext();
        Map<String, String> entityRelationField = importContext.getEntityRelationField();
        ConcurrentHashMap<String, Map<Object, Object>> failedBillDataFieldVaues = importContext.getBaseDataContainer().getValidateFailedBillDataFieldVaues();

        if (mainSheetName.equalsIgnoreCase(billData.getSheetName())) {
            for (Iterator<Map.Entry<String, Map<Object, Object>>> iterator = failedBillDataFieldVaues.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, Map<Object, Object>> next = iterator.next();
                // The main sheet's own entry is skipped, and so are sheets without a value map.
                if (mainSheetName.equalsIgnoreCase(next.getKey()) || next.getValue() == null) {
                    continue;
                }
                JSONObject mainObj = billData.getData().getJSONObject(billData.getMainEntityId());
                // Sheets whose entity has no relation field are skipped.
                String childEntityField = entityRelationField.get(sheetEntityMap.get(next.getKey()));
                if (StringUtils.isEmpty(childEntityField)) {
                    continue;
                }

                String[] split = StringUtils.split(childEntityField, ",");
                Object fieldVal = ImportUtil.getBillDataValue(split[1], mainObj);
                if (fieldVal != null && next.getValue().containsKey(fieldVal)) { //需要取消
                    Map<Object, Object> mainSheetFailedBillData = failedBillDataFieldVaues.computeIfAbsent(mainSheetName, key -> Maps.newHashMapWithExpectedSize(16));
                    // Only the key matters; the value is a placeholder object.
                    mainSheetFailedBillData.put(fieldVal, new Object());
                    writeEntityErrorLog(billData, worker);
                    return true;
                }
            }
        } else {
            // With no failed values recorded for the main sheet, no child row can be cancelled.
            Map<Object, Object> mainFailedValues = failedBillDataFieldVaues.get(mainSheetName);
            if (mainFailedValues == null) {
                return false;
            }
            // For a child row, getMainEntityId gives the child's own entity, whose object and
            // relation field are read here.
            JSONObject childObj = billData.getData().getJSONObject(billData.getMainEntityId());
            String childEntityField = entityRelationField.get(billData.getMainEntityId());
            String[] split = StringUtils.split(childEntityField, ",");
            Object fieldVal = ImportUtil.getBillDataValue(split[0], childObj);
            if (fieldVal == null) {
                return false;
            }
            if (mainFailedValues.containsKey(fieldVal)) {
                writeEntityErrorLog(billData, worker);
                return true;
            }
        }
        return false;
    }

    /**
     * Writes error code 41 over the row's start and end range in the import log. It also
     * decrements the count of successfully validated bills, so each cancelled row lowers that
     * count by one.
     */
    private static void writeEntityErrorLog(ImportBillData billData, ImportWorker worker) {
        ImportContext importContext = worker.getImportStart().getImportContext();
        DataValidateServiceHelper.writeRowErrorLog(41, importContext.getImportLog(), billData.getSheetName(), billData.getStartIndex(),
                billData.getEndIndex(), billData.getStartIndex());
        importContext.getSuccessedValidateBillCount().getAndDecrement();
    }

    /**
     * Puts the main sheet first, then copies every entry. Re-putting the main key does not move it
     * in a LinkedHashMap, so the other sheets follow in dataSetMap's iteration order. If the main
     * sheet is absent, the copy keeps the original order.
     */
    private static LinkedHashMap<String, DataSet> reOrderBy(Map<String, DataSet> dataSetMap, String mainSheetName) {
        LinkedHashMap<String, DataSet> newMap = new LinkedHashMap<>();
        if (dataSetMap.containsKey(mainSheetName)) {
            newMap.put(mainSheetName, dataSetMap.get(mainSheetName));
        }
        dataSetMap.forEach((key, value) -> newMap.put(key, value));
        return newMap;
    }
}
