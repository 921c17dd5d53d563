/* Plain stand-in of the host platform: a plain field of an entity, importable and exportable, optionally must-input. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty implements ISimpleProperty, IFieldHandle, IFieldRuleHandle {

    private boolean mustInput;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    @Override
    public boolean isImportable() {
        return true;
    }

    @Override
    public boolean isExportable() {
        return true;
    }

    @Override
    public String getMustInputCondition() {
        return null;
    }
}
