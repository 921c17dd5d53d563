/*
 * Plain stand-in of the host platform: an in-memory table of rows that is read once, like a
 * cursor (hasNext/next, or iterator(), which reads the same cursor). copy gives a new DataSet over
 * all the rows; filter gives a new DataSet of the rows not yet read. It takes a
 * QFilter (QFilter.tryConvertToAlgoExpression), whose properties name columns.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.orm.query.QFilter;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final RowMeta meta;
    private List<Object[]> rows;
    private int cursor;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(meta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public DataSet copy() {
        return new DataSet(meta, rows);
    }

    public DataSet filter(Object expression) {
        QFilter filter = (QFilter) expression;
        List<Object[]> result = new ArrayList<>();
        for (Object[] values : remaining()) {
            Row row = new Row(meta, values);
            if (filter.test(property -> {
                int index = meta.getFieldIndex(property);
                return Collections.singletonList(index < 0 ? null : row.get(index));
            })) {
                result.add(values);
            }
        }
        return new DataSet(meta, result);
    }

    public JoinDataSet fullJoin(DataSet right) {
        return new JoinDataSet(this, right);
    }

    @Override
    public void close() {
        rows = Collections.emptyList();
        cursor = 0;
    }

    List<Object[]> remaining() {
        return rows.subList(cursor, rows.size());
    }
}
