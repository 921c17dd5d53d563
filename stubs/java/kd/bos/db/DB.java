/*
 * Plain stand-in of the host platform: SQL access and global ids. queryDataSet answers the one
 * statement shape the module issues, "select <columns> from <table> [where <column> in (<values>)]"
 * (or "= <value>"), from the in-memory stores: the table is a main entity's or an entry's alias,
 * the columns are field aliases (fid, fentryid, ...) or property names.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.id.ID;
import kd.bos.orm.EntityStore;

public class DB {

    private static final Pattern SELECT = Pattern.compile(
        "\\s*select\\s+(.+?)\\s+from\\s+(\\w+)(?:\\s+where\\s+(\\w+)\\s*(?:in\\s*\\((.*)\\)|=\\s*(.+?)))?\\s*;?\\s*",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        Matcher matcher = SELECT.matcher(sql);
        if (!matcher.matches()) {
            throw new UnsupportedOperationException("unsupported statement: " + sql);
        }
        String[] columns = matcher.group(1).trim().split("\\s*,\\s*");
        List<String> values = null;
        if (matcher.group(3) != null) {
            values = new ArrayList<>();
            String list = matcher.group(4) != null ? matcher.group(4) : matcher.group(5);
            for (String value : list.split(",")) {
                values.add(value.trim().replaceAll("^'(.*)'$", "$1"));
            }
        }
        return EntityStore.queryTable(matcher.group(2), columns, matcher.group(3), values);
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = ID.genLongId();
        }
        return ids;
    }
}
