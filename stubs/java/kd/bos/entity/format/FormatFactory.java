/* Plain stand-in of the host platform: the display formats of a user; every user has the default (2 currency digits). */
package kd.bos.entity.format;

public class FormatFactory {

    public static FormatObject getFormat(Long userId) {
        return new FormatObject(new CurrencyFormatObject(2));
    }
}
