/* Plain stand-in of the host platform: a field referencing a bill of another entity. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class RefBillProp extends FieldProp {

    private String billEntityId;

    public RefBillProp() {
        setPropertyType(DynamicObject.class);
    }

    public String getBillEntityId() {
        return billEntityId;
    }

    public void setBillEntityId(String billEntityId) {
        this.billEntityId = billEntityId;
    }

    /** Whether only audited bills may be referenced: no field restricts this here. */
    public boolean isShowOnlyAudited() {
        return false;
    }

    @Override
    public Object convertValue(Object raw) {
        return raw instanceof Integer ? Long.valueOf((Integer) raw) : raw;
    }
}
