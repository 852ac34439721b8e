// Part of the host stand-in (kd.bos): the platform's metadata as plain data. Every part ships its own
// cdm-metadata.properties in src/main/resources; all of them on the class path are read and merged.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public final class Meta {
    private static Properties props;

    private Meta() {
    }

    private static synchronized Properties props() {
        if (props == null) {
            props = new Properties();
            try {
                Enumeration<URL> urls = Meta.class.getClassLoader().getResources("cdm-metadata.properties");
                while (urls.hasMoreElements()) {
                    try (Reader reader = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        props.load(reader);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return props;
    }

    public static String get(String key) {
        return props().getProperty(key);
    }

    /** A comma separated list under the key, empty when the key is not there. */
    public static List<String> list(String key) {
        String v = get(key);
        if (v == null || v.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<String> items = new ArrayList<>();
        for (String s : v.split(",")) {
            if (!s.trim().isEmpty()) {
                items.add(s.trim());
            }
        }
        return items;
    }
}
