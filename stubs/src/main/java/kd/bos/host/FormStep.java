// Part of the host stand-in (kd.bos): the launcher's "form" step, run by kd.bos.host.Forms (shape in the README):
// {"form": FORMID, "id": BILLID, "params": {...}, "actions": [{ACTION}, ...], "print": [FIELD, ...]}
package kd.bos.host;

import java.io.PrintStream;

import com.alibaba.fastjson.JSONObject;

public final class FormStep {
    private FormStep() {
    }

    public static void run(JSONObject step, PrintStream out) {
        Forms.runStep(step, out);
    }
}
