/*
 * Reads config.yml and web.yml into nested maps on load(). Until load() runs, both maps are empty
 * and every getter returns its default. Each getter walks a dotted path with lookup() and coerces
 * the node it finds to the wanted type. When the path is missing or the value does not fit, it
 * falls back to the default. MessageManager reuses the static lookup() and loadYaml() for
 * messages.yml.
 */
package net.altelor.core.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.altelor.lib.snakeyaml.Yaml;

/**
 * Settings from config.yml and, for the getWeb* getters, web.yml. Each file is copied from the
 * jar when missing. Paths are dotted keys through nested sections, e.g. "general.page-size".
 * A reload swaps in freshly read maps, so readers on other threads see either the old or the new
 * settings.
 */
public class ConfigManager {

    private final File dataFolder;
    private final ClassLoader resourceLoader;
    /**
     * Volatile so that a reload's new map is seen by other threads without locking. The field is
     * reassigned as a whole, not edited in place.
     */
    private volatile Map<String, Object> config = Collections.emptyMap();
    private volatile Map<String, Object> web = Collections.emptyMap();

    public ConfigManager(File dataFolder, ClassLoader resourceLoader) {
        this.dataFolder     = dataFolder;
        this.resourceLoader = resourceLoader;
    }

    /**
     * config.yml is read first. If web.yml then fails, config already holds the new map while web
     * keeps its old one, and the exception reaches the caller.
     */
    public void load() throws Exception {
        config = loadYaml(dataFolder, "config.yml", resourceLoader);
        web    = loadYaml(dataFolder, "web.yml", resourceLoader);
    }

    public void reload() throws Exception {
        load();
    }

    // ── config.yml ───────────────────────────────────────────────────────────

    public String getString(String path, String def)    { return string(config, path, def); }
    public int getInt(String path, int def)              { return integer(config, path, def); }
    public boolean getBoolean(String path, boolean def)  { return bool(config, path, def); }
    public List<String> getStringList(String path)       { return strings(config, path); }

    @SuppressWarnings("unchecked")
    public List<Object> getList(String path) {
        Object v = lookup(config, path);
        // Hands back the list parsed from YAML itself, not a copy. A missing or non-list value
        // gives an immutable empty list.
        return v instanceof List ? (List<Object>) v : Collections.emptyList();
    }

    // ── web.yml ──────────────────────────────────────────────────────────────

    public String getWebString(String path, String def)   { return string(web, path, def); }
    public int getWebInt(String path, int def)             { return integer(web, path, def); }
    public boolean getWebBoolean(String path, boolean def) { return bool(web, path, def); }
    public List<String> getWebStringList(String path)      { return strings(web, path); }

    // ── Lookup ───────────────────────────────────────────────────────────────

    static Object lookup(Map<String, Object> root, String path) {
        // Example: "general.page-size" splits into [general, page-size]. A missing key, or a
        // non-map met on the way (such as a string at "general"), gives null.
        Object node = root;
        for (String part : path.split("\\.")) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(part);
        }
        return node;
    }

    private static String string(Map<String, Object> root, String path, String def) {
        Object v = lookup(root, path);
        return v != null ? v.toString() : def;
    }

    private static int integer(Map<String, Object> root, String path, int def) {
        Object v = lookup(root, path);
        // A YAML number is narrowed with intValue(), so 3.9 gives 3. A string such as " 25 " is
        // trimmed and parsed, and text that is not an integer gives def.
        if (v instanceof Number) return ((Number) v).intValue();
        try { return v != null ? Integer.parseInt(v.toString().trim()) : def; }
        catch (NumberFormatException e) { return def; }
    }

    private static boolean bool(Map<String, Object> root, String path, boolean def) {
        Object v = lookup(root, path);
        if (v instanceof Boolean) return (Boolean) v;
        // Only the words true or false, in any case, are taken from a non-Boolean value. Other
        // text, such as "1", gives def.
        if (v != null && (v.toString().equalsIgnoreCase("true") || v.toString().equalsIgnoreCase("false"))) {
            return Boolean.parseBoolean(v.toString());
        }
        return def;
    }

    private static List<String> strings(Map<String, Object> root, String path) {
        List<String> out = new ArrayList<>();
        // Null elements are skipped and the rest are stringified, so [1, null, true] gives ["1",
        // "true"]. The result is always a new mutable list.
        if (lookup(root, path) instanceof List<?> list) {
            for (Object o : list) if (o != null) out.add(o.toString());
        }
        return out;
    }

    /**
     * Reads a YAML file of the data folder, copying the bundled default first when it is missing.
     * An empty file reads as an empty map.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> loadYaml(File dataFolder, String name, ClassLoader resourceLoader) throws IOException {
        File file = new File(dataFolder, name);
        // The bundled copy is written only when the file is absent, so user edits survive. If the
        // jar lacks the resource, nothing is written and the FileInputStream below throws
        // FileNotFoundException.
        if (!file.exists()) {
            dataFolder.mkdirs();
            try (InputStream in = resourceLoader.getResourceAsStream(name)) {
                if (in != null) Files.copy(in, file.toPath());
            }
        }
        try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            Object root = new Yaml().load(r);
            // A top-level list or scalar is treated like an empty file: it gives an immutable
            // empty map.
            return root instanceof Map ? (Map<String, Object>) root : Collections.emptyMap();
        }
    }
}
