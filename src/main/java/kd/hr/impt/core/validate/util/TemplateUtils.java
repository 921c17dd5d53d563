/*
 * Reads the first rows of an uploaded Excel workbook through a SAX sheet handler to identify the
 * import template and the sheets it covers, then validates those header rows and returns a summary
 * map. Row 0 holds the template number; once that resolves to exactly one template configuration,
 * the first sheet is fixed and user plugins are loaded. Row 1 names the entity of each sheet, and
 * sheets whose entity resolves are marked effective and have their header rows collected. The
 * collected rows, template and plugins go to TemplateValidator, whose message is returned with row
 * counts, sheet-to-entity mapping and template ids; the local file is deleted afterwards.
 */
package kd.hr.impt.core.validate.util;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hies.common.dto.LinkedMultiValueMap;
import kd.hr.hies.common.dto.MultiValueMap;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.hies.common.util.ImportFileUtil;
import kd.hr.hies.common.util.MethodUtil;
import kd.hr.impt.business.templateConf.TemplateConfService;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.common.plugin.UserImportPluginUtil;
import kd.hr.impt.core.parse.ExcelReader;
import kd.hr.impt.core.parse.SheetHandler;
import kd.hr.impt.core.validate.TemplateValidator;

import org.apache.poi.openxml4j.exceptions.OLE2NotOfficeXmlFileException;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TemplateUtils {

    private static final Log LOGGER = LogFactory.getLog(TemplateUtils.class);

    /**
     * Returns a map that always holds "msg"; the template keys, row counts and sheet data are
     * added only when a template was found. An OLE2 container instead of an Office XML file is
     * reported as error 909, and other failures are rethrown after logging.
     */
    public static Map<String, Object> checkTemplate(final String localPath, List<String> entityNumbers,
                                                    String importPlugin, String extParam)
        throws OpenXML4JException, IOException, SAXException {
        final File file = new File(localPath);
        // Sheet name to the last row number taken from the sheet's dimension ref.
        Map<String, Integer> sheetRowCountMap = Maps.newHashMapWithExpectedSize(3);
        Map<String, String> sheetEntityMap = Maps.newHashMapWithExpectedSize(3);
        // Per effective sheet, the header rows as column-index-to-value maps, plus after row 5 an
        // extra map {0: column count}.
        final MultiValueMap<String, Map<Integer, String>> templateValidater = new LinkedMultiValueMap<>();
        List<String> effectSheetNamesSetTemp = new ArrayList<>(6);
        // 定义数组是为了handler内部赋值外部数组时不用加final关键字
        String[] templateNumber = {""};
        String[] firstSheetName = {""};
        DynamicObject[] tplDys = {null};
        // Raw array so the anonymous handler can replace the list; it stays empty unless a
        // template resolves.
        List<HRImportPlugin>[] templatePlugins = new List[] {new LinkedList<>()};
        try {
            SheetHandler sheetHandler = new SheetHandler() {
                private Pattern UpperCacePattern = Pattern.compile("[A-Z]");
                private Pattern IntPattern = Pattern.compile("[0-9]");
                private int colCount = 0;
                // 这里调整解析行数
                private int onlyParserCount = 15;

                @Override
                protected boolean isSkipEmptyRow() {
                    // Empty rows are still delivered, keeping row numbers aligned with physical
                    // sheet rows.
                    return false;
                }

                @Override
                public void startElement(String uri, String localName, String name, Attributes attributes)
                    throws SAXException {
                    int curRowNum = getRowHolder().getRowNum();
                    if (curRowNum < onlyParserCount) {
                        super.startElement(uri, localName, name, attributes);
                        if ("dimension".equals(name)) {
                            // For ref "A1:DB23" the part after ':' is "DB23"; removing letters
                            // leaves 23 as the row count and removing digits leaves "DB", which
                            // excelNum2Digit turns into the column count. A ref without ':' such
                            // as "A1" is used whole.
                            String refdata = attributes.getValue("ref");// 取数据范围，A1:DB23
                            String rowCountStr = refdata.substring(refdata.indexOf(":") + 1);
                            rowCountStr = rowCountStr.toUpperCase();
                            int sheetCountRow =
                                Integer.parseInt(UpperCacePattern.matcher(rowCountStr).replaceAll(""));
                            // 记录当前tab页数据行数
                            sheetRowCountMap.put(getCurrentSheetName(), sheetCountRow);
                            colCount =
                                HIESUtil.excelNum2Digit(IntPattern.matcher(rowCountStr).replaceAll(""));
                        }
                    } else {
                        // Past the limit, the current sheet becomes the first sheet if none is
                        // set, then error 908 is thrown to end parsing.
                        if (StringUtils.isEmpty(firstSheetName[0])) {
                            firstSheetName[0] = getCurrentSheetName();
                        }
                        throw new KDBizException(new ErrorCode("908", "sheet_parse_terminal."));
                    }
                }

                @SuppressWarnings("rawtypes")
                @Override
                public void handleRow(ParsedRow row) {
                    String currentSheetName = getCurrentSheetName();
                    int currRowNum = row.getRowNum();
                    // Once a template is known, every other sheet's numbers are shifted by one, so
                    // its physical row 0 is handled as the entity row 1, aligning its header rows
                    // with the first sheet's.
                    if (!currentSheetName.equalsIgnoreCase(firstSheetName[0]) && (tplDys[0] != null)) {
                        // 非第一个页签，从编码列开始读取
                        currRowNum++;
                    }
                    if (currRowNum == 0) {
                        templateNumber[0] = HIESUtil.getSplitValue(row.getData());
                        if (tplDys[0] == null) {
                            DynamicObject[] byNumber = TemplateConfService.getTplByNumber(templateNumber[0]);
                            // More than one template with the same number is an error; none found
                            // clears firstSheetName, so a later sheet can still supply the number.
                            if (byNumber != null && byNumber.length > 1) {
                                throw new KDBizException(new ErrorCode("999", String.format(Locale.ROOT,
                                    ResManager.loadKDString(
                                        "上传文件中模板编码“%1$s”在系统中不唯一无法导入,请检查模板配置。",
                                        "TemplateUtils_0", "hrmp-hies-import", new Object[0]), templateNumber[0])));
                            } else if (byNumber != null && byNumber.length == 1) {
                                // Set only once; after this, row 0 of other sheets is never
                                // handled as a template-number row because of the shift above.
                                tplDys[0] = byNumber[0];
                                // 设置第一个页签
                                firstSheetName[0] = currentSheetName;
                                // 加载用户插件
                                templatePlugins[0] = loadUserPlugin(tplDys[0], importPlugin, extParam);
                            } else {
                                firstSheetName[0] = "";
                            }
                        }
                    } else if (currRowNum < onlyParserCount && currRowNum > 0) {
                        // Rows seen before any template is resolved are ignored.
                        if (tplDys[0] == null) {
                            return;
                        }
                        if (currRowNum == 1) {
                            // 如果第一列编码没有数据，则从第二列读取，否则从第一列读取
                            boolean emptyColum = StringUtils.isEmpty(HIESUtil.getSplitValue(row.get(0)));
                            String numberRow = emptyColum ? row.get(1) : row.get(0);
                            String entityName = HIESUtil.getSplitValue(numberRow);
                            try {
                                // Used only as an existence check: if the entity cannot be
                                // resolved, the failure is logged and the sheet stays
                                // non-effective.
                                MetadataServiceHelper.getDataEntityType(entityName);
                                effectSheetNamesSetTemp.add(currentSheetName);
                                String entityNames = sheetEntityMap.get(currentSheetName);
                                if (StringUtils.isBlank(entityNames)) {
                                    sheetEntityMap.put(currentSheetName, entityName);
                                } else {
                                    // A second entity recorded for the same sheet is appended
                                    // after a comma.
                                    sheetEntityMap.put(currentSheetName, entityNames + ',' + entityName);
                                }
                            } catch (Throwable e) {
                                LOGGER.warn(e.getMessage());
                            }
                        }
                        // 非有效的页签数据不做解析，直接返回
                        if (!effectSheetNamesSetTemp.contains(currentSheetName)) {
                            return;
                        }

                        // 记录有效页签的行数据，用于模板校验
                        templateValidater.add(currentSheetName, row.getData());
                        // After row 5 the column count from the dimension ref is stored as an
                        // extra entry for the validator.
                        if (currRowNum == 5) {
                            Map<Integer, String> map = new HashMap<>();
                            map.put(0, String.valueOf(colCount));
                            templateValidater.add(currentSheetName, map);
                        }
                    }
                }

                @Override
                public void endElement(String uri, String localName, String name) throws SAXException {
                    // End tags past the row limit are dropped, matching the skipped start tags.
                    if (getRowHolder().getRowNum() < onlyParserCount) {
                        super.endElement(uri, localName, name);
                    }
                }
            };
            new ExcelReader(null).read(file, sheetHandler);
        } catch (Throwable throwable) {
            LOGGER.error("TemplateUtils_checkTemplate", throwable);
            deleteTempFile(localPath);
            // Only an OLE2 container is translated into a user message; every other throwable is
            // rethrown unchanged.
            if (throwable instanceof OLE2NotOfficeXmlFileException) {
                throw new KDBizException(new ErrorCode("909", ResManager
                    .loadKDString("无法上传可能被加密的文件，请检查。",
                            "TemplateUtils_2", "hrmp-hies-import", new Object[0])));
            } else {
                throw throwable;
            }
        }

        Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
        if (tplDys[0] != null) {
            boolean needRelationInStore = HIESUtil.needRelationInStoreForMEMS(tplDys[0]);
            String importtype = tplDys[0].getString("importtype");
            String entityId = tplDys[0].getString("entity.id");
            map.put("needRelationInStore", String.valueOf(needRelationInStore));

            map.put("sheetEntityMap", JSONObject.toJSONString(sheetEntityMap));

            map.put("sheetRowCountMap", JSONObject.toJSONString(sheetRowCountMap));

            // 找出有效的sheetName数组，记录其对应的行数
            map.put("effectSheetNames", JSONObject.toJSONString(effectSheetNamesSetTemp));

            // 重定义总行数是：每个sheet除模板头，记录行数r ,多个sheet最后重新加起来
            AtomicInteger totalRow = new AtomicInteger();
            // Each effective sheet adds its last row minus the header: with last row 23, the first
            // sheet adds 18 and any other sheet adds 19, since it has no template-number row.
            // Non-effective sheets add nothing.
            sheetRowCountMap.forEach((k, v) -> {
                if (effectSheetNamesSetTemp.contains(k)) {
                    if (firstSheetName[0].equals(k)) {
                        //第一个页签需要把第六行的字段中文名称去掉
                        totalRow.addAndGet(v - 5);
                    } else {
                        totalRow.addAndGet(v - 5 + 1);
                    }
                }
            });
            map.put("totalrow", totalRow.get());
            map.put("tplpkid", tplDys[0].getString("id"));
            map.put("optype", importtype);
            map.put("importEntityId", entityId);
            String optypeText = getImporTtypeText(tplDys[0], importtype);
            map.put("optypeText", optypeText);
        }
        // The validator runs even when no template resolved, receiving a null template and the
        // last template number read.
        TemplateValidator validator = new TemplateValidator(firstSheetName[0], templateNumber[0], templatePlugins[0],
            extParam, tplDys[0], entityNumbers);
        String msg;
        try {
            msg = validator.validate(templateValidater, tplDys[0], localPath);
        } finally {
            deleteTempFile(localPath);
        }
        map.put("msg", msg);
        return map;
    }

    // A failure to delete the temp file is only logged, so the result is still returned.
    private static void deleteTempFile(String localPath) {
        try {
            ImportFileUtil.deleteLocalTempFile(localPath);
        } catch (Throwable e) {
            LOGGER.error(e);
        }
    }

    /**
     * 加载用户自定义拦截器
     */
    private static List<HRImportPlugin> loadUserPlugin(DynamicObject tpl, String importPlugin, String extparam) {
        // A null template yields a null plugin list.
        if (tpl == null) {
            return null;
        }
        // Template plugins, the caller's plugin and all entities of the template are combined by
        // UserImportPluginUtil into one plugin list.
        String templatePlugins = tpl.getString("plugin");
        List<String> tplAllEntitys = MethodUtil.getTplAllEntitys(tpl);
        List<HRImportPlugin> hrImportPlugin =
            UserImportPluginUtil.getHRImportPlugin(importPlugin, templatePlugins, null, extparam, null, tplAllEntitys,
                tpl);
        return hrImportPlugin;
    }

    /**
     * Maps the importtype value to the display name of its combo item in the current locale, or an
     * empty string when no item matches; the cast requires importtype to be a ComboProp.
     */
    private static String getImporTtypeText(DynamicObject tpl, String val) {
        DynamicProperty prop = tpl.getDynamicObjectType().getProperty("importtype");
        ComboProp temp = (ComboProp) prop;
        String name = "";
        for (ValueMapItem item : temp.getComboItems()) {
            if (item.getValue().equals(val)) {
                name = item.getName().getLocaleValue();
                break;
            }
        }
        return name;
    }

}
