/* Plain stand-in of the host platform: the control of a date field. */
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class DateEdit extends Control {
}
