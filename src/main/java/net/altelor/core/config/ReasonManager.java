/*
 * Loads preset punishment reasons from reasons.yml in the data folder, first copying a bundled
 * default there when the file does not exist. load() parses each top-level YAML entry into an
 * immutable PresetReason and stores it under its lower-cased id, replacing whatever an earlier
 * load held. get() and getAll() only read that map, so load() must run before lookups return
 * anything.
 */
package net.altelor.core.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

import net.altelor.core.util.TimeUtil;
import net.altelor.lib.snakeyaml.Yaml;

/**
 * Manages preset punishment reasons loaded from reasons.yml.
 *
 * YAML format:
 *   id:
 *     display: "Fly Hack"
 *     duration: "30d"
 *     type: ban
 *     # omit duration for permanent
 */
public class ReasonManager {

    private static final Logger LOG = Logger.getLogger("AlteLor");

    /**
     * Holds one parsed entry; id keeps the key's original case, while the map key in ReasonManager
     * is lower-cased.
     */
    public static class PresetReason {
        private final String id;
        private final String display;
        private final long duration;   // -1 = permanent
        private final String type;    // lower-cased, or null (any)

        public PresetReason(String id, String display, long duration, String type) {
            this.id       = id;
            this.display  = display;
            this.duration = duration;
            this.type     = type;
        }

        public String getId()       { return id; }
        public String getDisplay()  { return display; }
        public long   getDuration() { return duration; }
        public String getType()     { return type; }
        /**
         * False only for the -1 marker that load() assigns when the entry has no duration key.
         */
        public boolean hasDuration() { return duration != -1; }
    }

    private final File dataFolder;
    private final ClassLoader resourceLoader;
    /**
     * Keyed by lower-cased id, and LinkedHashMap keeps file order for getAll(). A later id that
     * differs only in case replaces the earlier value but keeps its position.
     */
    private final Map<String, PresetReason> reasons = new LinkedHashMap<>();

    public ReasonManager(File dataFolder, ClassLoader resourceLoader) {
        this.dataFolder    = dataFolder;
        this.resourceLoader = resourceLoader;
    }

    @SuppressWarnings("unchecked")
    public void load() throws IOException {
        // Clearing first makes a repeated load() a full reload, so ids removed from the file
        // disappear.
        reasons.clear();
        File file = new File(dataFolder, "reasons.yml");
        // If the bundled resource is also missing, no file is written and the FileInputStream
        // below throws FileNotFoundException out of load().
        if (!file.exists()) extractDefault(file);

        Yaml yaml = new Yaml();
        try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            Map<String, Object> raw = yaml.load(r);
            // An empty document parses to null, which leaves the map empty.
            if (raw == null) return;
            for (Map.Entry<String, Object> entry : raw.entrySet()) {
                String id = entry.getKey();
                // Entries whose value is not a nested map, such as a bare string, are skipped
                // without a message.
                if (!(entry.getValue() instanceof Map)) continue;
                Map<String, Object> data = (Map<String, Object>) entry.getValue();
                String display = data.getOrDefault("display", id).toString();
                String durStr  = data.containsKey("duration") ? data.get("duration").toString() : null;
                // A missing duration key becomes -1, the permanent marker; a present value such as
                // "30d" goes through TimeUtil.parse.
                long duration  = durStr != null ? TimeUtil.parse(durStr) : -1;
                String type    = data.containsKey("type") ? data.get("type").toString().toLowerCase() : null;
                reasons.put(id.toLowerCase(), new PresetReason(id, display, duration, type));
            }
        }
        LOG.info("[AlteLor] Loaded " + reasons.size() + " preset reason(s).");
    }

    // ── Lookup ────────────────────────────────────────────────────────────────

    public Optional<PresetReason> get(String id) {
        // Lookup ignores case because keys were lower-cased in load(); a null id throws
        // NullPointerException.
        return Optional.ofNullable(reasons.get(id.toLowerCase()));
    }

    public Collection<PresetReason> getAll() {
        // Read-only view of the live map values, so it reflects later reloads rather than being a
        // snapshot.
        return Collections.unmodifiableCollection(reasons.values());
    }

    // ── Default config extraction ─────────────────────────────────────────────

    private void extractDefault(File dest) throws IOException {
        dest.getParentFile().mkdirs();
        try (InputStream in = resourceLoader.getResourceAsStream("reasons.yml")) {
            if (in == null) return;
            try (OutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[4096]; int n;
                while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            }
        }
    }
}
