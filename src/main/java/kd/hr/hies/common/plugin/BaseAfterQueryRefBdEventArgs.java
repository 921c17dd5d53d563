/*
 * Event argument fired after referenced base data (F7 values) was queried. Plug-ins may replace
 * the fetched records, or name extra record ids (getAddNewPkids) that the import loads in a second
 * query.
 */
package kd.hr.hies.common.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.hr.hies.common.dto.AbstractEventArgs;

public class BaseAfterQueryRefBdEventArgs extends AbstractEventArgs {

    private static final long serialVersionUID = 6904217463117726402L;

    private final String baseDataName;
    private transient DynamicObject[] datas;
    private String entityId;
    private String fieldId;
    private String source;
    private transient IDataEntityProperty prop;
    private boolean importInvoke;
    private final List<Object> addNewPkids = new ArrayList<>();

    public BaseAfterQueryRefBdEventArgs(String extParams, String baseDataName, DynamicObject[] datas) {
        super(extParams);
        this.baseDataName = baseDataName;
        this.datas = datas;
    }

    public String getBaseDataName() {
        return baseDataName;
    }

    public DynamicObject[] getDatas() {
        return datas;
    }

    public void setDatas(DynamicObject[] datas) {
        this.datas = datas;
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

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public IDataEntityProperty getProp() {
        return prop;
    }

    public void setProp(IDataEntityProperty prop) {
        this.prop = prop;
    }

    public boolean isImportInvoke() {
        return importInvoke;
    }

    public void setImportInvoke(boolean importInvoke) {
        this.importInvoke = importInvoke;
    }

    /** Live list: plug-ins add the ids of records to load in addition to the fetched ones. */
    public List<Object> getAddNewPkids() {
        return addNewPkids;
    }
}
