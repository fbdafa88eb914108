/*
 * Drives a TestServer end to end for webhooks and imports. A small HTTP server on a random local
 * port catches outgoing webhooks: its handler thread fills a queue, and the tests drain it with a
 * timeout. Webhook tests rewrite webhooks.yml, reload, trigger punishments and appeals through
 * console commands and the web form, then check each delivery's path, JSON body and signature
 * header. Import tests build SQLite source files in a temporary folder, point the server at one,
 * run the import command and poll console output until a completion or failure line appears. They
 * then check the imported records through the plugin's API and database.
 */
package net.altelor.core.webhook;

import static net.altelor.TestServer.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpServer;

import net.altelor.TestServer;
import net.altelor.core.AlteLorCore;
import net.altelor.core.api.AlteLorAPI;
import net.altelor.core.model.Ban;
import net.altelor.core.model.Mute;
import net.altelor.core.model.Punishment;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Webhooks delivered to a receiver on 127.0.0.1, and imports from source databases made here. */
class WebhookImportTest {

    /**
     * Milliseconds in one hour; imported durations and timestamps are checked against it.
     */
    private static final long HOUR = 3_600_000L;
    /**
     * Fixed UUID written into every source table, so imported records can be looked up under it.
     */
    private static final UUID STEVE = UUID.fromString("11111111-2222-3333-4444-555555555555");

    /**
     * One captured webhook request; signature is null when the request had no X-AlteLor-Signature
     * header.
     */
    private record Delivery(String path, String signature, String body) {}

    /**
     * A fresh folder per test, so a SQLite source file never carries rows from another test.
     */
    @TempDir
    File dir;
    private TestServer t;
    private HttpServer receiver;
    /**
     * Written by the receiver's handler thread and read by the test thread, hence a thread-safe
     * blocking queue.
     */
    private final BlockingQueue<Delivery> deliveries = new LinkedBlockingQueue<>();

    /**
     * The null checks matter because a test can fail before creating the server or the receiver;
     * stop(0) closes the receiver without waiting for open exchanges.
     */
    @AfterEach
    void stop() {
        if (t != null) t.close();
        if (receiver != null) receiver.stop(0);
    }

    private int startReceiver() throws Exception {
        // Port 0 lets the system pick a free port, which the method returns for use in the webhook
        // URL.
        receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", ex -> {
            deliveries.add(new Delivery(ex.getRequestURI().getPath(), ex.getRequestHeaders().getFirst("X-AlteLor-Signature"),
                    new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            // Length -1 sends 204 with no response body, so the exchange can be closed at once.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        receiver.start();
        return receiver.getAddress().getPort();
    }

    private Delivery next() throws InterruptedException {
        // Waits up to ten seconds because deliveries arrive on the receiver's own thread, not in
        // step with the command.
        Delivery d = deliveries.poll(10, TimeUnit.SECONDS);
        assertNotNull(d, "no delivery");
        return d;
    }

    /**
     * Recomputes the expected signature: HMAC-SHA256 of the UTF-8 body keyed with the UTF-8
     * secret, as lowercase hex.
     */
    private static String hmac(String secret, String body) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return HexFormat.of().formatHex(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void genericWebhookIsSignedHoldsBackSilentOnesAndCarriesTheAppealId() throws Exception {
        int port = startReceiver();
        int webPort = TestServer.freePort();
        t = new TestServer("web.yml", "web:\n  bind: \"127.0.0.1\"\n  port: " + webPort + "\n");
        // Written after the server has started, so the reload below is what activates this
        // webhook.
        t.write("webhooks.yml", "webhooks:\n  - url: \"http://127.0.0.1:" + port + "/generic\"\n"
                + "    secret: \"s3cret\"\n    events: [ban, unban, appeal_new]\n");
        t.run("altelor reload");
        t.join("Steve", "10.0.0.5");
        t.join("Alex", "10.0.0.6");
        // Steve's silent ban comes first; had it been delivered, the first next() would return it
        // and the Alex checks below would fail.
        t.run("ban Steve -s sneaky");
        t.run("ban Alex griefing");
        Delivery ban = next();
        assertEquals("/generic", ban.path());
        assertTrue(ban.body().startsWith("{\"event\":\"ban\""), ban.body());
        assertTrue(ban.body().contains("\"player\":\"Alex\",") && ban.body().contains("\"reason\":\"griefing\""), ban.body());
        // The header must be "sha256=" followed by the hex HMAC of the exact body received.
        assertEquals("sha256=" + hmac("s3cret", ban.body()), ban.signature());

        t.run("unban Alex");
        assertTrue(next().body().contains("\"event\":\"unban\""));

        // A 60-character reason, URL-encoded into a form body as the appeal page would post it.
        String form = "username=Alex&reason=" + URLEncoder.encode("x".repeat(60), StandardCharsets.UTF_8);
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + webPort + "/appeal"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
        // Read after send() has returned, so the appeal is stored by then; get(0) works because
        // this is the only appeal made in the test.
        int appealId = AlteLorCore.getInstance().getDatabase().getPendingAppeals().get(0).getId();
        Delivery appeal = next();
        // The trailing comma pins the whole number, so an id of 1 cannot match a body carrying 12.
        assertTrue(appeal.body().contains("\"event\":\"appeal_new\",\"id\":" + appealId + ","), appeal.body());
        assertTrue(appealId > 0);
        // Half a second of silence after the last expected delivery shows the silent ban was held
        // back, not merely late.
        assertNull(deliveries.poll(500, TimeUnit.MILLISECONDS), "the silent ban was delivered");
    }

    @Test
    void discordWebhookSendsAnEmbed() throws Exception {
        int port = startReceiver();
        // No secret is set, and skip-silent: false lets the silent mute below through.
        t = new TestServer("webhooks.yml", "webhooks:\n  - url: \"http://127.0.0.1:" + port + "/discord\"\n"
                + "    type: discord\n    skip-silent: false\n    events: [mute]\n    colors:\n      mute: 0x3498DB\n");
        t.join("Steve", "10.0.0.5");
        t.run("mute Steve -s caps lock");
        Delivery d = next();
        assertTrue(d.body().startsWith("{\"embeds\":[{"), d.body());
        // 0x3498DB is 52·65536 + 152·256 + 219 = 3447003, the decimal form the embed carries.
        assertTrue(d.body().contains("\"color\":3447003") && d.body().contains("caps lock"), d.body());
        // Without a secret, no signature header is sent.
        assertNull(d.signature());

        // An IP ban has no player name, and Discord refuses an empty field value.
        t.write("webhooks.yml", "webhooks:\n  - url: \"http://127.0.0.1:" + port + "/discord\"\n    type: discord\n"
                + "    events: [ban, kick]\n");
        t.run("altelor reload");
        t.run("banip 203.0.113.9 bots");
        String ipBan = next().body();
        assertTrue(ipBan.contains("\"name\":\"Player\",\"value\":\"N/A\"") && !ipBan.contains("\"value\":\"\""), ipBan);
        // A Turkish default locale lowers KICK to "kıck", which must still match the listed "kick".
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("tr-TR"));
        try {
            t.run("kick Steve afk");
            assertTrue(next().body().contains("Player Kicked"));
        } finally {
            // Restored in finally because the default locale is JVM-wide and would otherwise leak
            // into later tests.
            Locale.setDefault(locale);
        }
    }

    // ── Importers ───────────────────────────────────────────────────────────

    private String source(String name, String... statements) throws Exception {
        // One SQLite file per source name; the SQLite JDBC driver creates it on first connection.
        String url = "jdbc:sqlite:" + new File(dir, name + ".db").getAbsolutePath();
        try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
            // Runs in the given order, so each CREATE TABLE must come before its INSERTs.
            for (String sql : statements) st.execute(sql);
        }
        return url;
    }

    /** Runs /altelor import and waits for the answer that arrives from the importer thread. */
    private List<String> importFrom(String plugin, String url) throws Exception {
        // A new TestServer for each import, with the source URL under import.<plugin>.url.
        t = new TestServer("config.yml", "import:\n  " + plugin + ":\n    url: \"" + url + "\"\n");
        t.run("altelor import " + plugin);
        // Polls every 100 ms for about ten seconds for the line that ends an import, successful or
        // not.
        for (int i = 0; i < 100; i++) {
            // Copied before scanning because the importer thread may append to the output
            // meanwhile.
            List<String> out = List.copyOf(t.output());
            if (out.stream().anyMatch(l -> l.contains("Import complete from") || l.contains("Import failed"))) {
                // A short pause lets the summary lines after the completion line (counts, errors)
                // arrive before the final copy.
                Thread.sleep(200);
                return List.copyOf(t.output());
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no import answer in " + t.output());
    }

    /**
     * Fails unless exactly one record is present; the supplier builds the list text only on
     * failure.
     */
    private static Punishment only(List<? extends Punishment> list) {
        assertEquals(1, list.size(), list::toString);
        return list.get(0);
    }

    @Test
    void liteBansImportLogsItsErrorsToTheConsole() throws Exception {
        long now = System.currentTimeMillis();
        // Shared by the bans and mutes tables; warnings lack removed_by_date, and kicks lack
        // removal and expiry columns.
        String cols = "(uuid TEXT, ip TEXT, reason TEXT, banned_by_name TEXT, removed_by_name TEXT, removed_by_date INTEGER, "
                + "time INTEGER, until INTEGER, active INTEGER, silent INTEGER)";
        // Steve's ban spans now to now + HOUR; the 'not-a-uuid' row is the single bad row behind
        // Errors: 1; the mute is inactive, removed by Admin and silent.
        String url = source("litebans",
                "CREATE TABLE litebans_history (uuid TEXT, name TEXT, ip TEXT, date INTEGER)",
                "CREATE TABLE litebans_bans " + cols, "CREATE TABLE litebans_mutes " + cols,
                "CREATE TABLE litebans_kicks (uuid TEXT, ip TEXT, reason TEXT, banned_by_name TEXT, time INTEGER, silent INTEGER)",
                "CREATE TABLE litebans_warnings (uuid TEXT, ip TEXT, reason TEXT, banned_by_name TEXT, removed_by_name TEXT, "
                        + "time INTEGER, until INTEGER, active INTEGER, silent INTEGER)",
                "INSERT INTO litebans_history VALUES ('" + STEVE + "', 'Steve', '10.0.0.5', " + now + ")",
                "INSERT INTO litebans_bans VALUES ('" + STEVE + "', '10.0.0.5', 'xray', 'Mod', NULL, NULL, " + now + ", " + (now + HOUR) + ", 1, 0)",
                "INSERT INTO litebans_bans VALUES ('not-a-uuid', NULL, 'x', 'Mod', NULL, NULL, " + now + ", 0, 1, 0)",
                "INSERT INTO litebans_mutes VALUES ('" + STEVE + "', NULL, 'spam', 'Mod', 'Admin', " + now + ", " + (now - HOUR) + ", 0, 0, 1)",
                "INSERT INTO litebans_kicks VALUES ('" + STEVE + "', NULL, 'afk', 'Mod', " + now + ", 0)",
                "INSERT INTO litebans_warnings VALUES ('" + STEVE + "', NULL, 'rude', 'Mod', NULL, " + now + ", 0, 1, 0)");
        // Copy-on-write because records may be published from the importer thread while the test
        // reads the list.
        List<String> console = new java.util.concurrent.CopyOnWriteArrayList<>();
        Handler capture = new Handler() {
            @Override public void publish(LogRecord r) { console.add(r.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        // Hooked on the global AlteLor logger and removed in finally so the handler does not
        // outlive this test.
        Logger.getLogger("AlteLor").addHandler(capture);
        try {
            List<String> out = importFrom("litebans", url);
            has(out, "Import complete from litebans");
            has(out, "Bans: 1");
            has(out, "Errors: 1");
            has(out, "Check console for error details.");
            has(console, "Ban error:");
        } finally {
            Logger.getLogger("AlteLor").removeHandler(capture);
        }
        // The source row's until minus time is (now + HOUR) - now = HOUR, which the imported
        // duration must equal.
        Ban ban = AlteLorAPI.getActiveBan(STEVE);
        assertEquals(HOUR, ban.getDuration());
        assertEquals("Mod", ban.getOperator());
        Mute mute = (Mute) only(AlteLorAPI.getMuteHistory(STEVE));
        assertFalse(mute.isActive());
        assertEquals("Admin", mute.getRemovedBy());
        assertTrue(mute.isSilent());
        assertEquals(1, AlteLorCore.getInstance().getDatabase().countKickHistory(STEVE));
        assertEquals(1, AlteLorAPI.getActiveWarningCount(STEVE));
        // The name comes from litebans_history, the only source table that holds it.
        assertEquals("Steve", AlteLorAPI.getPlayer(STEVE).getName());
    }

    @Test
    void advancedBanImport() throws Exception {
        long now = System.currentTimeMillis();
        // Every row is for Steve with operator Mod; only reason, start, end and type vary.
        String row = "INSERT INTO PunishmentHistory VALUES ('Steve', '" + STEVE + "', 'Mod', ";
        // End -1 makes the BAN permanent. The TEMP_MUTE ran from two hours ago to one hour ago, so
        // it has duration HOUR and is already expired. NOTE is the one skipped row.
        String url = source("advancedban",
                "CREATE TABLE PunishmentHistory (name TEXT, uuid TEXT, operator TEXT, reason TEXT, start INTEGER, end INTEGER, punishmentType TEXT)",
                row + "'hacks', " + now + ", -1, 'BAN')",
                row + "'spam', " + (now - 2 * HOUR) + ", " + (now - HOUR) + ", 'TEMP_MUTE')",
                row + "'afk', " + now + ", -1, 'KICK')",
                row + "'rude', " + now + ", " + (now + HOUR) + ", 'TEMP_WARNING')",
                row + "'?', " + now + ", -1, 'NOTE')");
        List<String> out = importFrom("advancedban", url);
        has(out, "Import complete from advancedban");
        has(out, "Skipped: 1");
        assertTrue(AlteLorAPI.getActiveBan(STEVE).isPermanent());
        Mute mute = (Mute) only(AlteLorAPI.getMuteHistory(STEVE));
        assertEquals(HOUR, mute.getDuration());
        // A mute whose end has passed is imported with removedBy "expired".
        assertEquals("expired", mute.getRemovedBy());
        assertEquals(1, AlteLorCore.getInstance().getDatabase().countKickHistory(STEVE));
        assertEquals(HOUR, AlteLorAPI.getActiveWarnings(STEVE).get(0).getDuration());
    }

    @Test
    void banManagerImportConvertsSecondsToMilliseconds() throws Exception {
        // BanManager stores seconds; this division truncates, so nowS * 1000 is the exact
        // millisecond value the import must give.
        long nowS = System.currentTimeMillis() / 1000;
        String cols = "(player_id INTEGER, actor_id INTEGER, reason TEXT, expires INTEGER, created INTEGER, active INTEGER)";
        // Player 2 (Mod) is the actor of every row, so the operator name is looked up through
        // bm_players. The ban's expiry 3600 s after creation must become HOUR in milliseconds.
        String url = source("banmanager",
                "CREATE TABLE bm_players (id INTEGER, name TEXT, uuid TEXT, ip TEXT)",
                "CREATE TABLE bm_player_bans " + cols, "CREATE TABLE bm_player_mutes " + cols,
                "CREATE TABLE bm_player_warnings " + cols,
                "CREATE TABLE bm_player_kicks (player_id INTEGER, actor_id INTEGER, reason TEXT, created INTEGER)",
                "INSERT INTO bm_players VALUES (1, 'Steve', '" + STEVE + "', '10.0.0.5'), (2, 'Mod', '" + UUID.randomUUID() + "', NULL)",
                "INSERT INTO bm_player_bans VALUES (1, 2, 'xray', " + (nowS + 3600) + ", " + nowS + ", 1)",
                "INSERT INTO bm_player_mutes VALUES (1, 2, 'spam', 0, " + (nowS - 60) + ", 0)",
                "INSERT INTO bm_player_kicks VALUES (1, 2, 'afk', " + nowS + ")",
                "INSERT INTO bm_player_warnings VALUES (1, 2, 'rude', 0, " + nowS + ", 1)");
        has(importFrom("banmanager", url), "Import complete from banmanager");
        Ban ban = AlteLorAPI.getActiveBan(STEVE);
        assertEquals(HOUR, ban.getDuration());
        assertEquals(nowS * 1000, ban.getCreatedAt());
        assertEquals("Mod", ban.getOperator());
        Mute mute = (Mute) only(AlteLorAPI.getMuteHistory(STEVE));
        assertEquals((nowS - 60) * 1000, mute.getCreatedAt());
        assertFalse(mute.isActive());
        Punishment kick = AlteLorCore.getInstance().getDatabase().getKickHistory(STEVE).get(0);
        assertEquals(nowS * 1000, kick.getCreatedAt());
        assertEquals(1, AlteLorAPI.getActiveWarningCount(STEVE));
    }

    @Test
    void unknownPluginAndUnreachableSource() throws Exception {
        // Port 1 with a 2000 ms connect timeout, so the import must end in a failure line within
        // importFrom's polling window.
        List<String> out = importFrom("litebans", "jdbc:mysql://127.0.0.1:1/litebans?connectTimeout=2000");
        has(out, "[CONSOLE] [AlteLor] Import failed:");
        // An unknown name is answered right away with the list of valid importers.
        has(t.run("altelor import foo"), "[CONSOLE] [AlteLor] Unknown plugin: foo. Valid: litebans, advancedban, banmanager");
    }
}
