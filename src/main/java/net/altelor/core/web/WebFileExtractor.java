/*
 * Copies a fixed list of bundled web resources (a stylesheet, a script, an icon and HTML
 * templates) from the classpath into the same relative paths under a data folder, and never
 * touches a file that already exists. Each resource is looked up first through the given class
 * loader, then through this class's own loader. Missing or failed resources are logged as warnings
 * and skipped, and one info line reports how many files were written.
 */
package net.altelor.core.web;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

public final class WebFileExtractor {

    private static final String[] WEB_RESOURCES = {
        "web/css/style.css",
        "web/js/main.js",
        "web/img/favicon.svg",
        "web/templates/layout.html",
        "web/templates/bans.html",
        "web/templates/mutes.html",
        "web/templates/history.html",
        "web/templates/search.html",
        "web/templates/appeal-form.html",
        "web/templates/appeal-status.html",
        "web/templates/admin.html"
    };

    private WebFileExtractor() {}

    /**
     * Extract default web files from the plugin JAR to the data folder.
     * Only extracts files that don't already exist (allows customization).
     */
    public static void extract(File dataFolder, Logger logger, ClassLoader loader) {
        int extracted = 0;

        for (String resource : WEB_RESOURCES) {
            File target = new File(dataFolder, resource);
            if (target.exists()) continue; // Don't overwrite customized files

            // mkdirs creates nested folders such as web/templates, and its result is ignored, so a
            // failure only shows up as an IOException when the output stream opens.
            target.getParentFile().mkdirs();

            InputStream in = loader.getResourceAsStream(resource);
            if (in == null) {
                // Try plugin classloader fallback
                in = WebFileExtractor.class.getClassLoader().getResourceAsStream(resource);
            }
            if (in == null) {
                logger.warning("[AlteLor] Web resource not found in JAR: " + resource);
                continue;
            }

            // Binding in to src closes the resource stream even when copying throws.
            try (InputStream src = in; FileOutputStream out = new FileOutputStream(target)) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = src.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                extracted++;
            } catch (IOException e) {
                logger.warning("[AlteLor] Failed to extract " + resource + ": " + e.getMessage());
            }
        }

        // Nothing is logged when every file already existed.
        if (extracted > 0) {
            logger.info("[AlteLor] Extracted " + extracted + " web file(s) to " + new File(dataFolder, "web").getAbsolutePath());
        }
    }
}
