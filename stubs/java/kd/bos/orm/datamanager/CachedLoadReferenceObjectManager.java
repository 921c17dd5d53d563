/*
 * Plain stand-in of the host platform: switches the cache of loaded referenced base data. There
 * is no such cache here (every load reads the stores), so there is nothing to switch.
 */
package kd.bos.orm.datamanager;

public class CachedLoadReferenceObjectManager {

    public static void disableRefBasedataCache(boolean disable) {
        // loads always read the current records of the stores
    }
}
