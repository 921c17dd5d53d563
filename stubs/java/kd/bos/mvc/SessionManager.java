/* Plain stand-in of the host platform: the open pages of the session, by page id. A host registers
 * a page it opens (addView); a page leaves the session when it closes. */
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public void addView(IFormView view) {
        views.put(view.getPageId(), view);
    }

    public void removeView(String pageId) {
        if (pageId != null) {
            views.remove(pageId);
        }
    }

    /** The open page with this id, or null. */
    public IFormView getViewNoPlugin(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }
}
