/* Plain stand-in of the host platform: the languages; get() is the current request's language. */
package kd.bos.lang;

import java.util.Locale;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, zh_TW, en_US;

    public static Lang get() {
        RequestContext rc = RequestContext.get();
        return rc == null || rc.getLang() == null ? zh_CN : rc.getLang();
    }

    public Locale getLocale() {
        String[] parts = name().split("_");
        return new Locale(parts[0], parts[1]);
    }
}
