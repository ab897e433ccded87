/*
 * Recursive-descent parser that computes a formula's value in one pass over the text. parseSum
 * handles + and -, parseProduct handles * and /, and parseFactor handles signs, parentheses,
 * variables and numbers; each calls the next lower level, so * binds tighter than +. All levels
 * share the expression and position fields, which evaluate resets, so one instance parses one
 * formula at a time. Variables must be set with setVariable before evaluate reads them.
 */
package app.core.stats;

import java.util.HashMap;
import java.util.Map;

/**
 * Evaluates the arithmetic formulas of the value widgets: numbers, named variables, + - * /,
 * unary signs and parentheses, with the usual precedence. Division by zero follows double
 * arithmetic (Infinity or NaN).
 */
public class Evaluator {

    /**
     * Values looked up by name. parseFactor treats a name mapped to null as unknown.
     */
    private final Map<String, Double> variables = new HashMap<String, Double>();
    private String expression;
    /**
     * Index of the next unread character; every parse step advances it past what it consumed.
     */
    private int position;

    public void setVariable(String name, Double value) {
        variables.put(name, value);
    }

    /**
     * Throws IllegalArgumentException for a malformed formula or a variable that was never set.
     */
    public double evaluate(String expression) {
        this.expression = expression;
        this.position = 0;
        double value = parseSum();
        skipSpaces();
        // Anything left after a full sum is rejected, not ignored: the ')' in "2)" or the '^' in
        // "2^3" both throw.
        if (position < expression.length()) {
            throw new IllegalArgumentException("Unexpected '" + expression.charAt(position) + "' at " + position + " in " + expression);
        }
        return value;
    }

    private double parseSum() {
        double value = parseProduct();
        // Works left to right, so "8-3-2" is (8-3)-2 = 3.
        while (true) {
            if (accept('+')) {
                value += parseProduct();
            } else if (accept('-')) {
                value -= parseProduct();
            } else {
                return value;
            }
        }
    }

    private double parseProduct() {
        double value = parseFactor();
        while (true) {
            if (accept('*')) {
                value *= parseFactor();
            } else if (accept('/')) {
                value /= parseFactor();
            } else {
                return value;
            }
        }
    }

    private double parseFactor() {
        // A sign here binds tighter than * and /. "-2*3" reads -2 and then multiplies, giving -6;
        // "--2" recurses twice and gives 2.
        if (accept('-')) {
            return -parseFactor();
        }
        if (accept('+')) {
            return parseFactor();
        }
        if (accept('(')) {
            double value = parseSum();
            if (!accept(')')) {
                throw new IllegalArgumentException("Missing ')' in " + expression);
            }
            return value;
        }
        skipSpaces();
        int start = position;
        // A name starts with a letter and runs on over letters and digits, so "soc2" is one
        // variable.
        if (position < expression.length() && Character.isLetter(expression.charAt(position))) {
            while (position < expression.length() && Character.isLetterOrDigit(expression.charAt(position))) {
                position++;
            }
            String name = expression.substring(start, position);
            Double value = variables.get(name);
            if (value == null) {
                throw new IllegalArgumentException("Unknown variable " + name + " in " + expression);
            }
            return value;
        }
        // Digits and dots are taken as they come. A text like "1.2.3" reaches Double.parseDouble,
        // and its NumberFormatException is an IllegalArgumentException.
        while (position < expression.length() && (Character.isDigit(expression.charAt(position)) || expression.charAt(position) == '.')) {
            position++;
        }
        // An exponent, as Double.toString writes small and large factors ("1.0E-4").
        if (position > start && position < expression.length() && (expression.charAt(position) == 'E' || expression.charAt(position) == 'e')) {
            position++;
            if (position < expression.length() && (expression.charAt(position) == '-' || expression.charAt(position) == '+')) {
                position++;
            }
            while (position < expression.length() && Character.isDigit(expression.charAt(position))) {
                position++;
            }
        }
        // Nothing consumed means no operand, as with "*3" or a trailing "2*".
        if (position == start) {
            throw new IllegalArgumentException("Number expected at " + start + " in " + expression);
        }
        return Double.parseDouble(expression.substring(start, position));
    }

    /**
     * Skips spaces first, so operators may have spaces around them; only ' ' counts, not tabs.
     */
    private boolean accept(char c) {
        skipSpaces();
        if (position < expression.length() && expression.charAt(position) == c) {
            position++;
            return true;
        }
        return false;
    }

    private void skipSpaces() {
        while (position < expression.length() && expression.charAt(position) == ' ') {
            position++;
        }
    }
}
