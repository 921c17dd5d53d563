/* Plain stand-in of the host platform: the root container of a page; its items are the page's
 * top-level controls. */
package kd.bos.form.container;

public class FormRoot extends Container {
}
