/*
 * Renders the public page of active mutes one page at a time, following the ban list but without
 * an IP column. It counts active mutes, clamps the requested page, fetches that slice and turns
 * each Mute into a row of escaped strings for the mutes template.
 */
package net.altelor.core.web.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.altelor.core.config.ConfigManager;
import net.altelor.core.database.Database;
import net.altelor.core.model.Mute;
import net.altelor.core.util.TimeUtil;
import net.altelor.lib.nanohttpd.NanoHTTPD;

public class MuteListHandler extends BaseHandler {

    private final Database      db;
    private final ConfigManager config;

    public MuteListHandler(Database db, ConfigManager config) {
        this.db     = db;
        this.config = config;
    }

    public String handle(NanoHTTPD.IHTTPSession session, Map<String, String> pathParams) throws Exception {
        int perPage    = config.getWebInt("web.entries-per-page", 20);
        int total      = db.countActiveMutes();
        // Zero mutes still yield one page, keeping totalPages - 1 non-negative for the clamp
        // below.
        int totalPages = Math.max(1, (int) Math.ceil((double) total / perPage));
        // Converts the 1-based query page to a 0-based index within range; e.g. 30 mutes at 20 per
        // page with page=9 resolves to index 1.
        int page       = Math.min(Math.max(0, queryParamInt(session, "page", 1) - 1), totalPages - 1);

        List<Mute> mutes = db.getActiveMutes(page, perPage);

        // Escape values for HTML insertion, matching BanListHandler
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Mute mute : mutes) {
            Map<String, Object> row = new HashMap<>();
            row.put("id",       String.valueOf(mute.getId()));
            row.put("player",   e(nvl(mute.getPlayerName())));
            row.put("uuid",     mute.getUUID() != null ? mute.getUUID().toString() : "");
            row.put("reason",   e(mute.getReason()));
            row.put("operator", e(mute.getOperator()));
            row.put("duration", TimeUtil.formatDuration(mute.getDuration()));
            row.put("expires",  TimeUtil.formatExpiry(mute.getExpiresAt()));
            row.put("date",     TimeUtil.formatDate(mute.getCreatedAt()));
            row.put("permanent",mute.isPermanent() ? "true" : "");
            rows.add(row);
        }

        Map<String, Object> ctx = new HashMap<>();
        ctx.put("mutes", rows);
        ctx.put("total-count", String.valueOf(total));
        ctx.put("total-count-plural", total == 1 ? "" : "s");
        // total-count comes from the count query, while no-mutes follows the fetched rows, so the
        // two are derived separately.
        ctx.put("no-mutes", rows.isEmpty() ? "true" : "");
        addPaginationContext(ctx, page, totalPages);
        return render("web/templates/mutes.html", ctx);
    }
}
