/* Plain stand-in of the host platform: the control of an e-mail field. */
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class EmailEdit extends Control {
}
