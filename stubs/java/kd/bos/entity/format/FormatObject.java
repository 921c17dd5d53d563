/* Plain stand-in of the host platform: a user's display formats (only the currency format here). */
package kd.bos.entity.format;

public class FormatObject {

    private final CurrencyFormatObject currencyFormat;

    public FormatObject(CurrencyFormatObject currencyFormat) {
        this.currencyFormat = currencyFormat;
    }

    public CurrencyFormatObject getCurrencyFormat() {
        return currencyFormat;
    }
}
