/*
 * Where the data of one entity goes in a written template: getFields() maps each column key (a
 * field key or a sub-column key such as dept.number) to {"ColumnSeq": 0-based column}. The entries
 * and sub-entries of the entity are listed flat in getNext(). Filled by the header writers and by
 * LocalTplPaser, read by the condition-data converter and the plugin field index.
 */
package kd.hr.hies.business.export;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExportDataWriterFormat {

    public static final String COLUMN_SEQ = "ColumnSeq";

    private String enityName;
    private boolean mainEntity;
    private boolean entryentity;
    private List<F7BdWriteFormat> f7BdWriteFormats;
    private final Map<String, Map<String, Integer>> fields = new LinkedHashMap<>(16);
    private final List<ExportDataWriterFormat> next = new ArrayList<>(4);

    /**
     * Records the column of a key; an existing key keeps its first column.
     */
    public void putColumn(String key, int column) {
        Map<String, Integer> attrs = new LinkedHashMap<>(2);
        attrs.put(COLUMN_SEQ, column);
        fields.putIfAbsent(key, attrs);
    }

    public String getEnityName() {
        return enityName;
    }

    public void setEnityName(String enityName) {
        this.enityName = enityName;
    }

    public boolean isMainEntity() {
        return mainEntity;
    }

    public void setMainEntity(boolean mainEntity) {
        this.mainEntity = mainEntity;
    }

    public void setEntryentity(boolean entryentity) {
        this.entryentity = entryentity;
    }

    public void setF7BdWriteFormats(List<F7BdWriteFormat> f7BdWriteFormats) {
        this.f7BdWriteFormats = f7BdWriteFormats;
    }

    public Map<String, Map<String, Integer>> getFields() {
        return fields;
    }

    public List<ExportDataWriterFormat> getNext() {
        return next;
    }
}
