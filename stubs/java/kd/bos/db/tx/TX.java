/*
 * Plain stand-in of the host platform: opens transaction scopes on the current thread.
 * requiresNew starts a scope whose store writes are undone when it is marked for rollback;
 * notSupported suspends the enclosing scope, so writes inside it stay. The stores report each
 * write with registerUndo.
 */
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public class TX {

    static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle requiresNew() {
        return open(new TXHandle(true));
    }

    public static TXHandle notSupported() {
        return open(new TXHandle(false));
    }

    /** Remembers how to undo a store write, in the innermost open scope of the thread (if it undoes). */
    public static void registerUndo(Runnable undo) {
        TXHandle handle = OPEN.get().peek();
        if (handle != null) {
            handle.addUndo(undo);
        }
    }

    private static TXHandle open(TXHandle handle) {
        OPEN.get().push(handle);
        return handle;
    }
}
