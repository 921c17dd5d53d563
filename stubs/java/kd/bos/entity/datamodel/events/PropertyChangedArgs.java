/* Plain stand-in of the host platform: a field value of the model (the source) changed: the field,
 * the old and the new value, and the entry row (-1 for a header field). */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropertyChangedArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient IDataEntityProperty property;
    private final transient Object oldValue;
    private final transient Object newValue;
    private final int rowIndex;

    public PropertyChangedArgs(Object source, IDataEntityProperty property, Object oldValue, Object newValue, int rowIndex) {
        super(source);
        this.property = property;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.rowIndex = rowIndex;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
