/*
 * Buffers parsed import bills per sheet in Algo datasets and later replays them, in stored order,
 * to an import worker. For each sheet, createDataSetBuilder must run on the first batch to fix the
 * column layout; save then appends batches, buildDataSet turns every builder into a DataSet, and
 * putToOutQueue streams one sheet's rows back. Each row holds a sequence number, the bill as JSON,
 * an update flag, one string column per extra field of the sheet's entity and, when estimated size
 * exceeds free heap, boolean placeholder columns. seqMap, fillExtentColumsMap and builderMap are
 * keyed by sheet name and shared by these steps.
 */
package kd.hr.impt.core.preSortStore.algo;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Maps;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.plugin.CustomPreSortParam;
import kd.hr.impt.common.util.ImportUtil;
import kd.hr.impt.core.ImportWorker;
import kd.hr.impt.core.init.ImportStart;
import kd.hr.impt.core.parse.BillDataSizeAssessTask;
import kd.hr.impt.core.preSortStore.PreSortStoreManager;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 将待导入单据数据临时存储到algo
 */
public class PreSortAlgoManager {

    private static final Log LOGGER = LogFactory.getLog(PreSortAlgoManager.class);

    /**
     * Number of fixed leading columns: seq, data and is_update, always at indexes 0 to 2.
     */
    private final int defaultColumsCount = 3;

    public static final String COL_DATA = "data";

    public static final String COL_SEQ = "seq";

    public static final String COL_IS_UPDATE = "is_update";

    // 基础资料增加列 number__name____ 中是 两个__
    public static final String CLO_CONNECT = "__";

    /**
     * Built dataset per sheet name, filled by buildDataSet and read by putToOutQueue.
     */
    private LinkedHashMap<String, DataSet> dataSetMap;

    /**
     * One builder per sheet, created once by createDataSetBuilder and used as the lock in save.
     */
    private Map<String, DataSetBuilder> builderMap;

    // sheetName：补充空列count
    private Map<String, Integer> fillExtentColumsMap;

    // seqMap
    // sheetName: seqmap
    private Map<String, Integer> seqMap;


    // entityId: Set(field)
    private Map<String, Set<String>> extentColumsMap;

    /**
     * Entity id to the column name appended to its field set by the first constructor, either a
     * single main property or number and name joined by two underscores.
     */
    private Map<String, String> f7BaseDataFormatField = new HashMap<>(6);

    /**
     * Sheet for which this manager set the static PreSortStoreManager.hasExtentColum flag, so only
     * that sheet's replay or releaseExtentColum clears it.
     */
    private String hasExtentSheetName;

    private ImportStart importStart;

    public PreSortAlgoManager(ImportStart importStart) {
        this.dataSetMap = Maps.newLinkedHashMap();
        this.builderMap = Maps.newHashMapWithExpectedSize(6);
        this.fillExtentColumsMap = Maps.newHashMapWithExpectedSize(6);
        this.seqMap = Maps.newHashMapWithExpectedSize(6);
        this.importStart = importStart;
        // Field sets come from the template configuration; the loop below mutates them by adding
        // one base data column per entity.
        this.extentColumsMap = ImportUtil.parsef7RefSelf(this.importStart.getImportContext().getTplFieldConfig());
        ImportContext importContext = this.importStart.getImportContext();
        this.extentColumsMap.forEach((entityId, fields) -> {
            // Only the first field decides the base data format for the whole entity.
            String firstField = fields.iterator().next();
            String baseDataFormat = ImportUtil.getBaseDataFormat(entityId, firstField, importContext.getTplFieldConfig(),
                importContext.getExtF7Imptattrs());
            String baseDataFormatField = "";
            Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(entityId);
            switch (baseDataFormat) {
                case "number":
                    baseDataFormatField = (String) bdMainProp.get("number");
                    break;
                case "name":
                    baseDataFormatField = (String) bdMainProp.get("name");
                    break;
                case "number_name":
                    // The "__" join is what save later splits back into a number key and a name
                    // key.
                    baseDataFormatField = (String) bdMainProp.get("number") + "__" + (String) bdMainProp.get("name");
                    break;
                default:
                    throw new KDBizException("unsupport f7 field baseDataFormat.entityId=" + entityId);
            }
            fields.add(baseDataFormatField);
            this.f7BaseDataFormatField.put(entityId, baseDataFormatField);
        });
        LOGGER.info("PreSortAlgoManager,extentColumsMap:{}", this.extentColumsMap);
    }

    public PreSortAlgoManager(ImportStart importStart, CustomPreSortParam customPreSortParam) {
        this.dataSetMap = Maps.newLinkedHashMap();
        this.builderMap = Maps.newHashMapWithExpectedSize(6);
        this.fillExtentColumsMap = Maps.newHashMapWithExpectedSize(6);
        this.seqMap = Maps.newHashMapWithExpectedSize(6);
        this.importStart = importStart;
        // Columns here come only from the custom parameter, so f7BaseDataFormatField stays empty
        // for this manager.
        this.extentColumsMap = new HashMap<>(6);
        if (customPreSortParam != null) {
            Map<String, Set<String>> cusSortColumns = customPreSortParam.getPreSortColumns();
            if (ObjectUtils.isNotEmpty(cusSortColumns)) {
                cusSortColumns.forEach((entityId, fields) -> {
                    Set<String> set =
                        this.extentColumsMap.computeIfAbsent(entityId, v -> new HashSet<>());
                    set.addAll(fields);
                });
            }
        }
        LOGGER.info("PreSortAlgoManager,extentColumsMap:{}", this.extentColumsMap);
    }

    public Map<String, String> getF7BaseDataFormatField() {
        return f7BaseDataFormatField;
    }

    public LinkedHashMap<String, DataSet> getDataSetMap() {
        return dataSetMap;
    }

    public Map<String, DataSetBuilder> getBuilderMap() {
        return builderMap;
    }

    public void setDataSetMap(LinkedHashMap<String, DataSet> dataSetMap) {
        this.dataSetMap = dataSetMap;
    }

    /**
     * 获取分录、基础资料字段
     * @return entityId: Set(field)
     */
    public Map<String, Set<String>> getExtentColumsMap() {
        return this.extentColumsMap;
    }

    /**
     * Appends one batch of bills, all assumed to belong to the sheet of the first one, to that
     * sheet's builder. Requires createDataSetBuilder to have run for the sheet, since the builder
     * and starting seq come from it. Row width must match the layout from createColums: 3 fixed
     * columns plus the entity's field count plus the sheet's placeholder count, e.g. 3 + 2 + 0 =
     * 5.
     */
    public void save(List<ImportBillData> datas) {
        long start = System.currentTimeMillis();
        ImportContext importContext = this.importStart.getImportContext();
        ImportBillData billData = datas.get(0);
        String entityId = importContext.getSheetEntityMap().get(billData.getSheetName());
        Set<String> fieldSets = this.extentColumsMap.getOrDefault(entityId, new HashSet<>(0));
        Integer fillColumCount = this.fillExtentColumsMap.get(billData.getSheetName());
        if (fillColumCount == null) {
            fillColumCount = 0;
        }
        int count = fillColumCount + defaultColumsCount;
        count += fieldSets.size();
        LOGGER.info("preSort_save_count=" + count + ",split.length=" + fieldSets.size());
        DataSetBuilder dataSetBuilder = this.builderMap.get(billData.getSheetName());
        // Locking on the sheet's builder keeps seq numbers unique and rows consistent when batches
        // of one sheet are saved concurrently.
        synchronized (dataSetBuilder) {
            Integer seq = this.seqMap.get(billData.getSheetName());
            for (ImportBillData data : datas) {
                // 导入已停止则跳出
                if (importStart.isStoped()) {
                    // Rows not yet appended are dropped, but the seq reached so far is still
                    // written back below.
                    break;
                }
                String str = JSONObject.toJSONString(data, SerializerFeature.WriteMapNullValue);
                Object[] objects = new Object[count];
                // Post-increment means a new sheet's first row gets 0, since createColums set the
                // start to 0.
                objects[0] = seq++;
                objects[1] = str;
                // Stored flag is true only for op type "update"; any other or null op type gives
                // false.
                objects[2] = "update".equals(data.getOpType());
                int i = 3;
                // 处理当前分组的分录结构字段及基础资料字段
                for (String field : fieldSets) {
                    IDataEntityProperty property = MetadataServiceHelper.getDataEntityType(entityId).getAllFields().get(field);
                    String val = null;
                    JSONObject rowJson = data.getData().getJSONObject(entityId);
                    // 是否是 基础资料__name 等格式
                    if (field.contains("__")) {
                        String[] fieldArr = field.split("__");
                        String number = rowJson.getString(fieldArr[0]);
                        JSONObject name = rowJson.getJSONObject(fieldArr[1]);
                        // For field "number__name", the number key's value and the name key's
                        // value in the current language are joined with "##", e.g. "A01##Alpha"; a
                        // missing part becomes an empty string.
                        val = (number != null ? number : "") + "##" + (name != null ? name.getString(Lang.get().toString()) : "");
                    } else {
                        Object colVal = rowJson.get(field);
                        if (colVal != null) {
                            if (colVal instanceof JSONObject) {
                                // Multilingual text is reduced to the current language's value,
                                // using the language's string form as the JSON key.
                                if (property instanceof MuliLangTextProp) {
                                    val = ((JSONObject) colVal).getString(Lang.get().toString());
                                } else {
                                    String baseDataFormat = ImportUtil.getBaseDataFormat(entityId, field, importContext.getTplFieldConfig(), importContext.getExtF7Imptattrs());
                                    Map<String, Object> bdMainProp = this.getEntityBdFieldMainProp(entityId, field);
                                    JSONObject fieldJson = (JSONObject) colVal;
                                    switch (baseDataFormat) {
                                        case "number_name":
                                            String number = (String) bdMainProp.get("number");
                                            String name = (String) bdMainProp.get("name");
                                            // Base data in number_name format stores the number
                                            // and name property values joined with "##", as in the
                                            // composite case above.
                                            val = fieldJson.getString(number) + "##" + fieldJson.getString(name);
                                            break;
                                        default:
                                            Object formatVal = bdMainProp.get(baseDataFormat);
                                            // When the configured property is a LongProp the value
                                            // is read from the "id" key; otherwise the property
                                            // value's string form is the key.
                                            String bdFormat = formatVal instanceof LongProp ? "id" : formatVal.toString();
                                            val = fieldJson.getString(bdFormat);
                                            break;
                                    }
                                }
                            } else {
                                // Plain values are stored by their string form; a null value
                                // leaves the column null.
                                val = colVal.toString();
                            }
                        }
                    }
                    objects[i] = val;
                    i++;
                }
                // 预留位置
                for (int j = 0; j < fillColumCount; j++) {
                    // Placeholder columns are filled with false so each row has exactly the
                    // declared column count.
                    objects[i] = false;
                    i++;
                }
                dataSetBuilder.append(objects);
            }
            // Writing back the next seq lets the following batch of the same sheet continue
            // numbering.
            this.seqMap.put(billData.getSheetName(), seq);
        }
    }

    public void putToOutQueue(String sheetName, ImportWorker worker) {
        // Try-with-resources closes the sheet's dataset after replay, even when the loop stops
        // early because the import was stopped.
        try (DataSet dataSet = this.dataSetMap.get(sheetName)) {
            Iterator<Row> iterator = dataSet.iterator();
            while (iterator.hasNext() && !importStart.isStoped()) {
                Row next = iterator.next();
                String json = (String) next.get(COL_DATA);
                // Only the JSON data column is read; the bill is rebuilt from it and the other
                // columns are not used here.
                ImportBillData billData = JSONObject.parseObject(json, ImportBillData.class);
                // putToOutQueue失败时的重试次数
                int retryCount = 100;
                worker.putToOutQueue(billData, retryCount);
            }
        }
        // 单sheet多结构父结构与分录结构列处理
        if (sheetName.equals(this.hasExtentSheetName)) {
            // Clears the shared static flag so another sheet can be given placeholder columns.
            PreSortStoreManager.hasExtentColum = false;
            this.hasExtentSheetName = null;
        }
    }

    /**
     * Builds every sheet's builder into dataSetMap, keyed by sheet name; must run after all save
     * calls and before putToOutQueue.
     */
    public void buildDataSet() {
        for (Iterator<Map.Entry<String, DataSetBuilder>> iterator = this.builderMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, DataSetBuilder> next = iterator.next();
            DataSet dataSet = next.getValue().build();
            this.dataSetMap.put(next.getKey(), dataSet);
        }
    }

    /**
     * Creates the builder for the batch's sheet only once; later calls for the same sheet do
     * nothing. Free heap in MB is max minus used, and 3024 MB is subtracted to get availableSize,
     * e.g. max 8192 and used 2048 give 6144 free and 3120 available.
     */
    public void createDataSetBuilder(List<ImportBillData> tempBilldatas) {
        ImportContext importContext = this.importStart.getImportContext();
        String sheetName = tempBilldatas.get(0).getSheetName();
        DataSetBuilder dataSetBuilder = this.builderMap.get(sheetName);
        if (dataSetBuilder == null) {
            MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
            MemoryUsage heapMemoryUsage = memoryMXBean.getHeapMemoryUsage();
            long freeMemorySize = (heapMemoryUsage.getMax() - heapMemoryUsage.getUsed()) / 1024 / 1024;
            long availableSize  = freeMemorySize - 3024L;
            Map<String, Integer> resul = null;
            if (BillDataSizeAssessTask.canTriggerBillDataSizeAssess(importContext)) {
                // Polls the size assessment for up to about three seconds; a null result means no
                // placeholder columns.
                resul = this.getAssessSheetDataSize(sheetName, 0);
            }
            int totalSize = 0;
            if (resul != null) {
                totalSize = resul.get("totalSize"); // M
            }
            // Placeholders are added only when an assessment exists, no other sheet holds the
            // static flag, and the assessed size in MB exceeds availableSize.
            if (resul != null && (totalSize > availableSize) && claimExtentColum()) {
                importStart.getMonitor().getImportTrace().getPreSort().put("needAlgoExtentColum", true);
                this.hasExtentSheetName = sheetName;
                int totalCount = resul.get("totalCount");
                int perSize = resul.get("perSize");
                // The MB overshoot is converted to bytes and divided by perSize to give a row
                // count, e.g. 4000 MB against 3120 gives 880 MB, and with perSize 1000 that is
                // 922746 rows.
                long differSize = ((long) totalSize - availableSize) * 1024 * 1024;
                int diffCount = (int) (differSize / perSize);
                int relateColumCount = 0;
                String entityId = importContext.getSheetEntityMap().get(sheetName);
                Set<String> fieldSets = this.extentColumsMap.getOrDefault(entityId, new HashSet<>(0));
                relateColumCount = fieldSets.size();
                // 需要补充空列数
                int global_max_cells = AlgoConfiguration.MM_LIMIT_GLOBALMAXCELLS.getInt();
                int needFillCellCount = global_max_cells - (totalCount * (defaultColumsCount + relateColumCount));
                // Placeholder columns = ceil((global cell limit - totalCount x used columns +
                // diffCount) / totalCount); e.g. totalCount 100000 with 2 field columns uses
                // 500000 cells, and the remainder plus diffCount is spread over 100000 rows.
                int needFillColumCount = Math.max(0, (int) Math.ceil(((double) (needFillCellCount + diffCount)) / totalCount));
                Map<String, Object> map = this.createColums(sheetName, needFillColumCount);
                String[] fileds = (String[]) map.get("fileds");
                DataType[] types =  (DataType[]) map.get("types");
                RowMeta meta = new RowMeta(fileds, types);
                DataSetBuilder next = Algo.create("import_".concat(UUID.randomUUID().toString())).createDataSetBuilder(meta);
                this.builderMap.put(sheetName, next);
                this.fillExtentColumsMap.put(sheetName, needFillColumCount);
                // The monitor trace keeps a reference to the whole per-sheet placeholder map.
                importStart.getMonitor().getImportTrace().getPreSort().put("fillExtentColums", this.fillExtentColumsMap);
            } else {
                // 仓储阶段不需要预留列
                Map<String, Object> map = this.createColums(sheetName, 0);
                String[] fileds = (String[]) map.get("fileds");
                DataType[] types =  (DataType[]) map.get("types");
                RowMeta meta = new RowMeta(fileds, types);
                DataSetBuilder next = Algo.create("import_".concat(UUID.randomUUID().toString())).createDataSetBuilder(meta);
                this.builderMap.put(sheetName, next);
            }
        }
    }

    /**
     * Sets the static PreSortStoreManager.hasExtentColum flag unless another sheet holds it.
     */
    private static boolean claimExtentColum() {
        synchronized (PreSortStoreManager.class) {
            if (PreSortStoreManager.hasExtentColum) {
                return false;
            }
            PreSortStoreManager.hasExtentColum = true;
            return true;
        }
    }

    /**
     * Clears the static PreSortStoreManager.hasExtentColum flag if this manager set it.
     */
    public void releaseExtentColum() {
        if (this.hasExtentSheetName != null) {
            PreSortStoreManager.hasExtentColum = false;
            this.hasExtentSheetName = null;
        }
    }

    private Map<String, Object> createColums(String sheetName, int placeholdersColumCount) {
        this.seqMap.put(sheetName, 0);
        ImportContext importContext = this.importStart.getImportContext();
        int count = placeholdersColumCount + defaultColumsCount;
        String entityId = importContext.getSheetEntityMap().get(sheetName);
        Set<String> fieldSets = this.extentColumsMap.getOrDefault(entityId, new HashSet<>(0));
        LOGGER.info("entityId=" + entityId + ",createColums_split.length=" + fieldSets.size());
        count += fieldSets.size();
        String[] fileds = new String[count];
        DataType[] types = new DataType[count];
        // 存储序号
        fileds[0] = COL_SEQ;
        types[0] = DataType.LongType;
        // 存储数据
        fileds[1] = COL_DATA;
        types[1] = DataType.StringType;
        // 是否是update单据
        fileds[2] = COL_IS_UPDATE;
        types[2] = DataType.BooleanType;
        int i = 3;
        LOGGER.info("sort_createColums_count=" + count + ",split.length=" + fieldSets.size());
        for (String field : fieldSets) {
            fileds[i] = field;
            // 存储为字符串
            types[i] = DataType.StringType;
            i++;
        }
        // 预留位置
        for (int j = 0; j < placeholdersColumCount; j++) {
            fileds[i] = "@" + j;
            types[i] = DataType.BooleanType;
            i++;
        }
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);
        map.put("fileds", fileds);
        map.put("types", types);
        map.put("relateColumCount", types);
        return map;
    }

    /**
     * 从缓存中获取数据资料大小 M
     * @param sheetName    sheetname
     * @param repeat       重复次数
     * @return  Map<String, Integer>    result
     */
    private Map<String, Integer> getAssessSheetDataSize(String sheetName, int repeat) {
        ImportContext importContext = importStart.getImportContext();
        Map<String, Integer> result = (Map) importContext.getSheetDataSizeMap().get(sheetName);
        if (result != null) {
            return result;
        }
        if (repeat > 5) {
            return null;
        }
        try {
            TimeUnit.MILLISECONDS.sleep(500);
        } catch (InterruptedException e) {  
            // An interruption is logged, the interrupt status is kept and polling ends.
            LOGGER.error(e);
            Thread.currentThread().interrupt();
            return null;
        }
        repeat++;
        return this.getAssessSheetDataSize(sheetName, repeat);
    }


    /**
     * 获取基础资料属性映射  获取number, name
     *
     * @param entityNum 基础资料编码
     * @return 基础资料属性
     */
    protected Map<String, Object> getEntityBdFieldMainProp(String entityNum, String fieldNum) {
        // Looks up the field's main property names by entity id and then field; the entity must be
        // present in the context map.
        Map<String, Map<String, Map<String, Object>>> entityBdFieldMainPropName = this.importStart.getImportContext().getEntityBdFieldMainPropName();
        return entityBdFieldMainPropName.get(entityNum).get(fieldNum);
    }

}
