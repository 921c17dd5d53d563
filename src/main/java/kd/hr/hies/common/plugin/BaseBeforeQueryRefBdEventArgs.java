/*
 * Event argument fired before referenced base data (F7 values) is queried, both when a template is
 * generated and when an import checks F7 cells. Plug-ins may change the filters, the selected
 * fields and the ordering of the query; the caller reads them back afterwards.
 */
package kd.hr.hies.common.plugin;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.hr.hies.common.dto.AbstractEventArgs;

public class BaseBeforeQueryRefBdEventArgs extends AbstractEventArgs {

    private static final long serialVersionUID = -2563917795136950213L;

    private String entityId;
    private String baseDataName;
    private String fieldId;
    private QFilter[] filters;
    private Set<String> selectFields;
    private String orderbys;
    private String source;
    private transient IDataEntityProperty prop;
    private boolean importInvoke;

    /**
     * @param extParams    extension parameters of the caller
     * @param baseDataName the queried base data entity
     */
    public BaseBeforeQueryRefBdEventArgs(String extParams, String baseDataName) {
        super(extParams);
        this.baseDataName = baseDataName;
    }

    public BaseBeforeQueryRefBdEventArgs(String extParams, ConcurrentHashMap<String, Object> customParams) {
        super(extParams, customParams);
    }

    /** Entity that owns the F7 field. */
    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getBaseDataName() {
        return baseDataName;
    }

    public void setBaseDataName(String baseDataName) {
        this.baseDataName = baseDataName;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    public Set<String> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(Set<String> selectFields) {
        this.selectFields = selectFields;
    }

    /** Comma-separated ordering, e.g. "number desc,name". */
    public String getOrderbys() {
        return orderbys;
    }

    public void setOrderbys(String orderbys) {
        this.orderbys = orderbys;
    }

    /** What the values are for: "dropdownList" or "sheetList" when generating a template. */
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

    /** True when the query runs inside an import rather than a template download. */
    public boolean isImportInvoke() {
        return importInvoke;
    }

    public void setImportInvoke(boolean importInvoke) {
        this.importInvoke = importInvoke;
    }
}
