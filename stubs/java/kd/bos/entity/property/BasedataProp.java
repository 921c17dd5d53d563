/*
 * Plain stand-in of the host platform: a base data (F7) field. Its value is the referenced
 * record (a bare id until the data layer loads it); getComplexType is the referenced entity type.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class BasedataProp extends FieldProp implements IBasedataField {

    private String baseEntityId;
    private String orgProp = "";
    private boolean showUsed;

    public BasedataProp() {
        setPropertyType(DynamicObject.class);
    }

    @Override
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public MainEntityType getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    @Override
    public String getOrgProp() {
        return orgProp;
    }

    public void setOrgProp(String orgProp) {
        this.orgProp = orgProp;
    }

    @Override
    public boolean isShowUsed() {
        return showUsed;
    }

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    /** A plain value is a bare id (JSON integers become Long). */
    @Override
    public Object convertValue(Object raw) {
        return raw instanceof Integer ? Long.valueOf((Integer) raw) : raw;
    }
}
