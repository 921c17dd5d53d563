/* Plain stand-in of the host platform: one row of a DataSet, read by column name or index. */
package kd.bos.algo;

import com.alibaba.fastjson.util.TypeUtils;

public class Row {

    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int index) {
        return index >= 0 && index < values.length ? values[index] : null;
    }

    public Object get(String name) {
        int index = meta.getFieldIndex(name);
        if (index < 0) {
            throw new IllegalArgumentException("no field " + name + " in the row");
        }
        return get(index);
    }

    public Long getLong(int index) {
        return TypeUtils.castToLong(get(index));
    }

    public Integer getInteger(String name) {
        return TypeUtils.castToInt(get(name));
    }

    public Boolean getBoolean(String name) {
        return TypeUtils.castToBoolean(get(name));
    }
}
