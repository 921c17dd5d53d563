/*
 * Builds the Excel template file for a template configuration and returns where it can be fetched.
 * When a custom template attachment exists, it is returned as it is, or, for import templates with
 * selected persons, filled with condition data by TplConditionDataDownHelper. Otherwise
 * ExportWriterBuilder builds the headers, and user plugins adjust them through the
 * beforeCreateHeaderColumn event. writerExcel then writes them into a streaming workbook together
 * with dropdown and base data sheets and, for import templates, condition rows passed through
 * beforeWriteData. saveAndUploadFile saves and uploads the result, and the plugin list travels
 * between these steps in mapParam under "userPlugins".
 */
package kd.hr.impt.business.template;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.ReflectUtil;
import kd.hr.hies.business.excel.SheetStyle;
import kd.hr.hies.business.export.ExportDataWriterFormat;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.hies.business.export.GenExportTplHeaderWriter;
import kd.hr.hies.business.impt.GenImportTplHeaderWriter;
import kd.hr.hies.common.enu.TemplateTypeEnum;
import kd.hr.hies.common.util.ExcelStyleUtil;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.common.dto.ImptPluginContext;
import kd.hr.impt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.impt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.impt.common.plugin.HRImpPluginEngine;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.common.plugin.UserImportPluginUtil;

import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheet;

/**
 * 生成导入模板或者下载自定义模板
 * 
 */
public class ExcelTemplateGenerate {

    private static final Log log = LogFactory.getLog(ExcelTemplateGenerate.class);


    /**
     * Letters indexed from zero for getColumnLabel: index 0 is "A" and index 25 is "Z".
     */
    private static final String[] sources = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    /**
     * 入口，生成模板附件并数据返回前端
     *
     * @param templateData 模板数据
     * @return 附件路径
     */
    public static String genPreView(DynamicObject templateData, Map<String, Object> mapParam) throws IOException, ParseException {


        // Delegates entirely to gen, which also mutates mapParam by storing the user plugin list
        // in it under "userPlugins".
        return gen(templateData, mapParam);
    }


    @SuppressWarnings("unchecked")
    private static String gen(DynamicObject templateData, Map<String, Object> mapParam) throws IOException, ParseException {

        // 解析附件模板
        XSSFWorkbook baseWb = null;
        String localPath = null;
        // 取模板附件中的模板
        List<Map<String, Object>> localAttachments = AttachmentServiceHelper.getAttachments("hies_diaetplconf", templateData.getPkValue(), "attpanelapcustomtpl");
        // Null or empty means no persons were chosen. Together with the attachment list this picks
        // one of three paths: return the attachment URL, return a copy filled with condition data,
        // or generate the workbook from configuration.
        Map<String, Map<String, Set<Object>>> selectedPersonMap = (Map<String, Map<String, Set<Object>>>) mapParam.get("selectedPersonMap");
        // 没有条件员工时直接返回自定义模板
        if (CollectionUtils.isNotEmpty(localAttachments) && ObjectUtils.isEmpty(selectedPersonMap)) {
            // Only the first attachment is used, and the value returned here is its URL, whereas
            // the other paths return a local path or a temp file cache URL.
            return (String) localAttachments.get(0).get("url");
        } else if (CollectionUtils.isNotEmpty(localAttachments) && !ObjectUtils.isEmpty(selectedPersonMap)) {
            // 业务下载时 附件台的模板下载
            String localPathTmp = ImportFileUtil.downloadAttachPanelFileToDisk((String) localAttachments.get(0).get("url"));

            // 只有导入模板才写入条件数据
            if (!"IMPT".equalsIgnoreCase(templateData.getString("tmpltype"))) {
                // Export templates get the downloaded local copy unchanged, because condition data
                // is written only into import templates.
                return localPathTmp;
            }

            // The result is the path of the filled copy, returned without going through
            // saveAndUploadFile.
            localPath = TplConditionDataDownHelper.genConditionDataTpl(localPathTmp, templateData, mapParam);

            return localPath;
        }

        // 通过地址获取字段说明附件，支持前端传入说明地址
        if (CollectionUtils.isEmpty(localAttachments)) {
            String sheetTplUrl = (String) mapParam.get("sheetTplUrl");
            // A front-end address is used only when it contains "configKey". Otherwise the
            // description-sheet attachment of the configuration is downloaded, and when neither
            // exists localPath stays null and the workbook starts empty.
            if (!HRStringUtils.isEmpty(sheetTplUrl) &&
                    sheetTplUrl.contains("configKey")) {
                localPath = ImportFileUtil.downloadTempFile(sheetTplUrl);
            } else {
                List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("hies_diaetplconf", templateData.getPkValue(), "attpanelapdescsheet");
                if (CollectionUtils.isNotEmpty(attachments)) {
                    // 业务下载时 生成字段说明附件下载
                    localPath = ImportFileUtil.downloadAttachPanelFileToDisk((String) attachments.get(0).get("url"));
                }
            }
        }

        SXSSFWorkbook wb = null;
        try {
            if (HRStringUtils.isNotEmpty(localPath)) {
                // The downloaded description workbook becomes the base, so its sheets come before the
                // generated ones in the output and are checked when naming new sheets.
                baseWb = new XSSFWorkbook(localPath);
            }

            QFilter[] qFilters = null;
            // A null filter array loads a single hies_diaesysparam record with no conditions; it is
            // passed to the header builder.
            DynamicObject sysparam = BusinessDataServiceHelper.loadSingle("hies_diaesysparam",
                    qFilters);

            // 构造模板配置实体信息
            String templatePlugins = templateData.getString("plugin");

            // 用户插件
            List<String> tplAllEntitys = MethodUtil.getTplAllEntitys(templateData);
            // Plugins are resolved from the request's importPlugin and extParam plus the template's
            // own plugin setting and entity list. The same list is fired for both
            // beforeCreateHeaderColumn here and beforeWriteData in writerExcel.
            List<HRImportPlugin> hrTemplatePlugin = UserImportPluginUtil.getHRImportPlugin(
                    (String) mapParam.get("importPlugin"), templatePlugins, null,
                    (String) mapParam.get("extParam"), null, tplAllEntitys, templateData);


            // Stored in mapParam before build runs, so the builder and writerExcel can reach the
            // plugins through the same map.
            ExportWriterBuilder builder = new ExportWriterBuilder();
            //存入上下文中方便其他方法使用
            mapParam.put("userPlugins", hrTemplatePlugin);
            // 模板头
            List<ExportHeaderWriterFormat> headerWriterFormats = builder.build(templateData, sysparam, mapParam);
            // The event carries the same headerWriterFormats list that writerExcel uses next, so
            // changes plugins make to that list show up in the sheets.
            BeforeCreateHeaderColumnEventArgs args = new BeforeCreateHeaderColumnEventArgs((String) mapParam.get("extParam"));
            ImptPluginContext context = new ImptPluginContext();
            context.setEnablePersonid(templateData.getBoolean("enablepersonid"));
            args.setContext(context);
            args.setHeaderWriterFormats(headerWriterFormats);

            // 获取自定义扩展自定义表头
            HRImpPluginEngine.fireImptPluginEvent(hrTemplatePlugin, "beforeCreateHeaderColumn", args);

            // workbook
            boolean isPreView = "preView".equalsIgnoreCase((String) mapParam.get("source"));

            // Wrapping a base workbook keeps its sheets. 5000 is the number of rows SXSSF keeps in
            // memory per sheet before flushing older rows to temporary files, and compression applies
            // to those files.
            wb = baseWb != null ? new SXSSFWorkbook(baseWb, 5000) : new SXSSFWorkbook(5000);
            wb.setCompressTempFiles(true);

            // 获取设置样式
            ExportSheetStyle styles = isPreView ? ExcelStyleUtil.getPreViewExportSheetStyle(templateData, wb, (String) mapParam.get("fieldstyle"), (String) mapParam.get("fieldmerge"))
                    : ExcelStyleUtil.getExportSheetStyle(templateData, wb);

            // 导出的数据
            writerExcel(headerWriterFormats, templateData, wb, styles, mapParam);

            // 保存文件上传服务器
            String uploadFilePath = saveAndUploadFile(wb, templateData, mapParam);

            // 删除临时文件
            if (HRStringUtils.isNotEmpty(localPath)) {
                // The downloaded base file is removed only after upload, because the wrapped
                // XSSFWorkbook was opened from that path and was still in use while writing.
                ImportFileUtil.deleteLocalTempFile(localPath);
            }

            return uploadFilePath;
        } catch (IOException | ParseException | RuntimeException e) {
            releaseOnFailure(wb, baseWb, localPath);
            throw e;
        }
    }

    private static void releaseOnFailure(SXSSFWorkbook wb, XSSFWorkbook baseWb, String localPath) {
        try {
            if (wb != null) {
                wb.dispose();
                wb.close();
            } else if (baseWb != null) {
                baseWb.close();
            }
            if (HRStringUtils.isNotEmpty(localPath)) {
                ImportFileUtil.deleteLocalTempFile(localPath);
            }
        } catch (IOException e) {
            log.error(e);
        }
    }


    /**
     * Converts a 1-based column number to Excel letters, building them from the last letter
     * backwards and reversing at the end. A remainder of 0 stands for "Z" and is counted as 26, so
     * the subtraction below divides evenly.
     */
    public static String getColumnLabel(int columnNo) {
        StringBuilder sb = new StringBuilder(5);

        int remainder = columnNo % 26;
        if (remainder == 0) {
            // 如果余数为0，则表示是26的倍数, 只是为了方便使用，这里把对应的“Z”写入
            sb.append('Z');
            remainder = 26;
        } else {
            sb.append(sources[remainder - 1]);
        }

        // Later letters index sources from zero. For example, 27 gives remainder 1, "A", then
        // (27-1)/26-1 = 0 gives "A", so "AA". 52 gives "Z" with remainder 26, then (52-26)/26-1 =
        // 0 gives "A", reversed to "AZ". 702 gives "Z", then 25 gives "Z", so "ZZ".
        while ((columnNo = (columnNo - remainder) / 26 - 1) > -1) {
            remainder = columnNo % 26;
            sb.append(sources[remainder]);
        }
        return sb.reverse().toString();
    }

    /**
     * 写表头及数据
     * <p>
     * 若有基础数据f7类，追加sheet
     *
     * @return 写入后的workbook
     * @throws ParseException
     */
    @SuppressWarnings("unchecked")
    private static SXSSFWorkbook writerExcel(List<ExportHeaderWriterFormat> headerWriterFormats,
                                             DynamicObject templateData,
                                             SXSSFWorkbook wb,
                                             ExportSheetStyle styles, Map<String, Object> mapParam) throws ParseException {
        // Set when an entity has a merge column. It then moves dropdowns down one row and makes
        // writeTplData start its data one row lower.
        boolean existMergeCol = false;
        String tmpltype = templateData.getString("tmpltype");

        String entitytype = templateData.getString("entitytype");
        // Holds one data format per import entity, filled with field columns by the import header
        // writer. It later feeds the condition data conversion, the plugin field index and
        // writeTplData.
        List<ExportDataWriterFormat> dataWriterFormats = new ArrayList<>(headerWriterFormats.size());

        // SE and MESS put every entity on one shared sheet with one shared dropdown sheet, while
        // MEMS below gives each entity its own sheet. Any other entity type writes nothing and
        // returns the workbook unchanged.
        if ("SE".equals(entitytype) || "MESS".equals(entitytype)) {
            // Running column offset. Each header writer call starts from the value the previous
            // one returned, so each entity's columns continue where the previous one ended, and
            // the final value sets the sheet dimension.
            int headerTotalOffset = 0;

            String name = templateData.getString("entity.name");
            String mainEntityAlias = templateData.getString("mainentityalias");
            if (HRStringUtils.isNotBlank(mainEntityAlias)) {
                name = mainEntityAlias;
            }
            // 校验sheet名合法及重名
            name = HIESUtil.getLegalSheetName(name, tmpltype);
            // Made legal first, then de-duplicated against sheets already in the workbook, which
            // may include those from a base description workbook.
            name = MethodUtil.checkSheetRepeatName(name, name, 0, wb);

            SXSSFSheet sheet = wb.createSheet(name);

            // 下拉可能需要多个sheet
            String dropName = name.replace("-", "");
            // 下拉sheet名去重
            dropName = MethodUtil.checkSheetRepeatName(dropName, dropName, 0, wb) + "DDM";
            // 校验下拉sheet名合法
            dropName = HIESUtil.getLegalSheetName(dropName, tmpltype);
            // The dropdown name has hyphens removed, is de-duplicated and gets "DDM" appended.
            // Only then is it made legal, so the name with its suffix also passes the legality
            // check.
            SXSSFSheet dropdownSheet = wb.createSheet(dropName);


            // Checked across all entities before any header is written, so every entity on the
            // shared sheet gets the same row layout even if only one has a merge column.
            for (ExportHeaderWriterFormat format : headerWriterFormats) {
                if (styles.isExistMergeCol(format.getEnityName())) {
                    existMergeCol = true;
                    break;
                }
            }

            for (ExportHeaderWriterFormat format : headerWriterFormats) {
                ExportDataWriterFormat dataWriterFormat = new ExportDataWriterFormat();
                dataWriterFormat.setEnityName(format.getEnityName());
                dataWriterFormat.setMainEntity(format.isMainEntity());
                dataWriterFormat.setEntryentity(format.isEntryentity());


                if (existMergeCol) {
                    format.setDropDownStartIndex(format.getDropDownStartIndex() + 1); // 由于多了个extcolumn行，所以下拉出现在下一行
                }

                // 若为导入模板，生成隐藏dropdownsheet, 简单情况下就一个sheet，一个隐藏的dropDownSheet
                if ("IMPT".equalsIgnoreCase(tmpltype)) {
                    // Import headers also receive the shared dropdown sheet and fill
                    // dataWriterFormat. Only import formats are collected, so the field index and
                    // condition rows exist only for import templates.
                    headerTotalOffset = GenImportTplHeaderWriter.writeHeader(wb, sheet, dropdownSheet, styles, format, headerTotalOffset, templateData, dataWriterFormat, existMergeCol);


                    // 处理自定义条件的数据，如有则要写入
                    dataWriterFormats.add(dataWriterFormat);

                } else {
                    // Export headers get no dropdown sheet and no templateData; their data formats
                    // are not collected.
                    headerTotalOffset = GenExportTplHeaderWriter.writeHeader(wb, sheet, styles, format, headerTotalOffset, null, dataWriterFormat,
                            existMergeCol);

                }

                // Copied after the header call, so the data format carries the same F7 formats as
                // the header format.
                dataWriterFormat.setF7BdWriteFormats(format.getF7BdWriteFormats());

                // 处理基础数据F7类的sheet
                String entityDisplayName = "MESS".equals(entitytype) ? format.getDisplayName() : null;
                // The entity and each sub-entry in getNext add their base data F7 sheets. Only
                // MESS passes the entity display name; SE passes null.
                GenImportTplHeaderWriter.toWriteHeaderForBaseDataF7(wb, entityDisplayName, format.getF7BdWriteFormats(), styles);

                for (ExportHeaderWriterFormat subEntryWriteFormat : format.getNext()) {
                    GenImportTplHeaderWriter.toWriteHeaderForBaseDataF7(wb, entityDisplayName, subEntryWriteFormat.getF7BdWriteFormats(),
                            styles);

                }
            }

            //隐藏dropdownsheet
            wb.setSheetHidden(wb.getSheetIndex(dropdownSheet), true);

            if ("IMPT".equalsIgnoreCase(tmpltype)) {
                // 获取用户自定义数据，首先获取构建好的用户自定义数据，再调用api以便用户进行自定义扩展
                Map<String, Map<String, Set<Object>>> selectedPersonMap = (Map<String, Map<String, Set<Object>>>) mapParam.get("selectedPersonMap");
                // Condition rows are built from the selected persons for all collected import
                // entities. Plugins then receive them with a field-to-column index and a
                // SheetStyle over this workbook, and whatever args holds after the event is what
                // gets written.
                Map<String, List<Map<Integer, Map<String, Object>>>> convertConditionDataMap = TplConditionDataDownHelper
                        .convertConditionDataMap(selectedPersonMap, dataWriterFormats, styles, templateData);
                BeforeWriteDataEventArgs args = new BeforeWriteDataEventArgs((String) mapParam.get("extParam"));
                args.setEntityFieldsIndex(getEntityFieldIndex(dataWriterFormats));
                args.setSheetStyle((SheetStyle) ReflectUtil.newInstance(SheetStyle.class, wb));
                // An empty conversion leaves the args data unset, so in that case only data a
                // plugin supplies is written.
                if (!convertConditionDataMap.isEmpty()) {
                    args.setData(convertConditionDataMap);
                }

                HRImpPluginEngine.fireImptPluginEvent((List<HRImportPlugin>) mapParam.get("userPlugins"),
                        "beforeWriteData", args);
                writeTplData(sheet, args.getData(), dataWriterFormats, existMergeCol, entitytype);
            }

            CTWorksheet ctSheet = wb.getXSSFWorkbook().getSheet(sheet.getSheetName()).getCTWorksheet();
            // Sets the used range on the underlying XSSF sheet from column A to the label of
            // headerTotalOffset and down to the physical row count; for example, offset 12 and 6
            // rows give "A1:L6".
            ctSheet.getDimension().setRef("A1:" + getColumnLabel(headerTotalOffset) + sheet.getPhysicalNumberOfRows());
        } else if ("MEMS".equals(entitytype)) {
            for (ExportHeaderWriterFormat format : headerWriterFormats) {

                // Reset for each entity, since each one starts on its own sheet.
                int headerTotalOffset = 0;
                String displayName = format.getDisplayName();
                displayName = HIESUtil.getLegalSheetName(displayName, tmpltype);
                /*
                 * 只要一个实体存在合并列，后续实体都按存在合并列处理
                 */
                if (styles.isExistMergeCol(format.getEnityName())) {
                    existMergeCol = true;
                }

                // The legal name is de-duplicated against every sheet created so far, including
                // earlier entity and dropdown sheets.
                displayName = MethodUtil.checkSheetRepeatName(displayName, displayName, 0, wb);
                SXSSFSheet sheet = wb.createSheet(displayName);


                ExportDataWriterFormat dataWriterFormat = new ExportDataWriterFormat();
                dataWriterFormat.setEnityName(format.getEnityName());
                dataWriterFormat.setMainEntity(format.isMainEntity());
                dataWriterFormat.setEntryentity(format.isEntryentity());

                if (existMergeCol) {
                    format.setDropDownStartIndex(format.getDropDownStartIndex() + 1); // 由于多了个extcolumn行，所以下拉出现在下一行
                }

                // 若为导入模板，生成隐藏dropdownsheet, 简单情况下就一个sheet，一个隐藏的dropDownSheet
                if ("IMPT".equalsIgnoreCase(tmpltype)) {
                    String dropdownSheetName = displayName.replace("-", "");
                    dropdownSheetName = MethodUtil.checkSheetRepeatName(dropdownSheetName, dropdownSheetName, 0, wb) + "DDM";
                    dropdownSheetName = HIESUtil.getLegalSheetName(dropdownSheetName, tmpltype);
                    // Each import entity gets its own dropdown sheet, named as in the SE case, and
                    // it is hidden right after its header is written.
                    SXSSFSheet dropdownSheet = wb.createSheet(dropdownSheetName);

                    headerTotalOffset = GenImportTplHeaderWriter.writeHeader(wb, sheet, dropdownSheet, styles, format,
                            headerTotalOffset, templateData, dataWriterFormat, existMergeCol);

                    // 处理自定义条件的数据，如有则要写入
                    dataWriterFormats.add(dataWriterFormat);
                    wb.setSheetHidden(wb.getSheetIndex(dropdownSheet), true);

                    // 获取用户自定义数据，首先获取构建好的用户自定义数据，再调用api以便用户进行自定义扩展
                    Map<String, Map<String, Set<Object>>> selectedPersonMap = (Map<String, Map<String, Set<Object>>>) mapParam
                            .get("selectedPersonMap");
                    // dataWriterFormats keeps growing over the loop, so the conversion sees every
                    // import entity so far, while the field index and the write below use only the
                    // current entity.
                    Map<String, List<Map<Integer, Map<String, Object>>>> convertConditionDataMap = TplConditionDataDownHelper
                            .convertConditionDataMap(selectedPersonMap, dataWriterFormats, styles, templateData);
                    BeforeWriteDataEventArgs args = new BeforeWriteDataEventArgs((String) mapParam.get("extParam"));
                    List<ExportDataWriterFormat> currentDataWriterFormat = Collections.singletonList(dataWriterFormat);
                    args.setEntityFieldsIndex(getEntityFieldIndex(currentDataWriterFormat));
                    args.setSheetStyle((SheetStyle) ReflectUtil.newInstance(SheetStyle.class, wb));
                    // Unlike the SE and MESS branch, the data is set even when the conversion is
                    // empty.
                    args.setData(convertConditionDataMap);

                    HRImpPluginEngine.fireImptPluginEvent((List<HRImportPlugin>) mapParam.get("userPlugins"),
                            "beforeWriteData", args);
                    writeTplData(sheet, args.getData(), currentDataWriterFormat, existMergeCol, entitytype);

                } else {
                    headerTotalOffset = GenExportTplHeaderWriter.writeHeader(wb, sheet, styles, format, headerTotalOffset, null, dataWriterFormat, existMergeCol);
                }

                dataWriterFormat.setF7BdWriteFormats(format.getF7BdWriteFormats());
                // Each entity sheet gets its own dimension from its own offset and row count.
                CTWorksheet ctSheet = wb.getXSSFWorkbook().getSheet(sheet.getSheetName()).getCTWorksheet();
                //设置dimension范围
                ctSheet.getDimension().setRef("A1:" + getColumnLabel(headerTotalOffset) + sheet.getPhysicalNumberOfRows());
            }

            // 基础sheet独立处理,获取基础数据
            for (ExportHeaderWriterFormat format : headerWriterFormats) {
                // Base data sheets are added in a second pass, so they come after all entity
                // sheets. Sub-entries use their parent's display name.
                GenImportTplHeaderWriter.toWriteHeaderForBaseDataF7(wb, format.getDisplayName(), format.getF7BdWriteFormats(), styles);

                for (ExportHeaderWriterFormat subEntryWriteFormat : format.getNext()) {
                    GenImportTplHeaderWriter.toWriteHeaderForBaseDataF7(wb, format.getDisplayName(), subEntryWriteFormat.getF7BdWriteFormats(),
                            styles);
                }
            }


        }

        return wb;
    }

    /**
     * 写自定义窗口中用户通过条件选择带出的自定义数据
     */
    @ExcludeFromJacocoGeneratedReport
    private static void writeTplData(SXSSFSheet sheet,
                                     Map<String, List<Map<Integer, Map<String, Object>>>> userCustomDatas,
                                     List<ExportDataWriterFormat> dataWriterFormats,
                                     boolean existMergeCol,
                                     String entitytype) {

        // Starts from 3, or 4 with a merge column, plus one. ExportByTplDataWriter increments
        // before each row, so data begins at row index 5, or 6 with a merge column.
        int rowIndex = existMergeCol ? 4 : 3;
        rowIndex += 1;

        if (userCustomDatas != null && userCustomDatas.size() > 0) {
            for (ExportDataWriterFormat format : dataWriterFormats) {
                // Only MEMS non-main entity sheets move up one row; for example, 3+1-1 gives a
                // first data row at index 4 without a merge column.
                if (!format.isMainEntity() && "MEMS".equals(entitytype)) {
                    rowIndex--;
                }

                // Looked up by entity name; an entity with no rows in the map is skipped.
                List<Map<Integer, Map<String, Object>>> entityDatas = userCustomDatas.get(format.getEnityName());

                if (CollectionUtils.isNotEmpty(entityDatas)) {
                    // The row index returned by write is not kept, so entities on a shared sheet
                    // all write from the same rows and differ only by the columns in their cell
                    // maps.
                    ExportByTplDataWriter dataWriter = new ExportByTplDataWriter(sheet, entityDatas);
                    dataWriter.write(rowIndex);
                }
            }
        }

    }


    /**
     * 保存文件上传服务器
     *
     * @param book         现有的excel文件
     * @param templateData 模板数据
     * @param map          导出信息
     * @return 返回临时文件缓存地址
     * @throws IOException 读写失败
     */
    public static String saveAndUploadFile(SXSSFWorkbook book, DynamicObject templateData, Map<String, Object> map) throws IOException {
        // The workbook is first written to a local temp file and then streamed from that file into
        // the temp file cache.
        File temp = File.createTempFile(UUID.randomUUID().toString(), "xlsx");
        log.info("saveAndUploadFile_temp.path=" + temp.getPath());
        // The input stream is opened before writing but read only by saveAsFullUrl after the
        // write. Both streams are closed by try-with-resources before the finally block deletes
        // the file.
        try (OutputStream fos = new FileOutputStream(temp);
             FileInputStream fis = new FileInputStream(temp)) {
            book.write(fos);
            // dispose removes the SXSSF temporary files of flushed rows. It and close run again in
            // finally, so the workbook is released even when a later step throws.
            book.dispose();
            book.close();
            LocalDate now = LocalDate.now();

            // 名称：导出数据/数据模板_模板名称_月日.xlsx
            Object source = map.get("source");
            String tmpltype = templateData.getString("tmpltype");

            String fileName;
            // Only a preview of an export template is named as exported data; everything else is
            // named as a data template.
            if ("preView".equals(source) && TemplateTypeEnum.EXPT.getCode().equals(tmpltype)) {
                fileName = ResManager.loadKDString("导出数据_", "ExcelTemplateGenerate_0", "hrmp-hies-import", new Object[0]);
            } else {
                fileName = ResManager.loadKDString("数据模板_", "ExcelTemplateGenerate_1", "hrmp-hies-import", new Object[0]);
            }
            String name = templateData.getString("name");
            // For templates whose source is "full", the last '_'-separated part of the name is
            // dropped and the entity's name is appended; for example, "a_b_c" with entity name "X"
            // becomes "a_b_X".
            if ("full".equals(templateData.getString("source"))) {
                DynamicObject dynamicObject = templateData.getDynamicObject("entity");
                String number = Objects.nonNull(dynamicObject) ? dynamicObject.getString("name") : "";
                List<String> stringList = Lists.newArrayList(HRStringUtils.split(name, true, new char[]{'_'}));
                stringList.remove(stringList.size() - 1);
                name = Joiner.on("_").join(stringList) + "_" + number;
            }
            // Month and day are added as two digits each; for example, March 5 gives "_0305.xlsx".
            fileName += name
                    .concat("_").concat(String.format("%02d%02d", now.getMonthValue(), now.getDayOfMonth()))
                    .concat(".xlsx");

            log.info("saveAndUploadFile_fileName=" + fileName);

            TempFileCache tfc = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // The URL from the temp file cache is returned, not a local path.
            String url = tfc.saveAsFullUrl(fileName, fis, 60);
            log.info("saveAndUploadFile_url=" + url);

            return url;
        } finally {
            try {
                if (null != book) {
                    book.dispose();
                    book.close();
                }
                if (null != temp) {
                    // The local temp file is deleted whether or not the upload succeeded. An
                    // IOException during cleanup is only logged, so it never replaces the returned
                    // URL or an exception already thrown.
                    ImportFileUtil.deleteLocalTempFile(temp.getPath());
                }
            } catch (IOException e) {
                log.error(e);
            }
        }
    }


    /**
     * 获取各实体标准字段的列
     *
     * @param dataWriterFormats {@link ExportDataWriterFormat}自定义标准字段信息
     * @return 各实体标准字段的列， {"Person":{"name":5,"gender":10},"Cert":{"certname":5,"begindate":8}}
     */
    private static LinkedHashMap<String, LinkedHashMap<String, Integer>> getEntityFieldIndex(List<ExportDataWriterFormat> dataWriterFormats) {
        // For each entity, merges the ColumnSeq values of its own fields and of its sub-entries in
        // getNext, sorts them and maps field name to column in that order. For example, name 5,
        // gender 10 and sub-entry certname 7 give {name:5, certname:7, gender:10}. Two fields on
        // one column keep only the later name, and a name repeated at two columns keeps the first
        // position with the higher column.
        LinkedHashMap<String, LinkedHashMap<String, Integer>> entityFieldsMap = new LinkedHashMap<>();
        for (ExportDataWriterFormat format : dataWriterFormats) {
            Map<Integer, String> map = Maps.newHashMapWithExpectedSize(16);
            List<Integer> indexList = new LinkedList<>();
            format.getFields().forEach((fieldName, fieldAttrs) -> {
                Integer index = fieldAttrs.get("ColumnSeq");
                indexList.add(index);
                map.put(index, fieldName);
            });
            format.getNext().forEach(ft -> ft.getFields().forEach((fieldName, fieldAttrs) -> {
                Integer index = fieldAttrs.get("ColumnSeq");
                indexList.add(index);
                map.put(index, fieldName);
            }));
            Collections.sort(indexList);
            LinkedHashMap<String, Integer> ret = new LinkedHashMap<>();
            indexList.forEach(item -> ret.put(map.get(item), item));
            entityFieldsMap.put(format.getEnityName(), ret);
        }
        return entityFieldsMap;
    }

}
