/*
 * Holds one distributed sessionless cache per account, named with the hies_ prefix plus the
 * account id; it is created once when the class loads and shared by every caller.
 */
package kd.hr.impt.formplugin.fieldstyle;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.entity.cache.CacheKeyUtil;

public class FieldStyleCacheHelper {
    private static DistributeSessionlessCache localCache;

    static {
        localCache = CacheFactory.getCommonCacheFactory().
                getDistributeSessionlessCache("hies_" + CacheKeyUtil.getAcctId());
    }

    public static DistributeSessionlessCache getLocalCache() {
        return localCache;
    }
}
