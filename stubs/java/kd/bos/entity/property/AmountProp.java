/* Plain stand-in of the host platform: an amount field (a decimal shown with the currency format). */
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
}
