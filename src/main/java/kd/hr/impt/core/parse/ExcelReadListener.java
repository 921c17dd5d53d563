/*
 * Turns the row events of the Excel reader for each sheet into one JSON payload per bill for the
 * import pipeline. Header rows come first: the entity row, the field key row and the field name
 * row. They fill the column-to-entity maps here and the column index maps in ImportContext. Each
 * later data row either opens a new bill or is added to the bill held in data as an entry row. A
 * bill is closed by a new header row, a blank row or the end of the sheet; pushBillData then fires
 * the afterParseBillData plugin event, queues the bill, counts it and samples it for size
 * assessment. All state is shared across these callbacks and reset per sheet in
 * doAfterAllAnalysed, so each sheet's entity row must arrive before its field rows and data rows.
 */
package kd.hr.impt.core.parse;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.LongProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.plugin.AfterParseBillDataEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.util.ImportUtil;

/**
 * Each row arrives as a map from zero-based column index to cell text.
 */
public class ExcelReadListener extends AnalysisEventListener<Map<Integer, String>> {

    private static final Log LOGGER = LogFactory.getLog(ExcelReadListener.class);
    /**
     * 基础资料key字段，包含父并且包含子的key
     */
    private final Map<String, Set<String>> allBaseDataFieldKeys = new HashMap<>();
    /**
     * 基础资料（多选）key字段，包含父并且包含子的key
     */
    private final Map<String, Set<String>> allMulBaseDataFieldKeys = new HashMap<>();
    /**
     * 单据key字段，包含父并且包含子的key
     */
    private final Map<String, Set<String>> allRefBillFieldKeys = new HashMap<>();
    /**
     * 分录实体与字段索引的映射，每遇到一列都记下
     */

    private final Map<String, Set<Integer>> entryToColNum = new HashMap<>();

    /**
     * 主实体与字段索引的映射，每遇到一列都记下
     */
    private final Map<String, Set<Integer>> entityToColNum = new HashMap<>();

    /**
     * 基础字段每个主列名多对应的bd对象属性字段名
     */
    Map<String,Map<String,Map<String,Object>>> entityBdFieldMainPropName;

    /**
     * excel解析器
     */
    private Parser parser;
    private String tplType;
    /**
     * 模板设置的字段导入规则
     */
    private Map<String, Map<String, DynamicObject>> tplFieldConfig;
    /**
     * 是否分录分录批量
     */
    private boolean isMESS;

    /**
     * 单元格为空标识
     */
    private String setNullIdentify;
    /**
     * Entity number parsed from the current sheet's entity row; it is the top-level key of every
     * bill payload and is cleared after each sheet.
     */
    private String curMainEntityNum;
    private String currentSheetName;
    /**
     * Field key sets of whichever entity rowConvertJson or addNewEntryBatch last selected;
     * buildDataMap reads them, so one of those methods must set them before it runs.
     */
    private Set<String> curEntityAllBaseDataKeys = new HashSet<>();
    private Set<String> curEntityAllMulBaseDataKeys = new HashSet<>();
    private Set<String> curEntityAllRefBillKeys = new HashSet<>();
    /**
     * Field key row of the current sheet (column index to field key); every data cell's key is
     * looked up here, so this row must be read before any data row.
     */
    private Map<Integer, String> fieldNumRow;
    /**
     * 单据号
     */
    private int billIndex = 1;
    /**
     * 单据生效开始行号
     */
    private int startIndex = 0;
    /**
     * 单据生效结束行号
     */
    private int endIndex = 0;
    /**
     * 当前行号，Excel文件行号从1开始计数
     */
    private int curExcelIndex = 0;

    /**
     * Bill being collected, keyed by entity number; null between bills, created by
     * buildNewBillData or by the first entry row, and set back to null by pushBillData.
     */
    private JSONObject data;
    /**
     * 上一行数据
     */
    private Map<Integer, String> lastHeaderRow;

    /**
     * Reads the template settings once, so later rows need no lookups for them.
     */
    public ExcelReadListener(Parser parser) {
        this.parser = parser;
        DynamicObject tplDy = parser.getImportStart().getImportContext().getTpl();
        // isMESS is true only when the template's entitytype equals "MESS"; it switches every step
        // to grouping columns by entity.
        isMESS = tplDy.get("entitytype").equals("MESS");
        tplType = tplDy.getString("importtype");
        tplFieldConfig = parser.getImportStart().getImportContext().getTplFieldConfig();
        entityBdFieldMainPropName = parser.getImportStart().getImportContext().getEntityBdFieldMainPropName();
        DynamicObject sysParamsDy = parser.getImportStart().getImportContext().getSysParam();
        if (sysParamsDy != null) {
            // Cells whose text equals this marker are turned into null in buildDataMap; without
            // system parameters the marker stays null and no cell matches it.
            setNullIdentify = sysParamsDy.getString("setnullparam");
        }

        // For locally uploaded templates, the row to start reading is stored per sheet name; when
        // a sheet name is repeated, the merge function keeps the first value.
        if ("localupload".equalsIgnoreCase(tplDy.getString("tplgenmode"))) {
            DynamicObjectCollection collection = tplDy.getDynamicObjectCollection("entryentity");
            parser.getImportStart().getImportContext().setReadRowOfSheetName(collection.stream()
                    .collect(Collectors.toMap(dy -> dy.getString("sheetname"), dy -> dy.getInt("sheetreadrow"), (x1, x2) -> x1)));
        }
    }

    /**
     * 读取到表头行时被调用，非第一个sheet的表头行即为实体行
     */
    @Override
    public void invokeHeadMap(Map<Integer, String> headMap, AnalysisContext analysisContext) {
        // This header row of the sheet reaches invoke only on sheets other than the first
        // effective sheet, and there it is the entity row.
        this.currentSheetName = analysisContext.readSheetHolder().getSheetName();
        // Blank cells are dropped so that only filled columns become entity boundaries in
        // getIntegerSetMap.
        headMap.values().removeIf(Objects::isNull);
        boolean isFirstSheet =
                parser.getImportStart().getImportContext().getEffectSheetNames().get(0).equalsIgnoreCase(currentSheetName);
        if (!isFirstSheet) {
            // hasErrorRow is true when column 0 holds no entity value; the entity name is then
            // read from column 1, and column indexes are shifted by 1 instead of 2.
            parser.getImportStart().getImportContext()
                    .setHasErrorRow(StringUtils.isEmpty(HIESUtil.getSplitValue(headMap.get(0))));
            handleEntityRow(headMap);
        }
    }

    @Override
    public void invoke(Map<Integer, String> rowData, AnalysisContext analysisContext) {
        // The row index is zero-based; curExcelIndex turns it into the one-based Excel row number
        // used for bill start and end rows.
        Integer currentRowIndex = analysisContext.readRowHolder().getRowIndex();
        this.currentSheetName = analysisContext.readSheetHolder().getSheetName();
        rowData.values().removeIf(Objects::isNull);
        curExcelIndex = currentRowIndex + 1;

        // After a stop request, remaining rows are skipped without being counted.
        if (parser.getImportStart().isStoped()) {
            return;
        }

        boolean isFirstSheet =
                parser.getImportStart().getImportContext().getEffectSheetNames().get(0).equalsIgnoreCase(currentSheetName);
        // On the first sheet the head row is not the entity row, so indexes move down by one. The
        // field key row is therefore row index 3 on the first sheet and row index 2 on other
        // sheets; both give a matched number of 2.
        int currMatchedNum = isFirstSheet ? currentRowIndex - 1 : currentRowIndex;
        // 字段名称行
        int fieldNameRowNum = 3;
        int localTplOffset = 0;
        if (parser.getImportStart().getImportContext().getReadRowOfSheetName() != null) {
            // A missing sheet entry defaults to 6. Example: a read row of 8 on the first sheet
            // gives an offset of 2. The field name row is then matched number 5, matched numbers 3
            // and 4 fall into no branch, and data starts at 6.
            int readRowOfSheetName = parser.getImportStart().getImportContext().getReadRowOfSheetName().getOrDefault(currentSheetName, 6);
            localTplOffset = isFirstSheet ? readRowOfSheetName - 6 : readRowOfSheetName - 5;
        }

        try {
            // The entity row must come before the field rows, because it sets curMainEntityNum and
            // hasErrorRow, which they use.
            if (currMatchedNum == 0) {
                // 第一行，因为给用户看的，所以与列头同步增减，用于获取当前实体在后面的列数
                parser.getImportStart().getImportContext()
                        .setHasErrorRow(StringUtils.isEmpty(HIESUtil.getSplitValue(rowData.get(0))));
                handleEntityRow(rowData);
            } else if (currMatchedNum == fieldNameRowNum - 1) {
                // 字段标识行
                fieldNumRow = rowData;
                // Maps each field key to its column index, shifted by 1 or 2 and converted with
                // tranDecimalToBase26, so later steps can name the cell of a field.
                int offSet = parser.getImportStart().getImportContext().isHasErrorRow() ? 1 : 2;
                if (isMESS) {
                    Map<String, Map<Integer, String>> rowDataGroup = Maps.newHashMapWithExpectedSize(16);
                    groupByEntity(rowData, rowDataGroup);
                    rowDataGroup.forEach((entityNum, mapTemp) -> {
                        HashMap<String, String> map1 = Maps.newHashMapWithExpectedSize(rowData.size());
                        // In MESS mode a separate field-key map is stored for each entity, using
                        // the column groups from groupByEntity.
                        mapTemp.forEach((key, value) -> map1.put(value, HIESUtil.tranDecimalToBase26((int) key + offSet)));
                        parser.getImportStart().getImportContext().setCellIndexOfEntities(entityNum, map1);
                    });
                } else {
                    //星星提示行不导入，下标从2开始
                    HashMap<String, String> map = Maps.newHashMapWithExpectedSize(rowData.size());
                    rowData.forEach((key, value) -> map.put(value, HIESUtil.tranDecimalToBase26((int) key + offSet)));
                    parser.getImportStart().getImportContext().setCellIndexOfEntities(curMainEntityNum, map);
                }
            } else if (currMatchedNum == fieldNameRowNum + localTplOffset) {
                int offSet = parser.getImportStart().getImportContext().isHasErrorRow() ? 1 : 2;
                if (isMESS) {
                    //分割实体字段名称(包含描述的字段名称CellIndexName)
                    Map<String, Map<Integer, String>> rowDataGroup = Maps.newHashMapWithExpectedSize(16);
                    groupByEntity(rowData, rowDataGroup);
                    rowDataGroup.forEach((entityNum, mapTemp) -> {
                        HashMap<String, String> map1 = Maps.newHashMapWithExpectedSize(rowData.size());
                        mapTemp.forEach((key, value) -> map1.put(HIESUtil.tranDecimalToBase26((int) key + offSet), value));
                        parser.getImportStart().getImportContext().setCellNameIndexOfEntities(entityNum, map1);
                    });
                } else {
                    //星星提示行不导入，下标从2开始
                    HashMap<String, String> map = Maps.newHashMapWithExpectedSize(rowData.size());
                    rowData.forEach((key, value) -> map.put(HIESUtil.tranDecimalToBase26((int) key + offSet), value));
                    parser.getImportStart().getImportContext().setCellNameIndexOfEntities(curMainEntityNum, map);
                }
            } else if (currMatchedNum > fieldNameRowNum + localTplOffset) {
                // 数据行，调用工具类赋值
                handDataRow(rowData);
            }
        } catch (Throwable ex) {
            // The error is logged and rethrown, so the reader stops and this row is not counted.
            LOGGER.error("ExcelImportSheetHandler.handleRow() error:", ex);
            throw ex;
        }
        // Every handled row is counted, header rows included.
        parser.getImportStart().getImportContext().addParserCount();
    }

    @ExcludeFromJacocoGeneratedReport
    private void handleEntityRow(Map<Integer, String> entityRowData) {
        ImportContext importContext = parser.getImportStart().getImportContext();
        // When hasErrorRow is set, column 0 is not an entity column, so the name is taken from
        // column 1.
        String entityName = importContext.isHasErrorRow() ? entityRowData.get(1) : entityRowData.get(0);
        curMainEntityNum = HIESUtil.getSplitValue(entityName);
        // Field key sets must exist before any data row, because rowConvertJson and
        // addNewEntryBatch read them per entity.
        getAllBaseDataFieldKeys(curMainEntityNum);

        if (isMESS) {
            // In MESS mode the related entities listed in the template's entityrelation also need
            // their field key sets and column ranges.
            DynamicObjectCollection entityRelationCollection = importContext.getTpl().getDynamicObjectCollection("entityrelation");
            List<String> entityRelation = Lists.newArrayListWithExpectedSize(entityRelationCollection.size());
            for (DynamicObject dynamicObject : entityRelationCollection) {
                String relationEntityNum = dynamicObject.getString("rentity.number");
                getAllBaseDataFieldKeys(relationEntityNum);
                // 分录实体集合
                entityRelation.add(relationEntityNum);
            }

            // Only cells naming the main entity or a related entity are kept, so each entity's
            // range runs up to the next kept entity column.
            Map<Integer, String> relationRowData = new HashMap<>(entityRowData.size());
            entityRowData.forEach((key, value) -> {
                String splitValue = HIESUtil.getSplitValue(value);
                if (entityRelation.contains(splitValue) || splitValue.equals(curMainEntityNum)) {
                    relationRowData.put(key, splitValue);
                }
            });

            Map<Integer, Set<Integer>> entityInt2Range = getIntegerSetMap(relationRowData);
            // entityToColNum holds the ranges computed only from the kept entity columns;
            // groupByEntity uses it.
            relationRowData.forEach((key, value) -> entityToColNum.put(HIESUtil.getSplitValue(value), entityInt2Range.get(key)));
            LOGGER.info("ExcelImportSheetHandler_handleEntityRow(),entityToColNum:{}", entityToColNum);
        }

        // Every cell of the entity row marks a boundary, so entryToColNum can give the owner
        // entity of each column. Example: cells at 1 and 5 give 1 owning 1..4 and 5 owning 5..499.
        Map<Integer, Set<Integer>> int2Range = getIntegerSetMap(entityRowData);
        entityRowData.forEach((key, value) -> {
            String splitValue = HIESUtil.getSplitValue(value);
            Set<Integer> integers = int2Range.get(key);
            // When an entity appears in several column blocks, its ranges are merged into one set
            // instead of being overwritten.
            if (entryToColNum.get(splitValue) != null) {
                integers.addAll(entryToColNum.get(splitValue));
            }
            entryToColNum.put(splitValue, integers);
        });
        LOGGER.info("ExcelImportSheetHandler_handleEntityRow(),entryToColNum:{}", entryToColNum);
    }

    @ExcludeFromJacocoGeneratedReport
    private void handDataRow(Map<Integer, String> rowData) {
        // curExcelIndex在invoke方法的开头进行了+1处理，因此这里减1
        int currRowNum = curExcelIndex - 1;
        // A row that is empty after blank cells are dropped ends the current bill and pushes it. A
        // blank row with no open bill does nothing.
        if (rowData.size() == 0) {
            lastHeaderRow = null;
            if (data != null) {
                ImportBillData importBillData =
                        new ImportBillData(curMainEntityNum, data, currentSheetName, billIndex,
                                startIndex, endIndex, parser.getImportStart().getImportContext().getTpl());
                importBillData.setOpType(tplType);
                pushBillData(importBillData);
                billIndex++;
            }
            return;
        }

        if (parser.getImportStart().getImportContext().isHasErrorRow()) {
            // Column 0 is removed from the row itself, so the field set below also leaves it out.
            rowData.remove(0);
        }

        // 当前行字段序号集合
        Set<Integer> fields = rowData.keySet();
        // 根据字段序号获取当前实体
        Set<Integer> fieldStartAndRange = entryToColNum.get(curMainEntityNum);

        if (currRowNum == 3) {
            LOGGER.info("ExcelImportSheetHandler.handDataRow(),curMainEntityNum:{},entryToColNum:{}", curMainEntityNum,
                    entryToColNum);
        }
        // Without columns for the main entity no row can be classified, so the row is dropped.
        if (fieldStartAndRange == null) {
            return;
        }
        Map<String, Map<Integer, String>> rowDataGroup = Maps.newHashMapWithExpectedSize(16);
        if (isMESS) {
            // 把各个分录内的列进行分组，分组到不同的map中
            groupByEntity(rowData, rowDataGroup);
        }
        // 父实体中存在的字段集合与当前行的字段是否有交集
        boolean isNotSameOne = fields.stream().anyMatch(fieldStartAndRange::contains);
        //同属一个实体不同主列名的相同字段判断(例如：调薪申请单中的职位编码与兼职的职位编码)
        if (lastHeaderRow != null && isNotSameOne && currRowNum > 5) {
            // An AtomicBoolean is used because the lambda cannot assign a local variable.
            AtomicBoolean flag = new AtomicBoolean(true);
            fieldStartAndRange.forEach(num -> {
                String value1 = lastHeaderRow.get(num);
                String value2 = rowData.get(num);
                if ((value1 != null && !value1.equals(value2)) || (value2 != null && !value2.equals(value1))) {
                    flag.set(false);
                }
            });
            if (flag.get()) {
                isNotSameOne = false;
            }

        }
        if (isNotSameOne) {
            //当前行为单据头
            lastHeaderRow = rowData;
            buildNewBillData(rowData, rowDataGroup);
        } else {
            // 收集当前数据行，加入对应单据
            this.endIndex = curExcelIndex;
            // An entry row with no open bill, for example right after a blank row, opens a bill
            // that holds only the main entity's excelIndex.
            if (data == null) {
                data = new JSONObject();
                JSONObject entityLevelMap = new JSONObject();
                // 第一个批次第一次收集批次数据才会记录当前流水号，后续都不记录，这里会有一定的影响。
                entityLevelMap.put("$excelIndex", curExcelIndex);
                data.put(curMainEntityNum, entityLevelMap);
                this.startIndex = curExcelIndex;
            }
            if (isMESS) {
                // In MESS mode each entity's column group is added to that entity's part of the
                // bill.
                rowDataGroup.forEach(this::addNewEntryBatchByIsMESS);
            } else {
                addNewEntryBatch(curMainEntityNum, rowData, data.getJSONObject(curMainEntityNum));
            }
        }

    }

    @ExcludeFromJacocoGeneratedReport
    private void groupByEntity(Map<Integer, String> rowData, Map<String, Map<Integer, String>> rowDataGroup) {
        // Each cell goes to the first entity whose column range holds its index; cells outside
        // every range are dropped.
        rowData.forEach((key1, value) -> {
            Optional<Map.Entry<String, Set<Integer>>> optional =
                    entityToColNum.entrySet().stream().filter(key -> key.getValue().contains(key1)).findFirst();
            Map<Integer, String> orDefault;
            if (optional.isPresent()) {
                orDefault = rowDataGroup.getOrDefault(optional.get().getKey(), new HashMap<>());
                orDefault.put(key1, value);
                rowDataGroup.put(optional.get().getKey(), orDefault);
            }
        });
    }


    private void buildNewBillData(Map<Integer, String> rowData, Map<String, Map<Integer, String>> rowDataGroup) {
        // The previous bill is pushed before data is replaced; pushBillData also resets data to
        // null.
        if (data != null) {
            // 把上一张单据数据推送到下一个处理环节去
            ImportBillData importBillData =
                    new ImportBillData(curMainEntityNum, data, currentSheetName, billIndex, startIndex, endIndex,
                            parser.getImportStart().getImportContext().getTpl());
            importBillData.setOpType(tplType);
            pushBillData(importBillData);
            billIndex++;
        }
        if (isMESS) {
            // The main entity's fields are merged at the top level, and each other entity starts
            // as a one-element array so later entry rows can append to it.
            data = new JSONObject();
            rowDataGroup.forEach((key, value) -> {
                boolean equals = key.equals(curMainEntityNum);
                if (equals) {
                    data.putAll(rowConvertJson(key, value));
                } else {
                    // 当前实体主键批次对应的实体数量应该只有一个
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.add(rowConvertJson(key, value).getJSONObject(key));
                    data.put(key, jsonArray);
                }
            });
        } else {
            // 新建一个批次的数据
            data = rowConvertJson(curMainEntityNum, rowData);
        }

        // A new bill starts and ends at this Excel row until entry rows extend endIndex.
        this.startIndex = curExcelIndex;
        this.endIndex = this.startIndex;
    }

    private JSONObject rowConvertJson(String curEntityId, Map<Integer, String> rowData) {
        JSONObject dataMap = new JSONObject(rowData.size());
        JSONObject entityLevelMap = new JSONObject(rowData.size());
        // These sets decide how buildDataMap formats each field of curEntityId.
        curEntityAllBaseDataKeys = allBaseDataFieldKeys.get(curEntityId);
        curEntityAllMulBaseDataKeys = allMulBaseDataFieldKeys.get(curEntityId);
        curEntityAllRefBillKeys = allRefBillFieldKeys.get(curEntityId);
        // 遍历map
        for (Map.Entry<Integer, String> row : rowData.entrySet()) {
            Integer index = row.getKey();
            // With hasErrorRow set, column 0 is skipped.
            if (parser.getImportStart().getImportContext().isHasErrorRow() && index == 0) {
                continue;
            }
            // 判断当前字段是属于父单实体，还是分录实体
            Optional<Map.Entry<String, Set<Integer>>> optional =
                    entryToColNum.entrySet().stream().filter(key -> key.getValue().contains(index)).findFirst();
            // 当前entity：主实体或某一个分录实体id
            String entityKey = optional.isPresent() ? optional.get().getKey() : "";
            // 判断是否是主实体
            boolean isMainEntity = entityKey.equalsIgnoreCase(curEntityId);
            // 字段名
            String fieldKey = fieldNumRow.get(index);
            // 获取不到字段名的，说明没设置字段名，跳过，不导入
            if (StringUtils.isBlank(fieldKey)) {
                continue;
            }
            //子实体放集合map
            Object fieldLevelMap = entityLevelMap.computeIfAbsent(entityKey, key -> {
                if (isMainEntity) {
                    return null;
                }
                return new JSONArray();
            });
            if (null != fieldLevelMap) {
                // 一个列表数据里只能有一个map对象
                if (fieldLevelMap instanceof JSONArray) {
                    // Each entity array keeps exactly one object, and fields from the same row
                    // gather in element 0.
                    Object tempMap = ((JSONArray) fieldLevelMap).size() > 0 ? ((JSONArray) fieldLevelMap).get(0) : new JSONObject();
                    buildDataMap(curEntityId, row, fieldKey, tempMap);
                    ((JSONArray) fieldLevelMap).clear();
                    ((JSONArray) fieldLevelMap).add(tempMap);
                } else {
                    buildDataMap(curEntityId, row, fieldKey, fieldLevelMap);
                }
            } else {
                buildDataMap(curEntityId, row, fieldKey, entityLevelMap);
            }
        }
        dataMap.put(curEntityId, entityLevelMap);
        return dataMap;
    }

    /**
     * 构建数据map
     *
     * @param curEntityId 当前实体唯一标识
     * @param row         行数据
     * @param fieldKey    字段key值
     * @param dataMapList 数据
     */
    @ExcludeFromJacocoGeneratedReport
    private void buildDataMap(String curEntityId, Map.Entry<Integer, String> row, String fieldKey, Object dataMapList) {
        // Blank keys and the literal "null" are not imported.
        if (StringUtils.isBlank(fieldKey) || "null".equals(fieldKey)) {
            LOGGER.info("ExcelReadListener.buildDataMap_fieldKey_null:{}", fieldKey);
            return;
        }

        // A cell equal to setNullIdentify is imported as an explicit null, which clears the field.
        String rowValue = row.getValue().equals(setNullIdentify) ? null : row.getValue();
        JSONObject dataMap = new JSONObject();
        // A null target, for example the main entity's own slot in addNewEntryBatch, means the
        // cell is dropped.
        if (dataMapList == null) {
            return;
        } else if (dataMapList instanceof JSONObject) {
            // putIfAbsent keeps the Excel row where each object first got data, so later entry
            // rows do not overwrite it.
            dataMap = (JSONObject) dataMapList;
            // "$excelIndex"如果已存在，则不允许被替换，规则: 每个子单据第一次收到数据时放入值，
            // 这里与收集批次计算逻辑起有一定紧密关联，因此，收集批次逻辑有所更新时，这里要同步更新
            dataMap.putIfAbsent("$excelIndex", curExcelIndex);
        }
        // 获取当前字段的基础资料格式设置
        String baseDataFormatValue =
                ImportUtil.getBaseDataFormat(curEntityId, MethodUtil.getLevelOneKey(fieldKey), tplFieldConfig,
                        parser.getImportStart().getImportContext().getExtF7Imptattrs());

        Map<String, Map<String, Object>> entityBdMainProp = MethodUtil.getEntityBdMainProp(curEntityId);
        Map<String, Object> bdPropMap = entityBdMainProp.get(MethodUtil.getLevelOneKey(fieldKey));


        Map<String, Map<String, Object>> entityFieldProName = entityBdFieldMainPropName.get(curEntityId);
        // 字段名两级且包含.字段名
        if (fieldKey.contains(".")) {
            // Dotted keys such as "f.number" are built as nested objects by putMulLevelDataMap.
            putMulLevelDataMap(fieldKey, rowValue, dataMap, baseDataFormatValue, bdPropMap);
        } else if (curEntityAllBaseDataKeys.contains(MethodUtil.getLevelOneKey(fieldKey)) &&
                "number_name".equalsIgnoreCase(baseDataFormatValue) && rowValue != null) {
            // 基础资料，编码##名称
            putBaseDataMap(rowValue, fieldKey, dataMap, entityFieldProName, baseDataFormatValue);
        } else if (curEntityAllMulBaseDataKeys.contains(MethodUtil.getLevelOneKey(fieldKey)) &&
                "number_name".equalsIgnoreCase(baseDataFormatValue) && rowValue != null) {
            // 基础资料多选，逗号分隔，每项为编码##名称
            // 拼bmp格式 （split[0]---->fnumber）
            String[] splits = rowValue.split(",");
            Map<String, Object> fieldProName = entityFieldProName.get(MethodUtil.getLevelOneKey(fieldKey));
            String realName = (String) fieldProName.get("name");
            String realNumber = (String) fieldProName.get("number");
            JSONArray tempArray = new JSONArray();
            for (String split : splits) {
                String[] temp = split.split("##");
                JSONObject tempJson = new JSONObject();
                tempJson.put(realNumber, temp[0]);
                tempJson.put(realName, temp.length > 1 ? temp[1] : "");
                if (rowValue.contains("##")) {
                    // excel多层级时需要增加拆分字符标识
                    tempJson.put("$bdSplit", "##");
                }
                tempArray.add(tempJson);
            }
            //末尾添加导入类型
            JSONObject lastItem = new JSONObject();
            lastItem.put("$imptattr", baseDataFormatValue);
            tempArray.add(lastItem);
            dataMap.put(fieldKey, tempArray);
        } else if (curEntityAllRefBillKeys.contains(fieldKey) && rowValue != null) {
            // 关联单据字段 {"billno":"JSI013"}
            JSONObject tempJson = new JSONObject();
            tempJson.put("billno", rowValue);
            dataMap.put(fieldKey, tempJson);
        } else {
            dataMap.put(fieldKey, rowValue);
        }
    }

    /**
     * 构建多级数据map
     */
    private void putMulLevelDataMap(String fieldKey, String rowValue, JSONObject dataMap, String baseDataFormatValue,
                                    Map<String, Object> bdPropMap) {
        String[] split;
        // Only the first two levels of the key are used.
        split = fieldKey.split("\\.");
        String splitFirst = split[0];
        String splitSecond = split[1];

        // 第一级字段是基础资料，则先判断第二级字段，
        // 如果第二级字段是id、number(用户自定义主属性)、name(编码资料自定义名称字段)时则把第一级字段当成基础资料单选
        if (curEntityAllMulBaseDataKeys.contains(splitFirst)) {
            if (rowValue == null) {
                // A null cell clears the whole multi-select field.
                dataMap.put(splitFirst, null);
            } else {
                JSONArray jobjs = (JSONArray) dataMap.get(splitFirst);
                if (jobjs == null) {
                    jobjs = new JSONArray();
                    dataMap.put(splitFirst, jobjs);
                }
                // The property stored under the format value names the identifying attribute; a
                // LongProp means the column must be "id".
                Object obj = bdPropMap.get(baseDataFormatValue);
                // When the second level is that attribute, each comma-separated value becomes its
                // own element. Example: "f.number" with "a,b" appends {number:"a"} and
                // {number:"b"}.
                if (splitSecond.equalsIgnoreCase(obj instanceof LongProp ? "id" : (String) obj)) {
                    JSONArray finalJobjs = jobjs;
                    Arrays.stream(rowValue.split(",")).forEach(array -> {
                        JSONObject temp = new JSONObject();
                        temp.put(splitSecond, array);
                        finalJobjs.add(temp);
                    });
                } else if ((jobjs.size() == 0) ||
                        (jobjs.size() > 0 && !jobjs.getJSONObject(jobjs.size() - 1).containsKey("$imptattr"))) {
                    JSONObject lastItem = new JSONObject();
                    lastItem.put("$imptattr", baseDataFormatValue);
                    lastItem.put(splitSecond, rowValue);
                    jobjs.add(lastItem);
                } else {
                    JSONObject lastItem = jobjs.getJSONObject(jobjs.size() - 1);
                    if (lastItem.containsKey("$imptattr")) {
                        lastItem.put(splitSecond, rowValue);
                    }
                }
            }
        } else {
            // A null cell in a single base data field clears the whole field.
            if (curEntityAllBaseDataKeys.contains(MethodUtil.getLevelOneKey(fieldKey)) && rowValue == null) {
                dataMap.put(splitFirst, null);
                return;
            }
            JSONObject map = null;
            // An existing object is reused, so "f.number" and "f.name" columns merge into one
            // object. If null was stored earlier, map stays null and the field remains null.
            if (dataMap.containsKey(splitFirst)) {
                map = dataMap.getJSONObject(splitFirst);
            } else {
                map = new JSONObject();
            }
            if (map != null) {
                map.put(splitSecond, rowValue);
                if (curEntityAllBaseDataKeys.contains(MethodUtil.getLevelOneKey(fieldKey))) {
                    // 给基础资料对象加了.导入标识
                    map.put("$imptattr", baseDataFormatValue);
                }
            }
            dataMap.put(split[0], map);
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void putBaseDataMap(String rowValue, String fieldKey, JSONObject dataMap,
                                Map<String, Map<String, Object>> entityFieldProName, String baseDataFormatValue) {
        if (rowValue == null) {
            dataMap.put(fieldKey, null);
        } else {
            // 拼bmp格式 （split[0]---->fnumber）
            Map<String, Object> fieldProName = entityFieldProName.get(MethodUtil.getLevelOneKey(fieldKey));
            String realName = (String) fieldProName.get("name");
            String realNumber = (String) fieldProName.get("number");
            // A cell of exactly "##" leaves the field unset.
            if ("##".equals(rowValue)) {
                return;
            }
            // Example: "01##A" gives {number:"01",name:"A",$bdSplit:"##",$imptattr:format}, and
            // "01" gives a name of "".
            String[] split = rowValue.split("##");
            JSONObject tempJson = new JSONObject();
            tempJson.put(realNumber, split[0]);
            tempJson.put(realName, split.length > 1 ? split[1] : "");
            if (rowValue.contains("##")) {
                // excel多层级时需要增加拆分字符标识
                tempJson.put("$bdSplit", "##");
            }
            tempJson.put("$imptattr", baseDataFormatValue);

            dataMap.put(fieldKey, tempJson);
        }
    }


    /**
     * 分录分录批量时，把分组后的行数据加入对应实体的数据
     *
     * @param curEntityNum 当前实体编码
     * @param rowData      分组后的行数据
     */
    @ExcludeFromJacocoGeneratedReport
    private void addNewEntryBatchByIsMESS(String curEntityNum, Map<Integer, String> rowData) {

        Set<Integer> fields = rowData.keySet();
        // 根据字段序号获取当前实体
        Set<Integer> integers = entryToColNum.get(curEntityNum);
        Object dataObject = data.get(curEntityNum);
        if (dataObject == null) {
            dataObject = new JSONArray();
        }
        // A row with no cell in this entity's own columns continues the entity's last record: its
        // sub-entity cells are added to the last array element.
        if (fields.stream().noneMatch(integers::contains)) {
            if (dataObject instanceof JSONArray) {
                if (((JSONArray) dataObject).isEmpty()) {
                    JSONObject entityLevelMap = new JSONObject();
                    entityLevelMap.put("$excelIndex", curExcelIndex);
                    ((JSONArray) dataObject).add(entityLevelMap);
                }
                int size = ((JSONArray) dataObject).size() - 1;
                JSONObject jsonObject = ((JSONArray) dataObject).getJSONObject(size);
                addNewEntryBatch(curEntityNum, rowData, jsonObject);
                ((JSONArray) dataObject).remove(size);
                ((JSONArray) dataObject).add(jsonObject);
                // addNewEntryBatch stores its target object under data[curEntityNum] and so
                // replaces the array; the array is put back here.
                data.put(curEntityNum, dataObject);
            } else {
                addNewEntryBatch(curEntityNum, rowData, (JSONObject) dataObject);
            }
        } else if (dataObject instanceof JSONArray) {
            ((JSONArray) dataObject).add(rowConvertJson(curEntityNum, rowData).getJSONObject(curEntityNum));
            data.put(curEntityNum, dataObject);
        }
    }

    /**
     * 把行数据作为分录行加入当前实体的数据
     *
     * @param curEntityId    实体编码
     * @param rowData        行数据
     * @param entityLevelMap 实体层级数据
     */
    private void addNewEntryBatch(String curEntityId, Map<Integer, String> rowData, JSONObject entityLevelMap) {
        // The field key sets of curEntityId are selected here for buildDataMap.
        curEntityAllBaseDataKeys = allBaseDataFieldKeys.get(curEntityId);
        curEntityAllMulBaseDataKeys = allMulBaseDataFieldKeys.get(curEntityId);
        curEntityAllRefBillKeys = allRefBillFieldKeys.get(curEntityId);
        JSONObject entryMap = new JSONObject();
        // An empty object is created for each other entity; the main entity gets none, so its
        // cells reach buildDataMap with null and are dropped.
        entryToColNum.keySet().stream().filter(field -> !field.equals(curEntityId)).forEach(field -> entryMap.put(field, new JSONObject()));
        // 遍历map
        for (Map.Entry<Integer, String> ob : rowData.entrySet()) {
            Integer index = ob.getKey();
            String fieldKey = fieldNumRow.get(index);

            Optional<Map.Entry<String, Set<Integer>>> findFirst = entryToColNum.entrySet().stream()
                    .filter(key -> {
                        return key.getValue().contains(index);
                    }).findFirst();
            // Columns outside every entity range are skipped.
            if (!findFirst.isPresent()) {
                LOGGER.debug("ExcelImportSheetHandler.addNewEntryBatch(),entryToColNum:{},index:{},fieldKey:{}", entryToColNum,
                        index, fieldKey);
                continue;
            }
            String entityKey = findFirst.get().getKey();
            JSONObject fieldLevelMap = entryMap.getJSONObject(entityKey);
            buildDataMap(curEntityId, ob, fieldKey, fieldLevelMap);
            entryMap.put(entityKey, fieldLevelMap);
        }

        // Each non-empty object is added as a new element of that entity's array, and the array is
        // created on first use.
        for (Map.Entry<String, Object> entity : entryMap.entrySet()) {
            Object fieldLevelMap = entityLevelMap.get(entity.getKey());
            if (fieldLevelMap == null && !entity.getKey().equalsIgnoreCase(curEntityId)) {
                fieldLevelMap = entityLevelMap.computeIfAbsent(entity.getKey(), val -> new JSONArray());
            }
            if ((fieldLevelMap instanceof JSONArray) && !ObjectUtils.isEmpty(entity.getValue())) {
                ((JSONArray) fieldLevelMap).add(entity.getValue());
            }
        }
        // Writes the target back under curEntityId in data; callers that pass an array element
        // must restore the array afterwards.
        data.put(curEntityId, entityLevelMap);
    }

    /**
     * 将单据数据推送到下一个处理环节
     */
    private void pushBillData(ImportBillData billData) {
        ImportContext importContext = parser.getImportStart().getImportContext();
        // 支持单据拆分
        AfterParseBillDataEventArgs args = new AfterParseBillDataEventArgs(importContext, billData);
        // Plugins can split one bill into several through splitBillData.
        HRImpPluginEngine.fireImptPluginEvent(parser.getImportStart(), "afterParseBillData", args);

        // Without a split the original bill is queued; otherwise only the split parts are queued
        // and counted, and the number of parts is recorded in the trace.
        if (ObjectUtils.isEmpty(args.getSplitBillData())) {
            parser.putToOutQueue(billData);
            int count = ImportUtil.statisticsBillCount(billData, importContext.isEnableRowStatistics());
            importContext.addTotalBillCount(count);
        } else {
            args.getSplitBillData().forEach(splitBillData -> {
                parser.putToOutQueue(splitBillData);
                int count = ImportUtil.statisticsBillCount(splitBillData, importContext.isEnableRowStatistics());
                importContext.addTotalBillCount(count);
            });
            parser.getImportStart().getMonitor().getImportTrace().getBillCount()
                    .put("splitBillDataCount", args.getSplitBillData().size());
        }

        // The sample always holds the bill before any split.
        collectBillDataToAssess(billData);

        // Closes the bill, so the next data row starts a new one.
        data = null;
    }

    /**
     * 采集单据数据样本交给评估线程任务
     *
     * @param billData 已收集一个完整批次的数据
     */
    @ExcludeFromJacocoGeneratedReport
    private void collectBillDataToAssess(ImportBillData billData) {
        Parser parser = this.parser;
        ImportContext importContext = parser.getImportStart().getImportContext();
        // Only the first 10 bills of each sheet are sampled, and the task is submitted once, when
        // the 10th arrives. A sheet with fewer bills never submits here.
        if (BillDataSizeAssessTask.canTriggerBillDataSizeAssess(importContext)) {
            // 每个sheet先采集10个单据用于评估单据大小
            List<ImportBillData> importBillData = parser.getSheetDataSamplingMap()
                    .computeIfAbsent(billData.getSheetName(), ob -> new ArrayList<>(10));
            if (importBillData.size() < 10) {
                importBillData.add(billData);
                if (importBillData.size() == 10) {
                    // 采集满10个后提交到评估任务
                    parser.getImportStart().getPool().submit(new BillDataSizeAssessTask(this.parser, importBillData));
                }
            }
        }
    }

    /**
     * 获取所有基础资料key值,包含父并且包含子的key
     *
     * @param entityId entityId
     */
    private void getAllBaseDataFieldKeys(String entityId) {
        // A blank entity adds no key sets, so later lookups for it return null.
        if (StringUtils.isBlank(entityId)) {
            LOGGER.warn("ExcelImportSheetHandler_getAllBaseDataFieldKeys(),entityId is null");
            return;
        }
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityId);
        Set<String> allKeys = new HashSet<>();
        Set<String> allMulKeys = new HashSet<>();
        Set<String> allRefBillKeys = new HashSet<>();
        // Fills the three sets with single base data, multi-select base data and reference bill
        // field keys.
        HIESUtil.getAllBDFieldKeys(entityType.getProperties(), allKeys, allMulKeys, allRefBillKeys);
        allBaseDataFieldKeys.put(entityId, allKeys);
        allMulBaseDataFieldKeys.put(entityId, allMulKeys);
        allRefBillFieldKeys.put(entityId, allRefBillKeys);
    }

    /**
     * 一个sheet解析完成后调用，推送最后一张单据并重置状态
     */
    @Override
    public void doAfterAllAnalysed(AnalysisContext analysisContext) {
        // The last bill of the sheet is pushed, since no blank row or header row follows it.
        if (data != null) {
            // 把最后一张单据数据推送到下一个处理环节去
            ImportBillData importBillData =
                    new ImportBillData(curMainEntityNum, data, currentSheetName, billIndex, startIndex, endIndex,
                            parser.getImportStart().getImportContext().getTpl());
            importBillData.setOpType(tplType);
            pushBillData(importBillData);
            billIndex++;
        }
        // Column maps and the current entity are reset per sheet; billIndex is not reset, so bill
        // numbering continues across sheets.
        curMainEntityNum = null;
        startIndex = 0;
        entryToColNum.clear();
        entityToColNum.clear();
    }

    /**
     * 各个分录内的列进行分组，分组到不同的map中
     */
    protected Map<Integer, Set<Integer>> getIntegerSetMap(Map<Integer, String> rowData) {
        // 分组后的map
        Map<Integer, Set<Integer>> int2Range = new HashMap<>(rowData.size());
        // 字段行内有多个实体分录的，如果同一个实体分录，行列号肯定是递增的
        Integer[] integers = rowData.keySet().toArray(new Integer[0]);
        // Sorting is needed so that each range ends at the next larger column key.
        Arrays.sort(integers);
        for (int index = 0; index < integers.length; index++) {
            // 给每个列分个组，按分录实体分组；最后一组的范围截止到第500列
            int end = index + 1 < integers.length ? integers[index + 1] : 500;
            HashSet<Integer> range = new HashSet<>(rowData.size());
            for (int count = integers[index]; count < end; count++) {
                range.add(count);
            }
            int2Range.put(integers[index], range);
        }
        return int2Range;
    }

}
