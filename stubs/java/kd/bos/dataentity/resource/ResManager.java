/* Plain stand-in of the host platform: resource texts; the given default text is the text, formatted with its args. */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String module, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
