/* Plain stand-in of the host platform: collects rows (thread-safe) and builds a DataSet of them. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {

    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    public synchronized void append(Object[] values) {
        rows.add(values.clone());
    }

    public synchronized DataSet build() {
        return new DataSet(meta, new ArrayList<>(rows));
    }
}
