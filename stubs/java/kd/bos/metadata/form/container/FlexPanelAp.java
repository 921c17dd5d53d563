/* Plain stand-in of the host platform: the design-time description of a flex panel. */
package kd.bos.metadata.form.container;

public class FlexPanelAp extends ContainerAp {
}
