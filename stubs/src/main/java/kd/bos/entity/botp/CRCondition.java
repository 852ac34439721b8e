// Stand-in for the platform's kd.bos.entity.botp.CRCondition: a condition of a rule as stored in JSON,
// {"filterCondition": {"filterRow": [...]}, "expression": "amount >= 1000"}, and its one formula text:
// the filter rows and the expression joined with AND (empty when both are).
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;

public class CRCondition {
    private FilterCondition filterCondition = new FilterCondition();
    private String expression = "";

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition == null ? new FilterCondition() : filterCondition;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression == null ? "" : expression;
    }

    /** The filter rows and the expression as one formula over the entity's fields. */
    public String buildFullFormula(DynamicObjectType entityType) {
        StringBuilder rows = new StringBuilder();
        List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
        for (int i = 0; i < filterRows.size(); i++) {
            SimpleFilterRow row = filterRows.get(i);
            if (row.getFieldName() == null || row.getFieldName().trim().isEmpty()) {
                continue;
            }
            if (rows.length() > 0) {
                String logic = filterRows.get(i - 1).getLogic();
                rows.append("1".equals(logic) || "or".equalsIgnoreCase(logic) ? " OR " : " AND ");
            }
            rows.append(row.getLeftBracket()).append(formula(row)).append(row.getRightBracket());
        }
        String expr = expression.trim();
        if (rows.length() == 0) {
            return expr;
        }
        return expr.isEmpty() ? rows.toString() : "(" + rows + ") AND (" + expr + ")";
    }

    private static String formula(SimpleFilterRow row) {
        String field = row.getFieldName().trim();
        String cp = row.getCompareType() == null ? "=" : row.getCompareType().trim().toLowerCase();
        switch (cp) {
            case "is null":
            case "is not null":
                return field + " " + cp.toUpperCase();
            case "in":
            case "not in":
                List<String> items = new ArrayList<>();
                for (Object v : values(row.getValue())) {
                    items.add(literal(v));
                }
                return field + " " + cp.toUpperCase() + " (" + String.join(", ", items) + ")";
            default:
                List<Object> values = values(row.getValue());
                return field + " " + cp.toUpperCase() + " " + literal(values.isEmpty() ? null : values.get(0));
        }
    }

    /** A value given as one value, a list, or objects holding a "value". */
    private static List<Object> values(Object value) {
        List<Object> out = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object v : (Collection<?>) value) {
                out.addAll(values(v));
            }
        } else if (value instanceof Map) {
            out.add(((Map<?, ?>) value).get("value"));
        } else if (value != null) {
            out.add(value);
        }
        return out;
    }

    private static String literal(Object v) {
        if (v == null) {
            return "NULL";
        }
        if (v instanceof Number) {
            return v.toString();
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }
}
