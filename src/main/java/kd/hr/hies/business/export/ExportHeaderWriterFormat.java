/*
 * Column layout of one entity (or entry) of a template, built by ExportWriterBuilder and written by
 * the header writers. It holds the ordered field keys, one property map per field (input type,
 * captions, description, dropdown values...), the sub-column keys, captions and descriptions of
 * multi-column fields, the base-data lookup sheets, the entry layouts in getNext(), and the row
 * settings: dropDownStartIndex is the first data row (5 on a sheet with the template number row,
 * 4 on a related MEMS sheet, one more when a merge row is added).
 */
package kd.hr.hies.business.export;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExportHeaderWriterFormat {

    private final String enityName;
    private final String displayName;
    private final int startColNumber;
    private String belongEntityName;
    private boolean mainEntity;
    private boolean entryentity;
    private int rowStartIndex;
    private int dropDownStartIndex = 5;
    private final List<String> fields = new ArrayList<>(16);
    private final Map<String, Map<String, Object>> properties = new HashMap<>(16);
    private final Map<String, List<String>> flexColumn = new LinkedHashMap<>(16);
    private final Map<String, List<String>> flexColumnDisplay = new LinkedHashMap<>(16);
    private final Map<String, List<String>> flexColumnDesc = new LinkedHashMap<>(16);
    private final List<F7BdWriteFormat> f7BdWriteFormats = new ArrayList<>(4);
    private final List<ExportHeaderWriterFormat> next = new ArrayList<>(4);

    public ExportHeaderWriterFormat(String enityName, String displayName, int startColNumber) {
        this.enityName = enityName;
        this.displayName = displayName;
        this.startColNumber = startColNumber;
    }

    /**
     * Orders the fields of this layout and of its entries by their position in the selection (the
     * template's field order); fields that are not selected keep their order after the selected
     * ones. Returns this layout.
     */
    public ExportHeaderWriterFormat ready(Set<String> selectedFields) {
        final List<String> order = new ArrayList<>(selectedFields);
        List<String> sorted = new ArrayList<>(fields);
        sorted.sort((a, b) -> Integer.compare(position(order, a), position(order, b)));
        fields.clear();
        fields.addAll(sorted);
        for (ExportHeaderWriterFormat sub : next) {
            sub.ready(selectedFields);
        }
        return this;
    }

    private static int position(List<String> order, String field) {
        int index = order.indexOf(field);
        return index < 0 ? Integer.MAX_VALUE : index;
    }

    public String getEnityName() {
        return enityName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getStartColNumber() {
        return startColNumber;
    }

    public String getBelongEntityName() {
        return belongEntityName;
    }

    public void setBelongEntityName(String belongEntityName) {
        this.belongEntityName = belongEntityName;
    }

    public boolean isMainEntity() {
        return mainEntity;
    }

    public void setMainEntity(boolean mainEntity) {
        this.mainEntity = mainEntity;
    }

    public boolean isEntryentity() {
        return entryentity;
    }

    public void setEntryentity(boolean entryentity) {
        this.entryentity = entryentity;
    }

    public int getRowStartIndex() {
        return rowStartIndex;
    }

    public void setRowStartIndex(int rowStartIndex) {
        this.rowStartIndex = rowStartIndex;
    }

    public int getDropDownStartIndex() {
        return dropDownStartIndex;
    }

    public void setDropDownStartIndex(int dropDownStartIndex) {
        this.dropDownStartIndex = dropDownStartIndex;
    }

    public List<String> getFields() {
        return fields;
    }

    public Map<String, Map<String, Object>> getProperties() {
        return properties;
    }

    public Map<String, List<String>> getFlexColumn() {
        return flexColumn;
    }

    public Map<String, List<String>> getFlexColumnDisplay() {
        return flexColumnDisplay;
    }

    public Map<String, List<String>> getFlexColumnDesc() {
        return flexColumnDesc;
    }

    public List<F7BdWriteFormat> getF7BdWriteFormats() {
        return f7BdWriteFormats;
    }

    public List<ExportHeaderWriterFormat> getNext() {
        return next;
    }
}
