/*
 * Event argument bean for F7 match results during import. It carries the entity and field ids, the
 * property metadata, the matched base-data objects, the current lookup key, a map from lookup keys
 * to query results, the row data as JSON, and an optional newly built object. The constructor only
 * passes the ImportContext to ImportBaseEventArgs; every other field is null until its setter is
 * called. Setters store the given references, so a plugin that changes a returned list or map
 * changes the same object other holders see.
 */
package kd.hr.impt.common.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.hr.impt.common.dto.ImportContext;
import kd.sdk.annotation.SdkPublic;

/**
 *
 * F7数据匹配后事件参数对象
 */
@SdkPublic(scriptName = "F7数据匹配后事件参数")
public class AfterF7MatchedEventArgs extends ImportBaseEventArgs {

    private static final long serialVersionUID = 115955662623375603L;

    private String entityId;

    private String fieldId;

    private IDataEntityProperty prop;

    /**
     * A list, because one lookup can match several base-data objects; an empty or null list means
     * nothing was stored here.
     */
    private List<DynamicObject> baseDataDys;

    private DynamicObject addNewDyData;

    /**
     * Typed as Object so that keys of any type can be held, matching the Object key type of
     * f7QueryDataMap.
     */
    private Object currentF7Key;

    /**
     * Each key maps to a list, so one key can resolve to zero, one or many base-data objects.
     */
    private Map<Object, List<DynamicObject>> f7QueryDataMap;

    private JSONObject data;

    public AfterF7MatchedEventArgs(ImportContext context) {
        super(context);
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public IDataEntityProperty getProp() {
        return prop;
    }

    public void setProp(IDataEntityProperty prop) {
        this.prop = prop;
    }
    
    public List<DynamicObject> getBaseDataDys() {
        return baseDataDys;
    }

    public void setBaseDataDys(List<DynamicObject> baseDataDys) {
        this.baseDataDys = baseDataDys;
    }

    public Object getCurrentF7Key() {
        return currentF7Key;
    }

    public void setCurrentF7Key(Object currentF7Key) {
        this.currentF7Key = currentF7Key;
    }

    public Map<Object, List<DynamicObject>> getF7QueryDataMap() {
        return f7QueryDataMap;
    }

    public void setF7QueryDataMap(Map<Object, List<DynamicObject>> f7QueryDataMap) {
        this.f7QueryDataMap = f7QueryDataMap;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public DynamicObject getAddNewDyData() {
        return addNewDyData;
    }

    public void setAddNewDyData(DynamicObject addNewDyData) {
        this.addNewDyData = addNewDyData;
    }
}
