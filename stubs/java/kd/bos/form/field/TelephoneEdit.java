/* Plain stand-in of the host platform: the control of a telephone field. */
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class TelephoneEdit extends Control {
}
