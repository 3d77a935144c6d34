/** Stand-in for the maker's banking library: the query expressions and stored comparator indexes the filters share. */
package de.businesslogics.banking.database.vo;

import io.ebean.Expr;
import io.ebean.Expression;

final class FilterExpressions {

    private FilterExpressions() {
    }

    static Expression textExpr(String property, String value, FilterComparator.Text comparator) {
        String v = value.trim();
        if (comparator == null) {
            comparator = FilterComparator.Text.CONTAINS;
        }
        switch (comparator) {
            case STARTS_WITH:
                return Expr.istartsWith(property, v);
            case ENDS_WITH:
                return Expr.iendsWith(property, v);
            case CONTAINS_NOT:
                return Expr.or(Expr.isNull(property), Expr.not(Expr.icontains(property, v)));
            default:
                return Expr.icontains(property, v);
        }
    }

    static Expression rangeExpr(String property, Object from, Object to, Enum<?> comparator) {
        String c = comparator == null ? "BETWEEN" : comparator.name();
        if ("GREATER".equals(c) && from != null) {
            return Expr.ge(property, from);
        }
        if ("LESS".equals(c) && (to != null || from != null)) {
            return Expr.le(property, to != null ? to : from);
        }
        if (from != null && to != null) {
            return Expr.between(property, from, to);
        }
        if (from != null) {
            return Expr.ge(property, from);
        }
        return to != null ? Expr.le(property, to) : null;
    }

    static Expression and(Expression a, Expression b) {
        return a == null ? b : b == null ? a : Expr.and(a, b);
    }

    /** The constant at a stored index, or null for none or an index out of range. */
    static <E extends Enum<E>> E byIndex(E[] values, Integer index) {
        return index == null || index < 0 || index >= values.length ? null : values[index];
    }
}
