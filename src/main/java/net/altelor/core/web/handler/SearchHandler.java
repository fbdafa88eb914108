/*
 * Looks up one player by exact name or UUID and renders the search template with at most one
 * result row. Each non-empty query first passes a per-IP counter kept in a shared concurrent map,
 * which is wiped once more than a minute has passed since the window start. Over-limit requests
 * get the template with a rate-limited flag and no lookup at all. A found player is expanded by
 * buildPlayerRow into display fields covering active ban and mute status and the history total.
 */
package net.altelor.core.web.handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.altelor.core.config.ConfigManager;
import net.altelor.core.database.Database;
import net.altelor.core.model.FluxPlayer;
import net.altelor.core.util.TimeUtil;
import net.altelor.lib.nanohttpd.NanoHTTPD;

/**
 * Handles player search by name or UUID (query parameter {@code q}),
 * with per-IP rate limiting.
 */
public class SearchHandler extends BaseHandler {

    private final Database db;
    private final ConfigManager config;
    // Simple in-memory rate limit: IP → count in current minute
    private final Map<String, AtomicInteger> rateLimitMap = new ConcurrentHashMap<>();
    /**
     * Start of the current counting window in epoch milliseconds, volatile so a reset made by one
     * request thread is visible to the others.
     */
    private volatile long rateLimitWindowStart = System.currentTimeMillis();

    public SearchHandler(Database db, ConfigManager config) {
        this.db = db;
        this.config = config;
    }

    public String handle(NanoHTTPD.IHTTPSession session,
                         Map<String, String> pathParams) throws Exception {
        String query = queryParam(session, "q", "").trim();

        // Rate limit check
        if (!query.isEmpty()) {
            long now = System.currentTimeMillis();
            // The window is fixed, not sliding: the first search more than 60,000 ms after the
            // start clears the counts of every IP at once.
            if (now - rateLimitWindowStart > 60_000) {
                rateLimitMap.clear();
                rateLimitWindowStart = now;
            }
            int limit = config.getWebInt("web.rate-limit.searches-per-minute", 30);
            String clientIP = session.getRemoteIpAddress();
            AtomicInteger count = rateLimitMap.computeIfAbsent(clientIP, k -> new AtomicInteger(0));
            if (count.incrementAndGet() > limit) {
                // The over-limit context sets every key the normal path sets, plus rate-limited,
                // so the template receives the same fields either way.
                Map<String, Object> ctx = new HashMap<>();
                ctx.put("query", e(query));
                ctx.put("no-query", "");
                ctx.put("has-results", "");
                ctx.put("query-no-results", "true");
                ctx.put("result-count", "0");
                ctx.put("result-count-plural", "s");
                ctx.put("results", Collections.emptyList());
                ctx.put("rate-limited", "true");
                return render("web/templates/search.html", ctx);
            }
        }

        // These defaults describe an empty search, and the lookup below overwrites only the keys
        // that change.
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("query", e(query));
        ctx.put("no-query", query.isEmpty() ? "true" : "");
        ctx.put("has-results", "");
        ctx.put("query-no-results", "");
        ctx.put("result-count", "0");
        ctx.put("result-count-plural", "s");
        ctx.put("results", Collections.emptyList());

        if (!query.isEmpty()) {
            FluxPlayer player = null;
            // Name lookup comes first; if it throws or finds nothing, the query is tried as a
            // UUID. A string that is not a UUID makes UUID.fromString throw, and that is
            // swallowed, so the page shows no results instead of an error.
            try { player = db.getPlayerByName(query); } catch (Exception ignored) {}
            if (player == null) {
                try { player = db.getPlayer(UUID.fromString(query)); } catch (Exception ignored) {}
            }

            if (player != null) {
                List<Map<String, Object>> rows = new ArrayList<>();
                rows.add(buildPlayerRow(player));
                ctx.put("has-results", "true");
                ctx.put("results", rows);
                ctx.put("result-count", "1");
                ctx.put("result-count-plural", "");
            } else {
                ctx.put("query-no-results", "true");
            }
        }

        return render("web/templates/search.html", ctx);
    }

    /**
     * The ban and mute counts are only 0 or 1, set by whether an active record exists, while total
     * is the full history count. The short UUID keeps the first 8 characters, so
     * "123e4567-e89b-..." gives "123e4567", and a last-seen value of 0 or less shows as Never.
     */
    private Map<String, Object> buildPlayerRow(FluxPlayer player) throws Exception {
        String uuid  = player.getUUID().toString();
        boolean banned = db.getActiveBan(player.getUUID()) != null;
        boolean muted  = db.getActiveMute(player.getUUID()) != null;

        int activeBanCount  = banned ? 1 : 0;
        int activeMuteCount = muted  ? 1 : 0;
        int total      = db.countHistory(player.getUUID());
        String uuidShort  = uuid.length() >= 8 ? uuid.substring(0, 8) : uuid;
        String lastSeen   = player.getLastSeen() > 0
                                ? TimeUtil.formatDate(player.getLastSeen())
                                : "Never";

        Map<String, Object> row = new HashMap<>();
        row.put("name",              e(player.getName()));
        row.put("uuid",              uuid);
        row.put("uuid-short",        uuidShort);
        row.put("banned",            banned ? "true" : "");
        row.put("muted",             muted  ? "true" : "");
        row.put("active-bans",       activeBanCount  > 0 ? String.valueOf(activeBanCount)  : "");
        row.put("no-active-bans",    activeBanCount  == 0 ? "true" : "");
        row.put("active-mutes",      activeMuteCount > 0 ? String.valueOf(activeMuteCount) : "");
        row.put("no-active-mutes",   activeMuteCount == 0 ? "true" : "");
        row.put("total-punishments", String.valueOf(total));
        row.put("last-seen",         lastSeen);
        return row;
    }
}
