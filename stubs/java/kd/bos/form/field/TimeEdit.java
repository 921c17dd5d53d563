/* Plain stand-in of the host platform: the control of a time field. */
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class TimeEdit extends Control {
}
