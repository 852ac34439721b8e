package kd.tmc.cdm.business;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.Launcher;

/** Runs an example (examples/NAME, the file ./run starts) through the launcher, as ./run does; the steps may be replaced. */
public final class ScenarioRunner {
    private ScenarioRunner() {
    }

    public static JSONObject scenario(String resource) {
        try (InputStream in = Files.newInputStream(Paths.get("..", "examples", resource))) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return JSON.parseObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The example's scenario with the application parameter switched on for the organization. */
    public static JSONObject scenario(String resource, String parameter, long orgId) {
        JSONObject scenario = scenario(resource);
        scenario.getJSONObject("data").put("bos_appparameter", JSON.parseArray("[{'name':'" + parameter
                + "','org':{'_entity':'bos_org','id':" + orgId + "},'value':'true'}]"));
        return scenario;
    }

    /** Runs the scenario's data with the given steps (JSON array text), returning what the launcher printed. */
    public static String run(String resource, String steps) {
        return run(scenario(resource), steps);
    }

    /** Runs the given scenario's data (e.g. an example's with some taken out) with the given steps. */
    public static String run(JSONObject scenario, String steps) {
        scenario.put("steps", JSON.parseObject("{\"steps\":" + steps + "}", Feature.OrderedField).getJSONArray("steps"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher.run(scenario.toJSONString(), new PrintStream(out, true));
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static JSONArray steps(String resource) {
        return scenario(resource).getJSONArray("steps");
    }
}
