/* Plain stand-in of the host platform: the design-time description of a tab page. */
package kd.bos.metadata.form.container;

public class TabPageAp extends ContainerAp {
}
