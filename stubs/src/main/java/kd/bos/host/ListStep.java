// Part of the host stand-in (kd.bos): the launcher's "list" step, run by kd.bos.host.Forms (shape in the README):
// {"list": LISTID, "params": {...}, "actions": [{ACTION}, ...], "print": [COLUMN, ...]}
package kd.bos.host;

import java.io.PrintStream;

import com.alibaba.fastjson.JSONObject;

public final class ListStep {
    private ListStep() {
    }

    public static void run(JSONObject step, PrintStream out) {
        Forms.runStep(step, out);
    }
}
