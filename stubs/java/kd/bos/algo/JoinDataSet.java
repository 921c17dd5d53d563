/*
 * Plain stand-in of the host platform: a full outer join of two DataSets being set up:
 * on(leftField, rightField) pairs rows with loosely equal, non-null keys; select names the columns
 * to keep from each side ("field" or "field alias"); finish builds the joined DataSet. Left rows
 * come in order, each followed by its matches; right rows that matched nothing come last.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        int[] leftPick = pick(left.getRowMeta(), leftFields);
        int[] rightPick = pick(right.getRowMeta(), rightFields);
        Field[] fields = new Field[leftPick.length + rightPick.length];
        fill(fields, 0, left.getRowMeta(), leftFields, leftPick);
        fill(fields, leftPick.length, right.getRowMeta(), rightFields, rightPick);

        List<Object[]> rightRows = right.remaining();
        Map<List<String>, List<Integer>> index = new HashMap<>();
        for (int i = 0; i < rightRows.size(); i++) {
            List<String> key = key(rightRows.get(i), right.getRowMeta(), 1);
            if (key != null) {
                index.computeIfAbsent(key, k -> new ArrayList<>()).add(i);
            }
        }
        boolean[] matched = new boolean[rightRows.size()];
        List<Object[]> result = new ArrayList<>();
        for (Object[] row : left.remaining()) {
            List<String> key = key(row, left.getRowMeta(), 0);
            List<Integer> partners = key == null ? null : index.get(key);
            if (partners == null) {
                result.add(join(row, leftPick, null, rightPick));
                continue;
            }
            for (int i : partners) {
                matched[i] = true;
                result.add(join(row, leftPick, rightRows.get(i), rightPick));
            }
        }
        for (int i = 0; i < rightRows.size(); i++) {
            if (!matched[i]) {
                result.add(join(null, leftPick, rightRows.get(i), rightPick));
            }
        }
        return new DataSet(new RowMeta(fields), result);
    }

    private static int[] pick(RowMeta meta, String[] selected) {
        int[] indexes = new int[selected.length];
        for (int i = 0; i < selected.length; i++) {
            String name = selected[i].trim().split("\\s+")[0];
            indexes[i] = meta.getFieldIndex(name);
            if (indexes[i] < 0) {
                throw new IllegalArgumentException("no field " + name + " to select");
            }
        }
        return indexes;
    }

    private static void fill(Field[] fields, int offset, RowMeta meta, String[] selected, int[] indexes) {
        for (int i = 0; i < indexes.length; i++) {
            String[] parts = selected[i].trim().split("\\s+");
            String alias = parts[parts.length - 1];
            fields[offset + i] = new Field(alias, meta.getFields()[indexes[i]].getDataType());
        }
    }

    /** The join key of a row (side 0 left, 1 right), numbers normalised; null when a part is null. */
    private List<String> key(Object[] row, RowMeta meta, int side) {
        List<String> key = new ArrayList<>();
        for (String[] pair : keys) {
            Object value = row[meta.getFieldIndex(pair[side])];
            if (value == null) {
                return null;
            }
            if (value instanceof Number) {
                value = new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
            }
            key.add(value.toString());
        }
        return key;
    }

    private static Object[] join(Object[] leftRow, int[] leftPick, Object[] rightRow, int[] rightPick) {
        Object[] values = new Object[leftPick.length + rightPick.length];
        for (int i = 0; i < leftPick.length && leftRow != null; i++) {
            values[i] = leftRow[leftPick[i]];
        }
        for (int i = 0; i < rightPick.length && rightRow != null; i++) {
            values[leftPick.length + i] = rightRow[rightPick[i]];
        }
        return values;
    }
}
