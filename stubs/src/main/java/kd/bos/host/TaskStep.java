// Part of the host stand-in (kd.bos): the launcher's "task" step, one run of a scheduled task as the platform's
// scheduler runs it: the task class (named, or registered in the metadata as task.ID=CLASS) is made with its
// no-argument constructor and its execute is called with the request context (the scenario's user and org) and the
// job's parameters.
//   {"task": "NoteSignInAutoTask", "params": {"company": "A100", "serieschecktimes": 3}}
// Parameter values are passed as the JSON holds them (text, whole number, decimal). Prints whether the run ended
// or failed (the exception's message, as the scheduler records it), then the task's own log lines.
package kd.bos.host;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.schedule.executor.AbstractTask;

public final class TaskStep {
    private TaskStep() {
    }

    public static void run(JSONObject step, PrintStream out) {
        String name = step.getString("task");
        String className = Meta.get("task." + name) != null ? Meta.get("task." + name) : name;
        Map<String, Object> params = new LinkedHashMap<>();
        JSONObject given = step.getJSONObject("params");
        if (given != null) {
            params.putAll(given);
        }
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalArgumentException("no scheduled task class " + className, e);
        }
        List<String> log = new ArrayList<>();
        String outcome = "done";
        Log.keep(className, log);
        try {
            task.execute(RequestContext.get(), params);
        } catch (RuntimeException e) {
            outcome = "failed: " + (e instanceof kd.bos.exception.KDException ? "" : e.getClass().getSimpleName() + ": ") + e.getMessage();
        } finally {
            Log.keep(null, null);
        }
        out.println("task " + name + (params.isEmpty() ? "" : " " + params) + ": " + outcome);
        for (String line : log) {
            out.println("  log " + line.replace("\r", "").trim().replace("\n", "\n      "));
        }
    }
}
