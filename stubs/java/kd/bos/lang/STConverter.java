/* Plain stand-in of the host platform: simplified to traditional Chinese; no conversion table here, so the text is kept. */
package kd.bos.lang;

public class STConverter {

    public static String sc2tc(String text) {
        return text;
    }
}
