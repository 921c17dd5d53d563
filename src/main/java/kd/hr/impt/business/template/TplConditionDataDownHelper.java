/*
 * Builds a condition export workbook. It opens a local template, parses its sheets into writer
 * formats, loads the records a user selected for each business entity, and converts them to cell
 * rows. It blanks the fields that were not ticked, writes the rows into the sheets and uploads the
 * result. genConditionDataTpl is the entry point: it gets rows keyed by entity name from
 * convertConditionDataMap, then calls writeLocalTplData for each target sheet. The maps that
 * LocalTplPaser fills route rows to sheets and start rows.
 */
package kd.hr.impt.business.template;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.ReflectUtil;
import kd.hr.hies.business.ExcelCfgTplConditionHelper;
import kd.hr.hies.business.export.ExportDataWriterFormat;
import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.hies.business.export.LocalTplPaser;
import kd.hr.hies.common.util.ExcelStyleUtil;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.util.ImportUtil;

import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheet;

public class TplConditionDataDownHelper {

    private static final Log log = LogFactory.getLog(TplConditionDataDownHelper.class);

    /**
     * Returns an empty map when selectedPersonMap is null or empty; otherwise only entities with
     * at least one selected field get an entry, keyed by the format's entity name.
     */
    public static Map<String, List<Map<Integer, Map<String, Object>>>> convertConditionDataMap(Map<String, Map<String, Set<Object>>> selectedPersonMap,
                                                                                               List<ExportDataWriterFormat> dataWriterFormats,
                                                                                               ExportSheetStyle styles,
                                                                                               DynamicObject templateData) {
        Map<String, List<Map<Integer, Map<String, Object>>>> entityDatas = Maps.newHashMapWithExpectedSize(6);
        if (selectedPersonMap != null && selectedPersonMap.size() > 0) {
            for (ExportDataWriterFormat format : dataWriterFormats) {
                Map<String, Set<Object>> entityFields = selectedPersonMap.get(format.getEnityName());
                if (entityFields == null || entityFields.size() <= 0) {
                    continue;
                }
                // 加载数据
                Map<String, DynamicObject[]> conditionDataMap = ExcelCfgTplConditionHelper.loadConditionDataFromSelectedIds(format.getEnityName(), entityFields);
                List<DynamicObject> objects = ExcelCfgTplConditionHelper.composeEntityData(conditionDataMap, format.getEnityName());
                List<Map<Integer, Map<String, Object>>> tempDatas = new LinkedList<>();
                Map<Integer, Map<String, Object>> rowDataPkIds = Maps.newLinkedHashMapWithExpectedSize(16);
                FormatObject userFormat = FormatFactory.getFormat(RequestContext.get().getCurrUserId());
                ExportTplDataConvertParam para = new ExportTplDataConvertParam(
                        objects.toArray(new DynamicObject[0]),
                        format, styles, templateData, null, null, false, userFormat
                );
                para.setEntityData(true);
                // rowDataPkIds and adminDivisionMap are only passed to the converter and are
                // dropped after the call; tempDatas is passed in empty and read afterwards, so an
                // entity's rows come only from what the converter adds to it.
                Map<Long, String> adminDivisionMap = new LinkedHashMap<>(16);
                // 通过反射调用导出数据转换
                try {

                    // The converter is looked up by class name and invoked as a static
                    // convertForReflect(ExportTplDataConvertParam, List, Map, Map); the argument
                    // array must keep this order and these types, or the lookup or the call fails.
                    Class<?> converterClass = Class.forName("kd.hr.expt.core.convert.ExportTplDataConverter");
                    Method convertMethod = ReflectUtil.getMethod(converterClass, "convertForReflect", new Class[]{ExportTplDataConvertParam.class, List.class, Map.class, Map.class});
                    ReflectUtil.invokeStatic(convertMethod, new Object[]{para, tempDatas, rowDataPkIds, adminDivisionMap});

                } catch (Throwable e) {
                    log.error("invoke_ExportTplDataConverter_convert_error", e);
                    throw new RuntimeException("invoke_ExportTplDataConverter_convert_error", e);
                }
                Set<String> selectedFieldKeys = entityFields.keySet();

                // 未勾选的字段清空值
                for (Map<Integer, Map<String, Object>> rowData : tempDatas) {
                    for (Map<String, Object> cellData : rowData.values()) {
                        Object fieldKeyObj = cellData.get("key");
                        // Each cell's "key" is reduced with MethodUtil.getLevelOneKey before the
                        // lookup, so the reduced form must match a key of the selection map. Cells
                        // without a key keep their value, and blanked cells get an empty string
                        // rather than null.
                        if (fieldKeyObj != null && !selectedFieldKeys.contains(MethodUtil.getLevelOneKey(fieldKeyObj.toString()))) {
                            cellData.put("val", "");
                        }
                    }
                }
                entityDatas.put(format.getEnityName(), tempDatas);
            }
        }

        return entityDatas;
    }

    /**
     * 生成按条件导出模板
     */
    public static String genConditionDataTpl(String localPathTmp, DynamicObject templateData, Map<String, Object> mapParam) throws IOException {

        // The streaming wrapper keeps 5000 rows in memory and compresses its temp files, so rows
        // older than that window are flushed and cannot be revisited.
        XSSFWorkbook wb0 = null;
        SXSSFWorkbook sxssfWorkbook = null;
        try {
            wb0 = new XSSFWorkbook(localPathTmp);
            sxssfWorkbook = new SXSSFWorkbook(wb0, 5000, true);

            String entitytype = templateData.getString("entitytype");
            ExportSheetStyle styles = ExcelStyleUtil.getExportSheetStyle(templateData, sxssfWorkbook);

            Map<String/* 业务实体 */, String /** sheetName */> entityToSheetMap = Maps.newHashMapWithExpectedSize(16);
            Map<String/* sheetName */, Integer/* startRowNo */> sheetStartRowIndexMap = Maps.newHashMapWithExpectedSize(16);
            Map<String, SXSSFSheet> sheetMap = Maps.newHashMapWithExpectedSize(16);
            Map<String/* sheetName */, Integer/* maxColumnCount */> sheetColumCountMap = Maps.newHashMapWithExpectedSize(16);

            // The four maps start empty and are filled by LocalTplPaser; the code below relies on
            // entityToSheetMap and sheetStartRowIndexMap holding an entry for every parsed entity.
            HashBasedTable<String, String, String> basedataImpttrTable = ImportUtil.getBasedataImpttrTable(templateData);
            List<ExportDataWriterFormat> localTplDataWriterFormat = LocalTplPaser.getLocalTplDataWriterFormat(sxssfWorkbook, templateData, entityToSheetMap, sheetStartRowIndexMap, basedataImpttrTable, sheetMap, sheetColumCountMap);

            // 各个业务实体的用户勾选值
            Map<String, Map<String, Set<Object>>> selectedPersonMap = (Map<String, Map<String, Set<Object>>>) mapParam.get("selectedPersonMap");
            Map<String, List<Map<Integer, Map<String, Object>>>> convertConditionDataMap = convertConditionDataMap(selectedPersonMap, localTplDataWriterFormat, styles, templateData);
            // SE、MESS写入第一个业务实体所在的sheet页，MEMS按业务实体分别写入各自的sheet页
            if ("SE".equals(entitytype) || "MESS".equals(entitytype)) {
                // For SE and MESS, localTplDataWriterFormat must not be empty, since its first entry
                // picks the sheet that receives every format's rows.
                String sheetName = entityToSheetMap.get(localTplDataWriterFormat.get(0).getEnityName());
                SXSSFSheet sheet = sxssfWorkbook.getSheet(sheetName);
                writeLocalTplData(sheet, convertConditionDataMap, localTplDataWriterFormat, sheetStartRowIndexMap);
                CTWorksheet ctSheet = sxssfWorkbook.getXSSFWorkbook().getSheet(sheet.getSheetName()).getCTWorksheet();
                // The dimension ref is rewritten on the underlying XSSF sheet; with 3 fields and 12
                // physical rows it becomes "A1:" + getColumnLabel(3) + "12".
                ctSheet.getDimension().setRef("A1:" + ExcelTemplateGenerate.getColumnLabel(localTplDataWriterFormat.get(0).getFields().size()) + sheet.getPhysicalNumberOfRows());
            } else if ("MEMS".equals(entitytype)) {
                for (ExportDataWriterFormat dataWriterFormat : localTplDataWriterFormat) {
                    String sheetName = entityToSheetMap.get(dataWriterFormat.getEnityName());
                    SXSSFSheet sheet = sxssfWorkbook.getSheet(sheetName);
                    List<ExportDataWriterFormat> currentDataWriterFormat = Collections.singletonList(dataWriterFormat);
                    writeLocalTplData(sheet, convertConditionDataMap, currentDataWriterFormat, sheetStartRowIndexMap);
                    CTWorksheet ctSheet = sxssfWorkbook.getXSSFWorkbook().getSheet(sheet.getSheetName()).getCTWorksheet();
                    ctSheet.getDimension().setRef("A1:" + ExcelTemplateGenerate.getColumnLabel(dataWriterFormat.getFields().size()) + sheet.getPhysicalNumberOfRows());
                }
            }
            // 上传生成的Excel文件
            return ExcelTemplateGenerate.saveAndUploadFile(sxssfWorkbook, templateData, mapParam);
        } finally {
            try {
                if (sxssfWorkbook != null) {
                    sxssfWorkbook.dispose();
                }
                if (wb0 != null && wb0.getPackage() != null) {
                    wb0.getPackage().revert();
                }
            } finally {
                // 删除临时文件
                if (HRStringUtils.isNotEmpty(localPathTmp)) {
                    ImportFileUtil.deleteLocalTempFile(localPathTmp);
                }
            }
        }

    }

    static void writeLocalTplData(SXSSFSheet sheet, Map<String, List<Map<Integer, Map<String, Object>>>> userCustomDatas,
                                  List<ExportDataWriterFormat> dataWriterFormats, Map<String, Integer> sheetStartRowIndexMap) {

        // Unboxed before the empty check, so the sheet's name must be in sheetStartRowIndexMap
        // even when there is nothing to write.
        int rowIndex = sheetStartRowIndexMap.get(sheet.getSheetName());
        if (userCustomDatas == null || userCustomDatas.isEmpty()) {
            return;
        }
        // rowIndex is read once and not advanced in this loop, so each format's writer gets the
        // same start row; in the MEMS path the list holds a single format.
        for (ExportDataWriterFormat format : dataWriterFormats) {
            List<Map<Integer, Map<String, Object>>> entityDatas = userCustomDatas.get(format.getEnityName());
            if (CollectionUtils.isNotEmpty(entityDatas)) {
                ExportByTplDataWriter dataWriter = new ExportByTplDataWriter(sheet, entityDatas);
                dataWriter.write(rowIndex);
            }
        }

    }
}
