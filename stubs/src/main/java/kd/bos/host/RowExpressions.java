// Part of the host stand-in (kd.bos): the one evaluator of SQL-like expressions, for kd.bos.algo.DataSet (select
// lists, filters, added and updated fields), the raw SQL of kd.bos.db.DB (RawSql) and FormulaGetHandle formulas.
// JSqlParser parses them; this class evaluates the tree on one row, the Scope giving names and ? parameters.
// Supported: literals, names (dotted paths too), ?, + - * / %, ||, comparisons, and/or/not, in, is null, like,
// between, case when, and the functions concat, contains and DATEDIF. A null operand of arithmetic counts as
// zero when the other one is present. Columns are never null in the platform's database, so a null compares
// as the empty value of the other side (0, false, ''); is null also holds for blank text and a reference
// without id.
package kd.bos.host;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.WhenClause;
import net.sf.jsqlparser.expression.operators.arithmetic.Addition;
import net.sf.jsqlparser.expression.operators.arithmetic.Concat;
import net.sf.jsqlparser.expression.operators.arithmetic.Division;
import net.sf.jsqlparser.expression.operators.arithmetic.Modulo;
import net.sf.jsqlparser.expression.operators.arithmetic.Multiplication;
import net.sf.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.ComparisonOperator;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;

public final class RowExpressions {
    /** Where the names of an expression get their values (a row's fields, then parameters). */
    public interface Scope {
        /** The value of the name, or of the JDBC parameter ?n for "?n"; IllegalArgumentException when unknown. */
        Object get(String name);
    }

    /** One item of a select list: the expression and the name of the column it makes. */
    public static final class Item {
        public final Expression expr;
        public final String name;

        Item(Expression expr, String name) {
            this.expr = expr;
            this.name = name;
        }
    }

    /** Words left as they are; every other name not followed by "(" is quoted, so no field name is a keyword. */
    private static final Set<String> WORDS = new HashSet<>(Arrays.asList("and", "or", "not", "in", "is", "null",
            "case", "when", "then", "else", "end", "like", "between", "as", "true", "false"));
    private static final Map<String, Expression> EXPRESSIONS = new HashMap<>();
    private static final Map<String, List<Item>> SELECTS = new HashMap<>();

    private RowExpressions() {
    }

    public static synchronized Expression parse(String text) {
        Expression e = EXPRESSIONS.get(text);
        if (e == null) {
            try {
                e = CCJSqlParserUtil.parseExpression(quote(text));
            } catch (JSQLParserException ex) {
                throw new IllegalArgumentException("cannot parse expression: " + text, ex);
            }
            EXPRESSIONS.put(text, e);
        }
        return e;
    }

    /** The items of a select list such as "a, b.c as d, case when x = 1 then 'y' else 'z' end e". */
    public static synchronized List<Item> selectList(String text) {
        List<Item> items = SELECTS.get(text);
        if (items == null) {
            items = new ArrayList<>();
            if (text.trim().isEmpty()) {
                return items;
            }
            try {
                PlainSelect select = (PlainSelect) CCJSqlParserUtil.parse("SELECT " + quote(text));
                for (SelectItem<?> item : select.getSelectItems()) {
                    Expression e = item.getExpression();
                    String name = item.getAlias() != null ? unquote(item.getAlias().getName())
                            : e instanceof Column ? name((Column) e) : e.toString();
                    items.add(new Item(e, name));
                }
            } catch (JSQLParserException | ClassCastException ex) {
                throw new IllegalArgumentException("cannot parse select list: " + text, ex);
            }
            items = Collections.unmodifiableList(items);
            SELECTS.put(text, items);
        }
        return items;
    }

    /** The field name a column stands for (backquotes removed); unquoted true/false are literals, not fields. */
    public static String name(Column c) {
        return unquote(c.getFullyQualifiedName());
    }

    /** Adds the field names the expression reads to the set. */
    public static void columns(Expression e, final Collection<String> out) {
        e.accept(new ExpressionVisitorAdapter() {
            @Override
            public void visit(Column column) {
                if (!isLiteral(column)) {
                    out.add(name(column));
                }
            }
        });
    }

    public static boolean test(Expression e, Scope scope) {
        Object v = eval(e, scope);
        return v != null && Values.bool(v);
    }

    public static Object eval(Expression e, Scope s) {
        if (e instanceof Column) {
            Column c = (Column) e;
            return isLiteral(c) ? Boolean.valueOf(c.getFullyQualifiedName()) : s.get(name(c));
        }
        if (e instanceof StringValue) {
            return ((StringValue) e).getValue().replace("''", "'");
        }
        if (e instanceof LongValue) {
            return ((LongValue) e).getValue();
        }
        if (e instanceof DoubleValue) {
            return new BigDecimal(e.toString());
        }
        if (e instanceof NullValue) {
            return null;
        }
        if (e instanceof JdbcParameter) {
            return s.get("?" + ((JdbcParameter) e).getIndex());
        }
        if (e instanceof Parenthesis) {
            return eval(((Parenthesis) e).getExpression(), s);
        }
        if (e instanceof ExpressionList && ((ExpressionList<?>) e).size() == 1) {
            return eval(((ExpressionList<?>) e).get(0), s);
        }
        if (e instanceof SignedExpression) {
            Object v = eval(((SignedExpression) e).getExpression(), s);
            return ((SignedExpression) e).getSign() == '-' ? arithmetic(0L, v, '-') : v;
        }
        if (e instanceof AndExpression) {
            return test(((AndExpression) e).getLeftExpression(), s) && test(((AndExpression) e).getRightExpression(), s);
        }
        if (e instanceof OrExpression) {
            return test(((OrExpression) e).getLeftExpression(), s) || test(((OrExpression) e).getRightExpression(), s);
        }
        if (e instanceof NotExpression) {
            // A null operand counts as false here, so NOT of a null column or parameter gives
            // true, whereas SQL's three-valued logic keeps NOT of an unknown value unknown.
            return !test(((NotExpression) e).getExpression(), s);
        }
        if (e instanceof IsNullExpression) {
            IsNullExpression n = (IsNullExpression) e;
            Object v = eval(n.getLeftExpression(), s);
            boolean empty = Values.text(v).trim().isEmpty() || v instanceof DynamicObject && Values.decimal(v).signum() == 0;
            return empty != n.isNot();
        }
        if (e instanceof InExpression) {
            return in((InExpression) e, s);
        }
        if (e instanceof Between) {
            Between b = (Between) e;
            Object v = eval(b.getLeftExpression(), s);
            boolean inside = compare(v, eval(b.getBetweenExpressionStart(), s), ">=")
                    && compare(v, eval(b.getBetweenExpressionEnd(), s), "<=");
            return inside != b.isNot();
        }
        if (e instanceof LikeExpression) {
            LikeExpression l = (LikeExpression) e;
            // An ESCAPE clause is not read here, so % and _ in the pattern always act as
            // wildcards, whereas SQL lets an ESCAPE character mark them as plain characters.
            return like(Values.text(eval(l.getLeftExpression(), s)), Values.text(eval(l.getRightExpression(), s))) != l.isNot();
        }
        if (e instanceof ComparisonOperator) {
            ComparisonOperator c = (ComparisonOperator) e;
            return compare(eval(c.getLeftExpression(), s), eval(c.getRightExpression(), s), c.getStringExpression());
        }
        if (e instanceof Concat) {
            Concat c = (Concat) e;
            return Values.text(eval(c.getLeftExpression(), s)) + Values.text(eval(c.getRightExpression(), s));
        }
        if (e instanceof Addition || e instanceof Subtraction || e instanceof Multiplication
                || e instanceof Division || e instanceof Modulo) {
            BinaryExpression b = (BinaryExpression) e;
            return arithmetic(eval(b.getLeftExpression(), s), eval(b.getRightExpression(), s), b.getStringExpression().charAt(0));
        }
        if (e instanceof CaseExpression) {
            return caseWhen((CaseExpression) e, s);
        }
        if (e instanceof Function) {
            return function((Function) e, s);
        }
        throw new IllegalArgumentException("unsupported expression: " + e);
    }

    private static boolean in(InExpression e, Scope s) {
        Object v = eval(e.getLeftExpression(), s);
        boolean found = false;
        Expression right = e.getRightExpression();
        List<?> list = right instanceof ExpressionList ? (ExpressionList<?>) right : Collections.singletonList(right);
        for (Object item : list) {
            if (compare(v, eval((Expression) item, s), "=")) {
                found = true;
                break;
            }
        }
        return found != e.isNot();
    }

    private static boolean compare(Object a, Object b, String op) {
        a = a == null ? empty(b) : a;
        b = b == null ? empty(a) : b;
        if ((a == null) != (b == null)) {
            return false;
        }
        switch (op) {
            case "=":
                return Values.same(a, b);
            case "!=":
            case "<>":
                return !Values.same(a, b);
            case ">":
                return Values.compare(a, b) > 0;
            case ">=":
                return Values.compare(a, b) >= 0;
            case "<":
                return Values.compare(a, b) < 0;
            case "<=":
                return Values.compare(a, b) <= 0;
            default:
                throw new IllegalArgumentException("unsupported comparison: " + op);
        }
    }

    /** What a null stands for next to a value of this kind. */
    private static Object empty(Object other) {
        return other instanceof Number ? (Object) 0L : other instanceof Boolean ? Boolean.FALSE : other instanceof String ? "" : null;
    }

    private static Object arithmetic(Object a, Object b, char op) {
        if (a == null && b == null) {
            return null;
        }
        boolean integral = (a == null || a instanceof Long || a instanceof Integer)
                && (b == null || b instanceof Long || b instanceof Integer);
        if (integral && op != '/') {
            long x = a == null ? 0 : ((Number) a).longValue();
            long y = b == null ? 0 : ((Number) b).longValue();
            switch (op) {
                case '+':
                    return x + y;
                case '-':
                    return x - y;
                case '*':
                    // Long addition, subtraction and multiplication wrap silently on overflow
                    // here, whereas standard SQL raises an error when a result leaves the numeric
                    // range.
                    return x * y;
                default:
                    // An integer modulo by zero gives null here instead of the division-by-zero
                    // error that standard SQL raises.
                    return y == 0 ? null : x % y;
            }
        }
        BigDecimal x = Values.decimal(a);
        BigDecimal y = Values.decimal(b);
        switch (op) {
            case '+':
                return x.add(y);
            case '-':
                return x.subtract(y);
            case '*':
                return x.multiply(y);
            case '%':
                return y.signum() == 0 ? null : x.remainder(y);
            default:
                // A division or decimal modulo by zero also gives null rather than the
                // division-by-zero error of standard SQL.
                if (y.signum() == 0) {
                    return null;
                }
                try {
                    return x.divide(y);
                } catch (ArithmeticException inexact) {
                    return x.divide(y, Math.max(10, x.scale()), RoundingMode.HALF_UP);
                }
        }
    }

    private static Object caseWhen(CaseExpression c, Scope s) {
        Object switchValue = c.getSwitchExpression() == null ? null : eval(c.getSwitchExpression(), s);
        for (WhenClause w : c.getWhenClauses()) {
            boolean hit = c.getSwitchExpression() == null ? test(w.getWhenExpression(), s)
                    : compare(switchValue, eval(w.getWhenExpression(), s), "=");
            if (hit) {
                return eval(w.getThenExpression(), s);
            }
        }
        return c.getElseExpression() == null ? null : eval(c.getElseExpression(), s);
    }

    private static Object function(Function f, Scope s) {
        List<Object> args = new ArrayList<>();
        if (f.getParameters() != null) {
            for (Object p : f.getParameters()) {
                args.add(eval((Expression) p, s));
            }
        }
        String name = f.getName().toLowerCase();
        if ("concat".equals(name)) {
            StringBuilder text = new StringBuilder();
            for (Object a : args) {
                text.append(Values.text(a));
            }
            return text.toString();
        }
        if ("contains".equals(name) && args.size() == 2) {
            return args.get(0) != null && Values.text(args.get(0)).contains(Values.text(args.get(1)));
        }
        if ("datedif".equals(name) && args.size() == 3) {
            return dateDif(Values.date(args.get(0)), Values.date(args.get(1)), Values.text(args.get(2)));
        }
        throw new IllegalArgumentException("unsupported function: " + f);
    }

    /** Whole days (D), months (M) or years (Y) from start to end. */
    private static Object dateDif(Date start, Date end, String unit) {
        if (start == null || end == null) {
            return null;
        }
        LocalDate from = start.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate to = end.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        String u = unit.trim().toUpperCase();
        ChronoUnit chrono = "Y".equals(u) ? ChronoUnit.YEARS : "M".equals(u) ? ChronoUnit.MONTHS : ChronoUnit.DAYS;
        return chrono.between(from, to);
    }

    private static boolean like(String value, String pattern) {
        StringBuilder regex = new StringBuilder("(?s)");
        for (char ch : pattern.toCharArray()) {
            if (ch == '%') {
                regex.append(".*");
            } else if (ch == '_') {
                regex.append('.');
            } else {
                regex.append(java.util.regex.Pattern.quote(String.valueOf(ch)));
            }
        }
        return value.matches(regex.toString());
    }

    private static boolean isLiteral(Column c) {
        String raw = c.getFullyQualifiedName();
        return "true".equalsIgnoreCase(raw) || "false".equalsIgnoreCase(raw);
    }

    private static String unquote(String name) {
        return name.replace("`", "").trim();
    }

    /**
     * Puts field names in backquotes (they may be SQL keywords: use, level, empty) and turns double-quoted
     * texts into single-quoted string literals, the way the platform's expressions read them.
     */
    static String quote(String text) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (c == '\'') {
                int end = i + 1;
                while (end < n && !(text.charAt(end) == '\'' && (end + 1 >= n || text.charAt(end + 1) != '\''))) {
                    end += text.charAt(end) == '\'' ? 2 : 1;
                }
                out.append(text, i, Math.min(end + 1, n));
                i = end + 1;
            } else if (c == '`') {
                int end = text.indexOf('`', i + 1);
                end = end < 0 ? n : end;
                out.append(text, i, Math.min(end + 1, n));
                i = end + 1;
            } else if (c == '"') {
                int end = text.indexOf('"', i + 1);
                end = end < 0 ? n : end;
                out.append('\'').append(text.substring(i + 1, end).replace("'", "''")).append('\'');
                i = end + 1;
            } else if (Character.isDigit(c)) {
                int end = i;
                while (end < n && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '.')) {
                    end++;
                }
                out.append(text, i, end);
                i = end;
            } else if (Character.isLetter(c) || c == '_') {
                int end = i;
                while (end < n && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_' || text.charAt(end) == '.')) {
                    end++;
                }
                String word = text.substring(i, end);
                int next = end;
                while (next < n && Character.isWhitespace(text.charAt(next))) {
                    next++;
                }
                boolean function = next < n && text.charAt(next) == '(';
                if (WORDS.contains(word.toLowerCase()) || function) {
                    out.append(word);
                } else {
                    out.append('`').append(word).append('`');
                }
                i = end;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }
}
