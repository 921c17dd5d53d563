/*
 * Plain stand-in of the host platform: user settings. No user has chosen a theme here, so the
 * answer names the default theme and carries no "content".
 */
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

public class UserServiceHelper {

    public static Map<String, Object> getUserThemeNumAndVerNew(Long userId) {
        Map<String, Object> theme = new HashMap<>();
        theme.put("themeNum", "default");
        return theme;
    }
}
