/*
 * Loads webhook targets from webhooks.yml and delivers events to them on a background pool. load
 * fills a shared copy-on-write list of configs. fire reads that list on the caller's thread to
 * pick matching targets, then hands each delivery to the pool, and shutdown stops the pool.
 * Delivery errors are logged and never reach the caller of fire.
 */
package net.altelor.core.webhook;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.altelor.core.model.Appeal;
import net.altelor.core.model.Punishment;
import net.altelor.lib.snakeyaml.Yaml;

public class WebhookManager {

    private static final Logger LOG = Logger.getLogger("AlteLor");

    private final File        dataFolder;
    private final ClassLoader resourceLoader;

    /**
     * Core 2, max 10, queue 500: the pool adds threads past two only once 500 tasks are queued.
     * When all ten threads are busy and the queue is full, the oldest queued delivery is dropped
     * without a log line.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(
            2, 10, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(500),
            new ThreadPoolExecutor.DiscardOldestPolicy()
    );

    /**
     * Copy-on-write, so fire can iterate while load rewrites the list without a
     * ConcurrentModificationException.
     */
    private final List<WebhookConfig> webhooks = new CopyOnWriteArrayList<>();

    public WebhookManager(File dataFolder, ClassLoader resourceLoader) {
        this.dataFolder     = dataFolder;
        this.resourceLoader = resourceLoader;
    }

    public void load() throws IOException {
        // Clearing first makes load a full reload; entries removed or disabled in the file are
        // gone afterwards.
        webhooks.clear();
        File file = new File(dataFolder, "webhooks.yml");
        if (!file.exists()) {
            extractDefault(file);
        }
        Yaml yaml = new Yaml();
        try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> root = (Map<String, Object>) yaml.load(r);
            // An empty file, or a file without a webhooks list, leaves no targets and skips the
            // log line.
            if (root == null) return;
            Object list = root.get("webhooks");
            if (!(list instanceof List<?>)) return;
            for (Object entry : (List<?>) list) {
                if (!(entry instanceof Map)) continue;
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) entry;
                // enabled and skip-silent default to true; any value whose text is not "true" in
                // some case counts as false.
                boolean enabled = Boolean.parseBoolean(map.getOrDefault("enabled", "true").toString());
                if (!enabled) continue;

                String url      = (String) map.get("url");
                // Any type other than "discord" is delivered as a generic webhook.
                String type     = map.getOrDefault("type", "generic").toString().toLowerCase();
                String secret   = map.get("secret") != null ? map.get("secret").toString() : null;
                boolean skipSilent = Boolean.parseBoolean(map.getOrDefault("skip-silent", "true").toString());

                // Event names are matched against lowerName, so entries must be written in lower
                // case, e.g. "ban" or "appeal_new".
                @SuppressWarnings("unchecked")
                List<String> events = (List<String>) map.getOrDefault("events", Collections.emptyList());

                Map<String, Integer> colors = new HashMap<>();
                Object colorsObj = map.get("colors");
                if (colorsObj instanceof Map<?, ?>) {
                    for (Map.Entry<?, ?> ce : ((Map<?, ?>) colorsObj).entrySet()) {
                        // A colour value that is not a decimal integer makes parseInt throw out of
                        // load, keeping only the entries added before it.
                        colors.put(ce.getKey().toString(),
                                Integer.parseInt(ce.getValue().toString()));
                    }
                }

                webhooks.add(new WebhookConfig(url, type, secret, skipSilent, events, colors));
            }
        }
        LOG.info("[AlteLor] Loaded " + webhooks.size() + " active webhook(s).");
    }

    public void fire(WebhookEvent event, Punishment punishment) {
        for (WebhookConfig wh : webhooks) {
            if (!wh.listensFor(event)) continue;
            // Silent punishments skip targets that have skip-silent set; appeals have no such
            // check.
            if (wh.skipSilent && punishment.isSilent()) continue;

            // A new sender is built for each delivery, and the punishment object is read later on
            // a pool thread.
            executor.submit(() -> {
                try {
                    if ("discord".equals(wh.type)) {
                        new DiscordWebhook(wh.url, wh.colors).send(event, punishment);
                    } else {
                        new GenericWebhook(wh.url, wh.secret).send(event, punishment);
                    }
                } catch (Exception e) {
                    LOG.warning("[AlteLor] Webhook delivery failed (" + wh.type + "): " + e.getMessage());
                }
            });
        }
    }

    public void fire(WebhookEvent event, Appeal appeal) {
        for (WebhookConfig wh : webhooks) {
            if (!wh.listensFor(event)) continue;

            executor.submit(() -> {
                try {
                    if ("discord".equals(wh.type)) {
                        new DiscordWebhook(wh.url, wh.colors).sendAppeal(event, appeal);
                    } else {
                        new GenericWebhook(wh.url, wh.secret).sendAppeal(event, appeal);
                    }
                } catch (Exception e) {
                    LOG.warning("[AlteLor] Webhook delivery failed (" + wh.type + "): " + e.getMessage());
                }
            });
        }
    }

    /**
     * Waits up to five seconds for queued deliveries, then interrupts the rest. An interrupt
     * during the wait also cuts them off and is re-asserted on this thread.
     */
    public void shutdown() {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * If the bundled resource is missing, nothing is written, and load's FileInputStream then
     * fails with an IOException.
     */
    private void extractDefault(File dest) throws IOException {
        dest.getParentFile().mkdirs();
        try (InputStream in = resourceLoader.getResourceAsStream("webhooks.yml")) {
            if (in == null) return;
            try (OutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[4096];
                int read;
                while ((read = in.read(buf)) != -1) {
                    out.write(buf, 0, read);
                }
            }
        }
    }

    private static class WebhookConfig {
        final String               url;
        final String               type;
        final String               secret;
        final boolean              skipSilent;
        final Set<String>          events;
        final Map<String, Integer> colors;

        WebhookConfig(String url, String type, String secret, boolean skipSilent,
                      List<String> events, Map<String, Integer> colors) {
            this.url        = url;
            this.type       = type;
            this.secret     = secret;
            this.skipSilent = skipSilent;
            // Events are copied into a set for lookups by listensFor.
            this.events     = new HashSet<>(events);
            this.colors     = colors;
        }

        boolean listensFor(WebhookEvent event) {
            return events.contains(event.lowerName());
        }
    }
}
