/* Plain stand-in of the host platform: a date-time field (java.util.Date). */
package kd.bos.entity.property;

import java.util.Date;

public class DateTimeProp extends FieldProp {

    public DateTimeProp() {
        setPropertyType(Date.class);
    }
}
