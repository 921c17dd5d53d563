/*
 * Plain stand-in of the host platform: evaluates a condition expression against variable values.
 * Supported: names (dotted allowed), numbers, 'text' or "text", true/false/null, comparisons
 * = == != <> < <= > >=, and/&&, or/||, not/!, and parentheses. Numbers compare by value, other
 * values by their text.
 */
package kd.bos.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormulaEngine {

    private static final Pattern TOKEN = Pattern.compile(
        "\\s*('[^']*'|\"[^\"]*\"|\\d+(\\.\\d+)?|[A-Za-z_$][\\w.$]*|==|!=|<>|<=|>=|&&|\\|\\||[=<>!()])");
    private static final Set<String> KEYWORDS = new LinkedHashSet<>(Arrays.asList("and", "or", "not", "true", "false", "null"));

    private final List<String> tokens;
    private final Map<String, Object> vars;
    private int pos;

    private FormulaEngine(String expr, Map<String, Object> vars) {
        this.tokens = tokenize(expr);
        this.vars = vars;
    }

    public static Object execExcelFormula(Object expr, Map<String, Object> vars) {
        FormulaEngine engine = new FormulaEngine(String.valueOf(expr), vars);
        Object result = engine.or();
        if (engine.pos != engine.tokens.size()) {
            throw new IllegalArgumentException("unexpected " + engine.tokens.get(engine.pos) + " in " + expr);
        }
        return result;
    }

    /** The variable names an expression uses. */
    public static Set<String> extractVariables(String expr) {
        Set<String> names = new LinkedHashSet<>();
        for (String token : tokenize(expr == null ? "" : expr)) {
            if (Character.isLetter(token.charAt(0)) || token.charAt(0) == '_' || token.charAt(0) == '$') {
                if (!KEYWORDS.contains(token.toLowerCase())) {
                    names.add(token);
                }
            }
        }
        return names;
    }

    private static List<String> tokenize(String expr) {
        List<String> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(expr);
        int end = 0;
        while (matcher.lookingAt()) {
            tokens.add(matcher.group(1));
            end = matcher.end();
            matcher.region(end, expr.length());
        }
        if (!expr.substring(end).trim().isEmpty()) {
            throw new IllegalArgumentException("cannot read expression: " + expr);
        }
        return tokens;
    }

    private boolean accept(String... options) {
        if (pos < tokens.size()) {
            for (String option : options) {
                if (option.equalsIgnoreCase(tokens.get(pos))) {
                    pos++;
                    return true;
                }
            }
        }
        return false;
    }

    private Object or() {
        Object left = and();
        while (accept("or", "||")) {
            Object right = and();
            left = truth(left) || truth(right);
        }
        return left;
    }

    private Object and() {
        Object left = not();
        while (accept("and", "&&")) {
            Object right = not();
            left = truth(left) && truth(right);
        }
        return left;
    }

    private Object not() {
        if (accept("not", "!")) {
            return !truth(not());
        }
        Object left = primary();
        if (pos < tokens.size() && Arrays.asList("=", "==", "!=", "<>", "<", "<=", ">", ">=").contains(tokens.get(pos))) {
            String op = tokens.get(pos++);
            return compare(left, op, primary());
        }
        return left;
    }

    private Object primary() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("incomplete expression");
        }
        String token = tokens.get(pos++);
        if ("(".equals(token)) {
            Object value = or();
            if (!accept(")")) {
                throw new IllegalArgumentException("missing )");
            }
            return value;
        } else if (token.startsWith("'") || token.startsWith("\"")) {
            return token.substring(1, token.length() - 1);
        } else if (Character.isDigit(token.charAt(0))) {
            return new BigDecimal(token);
        } else if ("true".equalsIgnoreCase(token) || "false".equalsIgnoreCase(token)) {
            return Boolean.valueOf(token.toLowerCase());
        } else if ("null".equalsIgnoreCase(token)) {
            return null;
        }
        return vars == null ? null : vars.get(token);
    }

    private static boolean truth(Object value) {
        return value instanceof Boolean ? (Boolean) value : value != null;
    }

    private static boolean compare(Object left, String op, Object right) {
        int cmp;
        if (left == null || right == null) {
            cmp = left == right ? 0 : 1;
            if (!"=".equals(op) && !"==".equals(op) && !"!=".equals(op) && !"<>".equals(op)) {
                return false;
            }
        } else if (isNumber(left) && isNumber(right)) {
            cmp = new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
        } else {
            cmp = left.toString().compareTo(right.toString());
        }
        switch (op) {
            case "<": return cmp < 0;
            case "<=": return cmp <= 0;
            case ">": return cmp > 0;
            case ">=": return cmp >= 0;
            case "!=":
            case "<>": return cmp != 0;
            default: return cmp == 0;
        }
    }

    private static boolean isNumber(Object value) {
        return value instanceof Number || value.toString().matches("-?\\d+(\\.\\d+)?");
    }
}
