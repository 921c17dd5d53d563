/*
 * Plain stand-in of the host platform: evaluates a default-value expression whose variables are
 * written $path$ and take their values from the map, e.g. $name$ + "-" + $number$ or
 * ($qty$ + 1) * 2. It knows numbers, 'text' or "text" literals, parentheses and + - * /; + joins
 * text when either side is not a number. A faulty expression adds its error to errorMsg and gives
 * null.
 */
package kd.hr.hbp.business.service.function;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Map;

public class FunctionSubPageService {

    // Evaluated by a new Evaluator each time, so one service can serve several threads.
    public Object preExecuteExpr(String expr, Map<String, Object> vars, StringBuilder errorMsg, String executor) {
        try {
            return new Evaluator(expr, vars).evaluate();
        } catch (RuntimeException e) {
            errorMsg.append(e.getMessage());
            return null;
        }
    }

    private static final class Evaluator {

        private final String expr;
        private final Map<String, Object> vars;
        private int pos;

        Evaluator(String expr, Map<String, Object> vars) {
            this.expr = expr;
            this.vars = vars;
        }

        Object evaluate() {
            Object value = sum();
            skipSpaces();
            if (pos < expr.length()) {
                throw new IllegalArgumentException("unexpected '" + expr.charAt(pos) + "' at " + pos);
            }
            return value;
        }

        private Object sum() {
            Object left = product();
            for (char op = peek(); op == '+' || op == '-'; op = peek()) {
                pos++;
                Object right = product();
                if (op == '+' && !(isNumber(left) && isNumber(right))) {
                    left = (left == null ? "" : String.valueOf(left)) + (right == null ? "" : String.valueOf(right));
                } else {
                    left = op == '+' ? number(left).add(number(right)) : number(left).subtract(number(right));
                }
            }
            return left;
        }

        private Object product() {
            Object left = factor();
            for (char op = peek(); op == '*' || op == '/'; op = peek()) {
                pos++;
                BigDecimal right = number(factor());
                left = op == '*' ? number(left).multiply(right) : number(left).divide(right, MathContext.DECIMAL64);
            }
            return left;
        }

        private Object factor() {
            char c = peek();
            if (c == '-') {
                pos++;
                return number(factor()).negate();
            }
            if (c == '(') {
                pos++;
                Object value = sum();
                expect(')');
                return value;
            }
            if (c == '$') {
                int end = expr.indexOf('$', pos + 1);
                if (end < 0) {
                    throw new IllegalArgumentException("unclosed variable at " + pos);
                }
                String name = expr.substring(pos + 1, end);
                if (!vars.containsKey(name)) {
                    throw new IllegalArgumentException("no value for variable " + name);
                }
                pos = end + 1;
                return vars.get(name);
            }
            if (c == '\'' || c == '"') {
                int end = expr.indexOf(c, pos + 1);
                if (end < 0) {
                    throw new IllegalArgumentException("unclosed text at " + pos);
                }
                String text = expr.substring(pos + 1, end);
                pos = end + 1;
                return text;
            }
            int start = pos;
            while (pos < expr.length() && (Character.isDigit(expr.charAt(pos)) || expr.charAt(pos) == '.')) {
                pos++;
            }
            if (start == pos) {
                throw new IllegalArgumentException(pos < expr.length() ? "unexpected '" + c + "' at " + pos
                    : "unexpected end of expression");
            }
            return new BigDecimal(expr.substring(start, pos));
        }

        private void expect(char c) {
            if (peek() != c) {
                throw new IllegalArgumentException("'" + c + "' expected at " + pos);
            }
            pos++;
        }

        // The next non-space character (0 at the end), without consuming it.
        private char peek() {
            skipSpaces();
            return pos < expr.length() ? expr.charAt(pos) : 0;
        }

        private void skipSpaces() {
            while (pos < expr.length() && Character.isWhitespace(expr.charAt(pos))) {
                pos++;
            }
        }

        private static boolean isNumber(Object value) {
            return value instanceof Number;
        }

        private static BigDecimal number(Object value) {
            if (value instanceof BigDecimal) {
                return (BigDecimal) value;
            }
            if (value == null) {
                throw new IllegalArgumentException("no value for a number");
            }
            try {
                return new BigDecimal(String.valueOf(value).trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("not a number: " + value);
            }
        }
    }
}
