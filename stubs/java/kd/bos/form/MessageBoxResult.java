/* Plain stand-in of the host platform: the button the user pressed in a confirm box. */
package kd.bos.form;

public enum MessageBoxResult {
    Yes,
    No,
    Cancel
}
