// Part of the host stand-in (kd.bos): the launcher's "convert" step, a BOTP push of stored source bills to a
// target entity through a convert rule and its plug-ins (kd.bos.host.Botp), as a list's push button does.
//   {"convert": "SOURCE", "target": "TARGET", "ids": [1, 2], "rule": "RULE", "save": true, "option": {"k": "v"}}
// "rule" is optional (the default rule from SOURCE to TARGET); with "save" the targets go through the target's
// save operation (with "option") and are linked to their source bills, else they are only made and shown.
// Prints each target bill made (or why none was), then, when saved, the save's result.
package kd.bos.host;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public final class ConvertStep {
    private ConvertStep() {
    }

    public static void run(JSONObject step, PrintStream out) {
        String source = step.getString("convert");
        String target = step.getString("target");
        List<Object> ids = new ArrayList<>();
        for (Object id : step.getJSONArray("ids")) {
            ids.add(Values.key(id));
        }
        String label = "convert " + source + " " + ids + " -> " + target;
        Botp.Conversion conversion;
        try {
            Botp.Rule rule = step.containsKey("rule") ? Botp.rule(step.getString("rule")) : Botp.ruleFor(source, target);
            label += " by rule " + rule.id;
            conversion = Botp.conversion(rule, ids, null);
        } catch (RuntimeException e) {
            out.println(label + ": threw " + e.getClass().getSimpleName() + ": " + e.getMessage());
            return;
        }
        out.println(label + ": " + conversion.targets.size() + " target bill(s)");
        for (int i = 0; i < conversion.targets.size(); i++) {
            out.println("  target from " + source + " " + conversion.sourceIds.get(i) + ": " + Scenario.text(conversion.targets.get(i)));
        }
        if (!step.getBooleanValue("save") || conversion.targets.isEmpty()) {
            return;
        }
        OperateOption option = OperateOption.create();
        if (step.containsKey("option")) {
            step.getJSONObject("option").forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        }
        try {
            OperationResult saved = Botp.save(conversion, option);
            Operations.RUN.remove(Operations.RUN.size() - 1);
            out.println("  save " + target + ": success, done for ids " + saved.getSuccessPkIds());
        } catch (RuntimeException e) {
            Operations.RUN.remove(Operations.RUN.size() - 1);
            out.println("  save " + target + ": failed: " + e.getMessage());
        }
    }
}
