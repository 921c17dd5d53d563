/* Plain stand-in of the host platform: parts of cache keys taken from the request context. */
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {

    public static String getAcctId() {
        RequestContext rc = RequestContext.get();
        return rc == null ? "" : String.valueOf(rc.getAccountId());
    }
}
