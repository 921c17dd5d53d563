/* Plain stand-in of the host platform: a user's currency format (digits after the point). */
package kd.bos.entity.format;

public class CurrencyFormatObject {

    private final int minimumFractionDigits;

    public CurrencyFormatObject(int minimumFractionDigits) {
        this.minimumFractionDigits = minimumFractionDigits;
    }

    public int getMinimumFractionDigits() {
        return minimumFractionDigits;
    }
}
