/*
 * Reads only the first few rows of each sheet of an Excel workbook while it is streamed through
 * SAX, so the template header rows can be collected and each sheet can be mapped to the entity
 * numbers it carries. startElement stops parsing by throwing a KDBizException with code 908 once
 * the current row number reaches onlyParserCount. handleRow uses each sheet's row 0 to classify
 * the sheet as the main template sheet, a sub-entity sheet, or neither, and then records selected
 * later rows of qualifying sheets. Results build up in templateValidater and sheetEntityMap, which
 * callers read through the getters after parsing ends.
 */
package kd.hr.impt.core.end;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.dto.LinkedMultiValueMap;
import kd.hr.hies.common.dto.MultiValueMap;
import kd.hr.hies.common.util.HIESUtil;
import kd.hr.impt.core.parse.SheetHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * @Description SAX自定义SheetHandler实现类
 * 流式解析excel，只读取每个sheet页的前几行模板信息
 */
@ExcludeFromJacocoGeneratedReport
public class LocalTplReadSheetHandler extends SheetHandler {
    private static final Log LOGGER = LogFactory.getLog(LocalTplReadSheetHandler.class);
    private final String tplNumber;
    private final List<String> entityNumbers;
    private final boolean isMESS;
    /**
     * key：sheet页名称
     */
    private final MultiValueMap<String, Map<Integer, String>> templateValidater = new LinkedMultiValueMap<>();
    /**
     * Maps a sheet name to a comma-joined list of entity numbers, keeping the order in which
     * sheets were first seen.
     */
    private final Map<String, String> sheetEntityMap = new LinkedHashMap<>(3);
    private boolean isMainEntitySheet;
    /**
     * Reset to true whenever a new sheet starts; once false, handleRow ignores the rest of that
     * sheet.
     */
    private boolean isEntitySheet = true;
    private String curSheetName = "";
    /**
     * 错误信息
     */
    private final List<String> errMsgs = new ArrayList<>(8);

    public LocalTplReadSheetHandler(String tplNumber, List<String> entityNumbers, boolean isMESS) {
        this.tplNumber = tplNumber;
        this.entityNumbers = entityNumbers;
        this.isMESS = isMESS;
    }

    /**
     * Row limit shared by startElement, handleRow and endElement: 3 by default and 4 for the main
     * template sheet. It is reset only by a sheet whose row 0 matches, so a sheet that matches
     * neither keeps the previous sheet's value.
     */
    private int onlyParserCount = 3;

    /**
     * 不跳过空行
     * @return 是否跳过空行
     */
    @Override
    protected boolean isSkipEmptyRow() {
        return false;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        int curRowNum = getRowHolder().getRowNum();
        // 仅读取前onlyParserCount行
        if (curRowNum < onlyParserCount) {
            super.startElement(uri, localName, name, attributes);
        } else {
            // 读到需要解析的行之后，抛出异常，结束parse进程
            throw new KDBizException(new ErrorCode("908", "sheet_parse_terminal."));
        }
    }

    @Override
    public void handleRow(ParsedRow row) {
        String currentSheetName = getCurrentSheetName();
        int currRowNum = row.getRowNum();
        // Rows after index 4 are never needed, since onlyParserCount is at most 4.
        if (currRowNum > 4) {
            return;
        }
        // A sheet change is detected by comparing names, because the per-sheet flags live in
        // fields.
        if (!currentSheetName.equals(curSheetName)) {
            isEntitySheet = true;
            curSheetName = currentSheetName;
        }
        if (!isEntitySheet) {
            return;
        }
        if (currRowNum == 0) {
            // sheet的第一行,一般是实体信息和数据模板id
            String numberRow1 = row.get(0);
            String number1 = HIESUtil.getSplitValue(numberRow1);
            // The first cell is passed through HIESUtil.getSplitValue; a match with the template
            // number marks the main sheet and raises the limit so row 3 is also read.
            if (tplNumber.equals(number1)) {
                isEntitySheet = true;
                isMainEntitySheet = true;
                onlyParserCount = 4;
            } else if (entityNumbers.contains(number1)) {
                // 判断该页是否是子实体单据头信息页
                isEntitySheet = true;
                isMainEntitySheet = false;
                onlyParserCount = 3;
                // A sheet that already has entity numbers gets the new one appended after a comma;
                // only the first match stores row 0 in templateValidater.
                String entityNumbers = sheetEntityMap.get(currentSheetName);
                if (StringUtils.isBlank(entityNumbers)) {
                    sheetEntityMap.put(currentSheetName, number1);
                    templateValidater.add(currentSheetName, row.getData());
                } else {
                    sheetEntityMap.put(currentSheetName, entityNumbers + ',' + number1);
                }
            } else {
                isEntitySheet = false;
            }
        } else if (currRowNum < onlyParserCount && currRowNum > 0) {
            // On the main sheet, row 1's first cell must split to entityNumbers.get(0); anything
            // else excludes the sheet.
            if (isMainEntitySheet && currRowNum == 1) {
                // 第2行,实体编码
                String numberRow2 = row.get(0);
              String dataModelId = HIESUtil.getSplitValue(numberRow2);
                if (this.entityNumbers.get(0).equals(dataModelId)) {
                    Map<Integer, String> data = row.getData();
                    if (isMESS) {
                        // In MESS mode every cell in row 1 whose split value is a known entity
                        // number is appended to the sheet's entry, in map iteration order.
                        data.forEach((k, v) -> {
                            String number = HIESUtil.getSplitValue(v);
                            if (!entityNumbers.contains(number)) {
                                return;
                            }
                            String entityNumbers = sheetEntityMap.get(currentSheetName);
                            if (StringUtils.isBlank(entityNumbers)) {
                                sheetEntityMap.put(currentSheetName, number);
                            } else {
                                sheetEntityMap.put(currentSheetName, entityNumbers + ',' + number);
                            }
                        });
                    } else {
                        sheetEntityMap.put(currentSheetName, dataModelId);
                    }
                    templateValidater.add(currentSheetName, data);
                } else {
                    LOGGER.warn("系统检测到{}页第{}行的实体编码{}配置不正确，请检查上传文件。", currentSheetName, 2,
                        dataModelId);
                    isEntitySheet = false;
                    return;
                }
            }
            // This records the last row read. The main sheet therefore stores rows 1 and 3 (limit
            // 4), and a sub-entity sheet stores rows 0 and 2 (limit 3).
            if (currRowNum == onlyParserCount - 1) {
                // 最后解析的一行
                templateValidater.add(currentSheetName, row.getData());
            }
        }

    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        // Closing tags beyond the limit are not forwarded, which matches startElement cutting
        // parsing off there.
        if (getRowHolder().getRowNum() < onlyParserCount) {
            super.endElement(uri, localName, name);
        }
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
    }

    public MultiValueMap<String, Map<Integer, String>> getTemplateValidater() {
        return templateValidater;
    }

    public List<String> getErrMsgs() {
        return errMsgs;
    }

    public Map<String, String> getSheetEntityMap() {
        return sheetEntityMap;
    }
}
