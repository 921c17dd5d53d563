/* Plain stand-in of the host platform: a multi-select drop-down; the value joins the chosen values with commas. */
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
}
