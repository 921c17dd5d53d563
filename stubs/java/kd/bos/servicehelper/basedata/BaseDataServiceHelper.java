/*
 * Plain stand-in of the host platform: base data control. Base data here are not shared out by
 * creating organization, so no entity is under base data control.
 */
package kd.bos.servicehelper.basedata;

public class BaseDataServiceHelper {

    public static Boolean checkBaseDataCtrl(String entityNumber) {
        return Boolean.FALSE;
    }
}
