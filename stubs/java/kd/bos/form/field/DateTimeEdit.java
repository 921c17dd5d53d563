/* Plain stand-in of the host platform: the control of a date-and-time field. */
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class DateTimeEdit extends Control {
}
