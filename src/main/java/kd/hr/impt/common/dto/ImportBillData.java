/*
 * One bill read from the import file on its way through the pipeline: the main entity number, the
 * bill's field values as JSON grouped by entity number, the sheet and Excel rows it came from, the
 * operation decided for it (new, update, delete) and the primary key of the stored record. The
 * base data matched during validation is kept beside the JSON per field and is left out of the
 * JSON form, so bills round-trip through fastjson with only their own data.
 */
package kd.hr.impt.common.dto;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 导入单据数据包
 */
public class ImportBillData implements Serializable {

    private static final long serialVersionUID = 5316845078815466912L;

    private String mainEntityId;

    private JSONObject data;

    private String sheetName;

    private int billIndex;

    private int startIndex;

    private int endIndex;

    private String opType;

    private Object pkId;

    /**
     * Base data matched for this bill, keyed by field name; a field matched in several entry rows
     * holds a JSONArray.
     */
    private transient JSONObject baseDataJson;

    public ImportBillData() {
    }

    public ImportBillData(String mainEntityId, JSONObject data, String sheetName, int billIndex, int startIndex,
                          int endIndex, DynamicObject tpl) {
        this.mainEntityId = mainEntityId;
        this.data = data;
        this.sheetName = sheetName;
        this.billIndex = billIndex;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        // Until validation decides per bill, the template's import type is the bill's operation.
        this.opType = tpl == null ? null : tpl.getString("importtype");
    }

    public String getMainEntityId() {
        return mainEntityId;
    }

    public void setMainEntityId(String mainEntityId) {
        this.mainEntityId = mainEntityId;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public int getBillIndex() {
        return billIndex;
    }

    public void setBillIndex(int billIndex) {
        this.billIndex = billIndex;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = toPk(pkId);
    }

    /**
     * Keys are longs; an Integer, as JSON parsing yields for small numbers, is widened so the key
     * still matches stored records after a JSON round trip.
     */
    public static Object toPk(Object id) {
        return id instanceof Integer ? (Object) Long.valueOf(((Integer) id).longValue()) : id;
    }

    public Object getBaseDataJson(String propName) {
        return baseDataJson == null ? null : baseDataJson.get(propName);
    }

    public void setBaseDataJson(String propName, Object baseData) {
        getAllBaseDataJson().put(propName, baseData);
    }

    @JSONField(serialize = false, deserialize = false)
    public JSONObject getAllBaseDataJson() {
        if (baseDataJson == null) {
            baseDataJson = new JSONObject();
        }
        return baseDataJson;
    }

    public void clearBaseDataJson() {
        baseDataJson = null;
    }
}
