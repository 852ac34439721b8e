// Replacement for the treasury base library's kd.tmc.fbp.common.builder.FormulaGetHandle: evaluates a
// formula (a SQL-like condition or arithmetic: and/or/not, = == != <> > >= < <=, in, like, is null, between,
// + - * /, 'text', numbers, true/false) on one row. Field names (dotted paths allowed) are read from the row,
// through the given field properties. The text is parsed by JSqlParser.
package kd.tmc.fbp.common.builder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDBizException;
import kd.bos.host.Paths;
import kd.bos.host.Values;
import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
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
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;

public class FormulaGetHandle<T> {
    private final ISingleTaskContext context;
    private final String formula;
    private final T defaultValue;

    public FormulaGetHandle(ISingleTaskContext context, String formula, T defaultValue) {
        this.context = context;
        this.formula = formula;
        this.defaultValue = defaultValue;
    }

    /** The formula's value on the row; the default when it comes to nothing. */
    @SuppressWarnings("unchecked")
    public T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject row, Map<String, Object> variables) {
        Expression expression;
        try {
            expression = CCJSqlParserUtil.parseCondExpression(formula.replace("==", "=").replace("&&", " AND ").replace("||", " OR "));
        } catch (JSQLParserException e) {
            String reason = e.getMessage() == null ? e.toString() : e.getMessage().trim().split("\\R")[0];
            throw new KDBizException(String.format("公式[%s]无法解析：%s", formula, reason));
        }
        Object value = new Evaluation(fldProperties, row, variables).eval(expression);
        if (value == null) {
            return defaultValue;
        }
        if (defaultValue instanceof Boolean) {
            return (T) Boolean.valueOf(truth(value));
        }
        return (T) value;
    }

    public ISingleTaskContext getContext() {
        return context;
    }

    private static boolean truth(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return Values.bool(v);
    }

    private final class Evaluation {
        private final Map<String, DynamicProperty> fldProperties;
        private final DynamicObject row;
        private final Map<String, Object> variables;

        Evaluation(Map<String, DynamicProperty> fldProperties, DynamicObject row, Map<String, Object> variables) {
            this.fldProperties = fldProperties;
            this.row = row;
            this.variables = variables;
        }

        Object eval(Expression e) {
            if (e instanceof Parenthesis) {
                return eval(((Parenthesis) e).getExpression());
            }
            if (e instanceof ExpressionList && ((ExpressionList<?>) e).size() == 1) {
                return eval(((ExpressionList<?>) e).get(0));
            }
            if (e instanceof AndExpression) {
                return truth(eval(((AndExpression) e).getLeftExpression())) && truth(eval(((AndExpression) e).getRightExpression()));
            }
            if (e instanceof OrExpression) {
                return truth(eval(((OrExpression) e).getLeftExpression())) || truth(eval(((OrExpression) e).getRightExpression()));
            }
            if (e instanceof NotExpression) {
                return !truth(eval(((NotExpression) e).getExpression()));
            }
            if (e instanceof InExpression) {
                InExpression in = (InExpression) e;
                Object left = eval(in.getLeftExpression());
                boolean found = false;
                Expression right = in.getRightExpression();
                if (right instanceof ExpressionList) {
                    for (Object item : (ExpressionList<?>) right) {
                        found = found || Values.same(left, eval((Expression) item));
                    }
                } else {
                    found = Values.same(left, eval(right));
                }
                return left != null && found != in.isNot();
            }
            if (e instanceof LikeExpression) {
                LikeExpression like = (LikeExpression) e;
                Object left = eval(like.getLeftExpression());
                boolean matches = left != null && Values.text(left).matches(likePattern(Values.text(eval(like.getRightExpression()))));
                return matches != like.isNot();
            }
            if (e instanceof IsNullExpression) {
                Object v = eval(((IsNullExpression) e).getLeftExpression());
                boolean isNull = v == null || Values.text(v).trim().isEmpty() || (v instanceof DynamicObject && Values.decimal(v).signum() == 0);
                return isNull != ((IsNullExpression) e).isNot();
            }
            if (e instanceof Between) {
                Between between = (Between) e;
                Object v = eval(between.getLeftExpression());
                boolean inside = v != null && Values.compare(v, eval(between.getBetweenExpressionStart())) >= 0
                        && Values.compare(v, eval(between.getBetweenExpressionEnd())) <= 0;
                return inside != between.isNot();
            }
            if (e instanceof BinaryExpression) {
                return binary((BinaryExpression) e);
            }
            if (e instanceof Column) {
                return field(((Column) e).getFullyQualifiedName());
            }
            if (e instanceof StringValue) {
                return ((StringValue) e).getValue();
            }
            if (e instanceof LongValue) {
                return ((LongValue) e).getValue();
            }
            if (e instanceof DoubleValue) {
                return BigDecimal.valueOf(((DoubleValue) e).getValue());
            }
            if (e instanceof NullValue) {
                return null;
            }
            if (e instanceof SignedExpression) {
                Object v = eval(((SignedExpression) e).getExpression());
                return ((SignedExpression) e).getSign() == '-' ? Values.decimal(v).negate() : v;
            }
            throw new KDBizException(String.format("公式[%s]中的[%s]不受支持", formula, e));
        }

        private Object binary(BinaryExpression e) {
            Object left = eval(e.getLeftExpression());
            Object right = eval(e.getRightExpression());
            if (e instanceof EqualsTo) {
                return Values.same(left, right);
            }
            if (e instanceof NotEqualsTo) {
                return !Values.same(left, right);
            }
            if (left == null || right == null) {
                return e instanceof GreaterThan || e instanceof GreaterThanEquals || e instanceof MinorThan || e instanceof MinorThanEquals
                        ? Boolean.FALSE : null;
            }
            if (e instanceof GreaterThan) {
                return Values.compare(left, right) > 0;
            }
            if (e instanceof GreaterThanEquals) {
                return Values.compare(left, right) >= 0;
            }
            if (e instanceof MinorThan) {
                return Values.compare(left, right) < 0;
            }
            if (e instanceof MinorThanEquals) {
                return Values.compare(left, right) <= 0;
            }
            if (e instanceof Addition) {
                return Values.decimal(left).add(Values.decimal(right));
            }
            if (e instanceof Subtraction) {
                return Values.decimal(left).subtract(Values.decimal(right));
            }
            if (e instanceof Multiplication) {
                return Values.decimal(left).multiply(Values.decimal(right));
            }
            if (e instanceof Division) {
                return Values.decimal(left).divide(Values.decimal(right), 10, RoundingMode.HALF_UP);
            }
            throw new KDBizException(String.format("公式[%s]中的[%s]不受支持", formula, e));
        }

        /** A field of the row by its name (or the name of its field property); true and false are values. */
        private Object field(String name) {
            if ("true".equalsIgnoreCase(name) || "false".equalsIgnoreCase(name)) {
                return Boolean.valueOf(name);
            }
            if (variables != null && variables.containsKey(name)) {
                return variables.get(name);
            }
            DynamicProperty property = fldProperties == null ? null : fldProperties.get(name);
            String key = property == null ? name : property.getName();
            if (row.containsProperty(key)) {
                return row.get(key);
            }
            if (row.containsProperty(key.replace('.', '_'))) {
                return row.get(key.replace('.', '_'));
            }
            return Paths.first(row, key, null);
        }
    }

    private static String likePattern(String pattern) {
        StringBuilder regex = new StringBuilder("(?s)");
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return regex.toString();
    }
}
