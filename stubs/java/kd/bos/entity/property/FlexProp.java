/* Plain stand-in of the host platform: a flexible (auxiliary) field bound to a base property. */
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {

    private String basePropertyKey;

    public String getBasePropertyKey() {
        return basePropertyKey;
    }
}
