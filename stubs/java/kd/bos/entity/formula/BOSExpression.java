/*
 * Plain stand-in of the host platform: a condition expression such as
 * "org.number = 'A01' and age >= 18"; its variables are the names it uses (see FormulaEngine).
 */
package kd.bos.entity.formula;

import java.util.Set;

import kd.bos.formula.FormulaEngine;

public class BOSExpression {

    private final String expression;
    private Set<String> vars;
    private boolean error;

    public BOSExpression(String expression) {
        this.expression = expression;
        try {
            vars = FormulaEngine.extractVariables(expression);
        } catch (RuntimeException e) {
            error = true;
        }
    }

    public String getExpression() {
        return expression;
    }

    /** The expression to run with FormulaEngine.execExcelFormula (null when there is none). */
    public Object getExpr() {
        return expression == null || expression.trim().isEmpty() || error ? null : expression;
    }

    public Set<String> getVars() {
        return vars;
    }

    public boolean isError() {
        return error;
    }

    @Override
    public String toString() {
        return expression;
    }
}
