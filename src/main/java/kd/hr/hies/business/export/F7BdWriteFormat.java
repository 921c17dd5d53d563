/*
 * Describes one base-data lookup sheet of a template: the sheet name, the field it belongs to, the
 * base entity, the column captions and the value lists (number, name, number##name and any extra
 * columns keyed by caption). The value lists stay null when the base data query found nothing.
 */
package kd.hr.hies.business.export;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * A plain holder with no logic: the builder sets its values, and
 * GenImportTplHeaderWriter.toWriteHeaderForBaseDataF7 reads the sheet name, captions and lists to
 * write one lookup sheet.
 */
public class F7BdWriteFormat {

    /**
     * The writer prefixes the entity display name plus "_" when one is given and turns a trailing
     * "DDM" into "DD_", since LocalTplPaser skips sheets whose name ends in "DDM".
     */
    private String sheetName;
    private String number;
    private String baseEntityId;
    private int seq;
    /**
     * A column is written only when its caption is non-blank, so a blank caption also drops that
     * column's values; columns go number, name, number##name, then the extra ones.
     */
    private String headNameText;
    private String headNumberText;
    private String headNumberAndNameText;
    /**
     * Each list fills its column from row 1 down; the sheet gets as many rows as the longest list,
     * and null items leave cells empty.
     */
    private List<String> nameValList;
    private List<String> numberValList;
    private List<String> numberAndNameValList;
    /**
     * Caption to values, written after the fixed columns in insertion order, each value via
     * toString.
     */
    private LinkedHashMap<String, List<Object>> extColMap;

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getHeadNameText() {
        return headNameText;
    }

    public void setHeadNameText(String headNameText) {
        this.headNameText = headNameText;
    }

    public String getHeadNumberText() {
        return headNumberText;
    }

    public void setHeadNumberText(String headNumberText) {
        this.headNumberText = headNumberText;
    }

    public String getHeadNumberAndNameText() {
        return headNumberAndNameText;
    }

    public void setHeadNumberAndNameText(String headNumberAndNameText) {
        this.headNumberAndNameText = headNumberAndNameText;
    }

    public List<String> getNameValList() {
        return nameValList;
    }

    public void setNameValList(List<String> nameValList) {
        this.nameValList = nameValList;
    }

    public List<String> getNumberValList() {
        return numberValList;
    }

    public void setNumberValList(List<String> numberValList) {
        this.numberValList = numberValList;
    }

    public List<String> getNumberAndNameValList() {
        return numberAndNameValList;
    }

    public void setNumberAndNameValList(List<String> numberAndNameValList) {
        this.numberAndNameValList = numberAndNameValList;
    }

    public LinkedHashMap<String, List<Object>> getExtColMap() {
        return extColMap;
    }

    public void setExtColMap(LinkedHashMap<String, List<Object>> extColMap) {
        this.extColMap = extColMap;
    }
}
