/*
 * Plain stand-in of the host platform: a decimal field with precision (all digits) and scale
 * (digits after the point), and an optional data scope "[min,max]" (either side may be empty).
 */
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {

    private int precision = 23;
    private int scale = 10;
    private String dataScope;
    private String controlPropName;

    public DecimalProp() {
        setPropertyType(BigDecimal.class);
        setDefaultValue(BigDecimal.ZERO);
    }

    /** "12.5%" gives "0.125". */
    public static String percentToDoubleString(String percent) {
        String number = percent.trim().substring(0, percent.trim().length() - 1);
        return new BigDecimal(number).divide(BigDecimal.valueOf(100)).stripTrailingZeros().toPlainString();
    }

    public boolean checkScope(Object value) {
        if (dataScope == null || dataScope.trim().length() < 3) {
            return true;
        }
        String[] bounds = dataScope.trim().substring(1, dataScope.trim().length() - 1).split(",", -1);
        BigDecimal number = new BigDecimal(value.toString().trim());
        boolean aboveMin = bounds[0].trim().isEmpty() || number.compareTo(new BigDecimal(bounds[0].trim())) >= 0;
        boolean belowMax = bounds.length < 2 || bounds[1].trim().isEmpty()
            || number.compareTo(new BigDecimal(bounds[1].trim())) <= 0;
        return aboveMin && belowMax;
    }

    public String getDataScope() {
        return dataScope;
    }

    public void setDataScope(String dataScope) {
        this.dataScope = dataScope;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    /** The field naming the currency that sets the scale (none here). */
    public String getControlPropName() {
        return controlPropName;
    }
}
