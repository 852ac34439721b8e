// Stand-in for the platform's kd.bos.form.plugin.impt.BatchImportPlugin: the batch import of a file's rows into an
// entity, and the base class of the import plug-ins. The rows go in batches of getBatchImportSize(); each batch passes
// beforeSave (where a plug-in checks, completes or drops rows and logs those that fail), then save: every row left
// becomes a bill and the bills are saved through the entity's save operation, whose errors are logged against their
// rows. A row becomes a new bill holding the entity's default values, or, with importtype override / overridenew, the
// stored bill its KeyFields find, updated. Its base data fields are found by number (or by the other properties the
// row gives, e.g. name) in the entity the metadata names for them (basedata.ENTITY.FIELD; itemclass.ENTITY.FIELD names
// the field holding the entity); whole numbers are Long, other numbers BigDecimal, "yyyy-MM-dd" texts dates,
// {"zh_CN": ...} a multi-language text, an array of rows an entry.
package kd.bos.form.plugin.impt;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.host.Meta;
import kd.bos.host.Operations;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class BatchImportPlugin {
    /** Rows saved together when a plug-in does not say otherwise. */
    private static final int DEFAULT_BATCH_SIZE = 1000;
    private static final String SAVE = "save";

    protected ImportContext ctx;

    /** Imports the rows into the context's entity, as the platform's batch import does; returns the import's log. */
    public final ImportLogger importData(ImportContext context, List<ImportBillData> rows) {
        this.ctx = context;
        ImportLogger logger = new ImportLogger();
        int size = Math.max(1, getBatchImportSize());
        for (int from = 0; from < rows.size(); from += size) {
            List<ImportBillData> batch = new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + size)));
            beforeSave(batch, logger);
            save(batch, logger);
        }
        return logger;
    }

    /** How many rows are saved in one save operation. */
    protected int getBatchImportSize() {
        return DEFAULT_BATCH_SIZE;
    }

    /** Called with each batch before it is saved; the rows left in the list (and not failed) are saved. */
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /** Makes the bills of the rows and saves them through the entity's save operation, logging each row's result. */
    protected void save(List<ImportBillData> billdatas, ImportLogger logger) {
        String entity = ctx.getEntityNumber();
        List<ImportBillData> rows = new ArrayList<>();
        List<DynamicObject> bills = new ArrayList<>();
        for (ImportBillData row : billdatas) {
            if (logger.isFailed(row.getStartIndex())) {
                continue;
            }
            try {
                bills.add(toBill(entity, row.getData()));
                rows.add(row);
            } catch (KDBizException e) {
                logger.log(row.getStartIndex(), e.getMessage()).fail();
            }
        }
        if (bills.isEmpty()) {
            return;
        }
        OperationResult result = OperationServiceHelper.executeOperate(SAVE, entity, bills.toArray(), OperateOption.create());
        // the import reports its own save; the host's list of operations run is for those the plug-ins run
        Operations.RUN.remove(Operations.RUN.size() - 1);
        Set<Object> saved = new HashSet<>();
        for (Object id : result.getSuccessPkIds() == null ? new ArrayList<>() : result.getSuccessPkIds()) {
            saved.add(Values.key(id));
        }
        Set<Integer> refused = new HashSet<>();
        List<String> general = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            OperateErrorInfo error = info instanceof OperateErrorInfo ? (OperateErrorInfo) info : null;
            int index = error == null ? -1 : error.getDataEntityIndex();
            if (index >= 0 && index < rows.size()) {
                logger.log(rows.get(index).getStartIndex(), info.getMessage());
                if (error.getLevel() != ErrorLevel.Warning) {
                    logger.fail();
                    refused.add(index);
                }
            } else {
                general.add(info.getMessage());
            }
        }
        for (int i = 0; i < rows.size(); i++) {
            int rowIndex = rows.get(i).getStartIndex();
            boolean ok = !refused.contains(i) && saved.contains(Values.key(bills.get(i).getPkValue()));
            for (String message : general) {
                logger.log(rowIndex, message);
            }
            if (ok) {
                logger.saved(rowIndex, bills.get(i).getPkValue());
            } else if (!refused.contains(i)) {
                if (general.isEmpty()) {
                    logger.log(rowIndex, "not saved");
                }
                logger.fail();
            }
        }
    }

    /** The bill a row makes: new with the entity's defaults, or the stored bill to update (importtype override...). */
    private DynamicObject toBill(String entity, JSONObject data) {
        DynamicObject values = new DynamicObject(new DynamicObjectType(entity));
        fill(values, entity, data, data);
        String importType = String.valueOf(ctx.getOption().get("importtype"));
        DynamicObject bill = null;
        if ("override".equals(importType) || "overridenew".equals(importType)) {
            bill = stored(entity, values);
            if (bill == null && "override".equals(importType)) {
                throw new KDBizException("no stored bill of " + entity + " has the key fields " + ctx.getOption().get("KeyFields") + " of this row");
            }
        }
        if (bill == null) {
            bill = new DynamicObject(new DynamicObjectType(entity));
            for (String item : Meta.list("defaults." + entity)) {
                int eq = item.indexOf('=');
                bill.set(item.substring(0, eq).trim(), item.substring(eq + 1).trim());
            }
        }
        for (Map.Entry<String, Object> e : values.values().entrySet()) {
            if (e.getValue() != null || bill.getDataEntityState().getFromDatabase()) {
                bill.set(e.getKey(), e.getValue());
            }
        }
        return bill;
    }

    /** The stored bill whose key fields (option KeyFields) hold the row's values, or null. */
    private DynamicObject stored(String entity, DynamicObject values) {
        List<QFilter> filters = new ArrayList<>();
        for (String field : String.valueOf(ctx.getOption().get("KeyFields")).split(",")) {
            if (!field.trim().isEmpty() && !"null".equals(field.trim())) {
                filters.add(new QFilter(field.trim(), "=", values.get(field.trim())));
            }
        }
        if (filters.isEmpty()) {
            return null;
        }
        DynamicObject[] found = BusinessDataServiceHelper.load(entity, "id", filters.toArray(new QFilter[0]));
        return found.length == 0 ? null : found[0];
    }

    /** Sets the row's values on the object; path names the entity (or ENTITY.ENTRY) for the metadata. */
    private void fill(DynamicObject obj, String path, JSONObject data, JSONObject row) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            Object v = e.getValue();
            String field = e.getKey();
            if (v instanceof JSONArray) {
                DynamicObjectCollection entry = new DynamicObjectCollection(new DynamicObjectType(field), obj);
                for (Object item : (JSONArray) v) {
                    if (item instanceof JSONObject) {
                        DynamicObject entryRow = new DynamicObject(new DynamicObjectType(field));
                        fill(entryRow, path + "." + field, (JSONObject) item, (JSONObject) item);
                        entry.add(entryRow);
                    }
                }
                obj.set(field, entry);
            } else if (v instanceof JSONObject && isLocaleText((JSONObject) v)) {
                JSONObject text = (JSONObject) v;
                obj.set(field, text.containsKey("zh_CN") ? text.getString("zh_CN") : text.values().iterator().next());
            } else if (v instanceof JSONObject) {
                obj.set(field, ((JSONObject) v).isEmpty() ? null : baseData(refEntity(path, field, row), field, (JSONObject) v));
            } else {
                obj.set(field, plain(v));
            }
        }
    }

    private static boolean isLocaleText(JSONObject v) {
        if (v.isEmpty()) {
            return false;
        }
        for (String key : v.keySet()) {
            if (!key.matches("[a-z]{2}_[A-Z]{2}")) {
                return false;
            }
        }
        return true;
    }

    private static Object plain(Object v) {
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof BigInteger) {
            return ((Number) v).longValue();
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            return Values.date(v);
        }
        return v;
    }

    /** The entity a base data field refers to: from the metadata, or from the entity's stored bills. */
    private static String refEntity(String path, String field, JSONObject row) {
        String entity = Meta.get("basedata." + path + "." + field);
        if (entity != null) {
            return entity;
        }
        String typeField = Meta.get("itemclass." + path + "." + field);
        if (typeField != null) {
            String type = row.getString(typeField);
            if (type == null || type.trim().isEmpty()) {
                throw new KDBizException("field " + field + ": its type (" + typeField + ") is empty");
            }
            return type.trim();
        }
        if (!path.contains(".")) {
            for (DynamicObject bill : Store.rows(path)) {
                if (bill.values().get(field) instanceof DynamicObject) {
                    return ((DynamicObject) bill.values().get(field)).getDataEntityType().getName();
                }
            }
        }
        throw new KDBizException("field " + field + " of " + path + " is not a base data field");
    }

    /** The stored base data the row names: by id, else by number, else by the other properties given. */
    private static DynamicObject baseData(String entity, String field, JSONObject given) {
        if (given.get("id") != null) {
            DynamicObject found = Store.load(entity, Values.key(given.get("id")));
            if (found == null) {
                throw new KDBizException("field " + field + ": no " + entity + " with id " + given.get("id"));
            }
            return found;
        }
        DynamicObject[] found = new DynamicObject[0];
        String number = given.getString("number");
        if (number != null && !number.isEmpty()) {
            found = BusinessDataServiceHelper.load(entity, "id", new QFilter[]{new QFilter("number", "=", number)});
        }
        List<QFilter> others = new ArrayList<>();
        for (Map.Entry<String, Object> e : given.entrySet()) {
            if (!"number".equals(e.getKey()) && e.getValue() != null && !"".equals(e.getValue())) {
                others.add(new QFilter(e.getKey(), "=", e.getValue()));
            }
        }
        if (found.length == 0 && !others.isEmpty()) {
            found = BusinessDataServiceHelper.load(entity, "id", others.toArray(new QFilter[0]));
        }
        if (found.length == 0) {
            throw new KDBizException("field " + field + ": no " + entity + " matches " + given.toJSONString());
        }
        if (found.length > 1) {
            throw new KDBizException("field " + field + ": " + found.length + " bills of " + entity + " match " + given.toJSONString());
        }
        return found[0];
    }
}
