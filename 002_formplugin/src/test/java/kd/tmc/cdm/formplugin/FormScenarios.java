/*
 * Loads a JSON scenario from the examples folder beside the working directory and swaps in the
 * caller's steps array. It hands the whole text to the launcher and returns the launcher's printed
 * output as a UTF-8 string. Every test class here runs its scenarios through it.
 */
package kd.tmc.cdm.formplugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.Launcher;

/** Runs an example's data (examples/NAME, the file ./run starts) with the given steps through the launcher; returns what it printed. */
public final class FormScenarios {
    private FormScenarios() {
    }

    public static String run(String resource, String steps) {
        try (InputStream in = Files.newInputStream(Paths.get("..", "examples", resource))) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the copy.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            // OrderedField keeps the keys in file order, so the scenario is serialised again with
            // its keys as the data lists them.
            JSONObject scenario = JSON.parseObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
            scenario.put("steps", JSON.parse(steps, Feature.OrderedField));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Launcher.run(scenario.toJSONString(), new PrintStream(out, true, "UTF-8"));
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
