/*
 * Renders the public page of active bans one page at a time, clamping the requested page to the
 * available range and masking stored IPs unless the privacy setting turns that off.
 */
package net.altelor.core.web.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.altelor.core.config.ConfigManager;
import net.altelor.core.database.Database;
import net.altelor.core.model.Ban;
import net.altelor.core.util.TimeUtil;
import net.altelor.lib.nanohttpd.NanoHTTPD;

public class BanListHandler extends BaseHandler {

    private final Database      db;
    private final ConfigManager config;

    public BanListHandler(Database db, ConfigManager config) {
        this.db     = db;
        this.config = config;
    }

    public String handle(NanoHTTPD.IHTTPSession session, Map<String, String> pathParams) throws Exception {
        int perPage    = config.getWebInt("web.entries-per-page", 20);
        int total      = db.countActiveBans();
        // Example: 45 bans at 20 per page give ceil(2.25) = 3 pages. Zero bans still give one
        // page, so the clamp below has a valid upper bound.
        int totalPages = Math.max(1, (int) Math.ceil((double) total / perPage));
        // The query page is 1-based and the result 0-based: page=5 with 3 pages becomes index 2,
        // and page=0 or a non-number becomes 0.
        int page       = Math.min(Math.max(0, queryParamInt(session, "page", 1) - 1), totalPages - 1);

        List<Ban> bans = db.getActiveBans(page, perPage);

        // Masking is on unless the config explicitly disables it.
        boolean anonymise = config.getWebBoolean("web.privacy.anonymise-ips", true);

        List<Map<String, Object>> rows = new ArrayList<>();
        for (Ban ban : bans) {
            Map<String, Object> row = new HashMap<>();
            row.put("id",       String.valueOf(ban.getId()));
            row.put("player",   e(nvl(ban.getPlayerName())));
            row.put("uuid",     ban.getUUID() != null ? ban.getUUID().toString() : "");
            // A null IP renders as an empty cell.
            row.put("ip",       ban.getIp() != null ? (anonymise ? anonymise(ban.getIp()) : e(ban.getIp())) : "");
            row.put("reason",   e(ban.getReason()));
            row.put("operator", e(ban.getOperator()));
            row.put("duration", TimeUtil.formatDuration(ban.getDuration()));
            row.put("expires",  TimeUtil.formatExpiry(ban.getExpiresAt()));
            row.put("date",     TimeUtil.formatDate(ban.getCreatedAt()));
            row.put("permanent",ban.isPermanent() ? "true" : "");
            rows.add(row);
        }

        Map<String, Object> ctx = new HashMap<>();
        ctx.put("bans", rows);
        ctx.put("total-count", String.valueOf(total));
        ctx.put("total-count-plural", total == 1 ? "" : "s");
        ctx.put("no-bans", rows.isEmpty() ? "true" : "");
        addPaginationContext(ctx, page, totalPages);
        return render("web/templates/bans.html", ctx);
    }

    /**
     * Anonymises an IP address using colon counting for IPv6.
     */
    private static String anonymise(String ip) {
        // IPv6 is recognised by a colon: the first four groups are kept and the rest are replaced,
        // e.g. a:b:c:d:e:f:g:h becomes a:b:c:d:****:****:****:****. A compressed form with fewer
        // than four colons, such as a::b, is masked entirely.
        if (ip.contains(":")) {
            // Count colons; find the index of the 4th colon to locate the split point
            int colons = 0;
            int cutIdx = 0;
            for (int j = 0; j < ip.length(); j++) {
                if (ip.charAt(j) == ':') {
                    colons++;
                    if (colons == 4) {
                        cutIdx = j + 1;
                        break;
                    }
                }
            }
            if (colons == 4) {
                return ip.substring(0, cutIdx) + "****:****:****:****";
            }
            return "****:****:****:****";
        }
        // IPv4 keeps everything up to the last dot, so w.x.y.z becomes w.x.y.***. A string with no
        // dot becomes ***.
        int i = ip.lastIndexOf('.');
        return i == -1 ? "***" : ip.substring(0, i + 1) + "***";
    }
}
