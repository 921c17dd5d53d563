/* Plain stand-in of the host platform: system parameters; showing stack traces follows the system property "kd.showstacktrace". */
package kd.bos.servicehelper.parameter;

public class SystemParamServiceHelper {

    public static boolean isShowStackTrace() {
        return Boolean.getBoolean("kd.showstacktrace");
    }
}
