/*
 * Runs the web site as an embedded NanoHTTPD server, binding to a configured host and port and
 * optionally switching to TLS from a keystore file. The constructor stores its collaborators,
 * loads the layout template, then fills the router; serve sends each request through that router.
 * Page routes pass handler HTML through wrapPage into the layout, while admin actions, the JSON
 * API and static files return the handler's own response. The robots, sitemap and manifest
 * responses are built from config on each request. The static resource loaders share two static
 * fields set by the constructor, so a later instance replaces them for every caller.
 */
package net.altelor.core.web;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import net.altelor.core.config.ConfigManager;
import net.altelor.core.config.MessageManager;
import net.altelor.core.database.Database;
import net.altelor.core.web.handler.AdminHandler;
import net.altelor.core.web.handler.ApiHandler;
import net.altelor.core.web.handler.AppealHandler;
import net.altelor.core.web.handler.BanListHandler;
import net.altelor.core.web.handler.MuteListHandler;
import net.altelor.core.web.handler.PlayerHandler;
import net.altelor.core.web.handler.SearchHandler;
import net.altelor.core.web.handler.StaticHandler;
import net.altelor.core.web.router.Router;
import net.altelor.core.web.template.TemplateEngine;
import net.altelor.core.webhook.WebhookManager;
import net.altelor.lib.nanohttpd.NanoHTTPD;

/**
 * Embedded HTTP/HTTPS server for the AlteLor public ban site.
 */
public class WebServer extends NanoHTTPD {

    /**
     * One shared logger for all instances; every message is prefixed "[AlteLor]" by hand.
     */
    private static final Logger LOG = Logger.getLogger("AlteLor");

    private final ConfigManager config;
    private final MessageManager messages;
    private final Database db;
    private final WebhookManager webhooks;
    /**
     * Filled once by registerRoutes during construction and only read afterwards by serve.
     */
    private final Router router;
    /**
     * Read once in the constructor, so later edits to the layout file on disk are not seen by this
     * instance.
     */
    private final String layoutTemplate;

    // Plugin data folder for runtime template overrides (may be null)
    private static File dataFolder;
    // Plugin classloader for reading JAR-bundled templates (may be null)
    private static ClassLoader resourceLoader;

    /**
     * Order matters: the static lookup fields must be set before the layout is loaded, or a
     * data-folder override would be skipped. Routes are registered last because the handlers take
     * the fields assigned here.
     */
    public WebServer(ConfigManager config, MessageManager messages, Database db,
                     WebhookManager webhooks, File pluginDataFolder, ClassLoader pluginClassLoader)
            throws IOException {
        // listenPort is static because it runs before super(), before any field is set. SSL
        // enabled picks web.ssl.port (default 8443), otherwise web.port (default 8080). If
        // enableSSL later falls back, the server stays bound to the SSL port but speaks plain HTTP.
        super(config.getWebString("web.bind", "0.0.0.0"),
              listenPort(config));
        this.config = config;
        this.messages = messages;
        this.db = db;
        this.webhooks = webhooks;
        this.router = new Router();
        // Static, so this assignment also changes what loadResource and loadResourceBytes read for
        // every other caller.
        dataFolder = pluginDataFolder;
        resourceLoader = pluginClassLoader;

        this.layoutTemplate = loadResource("web/templates/layout.html");

        // Reads the same flag as listenPort, so TLS is attempted only when the port was picked
        // from web.ssl.port.
        if (config.getWebBoolean("web.ssl.enabled", false)) {
            enableSSL(config);
        }

        registerRoutes();
    }

    private static int listenPort(ConfigManager config) {
        if (config.getWebBoolean("web.ssl.enabled", false)) {
            return config.getWebInt("web.ssl.port", 8443);
        }
        return config.getWebInt("web.port", 8080);
    }

    /**
     * Never throws: a missing keystore or any failure while loading it is logged, and the server
     * keeps plain HTTP.
     */
    private void enableSSL(ConfigManager config) {
        String ksPath = config.getWebString("web.ssl.keystore-path", "ssl/keystore.jks");
        String ksPwd  = config.getWebString("web.ssl.keystore-password", "changeme");

        // Support both absolute paths and relative paths (resolved from the server working directory)
        File ksFile = new File(ksPath);
        // Example: "ssl/keystore.jks" with a working directory of /srv/mc resolves to
        // /srv/mc/ssl/keystore.jks.
        if (!ksFile.isAbsolute()) {
            ksFile = new File(System.getProperty("user.dir"), ksPath);
        }

        if (!ksFile.exists()) {
            LOG.warning("[AlteLor] SSL keystore not found at " + ksFile.getAbsolutePath()
                    + " — starting without SSL. Check web.ssl.keystore-path in web.yml.");
            return;
        }

        try {
            InputStream ksStream = new FileInputStream(ksFile);
            // The store type comes from the configured path's extension, not the file contents:
            // "cert.PFX" lowercases to "cert.pfx" and gives PKCS12, and anything else is read as
            // JKS.
            String lower = ksPath.toLowerCase(java.util.Locale.ROOT);
            String ksType = (lower.endsWith(".p12") || lower.endsWith(".pfx")) ? "PKCS12" : "JKS";
            java.security.KeyStore ks = java.security.KeyStore.getInstance(ksType);
            // The same password unlocks both the store and its keys, so private key entries must
            // use the keystore password.
            char[] pwd = ksPwd.toCharArray();
            // The finally block closes the file even when load fails on a wrong password or a
            // corrupt store.
            try {
                ks.load(ksStream, pwd);
            } finally {
                ksStream.close();
            }

            javax.net.ssl.KeyManagerFactory kmf =
                    javax.net.ssl.KeyManagerFactory.getInstance(
                            javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pwd);

            SSLContext sslCtx = SSLContext.getInstance("TLS");
            // Null trust managers and random source make the context use the platform defaults.
            sslCtx.init(kmf.getKeyManagers(), null, null);
            makeSecure(sslCtx.getServerSocketFactory(), null);
            LOG.info("[AlteLor] SSL enabled using keystore: " + ksFile.getAbsolutePath());
        } catch (Exception e) {
            LOG.warning("[AlteLor] Failed to enable SSL: " + e.getMessage()
                    + " — starting without SSL.");
        }
    }

    /**
     * Each handler is created once and shared by every request that reaches its routes.
     */
    private void registerRoutes() {
        BanListHandler banList   = new BanListHandler(db, config);
        MuteListHandler muteList = new MuteListHandler(db, config);
        SearchHandler search     = new SearchHandler(db, config);
        PlayerHandler player     = new PlayerHandler(db, config);
        AppealHandler appeal     = new AppealHandler(db, config, webhooks);
        AdminHandler admin       = new AdminHandler(db, config, webhooks);
        ApiHandler api           = new ApiHandler(db, config);
        StaticHandler statics    = new StaticHandler();

        // Public pages
        router.get("/", (s, p) -> wrapPage(banList.handle(s, p), "bans", s.getUri()));
        router.get("/mutes", (s, p) -> wrapPage(muteList.handle(s, p), "mutes", s.getUri()));
        router.get("/search", (s, p) -> wrapPage(search.handle(s, p), "search", s.getUri()));
        router.get("/player/:uuid", (s, p) -> wrapPage(player.handle(s, p), "history", s.getUri()));
        // Takes the player from the query string through handleQuery, whereas /player/:uuid uses a
        // path parameter.
        router.get("/history", (s, p) -> wrapPage(player.handleQuery(s, p), "history", s.getUri()));
        router.get("/appeal", (s, p) -> wrapPage(appeal.showForm(s, p), "appeal", s.getUri()));
        router.post("/appeal", (s, p) -> wrapPage(appeal.submit(s, p), "appeal", s.getUri()));
        router.get("/appeal/status", (s, p) -> wrapPage(appeal.showStatus(s, p), "appeal-status", s.getUri()));
        // Both status routes call showStatus and share the "appeal-status" page key.
        router.get("/appeal/:token", (s, p) -> wrapPage(appeal.showStatus(s, p), "appeal-status", s.getUri()));

        // Admin panel
        router.get("/admin", (s, p) -> wrapPage(admin.showPanel(s, p), "admin", s.getUri()));
        // Admin actions return the handler's response directly, without the layout.
        router.post("/admin/login", (s, p) -> admin.login(s, p));
        router.post("/admin/logout", (s, p) -> admin.logout(s, p));
        router.post("/admin/appeal/:id/approve", (s, p) -> admin.approveAppeal(s, p));
        router.post("/admin/appeal/:id/deny", (s, p) -> admin.denyAppeal(s, p));
        router.post("/admin/ban/:id/remove", (s, p) -> admin.removeBan(s, p));
        router.post("/admin/mute/:id/remove", (s, p) -> admin.removeMute(s, p));

        // Public JSON API
        router.get("/api/v1/bans", (s, p) -> api.getBans(s, p));
        router.get("/api/v1/mutes", (s, p) -> api.getMutes(s, p));
        router.get("/api/v1/player/:uuid", (s, p) -> api.getPlayer(s, p));
        router.get("/api/v1/search", (s, p) -> api.search(s, p));
        router.get("/api/v1/stats", (s, p) -> api.getStats(s, p));

        // Static assets
        router.get("/css/:file", (s, p) -> statics.handle(s, p, "web/css/"));
        router.get("/js/:file", (s, p) -> statics.handle(s, p, "web/js/"));
        router.get("/img/:file", (s, p) -> statics.handle(s, p, "web/img/"));
        // Both favicon paths serve the same SVG file with an SVG content type.
        router.get("/favicon.ico", (s, p) ->
                statics.handleFixed(s, p, "web/img/favicon.svg", "image/svg+xml"));
        router.get("/favicon.svg", (s, p) ->
                statics.handleFixed(s, p, "web/img/favicon.svg", "image/svg+xml"));

        // SEO
        router.get("/robots.txt", (s, p) -> serveRobotsTxt());
        router.get("/sitemap.xml", (s, p) -> serveSitemapXml());
        router.get("/manifest.json", (s, p) -> serveManifest());
    }

    @Override
    public Response serve(IHTTPSession session) {
        // A route that yields null becomes a 404, and any exception becomes a generic 500.
        try {
            Response r = router.route(session);
            if (r != null) return r;
            return notFound(session.getUri());
        } catch (Exception e) {
            // The message is logged here and then again inside internalError.
            LOG.warning("[AlteLor] Web server error: " + e.getMessage());
            return internalError(e.getMessage());
        }
    }

    /**
     * Wrap page content in the layout template with full SEO / OG / theme context.
     *
     * @param content    raw page HTML from the handler
     * @param activePage one of: bans, mutes, search, history, appeal, appeal-status, admin
     * @param path       the request path, which the canonical URL names
     */
    private Response wrapPage(String content, String activePage, String path) {
        // Every setting is read from config on each call.
        String serverName  = config.getWebString("web.theme.server-name", "AlteLor");
        String baseUrl     = config.getWebString("web.base-url", "");
        // The config value is stored without "#": the default "6366f1" becomes "#6366f1".
        String accentHex   = "#" + config.getWebString("web.theme.accent-color", "6366f1");
        String siteDesc    = config.getWebString("web.seo.description",
                "View active bans, mutes, and submit appeals for " + serverName + ".");
        String siteKeywords = config.getWebString("web.seo.keywords", "minecraft ban list, mute list, ban appeal");
        String twitterSite  = config.getWebString("web.seo.twitter-site", "");
        boolean allowIndex = config.getWebBoolean("web.seo.allow-indexing", true);
        String serverDesc  = config.getWebString("web.theme.server-description", "");
        String serverIp    = config.getWebString("web.theme.server-ip", "");
        String logoUrl     = config.getWebString("web.theme.logo-url", "");
        String discordUrl  = config.getWebString("web.theme.discord-url", "");
        String websiteUrl  = config.getWebString("web.theme.website-url", "");
        String ogImage     = config.getWebString("web.seo.og-image", "");
        // An empty og-image falls back to the logo URL; if both are empty it stays empty.
        if (ogImage.isEmpty() && !logoUrl.isEmpty()) ogImage = logoUrl;

        String pageTitle;
        String pageDesc;
        boolean noIndex;

        // Only "admin" forces noindex; every other page follows web.seo.allow-indexing.
        switch (activePage) {
            case "bans":
                pageTitle = "Active Bans";
                pageDesc  = "View all active bans on " + serverName + ". " + siteDesc;
                noIndex = !allowIndex;
                break;
            case "mutes":
                pageTitle = "Active Mutes";
                pageDesc  = "View all active mutes on " + serverName + ". " + siteDesc;
                noIndex = !allowIndex;
                break;
            case "search":
                pageTitle = "Player Search";
                pageDesc  = "Search for players and their punishment history on " + serverName + ".";
                noIndex = !allowIndex;
                break;
            case "history":
                pageTitle = "Player History";
                pageDesc  = "View punishment history on " + serverName + ".";
                noIndex = !allowIndex;
                break;
            case "appeal":
                pageTitle = "Submit Appeal";
                pageDesc  = "Submit a ban or mute appeal on " + serverName + ". " + siteDesc;
                noIndex = !allowIndex;
                break;
            case "appeal-status":
                pageTitle = "Appeal Status";
                pageDesc  = "Check the status of your ban or mute appeal on " + serverName + ".";
                noIndex = !allowIndex;
                break;
            case "admin":
                pageTitle = "Admin Panel";
                pageDesc  = serverName + " — AlteLor Administration.";
                noIndex = true;
                break;
            default:
                pageTitle = "AlteLor";
                pageDesc  = siteDesc;
                noIndex   = !allowIndex;
                break;
        }

        String metaRobots = noIndex ? "noindex, nofollow" : "index, follow";

        // An empty base URL gives an empty canonical URL. Otherwise it is base + the request path
        // without its query, for example base + "/player/<uuid>". A base URL ending in "/" would
        // produce "//".
        String canonicalUrl = baseUrl.isEmpty() ? "" : baseUrl + path;

        // Every value is a String; the has-* entries hold "" or "true" rather than booleans.
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("content", content);
        ctx.put("server-name", serverName);
        ctx.put("base-url", baseUrl);
        ctx.put("page-title", pageTitle);
        ctx.put("site-description", siteDesc);
        ctx.put("meta-description", pageDesc);
        ctx.put("meta-keywords", siteKeywords);
        ctx.put("meta-robots", metaRobots);
        ctx.put("og-type", "website");
        ctx.put("og-image", ogImage);
        ctx.put("canonical-url", canonicalUrl);
        ctx.put("accent-color", accentHex);
        ctx.put("twitter-site", twitterSite);
        ctx.put("server-description", serverDesc);
        ctx.put("server-ip", serverIp);
        ctx.put("logo-url", logoUrl);
        ctx.put("discord-url", discordUrl);
        ctx.put("website-url", websiteUrl);
        ctx.put("has-server-desc", serverDesc.isEmpty() ? "" : "true");
        ctx.put("has-server-ip", serverIp.isEmpty() ? "" : "true");
        ctx.put("has-logo", logoUrl.isEmpty() ? "" : "true");
        ctx.put("has-discord", discordUrl.isEmpty() ? "" : "true");
        ctx.put("has-website", websiteUrl.isEmpty() ? "" : "true");
        // Only the current page gets an entry, for example "active-bans" on the ban list.
        ctx.put("active-" + activePage, "true");

        String html = TemplateEngine.render(layoutTemplate, ctx);
        // Always answers 200, whatever the wrapped content says.
        return newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", html);
    }

    /** Serve robots.txt */
    private Response serveRobotsTxt() {
        String baseUrl = config.getWebString("web.base-url", "");
        boolean allowIndex = config.getWebBoolean("web.seo.allow-indexing", true);
        StringBuilder sb = new StringBuilder();
        sb.append("User-agent: *\n");
        if (allowIndex) {
            sb.append("Allow: /\n");
            sb.append("Disallow: /admin\n");
            sb.append("Disallow: /api/\n");
        } else {
            // With indexing off the whole site is disallowed, yet a configured base URL still adds
            // the Sitemap line.
            sb.append("Disallow: /\n");
        }
        if (!baseUrl.isEmpty()) {
            sb.append("\nSitemap: ").append(baseUrl).append("/sitemap.xml\n");
        }
        return newFixedLengthResponse(Response.Status.OK, "text/plain; charset=utf-8", sb.toString());
    }

    /** Serve sitemap.xml */
    private Response serveSitemapXml() {
        String baseUrl = config.getWebString("web.base-url", "");
        boolean allowIndex = config.getWebBoolean("web.seo.allow-indexing", true);
        // Without a base URL there is nothing to build absolute locations from, and with indexing
        // off the sitemap is withheld; both cases give a 404.
        if (baseUrl.isEmpty() || !allowIndex) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not available");
        }
        // Each lastmod is the current date in the server's default time zone.
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<urlset xmlns=\"http://www.sitemaps.org/schemas/sitemap/0.9\">\n");
        String[] paths = {"", "/mutes", "/search", "/appeal"};
        for (String p : paths) {
            // An "&" in the base URL must become "&amp;" in XML text, so both parts are escaped.
            xml.append("  <url><loc>").append(escHtml(baseUrl)).append(escHtml(p)).append("</loc>")
               .append("<lastmod>").append(today).append("</lastmod>")
               .append("<changefreq>hourly</changefreq></url>\n");
        }
        xml.append("</urlset>");
        return newFixedLengthResponse(Response.Status.OK, "application/xml; charset=utf-8", xml.toString());
    }

    /** Serve web app manifest */
    private Response serveManifest() {
        String serverName = config.getWebString("web.theme.server-name", "AlteLor");
        String accentHex  = "#" + config.getWebString("web.theme.accent-color", "6366f1");
        String baseUrl    = config.getWebString("web.base-url", "");
        // The JSON is built by concatenation, with each config-derived value passed through
        // escJson.
        String json = "{" +
                "\"name\":\"" + escJson(serverName) + " Bans\"," +
                "\"short_name\":\"" + escJson(serverName) + "\"," +
                "\"description\":\"" + escJson(config.getWebString("web.seo.description", "Ban management")) + "\"," +
                "\"start_url\":\"" + escJson(baseUrl.isEmpty() ? "/" : baseUrl + "/") + "\"," +
                "\"display\":\"standalone\"," +
                "\"theme_color\":\"" + escJson(accentHex) + "\"," +
                "\"background_color\":\"#06080f\"," +
                "\"icons\":[{\"src\":\"/favicon.svg\",\"sizes\":\"any\",\"type\":\"image/svg+xml\"}]" +
                "}";
        return newFixedLengthResponse(Response.Status.OK, "application/manifest+json; charset=utf-8", json);
    }

    /**
     * Backslashes are escaped first so the backslashes added by later replacements are not
     * doubled; for example a"b becomes a\"b.
     */
    private static String escJson(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t")
                .replace("\b", "\\b").replace("\f", "\\f");
    }

    private Response notFound(String uri) {
        // The requested URI is escaped before being echoed into the 404 page.
        String body = "<h1>404 — Not Found</h1><p>" + escHtml(uri) + "</p>";
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", body);
    }

    /** Return a generic 500 response — the raw error is logged server-side only. */
    private Response internalError(String msg) {
        // The detail goes only to the log; the client always gets the fixed body below.
        LOG.warning("[AlteLor] Web server error detail: " + msg);
        String body = "<h1>500 — Internal Server Error</h1><p>An internal error occurred.</p>";
        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/html", body);
    }

    /**
     * Load a resource as a string. Checks the plugin data folder first (for runtime
     * HTML edits) then falls back to the classloader (JAR-bundled defaults).
     */
    public static String loadResource(String path) {
        // A missing resource returns an HTML comment naming the path instead of throwing, so the
        // text can still be placed into a page.
        try (InputStream in = openResource(path)) {
            if (in == null) return "<!-- resource not found: " + path + " -->";
            try (Scanner sc = new Scanner(in, StandardCharsets.UTF_8.name())) {
                // The "\A" delimiter matches only at the start of input, so next() returns the
                // whole stream; an empty file gives "".
                sc.useDelimiter("\\A");
                return sc.hasNext() ? sc.next() : "";
            }
        } catch (IOException e) {
            return "<!-- error loading resource: " + path + " -->";
        }
    }

    /**
     * Load a resource as raw bytes. Same disk-first / JAR fallback strategy.
     */
    public static byte[] loadResourceBytes(String path) throws IOException {
        try (InputStream in = openResource(path)) {
            // A missing resource gives an empty array, which callers cannot tell apart from an
            // empty file.
            if (in == null) return new byte[0];
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            // Copies in 4096-byte chunks until read returns -1 at end of stream.
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Open an input stream for a web resource.
     * Priority: plugin data folder → plugin classloader → fallback classloader.
     */
    private static InputStream openResource(String path) throws IOException {
        // 1. Try plugin data folder override (allows runtime HTML/CSS/JS edits)
        if (dataFolder != null) {
            // The path is resolved under the data folder, e.g. web/templates/layout.html, and the
            // isFile check skips directories with that name.
            File diskFile = new File(dataFolder, path);
            if (diskFile.exists() && diskFile.isFile()) {
                return new FileInputStream(diskFile);
            }
        }
        // 2. Try plugin classloader
        if (resourceLoader != null) {
            InputStream in = resourceLoader.getResourceAsStream(path);
            if (in != null) return in;
        }
        // 3. Fallback to this class's classloader
        return WebServer.class.getClassLoader().getResourceAsStream(path);
    }

    private static String escHtml(String s) {
        if (s == null) return "";
        // "&" is replaced first so the entities added afterwards are not escaped again: "<a&b>"
        // becomes "&lt;a&amp;b&gt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
