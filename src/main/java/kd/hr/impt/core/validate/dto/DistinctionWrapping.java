/*
 * Key that groups referenced-bill values for one query: the entity owning the field, the
 * referenced bill entity and the field. Equality covers those three strings only, so rows of the
 * same field share one group; the field's property rides along for building the query filters.
 */
package kd.hr.impt.core.validate.dto;

import java.util.Objects;

import kd.bos.entity.property.RefBillProp;

/**
 * 引用单据分组标识
 */
public class DistinctionWrapping {

    private final String entityId;

    private final String bdType;

    private final String fieldKey;

    private RefBillProp property;

    public DistinctionWrapping(String entityId, String bdType, String fieldKey) {
        this.entityId = entityId;
        this.bdType = bdType;
        this.fieldKey = fieldKey;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getBdType() {
        return bdType;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public RefBillProp getProperty() {
        return property;
    }

    public void setProperty(RefBillProp property) {
        this.property = property;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DistinctionWrapping)) {
            return false;
        }
        DistinctionWrapping that = (DistinctionWrapping) o;
        return Objects.equals(entityId, that.entityId) && Objects.equals(bdType, that.bdType)
            && Objects.equals(fieldKey, that.fieldKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityId, bdType, fieldKey);
    }
}
