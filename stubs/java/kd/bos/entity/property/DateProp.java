/* Plain stand-in of the host platform: a date field (a date-time without the time part). */
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {
}
