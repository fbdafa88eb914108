/*
 * Answers read-only JSON endpoints about active bans, mutes, players and counts. Each method takes
 * the session and path parameters and returns a json response. JSON text is built by string
 * concatenation: numbers and booleans are written raw, text fields go through esc, and UUIDs come
 * from UUID.toString. Paging reads a 1-based page query and the per-page size from web
 * configuration, while totals come from separate count queries.
 */
package net.altelor.core.web.handler;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.altelor.core.config.ConfigManager;
import net.altelor.core.database.Database;
import net.altelor.core.model.Ban;
import net.altelor.core.model.FluxPlayer;
import net.altelor.core.model.Mute;
import net.altelor.lib.nanohttpd.NanoHTTPD;

/**
 * JSON API handler.
 *
 * <ul>
 *   <li>{@code getBans}   — paginated active bans: {@code {total, bans:[...]}}</li>
 *   <li>{@code getMutes}  — paginated active mutes: {@code {total, mutes:[...]}}</li>
 *   <li>{@code getPlayer} — player record with current punishment status</li>
 *   <li>{@code search}    — look up by player name, then by exact UUID</li>
 *   <li>{@code getStats}  — live punishment counts: {@code {active_bans, active_mutes}}</li>
 * </ul>
 *
 * <p>No authentication is checked here.
 */
public class ApiHandler extends BaseHandler {

    private final Database db;
    private final ConfigManager config;

    public ApiHandler(Database db, ConfigManager config) {
        this.db = db;
        this.config = config;
    }

    // ─── Bans ─────────────────────────────────────────────────────────────────

    public NanoHTTPD.Response getBans(NanoHTTPD.IHTTPSession session, Map<String, String> pathParams)
            throws Exception {
        // Converts the 1-based page query to a 0-based index clamped to 0..10000. page=3 gives 2,
        // page=0 or -5 gives 0, and page=20000 gives 10000.
        int page = Math.min(Math.max(0, queryParamInt(session, "page", 1) - 1), 10000);
        int perPage = config.getWebInt("web.entries-per-page", 20);
        List<Ban> bans = db.getActiveBans(page, perPage);
        // The total counts every active ban, not just this page. For example, a total of 45 with
        // 20 per page spans pages 1 to 3.
        int total = db.countActiveBans();

        StringBuilder sb = new StringBuilder(
                "{\"total\":" + total + ",\"bans\":[");
        // A comma goes before every element except the first, which keeps the array valid. An
        // empty page yields "bans":[].
        for (int i = 0; i < bans.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(banToJson(bans.get(i)));
        }
        sb.append("]}");
        return json(sb.toString());
    }

    // ─── Mutes ────────────────────────────────────────────────────────────────

    public NanoHTTPD.Response getMutes(NanoHTTPD.IHTTPSession session, Map<String, String> pathParams)
            throws Exception {
        // Same paging as getBans: a 1-based query clamped to a 0-based index from 0 to 10000, with
        // the total counted separately.
        int page = Math.min(Math.max(0, queryParamInt(session, "page", 1) - 1), 10000);
        int perPage = config.getWebInt("web.entries-per-page", 20);
        List<Mute> mutes = db.getActiveMutes(page, perPage);
        int total = db.countActiveMutes();

        StringBuilder sb = new StringBuilder(
                "{\"total\":" + total + ",\"mutes\":[");
        for (int i = 0; i < mutes.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(muteToJson(mutes.get(i)));
        }
        sb.append("]}");
        return json(sb.toString());
    }

    // ─── Player ───────────────────────────────────────────────────────────────

    public NanoHTTPD.Response getPlayer(NanoHTTPD.IHTTPSession session, Map<String, String> pathParams)
            throws Exception {
        String uuidStr = pathParams.get("uuid");
        UUID uuid;
        try {
            // Catching Exception covers both a malformed string and a missing path value, which
            // makes UUID.fromString throw a NullPointerException.
            uuid = UUID.fromString(uuidStr);
        } catch (Exception e) {
            // Errors are sent as JSON bodies through the same json helper used for successful
            // results.
            return json("{\"error\":\"Invalid UUID\"}");
        }

        FluxPlayer player = db.getPlayer(uuid);
        if (player == null) {
            return json("{\"error\":\"Player not found\"}");
        }

        Ban ban = db.getActiveBan(uuid);
        Mute mute = db.getActiveMute(uuid);

        // The uuid needs no escaping, because its canonical form contains only hex digits and
        // hyphens; the name goes through esc. banned and muted are true when the matching
        // active-record lookup returned an object.
        String json = "{" +
                "\"uuid\":\"" + uuid + "\"," +
                "\"name\":\"" + esc(player.getName()) + "\"," +
                "\"last_seen\":" + player.getLastSeen() + "," +
                "\"first_seen\":" + player.getFirstSeen() + "," +
                "\"banned\":" + (ban != null) + "," +
                "\"muted\":" + (mute != null) +
                "}";
        return json(json);
    }

    // ─── Search ───────────────────────────────────────────────────────────────

    public NanoHTTPD.Response search(NanoHTTPD.IHTTPSession session, Map<String, String> pathParams)
            throws Exception {
        String q = queryParam(session, "q", "").trim();
        if (q.isEmpty()) {
            return json("{\"results\":[]}");
        }

        FluxPlayer player = null;
        try {
            // Name lookup comes first, and any exception from it counts as not found.
            player = db.getPlayerByName(q);
        } catch (Exception ignored) {
        }
        if (player == null) {
            try {
                // Next, q is tried as a UUID. Text that is not a UUID throws, the exception is
                // ignored, and an unmatched name then ends in an empty result list.
                player = db.getPlayer(UUID.fromString(q));
            } catch (Exception ignored) {
            }
        }

        if (player == null) {
            return json("{\"results\":[]}");
        }

        // At most one player is returned, because each lookup yields a single record.
        return json("{\"results\":[{\"uuid\":\"" + player.getUUID() +
                "\",\"name\":\"" + esc(player.getName()) + "\"}]}");
    }

    // ─── Stats ────────────────────────────────────────────────────────────────

    public NanoHTTPD.Response getStats(NanoHTTPD.IHTTPSession session, Map<String, String> pathParams)
            throws Exception {
        // Two separate queries, so if punishments change between them the counts can come from
        // slightly different moments.
        int bans = db.countActiveBans();
        int mutes = db.countActiveMutes();
        return json("{\"active_bans\":" + bans + ",\"active_mutes\":" + mutes + "}");
    }

    // ─── JSON serialization helpers ───────────────────────────────────────────

    private String banToJson(Ban b) {
        // Text fields are escaped, a missing UUID becomes "", and duration, timestamps and
        // permanent are written as raw JSON numbers and booleans.
        return "{" +
                "\"id\":" + b.getId() + "," +
                "\"player\":\"" + esc(nvl(b.getPlayerName())) + "\"," +
                "\"uuid\":\"" + (b.getUUID() != null ? b.getUUID().toString() : "") + "\"," +
                "\"reason\":\"" + esc(b.getReason()) + "\"," +
                "\"operator\":\"" + esc(b.getOperator()) + "\"," +
                "\"duration\":" + b.getDuration() + "," +
                "\"expires_at\":" + b.getExpiresAt() + "," +
                "\"created_at\":" + b.getCreatedAt() + "," +
                "\"permanent\":" + b.isPermanent() +
                "}";
    }

    private String muteToJson(Mute m) {
        return "{" +
                "\"id\":" + m.getId() + "," +
                "\"player\":\"" + esc(nvl(m.getPlayerName())) + "\"," +
                "\"uuid\":\"" + (m.getUUID() != null ? m.getUUID().toString() : "") + "\"," +
                "\"reason\":\"" + esc(m.getReason()) + "\"," +
                "\"operator\":\"" + esc(m.getOperator()) + "\"," +
                "\"duration\":" + m.getDuration() + "," +
                "\"expires_at\":" + m.getExpiresAt() + "," +
                "\"created_at\":" + m.getCreatedAt() + "," +
                "\"permanent\":" + m.isPermanent() +
                "}";
    }

    /** Escape a string for use inside a JSON string literal. */
    private static String esc(String s) {
        if (s == null) return "";
        // Backslashes are doubled first so that the backslashes added by later replacements are
        // not doubled again. For example, a"b becomes a\"b and a\b becomes a\\b; null gives "".
        return s.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }
}
