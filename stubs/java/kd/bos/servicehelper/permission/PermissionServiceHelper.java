/* Plain stand-in of the host platform: function permissions; there is no permission model here, so every user has every permission. */
package kd.bos.servicehelper.permission;

public class PermissionServiceHelper {

    public static boolean checkPermission(Long userId, String appId, String entityNumber, String permItemId) {
        return true;
    }
}
