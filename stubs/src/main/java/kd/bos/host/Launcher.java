// The host stand-in's own entry point (the platform has no main): loads a JSON scenario, fills the
// in-memory store, runs each step the way the platform would and prints what came back and what changed
// in the store. Usage: ./run SCENARIO.json (the README gives the scenario format).
package kd.bos.host;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

public final class Launcher {
    private final PrintStream out;
    /** The object the last call step's first method ran on (null for a static method). */
    private Object self;

    private Launcher(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: ./run SCENARIO.json");
            System.exit(2);
        }
        run(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8), System.out);
    }

    /** Runs a scenario given as JSON text, printing to out. */
    public static void run(String json, PrintStream out) {
        new Launcher(out).run(JSON.parseObject(json, Feature.OrderedField));
    }

    private void run(JSONObject scenario) {
        Store.clear();
        if (scenario.containsKey("user")) {
            RequestContext.get().setUser(scenario.getJSONObject("user").getLongValue("id"), scenario.getJSONObject("user").getString("name"));
        }
        if (scenario.containsKey("org")) {
            RequestContext.get().setOrgId(scenario.getLongValue("org"));
        }
        JSONObject data = scenario.getJSONObject("data");
        if (data != null) {
            for (String entity : data.keySet()) {
                for (Object bill : data.getJSONArray(entity)) {
                    Store.save(Scenario.bill(entity, (JSONObject) bill));
                }
            }
        }
        JSONArray steps = scenario.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            Map<String, Map<Object, DynamicObject>> before = Store.snapshot();
            Operations.RUN.clear();
            if (step.containsKey("operate")) {
                operate(step);
            } else if (step.containsKey("call")) {
                call(step);
            } else {
                otherStep(step);
            }
            for (String nested : Operations.RUN) {
                out.println("  > operation run by the plug-ins: " + nested);
            }
            changes(before, Store.snapshot());
        }
    }

    /** A step of another kind K (its first key) is run by the class kd.bos.host.KStep: run(JSONObject, PrintStream). */
    private void otherStep(JSONObject step) {
        String kind = step.keySet().iterator().next();
        try {
            Class.forName("kd.bos.host." + Character.toUpperCase(kind.charAt(0)) + kind.substring(1) + "Step")
                    .getMethod("run", JSONObject.class, PrintStream.class).invoke(null, step, out);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
            throw new IllegalArgumentException("step kind not known: " + step, e);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        }
    }

    private void operate(JSONObject step) {
        String opKey = step.getString("operate");
        String entity = step.getString("entity");
        List<Object> targets = new ArrayList<>();
        if (step.containsKey("ids")) {
            for (Object id : step.getJSONArray("ids")) {
                targets.add(Values.key(id));
            }
        }
        if (step.containsKey("bills")) {
            for (Object bill : step.getJSONArray("bills")) {
                targets.add(Store.resolve(Scenario.bill(entity, (JSONObject) bill)));
            }
        }
        OperateOption option = OperateOption.create();
        if (step.containsKey("option")) {
            step.getJSONObject("option").forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        }
        OperationResult result = Operations.execute(opKey, entity, targets.toArray(), option);
        Operations.RUN.remove(Operations.RUN.size() - 1);
        out.println("operate " + opKey + " " + entity + ": " + (result.isSuccess() ? "success" : "failed") + ", done for ids " + result.getSuccessPkIds());
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            String bill = info.getPkValue() == null ? "" : " (bill " + info.getPkValue() + ")";
            if (info instanceof OperateErrorInfo && Values.decimal(info.getPkValue()).signum() == 0 && ((OperateErrorInfo) info).getDataEntityIndex() >= 0) {
                bill = " (new bill " + (((OperateErrorInfo) info).getDataEntityIndex() + 1) + ")";
            }
            out.println("  error" + bill + ": " + info.getMessage());
        }
    }

    /** "Class#method" with "args"; "then": further calls on what it returned. */
    private void call(JSONObject step) {
        String[] target = step.getString("call").split("#");
        StringBuilder label = new StringBuilder("call " + step.getString("call"));
        try {
            Class<?> type = Class.forName(target[0]);
            Object result = invoke(type, null, target[1], step.getJSONArray("args"));
            JSONArray then = step.getJSONArray("then");
            for (int i = 0; then != null && i < then.size(); i++) {
                JSONObject next = then.getJSONObject(i);
                label.append(" -> ").append(next.getString("method"));
                result = invoke(result.getClass(), result, next.getString("method"), next.getJSONArray("args"));
            }
            out.println(label + ": returned " + render(result));
            JSONArray after = step.getJSONArray("after");
            for (int i = 0; after != null && i < after.size(); i++) {
                JSONObject next = after.getJSONObject(i);
                out.println("  " + next.getString("method") + ": " + render(invoke(self.getClass(), self, next.getString("method"), next.getJSONArray("args"))));
            }
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable thrown = e.getCause();
            out.println(label + ": threw " + thrown.getClass().getSimpleName() + ": " + thrown.getMessage());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot call " + step.getString("call"), e);
        } catch (RuntimeException e) {
            out.println("call " + step.getString("call") + ": threw " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    private Object invoke(Class<?> type, Object target, String name, JSONArray args) throws ReflectiveOperationException {
        int count = args == null ? 0 : args.size();
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == count) {
                Object on = target;
                if (on == null && !Modifier.isStatic(m.getModifiers())) {
                    on = type.getDeclaredConstructor().newInstance();
                }
                if (target == null) {
                    self = on;
                }
                Object[] values = new Object[count];
                for (int i = 0; i < count; i++) {
                    values[i] = convert(args.get(i), m.getParameterTypes()[i], m.getGenericParameterTypes()[i]);
                }
                m.setAccessible(true);
                return m.invoke(on, values);
            }
        }
        throw new NoSuchMethodException(type.getName() + "#" + name + " with " + count + " arguments");
    }

    private static Object convert(Object arg, Class<?> type, Type generic) {
        if (type == DynamicObject.class) {
            return bill((JSONObject) arg);
        }
        if (type == DynamicObject[].class) {
            List<DynamicObject> bills = new ArrayList<>();
            for (Object bill : (JSONArray) arg) {
                bills.add(bill((JSONObject) bill));
            }
            return bills.toArray(new DynamicObject[0]);
        }
        return arg == null ? null : JSON.parseObject(JSON.toJSONString(arg), generic);
    }

    /** A bill argument: {"_entity": E, "id": N} alone is the stored bill, loaded as the platform would. */
    private static DynamicObject bill(JSONObject json) {
        if (json.size() == 2 && json.containsKey("_entity") && json.containsKey("id") && Store.exists(json.getString("_entity"), json.get("id"))) {
            return Store.load(json.getString("_entity"), Values.key(json.get("id")));
        }
        return Scenario.bill(null, json);
    }

    private static String render(Object v) {
        if (v == null || v instanceof DynamicObject || v instanceof java.util.Date) {
            return v instanceof DynamicObject ? Scenario.text((DynamicObject) v) : Scenario.text(v);
        }
        if (v instanceof Collection) {
            List<String> items = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                items.add(render(o));
            }
            return items.toString();
        }
        if (v instanceof Map) {
            Map<Object, String> items = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, o) -> items.put(k, render(o)));
            return items.toString();
        }
        return JSON.toJSONString(v, (com.alibaba.fastjson.serializer.ValueFilter) (o, k, value) -> value instanceof DynamicObject ? Scenario.text((DynamicObject) value) : value,
                SerializerFeature.WriteDateUseDateFormat);
    }

    /** Prints the bills a step added, changed or removed. */
    private void changes(Map<String, Map<Object, DynamicObject>> before, Map<String, Map<Object, DynamicObject>> after) {
        for (Map.Entry<String, Map<Object, DynamicObject>> table : after.entrySet()) {
            Map<Object, DynamicObject> old = before.getOrDefault(table.getKey(), new LinkedHashMap<>());
            for (Map.Entry<Object, DynamicObject> row : table.getValue().entrySet()) {
                DynamicObject was = old.get(row.getKey());
                if (was == null) {
                    out.println("  + " + table.getKey() + " " + row.getKey() + ": " + Scenario.text(row.getValue()));
                    continue;
                }
                StringBuilder diff = new StringBuilder();
                for (Map.Entry<String, Object> e : row.getValue().values().entrySet()) {
                    String now = Scenario.text(e.getValue());
                    String then = was.containsProperty(e.getKey()) ? Scenario.text(was.values().get(e.getKey())) : null;
                    if (!Objects.equals(now, then)) {
                        diff.append(diff.length() == 0 ? "" : ", ").append(e.getKey()).append(": ").append(then).append(" -> ").append(now);
                    }
                }
                if (diff.length() > 0) {
                    out.println("  ~ " + table.getKey() + " " + row.getKey() + ": " + diff);
                }
            }
            for (Object id : old.keySet()) {
                if (!table.getValue().containsKey(id)) {
                    out.println("  - " + table.getKey() + " " + id);
                }
            }
        }
    }
}
