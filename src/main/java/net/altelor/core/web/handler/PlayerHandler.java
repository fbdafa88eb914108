/*
 * Renders a player's punishment history page from the database. Both public entry points reduce
 * the request to a UUID, either from the path or from query parameters with a name lookup as
 * fallback, and pass it to renderHistory. renderHistory reads one page of entries, the per-type
 * counts and the player record. It turns each entry into a map of string fields and fills the
 * history template with those rows plus pagination values.
 */
package net.altelor.core.web.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.altelor.core.config.ConfigManager;
import net.altelor.core.database.Database;
import net.altelor.core.model.FluxPlayer;
import net.altelor.core.model.Punishment;
import net.altelor.core.model.PunishmentType;
import net.altelor.core.util.TimeUtil;
import net.altelor.lib.nanohttpd.NanoHTTPD;

/**
 * Handles player history pages, looked up by a {@code uuid} path parameter,
 * or by a {@code uuid} or {@code player} (name) query parameter.
 */
public class PlayerHandler extends BaseHandler {

    private final Database db;
    private final ConfigManager config;

    public PlayerHandler(Database db, ConfigManager config) {
        this.db = db;
        this.config = config;
    }

    /** History by the {@code uuid} path parameter. */
    public String handle(NanoHTTPD.IHTTPSession session,
                         Map<String, String> pathParams) throws Exception {
        String uuidStr = pathParams.get("uuid");
        // A missing or empty path value gets a short HTML message instead of the page, and an
        // unparsable value is echoed inside the error message after passing through e.
        if (uuidStr == null || uuidStr.isEmpty()) return "<p>UUID not provided.</p>";
        UUID uuid;
        try { uuid = UUID.fromString(uuidStr); }
        catch (IllegalArgumentException e) { return "<p>Invalid UUID: " + e(uuidStr) + "</p>"; }
        return renderHistory(session, uuid);
    }

    /** History by the {@code uuid} query parameter, falling back to the {@code player} name. */
    public String handleQuery(NanoHTTPD.IHTTPSession session,
                              Map<String, String> pathParams) throws Exception {
        String uuidStr = queryParam(session, "uuid", "");
        String name = queryParam(session, "player", "");
        // A malformed uuid parameter is dropped silently so the name lookup still runs, and a
        // valid uuid parameter wins over the name.
        UUID uuid = null;
        if (!uuidStr.isEmpty()) {
            try { uuid = UUID.fromString(uuidStr); } catch (Exception ignored) {}
        }
        if (uuid == null && !name.isEmpty()) {
            FluxPlayer p = db.getPlayerByName(name);
            if (p != null) uuid = p.getUUID();
        }
        if (uuid == null) return "<p>Player not found.</p>";
        return renderHistory(session, uuid);
    }

    private String renderHistory(NanoHTTPD.IHTTPSession session, UUID uuid) throws Exception {
        int perPage = config.getWebInt("web.entries-per-page", 20);
        // player is null when the UUID has no stored record, and the context below then falls back
        // to the raw UUID and dashes.
        FluxPlayer player = db.getPlayer(uuid);
        int total      = db.countHistory(uuid);
        // There is at least one page even with no history, so totalPages - 1 below is never
        // negative; 45 entries at 20 per page give ceil(2.25) = 3 pages, and 0 entries give 1.
        int totalPages = Math.max(1, (int)Math.ceil((double)total / perPage));
        // The URL page number is one-based, and here it becomes zero-based and clamped: page=5
        // with 3 pages becomes 4 and is cut to 2, while page=0 or a negative value becomes 0.
        int page       = Math.min(Math.max(0, queryParamInt(session, "page", 1) - 1), totalPages - 1);

        List<Punishment> hist = db.getHistory(uuid, page, perPage);

        int banCount  = db.countBanHistory(uuid);
        int muteCount = db.countMuteHistory(uuid);
        int kickCount = db.countKickHistory(uuid);
        int warnCount = db.countWarnHistory(uuid);

        List<Map<String, Object>> rows = new ArrayList<>();
        for (Punishment p : hist) {
            Map<String, Object> row = new HashMap<>();
            String typeLower   = p.getType().lowerName();
            String typeDisplay = capitalize(typeLower);
            // Active takes precedence over expired, and an entry that is neither counts as
            // removed.
            String statusStr   = p.isActive() ? "active" : (p.isExpired() ? "expired" : "removed");
            String reason      = e(stripColorCodes(p.getReason()));
            // Kicks show a dash because they have no duration.
            String duration    = (p.getType() == PunishmentType.KICK)
                                    ? "—"
                                    : TimeUtil.formatDuration(p.getDuration());

            row.put("id",              String.valueOf(p.getId()));
            row.put("type",            typeDisplay);
            row.put("type-lower",      typeLower);
            row.put("reason",          reason);
            row.put("operator",        e(p.getOperator()));
            row.put("date",            TimeUtil.formatDate(p.getCreatedAt()));
            row.put("duration",        duration);
            row.put("expires",         TimeUtil.formatExpiry(p.getExpiresAt()));
            row.put("status",          capitalize(statusStr));
            row.put("status-lower",    statusStr);
            // Flags are "true" when set and an empty string when unset, and exactly one of active,
            // expired and removed is set for each row.
            row.put("active",          p.isActive()  ? "true" : "");
            row.put("expired",         p.isExpired() ? "true" : "");
            row.put("removed",         (!p.isActive() && !p.isExpired()) ? "true" : "");
            rows.add(row);
        }

        Map<String, Object> ctx = new HashMap<>();
        ctx.put("history",             rows);
        ctx.put("player-name",         player != null ? e(player.getName()) : uuid.toString());
        ctx.put("uuid",                uuid.toString());
        ctx.put("ip",                  player != null && player.getIp() != null ? e(player.getIp()) : "");
        ctx.put("first-seen",          player != null ? TimeUtil.formatDate(player.getFirstSeen()) : "—");
        ctx.put("last-seen",           player != null ? TimeUtil.formatDate(player.getLastSeen()) : "—");
        ctx.put("ban-count",           String.valueOf(banCount));
        ctx.put("mute-count",          String.valueOf(muteCount));
        ctx.put("kick-count",          String.valueOf(kickCount));
        ctx.put("warn-count",          String.valueOf(warnCount));
        ctx.put("total-count",         String.valueOf(total));
        // Empty only when total is exactly 1.
        ctx.put("total-count-plural",  total == 1 ? "" : "s");
        ctx.put("no-history",          rows.isEmpty() ? "true" : "");
        addPaginationContext(ctx, page, totalPages);

        return render("web/templates/history.html", ctx);
    }

    /**
     * Upper-cases only the first character, so "ban" becomes "Ban"; null or empty input comes back
     * unchanged.
     */
    private static String capitalize(String s) {
        if (s == null || s.isEmpty()) return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Drops two-character codes made of § or & followed by a hex digit, k to o, or r in either
     * case, so "&cGriefing" becomes "Griefing"; a null reason becomes an empty string.
     */
    private static String stripColorCodes(String s) {
        if (s == null) return "";
        return s.replaceAll("[§&][0-9a-fk-orA-FK-OR]", "");
    }
}
