/*
 * First pass of the report writer over the uploaded file. It decodes no cell: from the workbook
 * part it takes the sheet names and the active tab (kept as the tab's sheet name), and from each
 * sheet only its merged-cell ranges. The styles table is set by the reader. The report writer then
 * copies the merged ranges, styles and active tab into the failed-rows workbook.
 */
package kd.hr.impt.core.end;

import java.util.ArrayList;
import java.util.List;

import kd.hr.impt.core.parse.SheetHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 合并单元格及工作簿信息读取
 */
public class MergeCellReadSheetHandler extends SheetHandler {

    /**
     * Sheet names in workbook order, as listed in the workbook part.
     */
    private final List<String> sheetNames = new ArrayList<>();

    private int activeTabIndex = 0;

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        if ("workbookView".equals(name)) {
            String activeTab = attributes.getValue("activeTab");
            if (activeTab != null && activeTab.matches("\\d+")) {
                activeTabIndex = Integer.parseInt(activeTab);
            }
        } else if ("sheet".equals(name) && attributes.getValue("name") != null) {
            sheetNames.add(attributes.getValue("name"));
            // Without an activeTab attribute the first sheet is the active one.
            if (sheetNames.size() - 1 == activeTabIndex) {
                setActiveTab(attributes.getValue("name"));
            }
        } else if ("mergeCell".equalsIgnoreCase(name)) {
            super.startElement(uri, localName, name, attributes);
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) {
        // Cell values are not needed here, and the shared strings table is not loaded for this pass.
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // Cell text is not collected.
    }

    @Override
    public void handleRow(ParsedRow parsedRow) {
        // Rows are not delivered in this pass.
    }
}
