// Stand-in for the host platform's query filter: "=", "!=", "in", "is null", joined left to right by "and" and "or".
// A path into an entry matches when any row matches; basedata compares by id, numbers by value, the rest as text.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Filters are tested in memory against loaded objects by test(), where the platform's QFilter is
 * turned into a database query. A filter's and/or parts are chained strictly left to right, with
 * no precedence of "and" over "or".
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {true, filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {false, filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public boolean test(DynamicObject object) {
        boolean result = values(object, property).stream().anyMatch(this::compare);
        for (Object[] nest : nests) {
            boolean and = (Boolean) nest[0];
            result = and ? result && ((QFilter) nest[1]).test(object) : result || ((QFilter) nest[1]).test(object);
        }
        return result;
    }

    private boolean compare(Object field) {
        switch (cp) {
            case "=":
                return same(field, value);
            case "!=":
            case "<>":
                return !same(field, value);
            case "in":
                return candidates().stream().anyMatch(v -> same(field, v));
            case "is null":
                return field == null || field instanceof Collection && ((Collection<?>) field).isEmpty();
            // Any other compare, such as ">" or "like", throws here, while the platform's QFilter
            // accepts those.
            default:
                throw new IllegalArgumentException("unsupported compare " + cp);
        }
    }

    private Collection<?> candidates() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
    }

    private static boolean same(Object left, Object right) {
        left = left instanceof DynamicObject ? ((DynamicObject) left).getPkValue() : left;
        right = right instanceof DynamicObject ? ((DynamicObject) right).getPkValue() : right;
        if (left == null || right == null) {
            return left == right;
        }
        BigDecimal leftNumber = number(left);
        BigDecimal rightNumber = number(right);
        if (leftNumber != null && rightNumber != null) {
            return leftNumber.compareTo(rightNumber) == 0;
        }
        return left.toString().equals(right.toString());
    }

    private static BigDecimal number(Object value) {
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The values a dotted path reads: into an entry, one per row; into a basedata record, that record's value; a
     * basedata field ends as its id and an entry as its rows.
     */
    public static List<Object> values(DynamicObject object, String path) {
        int dot = path.indexOf('.');
        Object value = object.get(dot < 0 ? path : path.substring(0, dot));
        if (dot < 0) {
            return Collections.singletonList(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        String rest = path.substring(dot + 1);
        List<Object> result = new ArrayList<>();
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).forEach(row -> result.addAll(values(row, rest)));
        } else if (value instanceof DynamicObject) {
            result.addAll(values((DynamicObject) value, rest));
        } else {
            result.add(null);
        }
        return result;
    }
}
