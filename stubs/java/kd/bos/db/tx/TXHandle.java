/*
 * Plain stand-in of the host platform: a transaction scope (see TX). The stores write at once;
 * the scope keeps how to undo its writes and does so on close when it was marked for rollback.
 */
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

public class TXHandle implements AutoCloseable {

    private final boolean undoable;
    private final List<Runnable> undo = new ArrayList<>();
    private boolean rollback;

    TXHandle(boolean undoable) {
        this.undoable = undoable;
    }

    void addUndo(Runnable action) {
        if (undoable) {
            undo.add(action);
        }
    }

    public void commit() {
        if (!rollback) {
            undo.clear();
        }
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        TX.OPEN.get().remove(this);
        if (rollback) {
            for (int i = undo.size() - 1; i >= 0; i--) {
                undo.get(i).run();
            }
        }
        undo.clear();
    }
}
