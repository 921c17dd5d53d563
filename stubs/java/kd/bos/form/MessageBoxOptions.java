/* Plain stand-in of the host platform: the buttons a confirm box offers. */
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel
}
