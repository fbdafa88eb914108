/*
 * Starts a TestServer whose web.yml enables the plugin's site on a free loopback port with admin
 * token "letmein", then drives it with real HTTP requests and checks the HTML, JSON and headers as
 * plain text. Players join and commands run through the TestServer so the pages have bans, mutes
 * and warnings to show. Some tests also read the database or AlteLorAPI directly to find appeal
 * tokens or confirm an effect. The client never follows redirects, so 303 responses keep their
 * Location and Set-Cookie headers for inspection. Each test starts its own server through start
 * and the @AfterEach hook closes it; the template test needs no server.
 */
package net.altelor.core.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.altelor.TestServer;
import net.altelor.core.AlteLorCore;
import net.altelor.core.api.AlteLorAPI;
import net.altelor.core.model.Appeal;
import net.altelor.core.web.template.TemplateEngine;
import net.altelor.host.StandInServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Real HTTP requests to the plugin's web site on 127.0.0.1. */
class WebTest {

    /**
     * Long enough for the appeal form to accept it, unlike the "too short" reason in
     * appealValidationAndDuplicates.
     */
    private static final String REASON = "I was banned for griefing but I only built a house next to spawn, please check the logs.";
    /**
     * Redirects stay unfollowed so tests can assert the 303 status, the Location target and the
     * login cookie.
     */
    private final HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
    private TestServer t;
    private String base;

    @AfterEach
    void stop() {
        if (t != null) t.close();
    }

    /**
     * extraWeb is appended under the web: key, so its lines need two spaces of indentation. The
     * same base is set as base-url, which is why canonical links, robots.txt and the sitemap must
     * contain it.
     */
    private void start(String extraWeb) throws Exception {
        int port = TestServer.freePort();
        base = "http://127.0.0.1:" + port;
        t = new TestServer("web.yml", "web:\n  enabled: true\n  bind: \"127.0.0.1\"\n  port: " + port + "\n"
                + "  base-url: \"" + base + "\"\n  admin:\n    token: \"letmein\"\n" + extraWeb);
    }

    /**
     * The cookie is optional; only its first value is sent.
     */
    private HttpResponse<String> get(String path, String... cookie) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path));
        if (cookie.length > 0) b.header("Cookie", cookie[0]);
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private String page(String path, String... cookie) throws Exception {
        HttpResponse<String> r = get(path, cookie);
        assertEquals(200, r.statusCode(), path);
        return r.body();
    }

    /**
     * Values are URL-encoded but keys are not, so keys must already be URL-safe.
     */
    private HttpResponse<String> post(String path, Map<String, String> form, String... cookie) throws Exception {
        StringBuilder body = new StringBuilder();
        form.forEach((k, v) -> body.append(body.length() > 0 ? "&" : "").append(k).append('=')
                .append(URLEncoder.encode(v, StandardCharsets.UTF_8)));
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        if (cookie.length > 0) b.header("Cookie", cookie[0]);
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static void contains(String body, String... texts) {
        // The failure message includes the whole body, which makes a missing fragment easier to
        // find.
        for (String text : texts) assertTrue(body.contains(text), () -> "no \"" + text + "\" in " + body);
    }

    private static UUID uuid(String name) {
        // Players joined through the TestServer get this name-derived offline UUID, so links and
        // lookups can be predicted.
        return StandInServer.offlineUuid(name);
    }

    @Test
    void banAndMuteListsRenderAsPages() throws Exception {
        start("");
        t.join("Steve", "10.0.0.5");
        t.join("Alex", "10.0.0.6");
        // The reasons contain a quote, a tag and an ampersand, so the pages must escape them
        // exactly once: ' as &#x27;, < as &lt; and & as &amp;. The next assertions reject
        // double-escaped text.
        t.run("ban Steve Don't grief <b>");
        t.run("mute Alex A&B spam");
        String bans = page("/");
        contains(bans, "<title>Active Bans · AlteLor</title>", "<h1>Active Bans</h1>", "1 active ban<",
                "<a href=\"/player/" + uuid("Steve") + "\">Steve</a>", "Don&#x27;t grief &lt;b&gt;",
                "class=\"active\" aria-current=\"page\">Bans", "<link rel=\"canonical\" href=\"" + base + "/\">");
        assertFalse(bans.contains("&amp;#x27;") || bans.contains("&lt;h1&gt;"), bans);
        contains(page("/mutes"), "<h1>Active Mutes</h1>", ">Alex</a>", "A&amp;B spam");
    }

    @Test
    void paginationLinksEveryPage() throws Exception {
        // With two entries per page, three bans give two pages. Ann was banned first and lands
        // alone on page 2, so the list runs newest first, and Cid stays on page 1.
        start("  entries-per-page: 2\n");
        for (String name : List.of("Ann", "Ben", "Cid")) {
            t.join(name, "10.0.0.5");
            t.run("ban " + name + " x");
        }
        String first = page("/");
        contains(first, "3 active bans", "Page 1 of 2", "<span class=\"page-btn\" aria-disabled=\"true\">&laquo; Prev",
                "<a class=\"page-btn active\" href=\"?page=1\" aria-current=\"page\">1</a>", "href=\"?page=2\">Next");
        String second = page("/?page=2");
        contains(second, "Page 2 of 2", ">Ann</a>", "href=\"?page=1\">&laquo; Prev", "aria-disabled=\"true\">Next");
        assertFalse(second.contains(">Cid</a>"));
    }

    @Test
    void searchByNameByUuidAndWithoutResult() throws Exception {
        // Five requests are made, but the empty form is not counted: steve, the UUID and Nobody
        // use the three allowed searches, and the fourth query hits the limit.
        start("  rate-limit:\n    searches-per-minute: 3\n");
        t.join("Steve", "10.0.0.5");
        t.run("ban Steve griefing");
        contains(page("/search"), "Enter a player name or UUID.", "name=\"q\"");
        // The lowercase query still finds Steve, so name search ignores case.
        contains(page("/search?q=steve"), "1 result<", ">Steve</a>", "Banned (1)");
        contains(page("/search?q=" + uuid("Steve")), ">Steve</a>");
        contains(page("/search?q=Nobody"), "No player found for \"Nobody\".");
        contains(page("/search?q=Steve"), "Too many searches");
    }

    @Test
    void playerHistoryPagesShowNoAddress() throws Exception {
        start("");
        t.join("Steve", "10.0.0.5");
        t.run("warn Steve spam");
        t.run("ban Steve griefing");
        t.run("unban Steve");
        // The ban is removed and the warning is still active, giving two punishments with
        // different badges; the join address must not appear anywhere.
        String history = page("/player/" + uuid("Steve"));
        contains(history, "History of Steve", "2 punishments", "griefing", ">Ban</span>", ">Removed</span>",
                ">Warn</span>", ">Active</span>");
        assertFalse(history.contains("10.0.0.5"));
        // The same history can also be reached by name or by UUID query parameter.
        contains(page("/history?player=Steve"), "History of Steve");
        contains(page("/history?uuid=" + uuid("Steve")), "History of Steve");
    }

    @Test
    void appealFormSubmissionAndStatus() throws Exception {
        start("");
        t.join("Steve", "10.0.0.5");
        t.run("ban Steve griefing");
        // Query parameters prefill the form fields.
        contains(page("/appeal?username=Steve&punishment-id=1"), "value=\"Steve\"", "name=\"punishment-type\"",
                "name=\"reason\"", "value=\"1\"");
        HttpResponse<String> sent = post("/appeal", Map.of("username", "Steve", "punishment-type", "BAN",
                "punishment-id", "1", "reason", REASON));
        // The token is read from the database so the status URL in the response can be checked
        // exactly.
        Appeal appeal = AlteLorCore.getInstance().getDatabase().getPendingAppeals().get(0);
        contains(sent.body(), "Your appeal has been submitted.", base + "/appeal/" + appeal.getToken());
        assertEquals(48, appeal.getToken().length());

        // Both the query form and the path form of the status page must show the same appeal.
        for (String path : List.of("/appeal/status?token=" + appeal.getToken(), "/appeal/" + appeal.getToken())) {
            contains(page(path), ">Pending</span>", "I was banned for griefing", ">Ban</span> #1");
        }
        contains(page("/appeal/status"), "name=\"token\"");
        contains(page("/appeal/nope"), "No appeal was found for that token.");
    }

    @Test
    void appealValidationAndDuplicates() throws Exception {
        // A high limit keeps the six posts in this test clear of rate limiting.
        start("  rate-limit:\n    appeals-per-hour: 100\n");
        t.join("Steve", "10.0.0.5");
        t.run("ban Steve griefing");
        Map<String, String> answers = Map.of(
                "", "Please fill in all fields.",
                "short", "Please fill in all fields.",
                "Nobody", "Player not found.",
                "Steve#42", "The specified punishment could not be found.",
                "Steve#1", "Your appeal has been submitted.");
        // Map.of has no fixed iteration order, so TreeMap makes it deterministic: "", Nobody,
        // Steve#1, Steve#42, short. A key splits into username and punishment id; without "#" the
        // id is "0". The "short" case posts as Steve with the brief reason.
        for (var a : new java.util.TreeMap<>(answers).entrySet()) {
            String[] who = a.getKey().split("#");
            String body = post("/appeal", Map.of("username", who[0].equals("short") ? "Steve" : who[0],
                    "punishment-id", who.length > 1 ? who[1] : "0",
                    "reason", who[0].equals("short") ? "too short" : REASON)).body();
            contains(body, a.getValue());
        }
        // Steve#1 already created a pending appeal for ban 1, so posting it again is refused as a
        // duplicate.
        contains(post("/appeal", Map.of("username", "Steve", "punishment-id", "1", "reason", REASON)).body(),
                "You already have a pending appeal for this punishment.");
    }

    @Test
    void appealsAreRateLimited() throws Exception {
        start("  rate-limit:\n    appeals-per-hour: 1\n");
        // Even a rejected post for an unknown player uses up the one allowed appeal, so the second
        // one is refused.
        post("/appeal", Map.of("username", "Nobody", "reason", REASON));
        contains(post("/appeal", Map.of("username", "Nobody", "reason", REASON)).body(), "too many appeals");
    }

    @Test
    void adminPanelLoginApproveDenyRemoveAndLogout() throws Exception {
        start("");
        t.join("Steve", "10.0.0.5");
        t.join("Alex", "10.0.0.6");
        t.join("Bob", "10.0.0.7");
        // Ids follow insertion order per table: Steve's ban is 1 and Bob's is 2; Alex's mute is 1
        // and Bob's is 2. The appeals target ban 1 and mute 1.
        t.run("ban Steve griefing");
        t.run("mute Alex spam");
        t.run("ban Bob xray");
        t.run("mute Bob caps");
        post("/appeal", Map.of("username", "Steve", "punishment-type", "BAN", "punishment-id", "1", "reason", REASON));
        post("/appeal", Map.of("username", "Alex", "punishment-type", "MUTE", "punishment-id", "1", "reason", REASON));

        contains(page("/admin"), "name=\"token\"", "<meta name=\"robots\" content=\"noindex, nofollow\">");
        // A wrong token is answered by a 303 back to the login page with an error flag, not with
        // an error status.
        HttpResponse<String> wrong = post("/admin/login", Map.of("token", "guess"));
        assertEquals(303, wrong.statusCode());
        assertEquals("/admin?login-error=1", wrong.headers().firstValue("Location").orElse(""));
        contains(page("/admin?login-error=1"), "Invalid token. Please try again.");
        // Without a session cookie, admin actions get 401.
        assertEquals(401, post("/admin/ban/2/remove", Map.of()).statusCode());

        HttpResponse<String> login = post("/admin/login", Map.of("token", "letmein"));
        assertEquals(303, login.statusCode());
        // Only the name=value part of Set-Cookie is kept, which is what a browser would send back.
        String cookie = login.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
        String panel = page("/admin", cookie);
        contains(panel, "Logged in as Admin", "Pending appeals: <strong>2</strong>", "/admin/appeal/1/approve",
                "/admin/ban/2/remove", "/admin/mute/2/remove");

        List<Appeal> pending = AlteLorCore.getInstance().getDatabase().getPendingAppeals();
        // Approving Steve's ban appeal lifts the ban; denying Alex's mute appeal leaves the mute
        // in place. Both responses then appear on the public status pages.
        assertEquals(303, post("/admin/appeal/" + pending.get(0).getId() + "/approve", Map.of("response", "Sorry!"), cookie).statusCode());
        assertFalse(AlteLorAPI.isBanned(uuid("Steve")));
        post("/admin/appeal/" + pending.get(1).getId() + "/deny", Map.of("response", "No."), cookie);
        assertTrue(AlteLorAPI.isMuted(uuid("Alex")));
        contains(page("/appeal/" + pending.get(0).getToken()), ">Approved</span>", "Sorry!");
        contains(page("/appeal/" + pending.get(1).getToken()), ">Denied</span>", "No.");

        // Removing ban 2 and mute 2 clears both of Bob's punishments.
        post("/admin/ban/2/remove", Map.of(), cookie);
        post("/admin/mute/2/remove", Map.of(), cookie);
        assertFalse(AlteLorAPI.isBanned(uuid("Bob")));
        assertFalse(AlteLorAPI.isMuted(uuid("Bob")));

        // After logout the old cookie no longer opens the panel and the login form is shown again.
        assertEquals(303, post("/admin/logout", Map.of(), cookie).statusCode());
        contains(page("/admin", cookie), "name=\"token\"");

        // With no token configured, the placeholder of the shipped web.yml opens nothing.
        t.write("web.yml", "web: {}\n");
        t.run("altelor reload");
        for (String token : List.of("CHANGE_THIS_SECRET_TOKEN", "")) {
            assertEquals("/admin?login-error=1", post("/admin/login", Map.of("token", token)).headers().firstValue("Location").orElse(""));
        }
    }

    @Test
    void jsonApi() throws Exception {
        start("");
        t.join("Steve", "10.0.0.5");
        t.join("Alex", "10.0.0.6");
        t.run("ban Steve griefing");
        t.run("mute Alex spam");
        // The JSON checks are substring checks, not parsing, so field order and formatting are
        // free.
        contains(page("/api/v1/bans"), "Steve", "griefing");
        contains(page("/api/v1/mutes"), "Alex", "spam");
        contains(page("/api/v1/player/" + uuid("Steve")), "\"name\":\"Steve\"", "\"banned\":true");
        contains(page("/api/v1/search?q=Alex"), uuid("Alex").toString());
        contains(page("/api/v1/stats"), "1");
    }

    @Test
    void staticFilesSeoFilesAndNotFound() throws Exception {
        start("");
        // Every static and favicon path must return a non-empty body.
        for (String path : List.of("/css/style.css", "/js/main.js", "/img/favicon.svg", "/favicon.ico", "/favicon.svg")) {
            HttpResponse<String> r = get(path);
            assertEquals(200, r.statusCode(), path);
            assertFalse(r.body().isEmpty(), path);
        }
        assertTrue(get("/css/style.css").headers().firstValue("Content-Type").orElse("").startsWith("text/css"));
        contains(page("/robots.txt"), "Disallow: /admin", "Sitemap: " + base + "/sitemap.xml");
        contains(page("/sitemap.xml"), "<loc>" + base + "/mutes</loc>");
        contains(page("/manifest.json"), "\"short_name\":\"AlteLor\"");
        // Unknown paths return 404, and so do missing files under a static prefix that exists.
        assertEquals(404, get("/nope").statusCode());
        assertEquals(404, get("/css/missing.css").statusCode());
    }

    @Test
    void httpsOnTheSslPort() throws Exception {
        File keystore = new File(java.nio.file.Files.createTempDirectory("ks").toFile(), "keystore.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "altelor", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        // Exit status 0 means the keystore was written.
        assertEquals(0, keytool.waitFor());
        int sslPort = TestServer.freePort();
        // HTTPS listens on its own port alongside the plain HTTP port that start configures.
        start("  ssl:\n    enabled: true\n    port: " + sslPort + "\n    keystore-path: \"" + keystore.getPath()
                + "\"\n    keystore-password: \"changeit\"\n");
        // The trust manager accepts any server certificate so the handshake completes with the
        // self-signed one.
        SSLContext trustAll = SSLContext.getInstance("TLS");
        trustAll.init(null, new TrustManager[] {new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] c, String a) { }
            @Override public void checkServerTrusted(X509Certificate[] c, String a) { }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        HttpResponse<String> r = HttpClient.newBuilder().sslContext(trustAll).build().send(
                HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + sslPort + "/")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, r.statusCode());
        contains(r.body(), "<h1>Active Bans</h1>");
    }

    @Test
    void templateRawAndEscapedOutput() {
        // Triple braces print raw and double braces escape. Inside list, v resolves from each
        // item, spaces inside braces are allowed, if and unless test the string "true", and a
        // missing key renders as empty.
        Map<String, Object> ctx = Map.of("v", "<b>'x'</b>", "items", List.of(Map.of("v", "a&b")), "on", "true");
        assertEquals("<b>'x'</b>|&lt;b&gt;&#39;x&#39;&lt;/b&gt;", TemplateEngine.render("{{{v}}}|{{v}}", ctx));
        assertEquals("[a&b a&amp;b]", TemplateEngine.render("{{#list items}}[{{{ v }}} {{v}}]{{/list}}", ctx));
        assertEquals("yes <b>'x'</b>", TemplateEngine.render("{{#if on}}yes {{{v}}}{{/if}}{{#unless on}}no{{/unless}}", ctx));
        assertEquals("", TemplateEngine.render("{{{missing}}}", ctx));
    }
}
