/*
 * What HIESDataEntitySerializer writes besides a record's simple values: entries and other
 * collections, referenced records, the type name. Entity state is accepted for compatibility;
 * records carry no change state here, so it adds nothing.
 */
package kd.hr.hies.common.util.serial;

public class HIESDataEntitySerializerOption {

    private boolean includeCollectionProperty = true;

    private boolean includeComplexProperty = true;

    private boolean includeType;

    public boolean isIncludeCollectionProperty() {
        return includeCollectionProperty;
    }

    public void setIncludeCollectionProperty(boolean includeCollectionProperty) {
        this.includeCollectionProperty = includeCollectionProperty;
    }

    public boolean isIncludeComplexProperty() {
        return includeComplexProperty;
    }

    public void setIncludeComplexProperty(boolean includeComplexProperty) {
        this.includeComplexProperty = includeComplexProperty;
    }

    /** Accepted and ignored: records carry no change state here. */
    public void setIncludeDataEntityState(boolean includeDataEntityState) {
    }

    public boolean isIncludeType() {
        return includeType;
    }

    public void setIncludeType(boolean includeType) {
        this.includeType = includeType;
    }
}
