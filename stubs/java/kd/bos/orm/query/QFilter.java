/*
 * Plain stand-in of the host platform: a query condition "property cp value" with nested and/or
 * conditions. and/or add a nest to this filter and return it; evaluation follows SQL precedence
 * (and binds tighter than or). A property path may go through references and entries
 * ("org.number", "entryentity.qty"); a record matches when any of the path's values does.
 * Numbers compare numerically, ids loosely (1L equals "1"), like takes % and _ wildcards.
 * A numeric property ("1") is a literal, so new QFilter("1", "!=", 1) matches nothing.
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Evaluates conditions in memory: test runs this filter's own comparison on the values that the
 * caller's lookup returns for its property, then folds each nest in turn, either into the current
 * and-group or as the start of a new or-group. The platform instead turns filters into conditions
 * of its database queries. copy rebuilds the whole nest tree, so changes to the copy leave the
 * original alone. The serialized form is this stub's own fastjson layout: property, cp, a value
 * (arrays become lists, dates become milliseconds) and a nests array, read back by
 * fromSerializedString.
 */
public class QFilter {

    private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();
    // keys of the in-list values for fast lookup (see inValues), built at the first evaluation
    private volatile Set<String> inKeys;
    private volatile boolean inNeedsScan;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("and", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("or", filter));
        return this;
    }

    /** The nested conditions, with recursive also those of the nested filters. */
    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> result = new ArrayList<>();
        for (QFilterNest nest : nests) {
            result.add(nest);
            if (recursive) {
                result.addAll(nest.getFilter().getNests(true));
            }
        }
        return result;
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (QFilterNest nest : nests) {
            copy.nests.add(new QFilterNest(nest.getOp(), nest.getFilter().copy()));
        }
        return copy;
    }

    /** The filter as an expression for DataSet.filter (which evaluates QFilters on its rows). */
    public Object tryConvertToAlgoExpression() {
        return copy();
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject(true);
        json.put("property", property);
        json.put("cp", cp);
        if (value instanceof Date) {
            json.put("date", ((Date) value).getTime());
        } else {
            json.put("value", value != null && value.getClass().isArray() ? toList(value) : value);
        }
        JSONArray array = new JSONArray();
        for (QFilterNest nest : nests) {
            JSONObject item = new JSONObject(true);
            item.put("op", nest.getOp());
            item.put("filter", nest.getFilter().toJson());
            array.add(item);
        }
        json.put("nests", array);
        return json;
    }

    private static QFilter fromJson(JSONObject json) {
        Object value = json.containsKey("date") ? new Date(json.getLongValue("date")) : json.get("value");
        QFilter filter = new QFilter(json.getString("property"), json.getString("cp"), value);
        JSONArray array = json.getJSONArray("nests");
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                JSONObject item = array.getJSONObject(i);
                filter.nests.add(new QFilterNest(item.getString("op"), fromJson(item.getJSONObject("filter"))));
            }
        }
        return filter;
    }

    /**
     * Evaluates the filter; values gives the values of a property path for the record or row
     * being tested (several for entry fields, an empty list or null for none).
     */
    public boolean test(Function<String, List<Object>> values) {
        // terms joined by and form groups; the groups are joined by or
        boolean result = false;
        boolean group = testSelf(values);
        for (QFilterNest nest : nests) {
            if ("or".equals(nest.getOp())) {
                result |= group;
                group = nest.getFilter().test(values);
            } else {
                group = group && nest.getFilter().test(values);
            }
        }
        return result || group;
    }

    private boolean testSelf(Function<String, List<Object>> values) {
        List<Object> candidates;
        if (property != null && property.matches("-?\\d+")) {
            candidates = Collections.singletonList(Long.valueOf(property));
        } else {
            candidates = values.apply(property);
        }
        if (candidates == null || candidates.isEmpty()) {
            candidates = Collections.singletonList(null);
        }
        for (Object candidate : candidates) {
            if (compare(candidate)) {
                return true;
            }
        }
        return false;
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "=":
                return value == null ? isNull(actual) : looseEquals(actual, value);
            case "!=":
            case "<>":
                return value == null ? !isNull(actual) : !looseEquals(actual, value);
            case ">":
                return actual != null && compareValues(actual, value) > 0;
            case ">=":
                return actual != null && compareValues(actual, value) >= 0;
            case "<":
                return actual != null && compareValues(actual, value) < 0;
            case "<=":
                return actual != null && compareValues(actual, value) <= 0;
            case "in":
                return inValues(actual);
            case "not in":
                return !inValues(actual);
            case "like":
                return actual != null && likePattern(String.valueOf(value)).matcher(String.valueOf(actual)).matches();
            case "not like":
                return actual == null || !likePattern(String.valueOf(value)).matcher(String.valueOf(actual)).matches();
            case "ftlike":
                return actual != null && String.valueOf(actual).toLowerCase(Locale.ROOT)
                    .contains(String.valueOf(value).replace("%", "").toLowerCase(Locale.ROOT));
            case "is null":
                return isNull(actual);
            case "is not null":
                return !isNull(actual);
            default:
                throw new IllegalArgumentException("unsupported compare type: " + cp);
        }
    }

    /**
     * Whether actual loosely equals a value of the list. Numbers and texts are looked up by key
     * (numbers by their plain decimal form, in both a number and a numeric-text namespace); other
     * values are compared one by one.
     */
    private boolean inValues(Object actual) {
        Set<String> keys = inKeys;
        if (keys == null) {
            keys = new HashSet<>();
            boolean scan = false;
            for (Object item : toList(value)) {
                if (item instanceof Number) {
                    keys.add("N:" + plainNumber(item));
                } else if (item instanceof String) {
                    keys.add("S:" + item);
                    BigDecimal number = toDecimal(item);
                    if (number != null) {
                        keys.add("T:" + number.stripTrailingZeros().toPlainString());
                    }
                } else if (item != null) {
                    scan = true;
                }
            }
            inNeedsScan = scan;
            inKeys = keys;
        }
        if (actual instanceof Number) {
            String number = plainNumber(actual);
            if (keys.contains("N:" + number) || keys.contains("T:" + number)) {
                return true;
            }
        } else if (actual instanceof String) {
            BigDecimal number = toDecimal(actual);
            if (keys.contains("S:" + actual) || number != null && keys.contains("N:" + number.stripTrailingZeros().toPlainString())) {
                return true;
            }
        }
        if (actual instanceof Number || actual instanceof String) {
            if (!inNeedsScan) {
                return false;
            }
        }
        for (Object item : toList(value)) {
            if (looseEquals(actual, item)) {
                return true;
            }
        }
        return false;
    }

    private static String plainNumber(Object number) {
        BigDecimal decimal = toDecimal(number);
        return decimal == null ? String.valueOf(number) : decimal.stripTrailingZeros().toPlainString();
    }

    private static List<Object> toList(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static Pattern likePattern(String like) {
        StringBuilder regex = new StringBuilder();
        for (char c : like.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    private static boolean isNull(Object value) {
        return value == null || value instanceof String && ((String) value).trim().isEmpty();
    }

    /** Equality of stored and filter values: numbers numerically, booleans against 1/0, else as text. */
    public static boolean looseEquals(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = toBoolean(a);
            return x != null && x.equals(toBoolean(b));
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = toDecimal(a);
            BigDecimal y = toDecimal(b);
            return x != null && y != null && x.compareTo(y) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    /** Ordering of two values of the same kind: numbers, dates, else text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = toDecimal(a);
            BigDecimal y = toDecimal(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static BigDecimal toDecimal(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String text = String.valueOf(value).trim();
        return NUMBER.matcher(text).matches() ? new BigDecimal(text) : null;
    }

    private static Boolean toBoolean(Object value) {
        String text = String.valueOf(value).trim();
        if ("true".equalsIgnoreCase(text) || "1".equals(text)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(text) || "0".equals(text) || text.isEmpty()) {
            return Boolean.FALSE;
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        text.append(property).append(' ').append(cp);
        if (!cp.startsWith("is ")) {
            text.append(' ').append(value != null && value.getClass().isArray() ? toList(value) : value);
        }
        for (QFilterNest nest : nests) {
            text.append(' ').append(nest.getOp()).append(" (").append(nest.getFilter()).append(')');
        }
        return text.toString();
    }

    /** One nested condition: the operator joining it ("and"/"or") and its filter. */
    public static class QFilterNest {

        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op == null ? "and" : op.toLowerCase(Locale.ROOT);
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }

        @Override
        public String toString() {
            return op + " (" + filter + ")";
        }
    }
}
