// Part of the host stand-in (kd.bos): runs the raw SQL of kd.bos.db.DB (UPDATE and DELETE) on the stored
// bills. The statement is parsed by JSqlParser. A table stands for the entities listed as table.TABLE in
// the metadata (ENTITY.ENTRY for an entry table); a column is the property with its leading f dropped.
// In a bill table fid is the bill's id; in an entry table fentryid is the row's id and fid its bill's id.
// An unset property reads as the empty value of what it is compared with (0, false, ""), as typed getters do.
package kd.bos.host;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.arithmetic.Addition;
import net.sf.jsqlparser.expression.operators.arithmetic.Division;
import net.sf.jsqlparser.expression.operators.arithmetic.Multiplication;
import net.sf.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;

public final class RawSql {
    private RawSql() {
    }

    /** Runs the statement with its ? bound in order; the count of rows written or removed. */
    public static int run(String sql, Object[] params) {
        Statement statement;
        try {
            statement = CCJSqlParserUtil.parse(sql);
        } catch (JSQLParserException e) {
            throw new IllegalArgumentException("cannot parse SQL: " + sql, e);
        }
        synchronized (Store.class) {
            if (statement instanceof Update) {
                return update((Update) statement, params);
            }
            if (statement instanceof Delete) {
                return delete((Delete) statement, params);
            }
        }
        throw new UnsupportedOperationException("only UPDATE and DELETE run on the store: " + sql);
    }

    private static int update(Update update, Object[] params) {
        int count = 0;
        for (Row row : rows(update.getTable().getName())) {
            if (!matches(update.getWhere(), row, params)) {
                continue;
            }
            Map<String, Object> changes = new LinkedHashMap<>();
            for (UpdateSet set : update.getUpdateSets()) {
                for (int i = 0; i < set.getColumns().size(); i++) {
                    changes.put(name(set.getColumn(i)), eval(set.getValue(i), row, params));
                }
            }
            changes.forEach(row::set);
            count++;
        }
        return count;
    }

    private static int delete(Delete delete, Object[] params) {
        List<Row> gone = new ArrayList<>();
        for (Row row : rows(delete.getTable().getName())) {
            if (matches(delete.getWhere(), row, params)) {
                gone.add(row);
            }
        }
        for (Row row : gone) {
            row.remove();
        }
        return gone.size();
    }

    /** The rows a table name stands for: stored bills, or the entry rows of stored bills. */
    private static List<Row> rows(String table) {
        String name = unquote(table).toLowerCase();
        List<String> entities = Meta.list("table." + name);
        if (entities.isEmpty()) {
            throw new IllegalStateException("table " + name + " is not mapped: add table." + name
                    + "=ENTITY to cdm-metadata.properties");
        }
        List<Row> rows = new ArrayList<>();
        for (String entity : entities) {
            int dot = entity.indexOf('.');
            if (dot < 0) {
                for (DynamicObject bill : Store.rows(entity)) {
                    rows.add(new Row(bill, null, null));
                }
                continue;
            }
            String entry = entity.substring(dot + 1);
            for (DynamicObject bill : Store.rows(entity.substring(0, dot))) {
                Object v = bill.values().get(entry);
                if (v instanceof DynamicObjectCollection) {
                    DynamicObjectCollection entryRows = (DynamicObjectCollection) v;
                    for (DynamicObject entryRow : entryRows) {
                        rows.add(new Row(bill, entryRows, entryRow));
                    }
                }
            }
        }
        return rows;
    }

    private static boolean matches(Expression where, Row row, Object[] params) {
        return where == null || Boolean.TRUE.equals(eval(where, row, params));
    }

    private static Object eval(Expression e, Row row, Object[] params) {
        if (e instanceof Column) {
            return row.get(name((Column) e));
        }
        if (e instanceof JdbcParameter) {
            int index = ((JdbcParameter) e).getIndex();
            if (params == null || index > params.length) {
                throw new IllegalArgumentException("no value for parameter " + index);
            }
            return params[index - 1];
        }
        if (e instanceof LongValue) {
            return ((LongValue) e).getValue();
        }
        if (e instanceof DoubleValue) {
            return new BigDecimal(e.toString());
        }
        if (e instanceof StringValue) {
            return ((StringValue) e).getValue();
        }
        if (e instanceof NullValue) {
            return null;
        }
        if (e instanceof Parenthesis) {
            return eval(((Parenthesis) e).getExpression(), row, params);
        }
        if (e instanceof ExpressionList && ((ExpressionList<?>) e).size() == 1) {
            return eval((Expression) ((ExpressionList<?>) e).get(0), row, params);
        }
        if (e instanceof SignedExpression) {
            Object v = eval(((SignedExpression) e).getExpression(), row, params);
            return ((SignedExpression) e).getSign() == '-' ? Values.decimal(v).negate() : v;
        }
        if (e instanceof NotExpression) {
            return !Boolean.TRUE.equals(eval(((NotExpression) e).getExpression(), row, params));
        }
        if (e instanceof AndExpression) {
            BinaryExpression b = (BinaryExpression) e;
            return matches(b.getLeftExpression(), row, params) && matches(b.getRightExpression(), row, params);
        }
        if (e instanceof OrExpression) {
            BinaryExpression b = (BinaryExpression) e;
            return matches(b.getLeftExpression(), row, params) || matches(b.getRightExpression(), row, params);
        }
        if (e instanceof IsNullExpression) {
            IsNullExpression isNull = (IsNullExpression) e;
            return (eval(isNull.getLeftExpression(), row, params) == null) != isNull.isNot();
        }
        if (e instanceof InExpression) {
            return in((InExpression) e, row, params);
        }
        if (e instanceof BinaryExpression) {
            BinaryExpression b = (BinaryExpression) e;
            return binary(b, eval(b.getLeftExpression(), row, params), eval(b.getRightExpression(), row, params));
        }
        throw new UnsupportedOperationException("SQL expression not supported on the store: " + e);
    }

    private static Object binary(BinaryExpression e, Object left, Object right) {
        Object a = left == null ? empty(right) : left;
        Object b = right == null ? empty(left) : right;
        if (e instanceof Addition) {
            return Values.decimal(a).add(Values.decimal(b));
        }
        if (e instanceof Subtraction) {
            return Values.decimal(a).subtract(Values.decimal(b));
        }
        if (e instanceof Multiplication) {
            return Values.decimal(a).multiply(Values.decimal(b));
        }
        if (e instanceof Division) {
            return Values.decimal(a).divide(Values.decimal(b), MathContext.DECIMAL128);
        }
        if (e instanceof EqualsTo) {
            return Values.same(a, b);
        }
        if (e instanceof NotEqualsTo) {
            return !Values.same(a, b);
        }
        if (a == null || b == null) {
            return false;
        }
        int c = Values.compare(a, b);
        if (e instanceof GreaterThan) {
            return c > 0;
        }
        if (e instanceof GreaterThanEquals) {
            return c >= 0;
        }
        if (e instanceof MinorThan) {
            return c < 0;
        }
        if (e instanceof MinorThanEquals) {
            return c <= 0;
        }
        throw new UnsupportedOperationException("SQL operator not supported on the store: " + e);
    }

    private static boolean in(InExpression e, Row row, Object[] params) {
        Object v = eval(e.getLeftExpression(), row, params);
        boolean found = false;
        Expression right = e.getRightExpression();
        List<?> items = right instanceof ExpressionList ? (ExpressionList<?>) right : java.util.Collections.singletonList(right);
        for (Object item : items) {
            Object other = eval((Expression) item, row, params);
            if (Values.same(v == null ? empty(other) : v, other)) {
                found = true;
                break;
            }
        }
        return found != e.isNot();
    }

    /** What an unset property holds next to a value of this kind. */
    private static Object empty(Object other) {
        if (other instanceof Number) {
            return BigDecimal.ZERO;
        }
        if (other instanceof Boolean) {
            return Boolean.FALSE;
        }
        if (other instanceof String) {
            return "";
        }
        return null;
    }

    private static String name(Column column) {
        return unquote(column.getColumnName()).toLowerCase();
    }

    private static String unquote(String name) {
        return name.replace("\"", "").replace("`", "").replace("[", "").replace("]", "");
    }

    /** A stored bill, or an entry row of it, seen as a table row. */
    private static final class Row {
        private final DynamicObject bill;
        private final DynamicObjectCollection entryRows;
        private final DynamicObject entryRow;

        Row(DynamicObject bill, DynamicObjectCollection entryRows, DynamicObject entryRow) {
            this.bill = bill;
            this.entryRows = entryRows;
            this.entryRow = entryRow;
        }

        private DynamicObject target() {
            return entryRow == null ? bill : entryRow;
        }

        private String property(String column) {
            if (entryRow == null ? "fid".equals(column) : "fentryid".equals(column)) {
                return "id";
            }
            return column.startsWith("f") ? column.substring(1) : column;
        }

        Object get(String column) {
            if (entryRow != null && "fid".equals(column)) {
                return bill.getPkValue();
            }
            String property = property(column);
            return "id".equals(property) ? target().getPkValue() : target().values().get(property);
        }

        void set(String column, Object value) {
            if (entryRow != null && "fid".equals(column)) {
                throw new UnsupportedOperationException("an entry row's fid is its bill's id and is not set by SQL");
            }
            String property = property(column);
            Object old = target().values().get(property);
            if (old instanceof DynamicObject && !(value instanceof DynamicObject)) {
                value = Values.decimal(value).signum() == 0 ? null
                        : new DynamicObject(new DynamicObjectType(((DynamicObject) old).getDataEntityType().getName()), Values.key(value));
            }
            target().set(property, value);
        }

        void remove() {
            if (entryRow == null) {
                Store.delete(bill.getDataEntityType().getName(), bill.getPkValue());
            } else {
                entryRows.removeIf(r -> r == entryRow);
            }
        }
    }
}
