// Stand-in for the host platform: the host's registration of plug-ins, read from every plugins/*.properties on
// the class path. Keys: form.<formId>, op.<entityId>.<opKey>, convert.<src>.<tgt>, event.<number> (values:
// comma-separated class names), entity.<formId> (the entity a form shows when it differs from the form id),
// control.<formId>.<key> (the control class of a key). A key in several files joins their values.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class Registry {
    private static Map<String, String> entries;

    private Registry() {
    }

    private static synchronized Map<String, String> entries() {
        if (entries == null) {
            entries = load();
        }
        return entries;
    }

    public static String get(String key) {
        return entries().get(key);
    }

    /** The comma-separated value of a key as a list (empty when the key is absent). */
    public static List<String> list(String key) {
        List<String> out = new ArrayList<>();
        String v = get(key);
        if (v != null) {
            for (String s : v.split(",")) {
                if (!s.trim().isEmpty()) {
                    out.add(s.trim());
                }
            }
        }
        return out;
    }

    /** Every registered key (e.g. to list the convert.<src>.<tgt> paths). */
    public static java.util.Set<String> keys() {
        return Collections.unmodifiableSet(entries().keySet());
    }

    public static boolean has(String key) {
        return entries().containsKey(key);
    }

    public static List<String> formPlugins(String formId) {
        return list("form." + formId);
    }

    public static List<String> opPlugins(String entityId, String opKey) {
        return list("op." + entityId + "." + opKey);
    }

    public static boolean hasOp(String entityId, String opKey) {
        return has("op." + entityId + "." + opKey);
    }

    public static List<String> convertPlugins(String srcEntityId, String tgtEntityId) {
        return list("convert." + srcEntityId + "." + tgtEntityId);
    }

    public static List<String> eventPlugins(String number) {
        return list("event." + number);
    }

    /** The entity a form shows: entity.<formId>, else the form id itself. */
    public static String entityOf(String formId) {
        String e = get("entity." + formId);
        return e == null || e.trim().isEmpty() ? formId : e.trim();
    }

    /** A new instance of a registered class, by its public no-argument constructor. */
    @SuppressWarnings("unchecked")
    public static <T> T create(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create registered class " + className + ": " + e, e);
        }
    }

    private static Map<String, String> load() {
        Map<String, String> all = new LinkedHashMap<>();
        for (URL url : files()) {
            Properties p = new Properties();
            try (InputStream in = url.openStream()) {
                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + url, e);
            }
            for (String key : p.stringPropertyNames()) {
                String v = p.getProperty(key).trim();
                String old = all.get(key);
                all.put(key, old == null || old.isEmpty() ? v : v.isEmpty() ? old : old + "," + v);
            }
        }
        return all;
    }

    private static List<URL> files() {
        List<URL> out = new ArrayList<>();
        try {
            ClassLoader cl = Registry.class.getClassLoader();
            for (URL dir : Collections.list(cl.getResources("plugins"))) {
                if ("file".equals(dir.getProtocol())) {
                    File[] files = new File(dir.toURI()).listFiles((d, n) -> n.endsWith(".properties"));
                    if (files != null) {
                        java.util.Arrays.sort(files);
                        for (File f : files) {
                            out.add(f.toURI().toURL());
                        }
                    }
                } else if ("jar".equals(dir.getProtocol())) {
                    JarFile jar = ((JarURLConnection) dir.openConnection()).getJarFile();
                    for (JarEntry e : Collections.list(jar.entries())) {
                        String n = e.getName();
                        if (n.startsWith("plugins/") && n.endsWith(".properties") && n.indexOf('/', 8) < 0) {
                            out.add(cl.getResource(n));
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("cannot list plugins/*.properties: " + e.getMessage(), e);
        }
        return out;
    }
}
