/*
 * Plain stand-in of the host platform: a multi-select base data field. Its value is a
 * MulBasedataDynamicObjectCollection whose rows hold the referenced record in fbasedataid and its
 * id in fbasedataid_id.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MulBasedataProp extends FieldProp implements IBasedataField {

    private String baseEntityId;
    private DynamicObjectType itemType;
    private String orgProp = "";
    private boolean showUsed;

    public MulBasedataProp() {
        setPropertyType(MulBasedataDynamicObjectCollection.class);
    }

    /** Sets the referenced entity and builds the row type (fbasedataid, fbasedataid_id). */
    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
        itemType = new DynamicObjectType(getName());
        BasedataProp ref = new BasedataProp();
        ref.setName("fbasedataid");
        ref.setBaseEntityId(baseEntityId);
        itemType.registerProperty(ref);
        DynamicProperty refId = new DynamicProperty();
        refId.setName("fbasedataid_id");
        itemType.registerProperty(refId);
    }

    @Override
    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public MainEntityType getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    @Override
    public Object createValue(DynamicObject owner) {
        return new MulBasedataDynamicObjectCollection(itemType, owner);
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
}
