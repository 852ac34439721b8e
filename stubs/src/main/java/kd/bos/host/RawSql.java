// Part of the host stand-in (kd.bos): runs the raw SQL of kd.bos.db.DB (UPDATE and DELETE) on the stored
// bills. The statement is parsed by JSqlParser, its WHERE and SET values evaluated by RowExpressions with the
// ? bound in order. A table stands for the entities listed as table.TABLE in the metadata (ENTITY.ENTRY for
// an entry table); a column is the property with its leading f dropped. In a bill table fid is the bill's id;
// in an entry table fentryid is the row's id and fid its bill's id. An unset property reads as the empty value
// of what it is compared with (0, false, ""), as typed getters do; SET values are all read before any is set.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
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
            RowExpressions.Scope scope = scope(row, params);
            if (update.getWhere() != null && !RowExpressions.test(update.getWhere(), scope)) {
                continue;
            }
            Map<String, Object> changes = new LinkedHashMap<>();
            for (UpdateSet set : update.getUpdateSets()) {
                for (int i = 0; i < set.getColumns().size(); i++) {
                    changes.put(column(set.getColumn(i).getColumnName()), RowExpressions.eval(set.getValue(i), scope));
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
            if (delete.getWhere() == null || RowExpressions.test(delete.getWhere(), scope(row, params))) {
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

    /** Columns read from the row, "?n" the n-th parameter. */
    private static RowExpressions.Scope scope(Row row, Object[] params) {
        return name -> {
            if (!name.startsWith("?")) {
                return row.get(column(name));
            }
            int index = Integer.parseInt(name.substring(1));
            if (params == null || index > params.length) {
                throw new IllegalArgumentException("no value for parameter " + index);
            }
            return params[index - 1];
        };
    }

    /** The column a (possibly table-qualified, quoted) name stands for. */
    private static String column(String name) {
        return unquote(name.substring(name.lastIndexOf('.') + 1)).toLowerCase();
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
