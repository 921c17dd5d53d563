/* Plain stand-in of the host platform: the control of a date range; it edits two fields (start and
 * end) and is bound to a property. */
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class DateRangeEdit extends Control {

    private String startDateFieldKey;
    private String endDateFieldKey;
    private IDataEntityProperty property;

    public String getStartDateFieldKey() {
        return startDateFieldKey;
    }

    public String getEndDateFieldKey() {
        return endDateFieldKey;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }
}
