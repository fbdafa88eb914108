package net.altelor.core.importer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * Dispatches import jobs to the correct PunishmentImporter subclass
 * and runs them in a dedicated single-thread executor.
 */
public class ImportManager {

    private static final Logger LOG = Logger.getLogger("AlteLor");

    /**
     * A single thread runs imports one at a time in submission order. The daemon flag keeps it
     * from holding the JVM open.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "AlteLor-Importer");
        t.setDaemon(true);
        return t;
    });

    /**
     * Run an import asynchronously.
     *
     * @param pluginName one of "litebans", "advancedban", "banmanager"
     * @param callback   called with the result when complete (may be called off main thread)
     * @param errorSink  called with an error message if the plugin is unknown or the import fails
     */
    public void runImport(String pluginName,
                           Consumer<ImportResult> callback,
                           Consumer<String> errorSink) {
        // An unknown name is rejected on the caller's thread before anything is queued. errorSink
        // may therefore run on either thread.
        PunishmentImporter importer = createImporter(pluginName);
        if (importer == null) {
            errorSink.accept("Unknown plugin: " + pluginName + ". Valid: litebans, advancedban, banmanager");
            return;
        }

        // callback and errorSink run on the importer thread once the job starts.
        executor.submit(() -> {
            try {
                LOG.info("[AlteLor] Starting import from " + importer.getSourceName() + "...");
                ImportResult result = importer.runImport();
                LOG.info("[AlteLor] Import complete: " + summary(result));
                if (!result.getLog().isEmpty()) LOG.info("[AlteLor] Import log:\n" + result.getLog().trim());
                callback.accept(result);
            } catch (Exception e) {
                LOG.severe("[AlteLor] Import failed: " + e.getMessage());
                errorSink.accept("Import failed: " + e.getMessage());
            }
        });
    }

    private PunishmentImporter createImporter(String name) {
        // Names match without regard to case.
        switch (name.toLowerCase()) {
            case "litebans":    return new LiteBansImporter();
            case "advancedban": return new AdvancedBanImporter();
            case "banmanager":  return new BanManagerImporter();
            default:            return null;
        }
    }

    private String summary(ImportResult r) {
        return String.format(
            "bans=%d mutes=%d kicks=%d warnings=%d players=%d skipped=%d errors=%d",
            r.getBans(), r.getMutes(), r.getKicks(), r.getWarnings(), r.getPlayers(),
            r.getSkipped(), r.getErrors()
        );
    }

    public void shutdown() {
        // Queued imports still run, but later runImport calls are rejected by the executor.
        executor.shutdown();
    }
}
