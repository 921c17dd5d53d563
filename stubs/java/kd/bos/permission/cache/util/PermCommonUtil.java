/* Plain stand-in of the host platform: permission helpers; every entity's organizations act by the business unit function "01". */
package kd.bos.permission.cache.util;

public class PermCommonUtil {

    public static String getPermOrgFuncId(String entityNumber) {
        return "01";
    }
}
