/*
 * Serves the web admin panel. A shared token from configuration is exchanged at login for a random
 * session id, which is kept in an in-memory map with an expiry and sent back as a cookie. The
 * panel page and the appeal, ban and mute actions first call isAuthenticated, which applies the
 * optional IP allow-list and then checks that cookie against the map. The panel page reads
 * appeals, active bans and active mutes from the database and flattens them into string maps for
 * the template. Appeal decisions are written to the database first; approvals then revoke the
 * punishment through the running core, and a webhook event fires when a webhook manager exists.
 */
package net.altelor.core.web.handler;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.altelor.core.AlteLorCore;
import net.altelor.core.config.ConfigManager;
import net.altelor.core.database.Database;
import net.altelor.core.model.Appeal;
import net.altelor.core.model.Ban;
import net.altelor.core.model.Mute;
import net.altelor.core.util.TimeUtil;
import net.altelor.core.webhook.WebhookEvent;
import net.altelor.core.webhook.WebhookManager;
import net.altelor.lib.nanohttpd.NanoHTTPD;

/**
 * Admin panel handler with token-based authentication.
 *
 * <p>Session tokens are stored in-memory: {@code token → expiry timestamp (ms)}.
 * The token is stored in a {@code altelor_admin} HTTP cookie (HttpOnly, SameSite=Strict).
 * Configured via {@code web.admin.*} settings.
 */
public class AdminHandler extends BaseHandler {

    private final Database db;
    private final ConfigManager config;
    /**
     * May be null. In that case approve and deny skip both the in-memory resolve of the appeal and
     * the webhook event, while the database update still happens.
     */
    private final WebhookManager webhooks;

    /**
     * token → session-expiry (System.currentTimeMillis()). Thread-safe.
     */
    private final Map<String, Long> sessions = new ConcurrentHashMap<>();

    public AdminHandler(Database db, ConfigManager config, WebhookManager webhooks) {
        this.db = db;
        this.config = config;
        this.webhooks = webhooks;
    }

    // ─── Auth helpers ─────────────────────────────────────────────────────────

    private boolean isAuthenticated(NanoHTTPD.IHTTPSession session) {
        // An empty allow-list admits any address. Otherwise the remote IP must equal an entry
        // exactly. This check runs before the cookie, so a valid session coming from an unlisted
        // address is still refused.
        List<String> allowedIPs = config.getWebStringList("web.admin.allowed-ips");
        if (!allowedIPs.isEmpty() && !allowedIPs.contains(session.getRemoteIpAddress())) {
            return false;
        }
        String cookie = getCookie(session, "altelor_admin");
        if (cookie == null) return false;
        // A session is valid up to and including its expiry millisecond. An unknown or expired id
        // falls through to the remove, which drops an expired entry. Expired entries otherwise
        // stay in the map until their cookie is presented again or logout removes them.
        Long expiry = sessions.get(cookie);
        if (expiry != null && System.currentTimeMillis() <= expiry) {
            return true;
        }
        sessions.remove(cookie);
        return false;
    }

    private String createSession() {
        // The random UUID text is the session id. The map is concurrent, so parallel logins can
        // insert without extra locking.
        String id = UUID.randomUUID().toString();
        int timeoutMin = config.getWebInt("web.admin.session-timeout", 60);
        // The long factor makes the multiply long, so large timeouts don't wrap in int arithmetic.
        // For example, 60 minutes gives now + 3,600,000 ms. The timeout is read at creation, so
        // later config changes leave existing sessions untouched.
        sessions.put(id, System.currentTimeMillis() + timeoutMin * 60_000L);
        return id;
    }

    /** Constant-time string comparison to prevent timing attacks on the admin token. */
    private static boolean constantTimeEquals(String a, String b) {
        // Both sides are encoded to UTF-8 and compared as bytes, so a length mismatch yields
        // false.
        byte[] aBytes = a.getBytes(StandardCharsets.UTF_8);
        byte[] bBytes = b.getBytes(StandardCharsets.UTF_8);
        return MessageDigest.isEqual(aBytes, bBytes);
    }

    private static String getCookie(NanoHTTPD.IHTTPSession session, String name) {
        // Reads the Cookie header under its lowercase key; a request without it has no session.
        String header = session.getHeaders().get("cookie");
        if (header == null) return null;
        // Each pair is split on the first '=' only, so a value containing '=' stays whole. Names
        // and values are trimmed, and the first pair with a matching name wins. For example, "a=1;
        // altelor_admin=abc" returns "abc".
        for (String part : header.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].trim().equals(name)) {
                return kv[1].trim();
            }
        }
        return null;
    }

    // ─── Panel ────────────────────────────────────────────────────────────────

    public String showPanel(NanoHTTPD.IHTTPSession session, Map<String, String> pathParams) throws Exception {
        // Unauthenticated visitors get the same template with the login flags set. The
        // login-error=1 query comes from the redirect that login sends after a wrong token.
        if (!isAuthenticated(session)) {
            boolean loginError = "1".equals(
                    queryParam(session, "login-error", ""));
            Map<String, Object> ctx = new HashMap<>();
            ctx.put("not-authenticated", "true");
            ctx.put("authenticated", "");
            ctx.put("login-error", loginError ? "true" : "");
            ctx.put("login-error-message", loginError ? "Invalid token. Please try again." : "");
            return render("web/templates/admin.html", ctx);
        }

        // The all-appeals, bans and mutes lists are requested with arguments 0 and 50. The counts
        // set below are the sizes of these fetched lists, not separate table counts.
        List<Appeal> pending = db.getPendingAppeals();
        List<Appeal> allAppeals = db.getAllAppeals(0, 50);
        List<Ban> activeBans = db.getActiveBans(0, 50);
        List<Mute> activeMutes = db.getActiveMutes(0, 50);

        Map<String, Object> ctx = new HashMap<>();

        // Login section vars
        ctx.put("not-authenticated", "");
        ctx.put("authenticated", "true");
        ctx.put("login-error", "");
        ctx.put("login-error-message", "");

        // Dashboard section
        ctx.put("pending-appeals", buildAppealRows(pending));
        ctx.put("all-appeals", buildAppealRows(allAppeals));
        ctx.put("has-pending", !pending.isEmpty() ? "true" : "");
        ctx.put("no-pending", pending.isEmpty() ? "true" : "");
        ctx.put("has-all-appeals", !allAppeals.isEmpty() ? "true" : "");
        ctx.put("no-all-appeals", allAppeals.isEmpty() ? "true" : "");
        ctx.put("admin-bans", buildBanRows(activeBans));
        ctx.put("admin-mutes", buildMuteRows(activeMutes));
        ctx.put("has-bans", !activeBans.isEmpty() ? "true" : "");
        ctx.put("no-bans", activeBans.isEmpty() ? "true" : "");
        ctx.put("has-mutes", !activeMutes.isEmpty() ? "true" : "");
        ctx.put("no-mutes", activeMutes.isEmpty() ? "true" : "");
        ctx.put("pending-count", String.valueOf(pending.size()));
        ctx.put("pending-count-nonzero", pending.isEmpty() ? "" : "true");
        ctx.put("active-ban-count", String.valueOf(activeBans.size()));
        ctx.put("active-mute-count", String.valueOf(activeMutes.size()));
        ctx.put("total-appeal-count", String.valueOf(allAppeals.size()));
        ctx.put("admin-user", "Admin");

        // Overview section
        ctx.put("web-bind", config.getWebString("web.bind", "0.0.0.0"));
        ctx.put("web-port", String.valueOf(config.getWebInt("web.port", 8080)));
        ctx.put("web-base-url", config.getWebString("web.base-url", "http://localhost:8080"));

        boolean sslEnabled = config.getWebBoolean("web.ssl.enabled", false);
        ctx.put("ssl-enabled", sslEnabled ? "true" : "");
        ctx.put("ssl-disabled", sslEnabled ? "" : "true");
        ctx.put("ssl-port", String.valueOf(config.getWebInt("web.ssl.port", 8443)));

        return render("web/templates/admin.html", ctx);
    }

    // ─── Login ────────────────────────────────────────────────────────────────

    public NanoHTTPD.Response login(NanoHTTPD.IHTTPSession session, Map<String, String> pathParams) {
        Map<String, String> body = parseBody(session);
        // A missing token is compared as "". An unset or empty configured token refuses every
        // login, so no built-in secret opens the panel.
        String inputToken = body.getOrDefault("token", "");
        String correctToken = config.getWebString("web.admin.token", "");

        // A failed login goes back to the panel with login-error=1, which showPanel turns into the
        // error message.
        if (correctToken.isEmpty() || !constantTimeEquals(inputToken, correctToken)) {
            return redirect("/admin?login-error=1");
        }

        String sessionId = createSession();
        // Read again for the cookie lifetime. Max-Age is in seconds, so 60 minutes gives 3600,
        // matching the 3,600,000 ms expiry that createSession stored.
        int timeoutMin = config.getWebInt("web.admin.session-timeout", 60);

        NanoHTTPD.Response r = redirect("/admin");
        // HttpOnly keeps page scripts from reading the session id, and SameSite=Strict stops the
        // browser from sending it on requests started by other sites.
        r.addHeader("Set-Cookie",
                "altelor_admin=" + sessionId
                        + "; Path=/; Max-Age=" + (timeoutMin * 60)
                        + "; HttpOnly; SameSite=Strict");
        return r;
    }

    // ─── Logout ───────────────────────────────────────────────────────────────

    public NanoHTTPD.Response logout(NanoHTTPD.IHTTPSession session, Map<String, String> pathParams) {
        // Logout needs no authentication. Removing the id from the map ends the session on the
        // server even if the browser keeps the cookie, and Max-Age=0 tells the browser to drop it.
        String cookie = getCookie(session, "altelor_admin");
        if (cookie != null) {
            sessions.remove(cookie);
        }
        NanoHTTPD.Response r = redirect("/admin");
        r.addHeader("Set-Cookie", "altelor_admin=; Path=/; Max-Age=0");
        return r;
    }

    // ─── Approve appeal ───────────────────────────────────────────────────────

    public NanoHTTPD.Response approveAppeal(NanoHTTPD.IHTTPSession session, Map<String, String> pathParams) throws Exception {
        if (!isAuthenticated(session)) {
            return unauthorized("Not logged in");
        }
        int id;
        try {
            // A missing id (null) or a non-numeric id makes parseInt throw NumberFormatException,
            // and the request just returns to the panel.
            id = Integer.parseInt(pathParams.get("id"));
        } catch (NumberFormatException e) {
            return redirect("/admin");
        }

        Map<String, String> body = parseBody(session);
        // The default text applies only when the parsed body has no response key. A submitted
        // blank field trims to "".
        String response = body.getOrDefault("response", "Your appeal has been approved.").trim();

        Appeal appeal = db.getAppeal(id);
        // Only pending appeals are resolved, so a repeated submit or a stale page for an already
        // handled appeal changes nothing.
        if (appeal == null || !appeal.isPending()) {
            return redirect("/admin");
        }

        // The database update comes first, so the appeal is recorded as approved even when no core
        // instance is running and no punishment is revoked.
        db.updateAppealStatus(id, Appeal.Status.APPROVED, "Admin", null, response, System.currentTimeMillis());

        AlteLorCore core = AlteLorCore.getInstance();
        if (core != null) {
            switch (appeal.getPunishmentType()) {
                // The appeal's punishment id selects the ban or mute record. Any other punishment
                // type takes the default branch, and nothing is removed.
                case BAN -> core.getBanManager().removeBanById(appeal.getPunishmentId(),
                        "AlteLor[Appeal]", null, "Appeal approved");
                case MUTE -> core.getMuteManager().removeMuteById(appeal.getPunishmentId(),
                        "AlteLor[Appeal]", null, "Appeal approved");
                default -> { /* no punishment to revoke */ }
            }
        }

        if (webhooks != null) {
            // The loaded appeal is still the pending copy. resolve updates it in memory to match
            // what was just stored before it becomes the webhook payload.
            appeal.resolve(Appeal.Status.APPROVED, "Admin", null, response);
            webhooks.fire(WebhookEvent.APPEAL_RESOLVED, appeal);
        }

        return redirect("/admin");
    }

    // ─── Deny appeal ──────────────────────────────────────────────────────────

    public NanoHTTPD.Response denyAppeal(NanoHTTPD.IHTTPSession session, Map<String, String> pathParams) throws Exception {
        if (!isAuthenticated(session)) {
            return unauthorized("Not logged in");
        }
        int id;
        try {
            id = Integer.parseInt(pathParams.get("id"));
        } catch (NumberFormatException e) {
            return redirect("/admin");
        }

        Map<String, String> body = parseBody(session);
        String response = body.getOrDefault("response", "Your appeal has been denied.").trim();

        Appeal appeal = db.getAppeal(id);
        if (appeal == null || !appeal.isPending()) {
            return redirect("/admin");
        }

        // Denial only records the decision; no ban or mute is touched.
        db.updateAppealStatus(id, Appeal.Status.DENIED, "Admin", null, response, System.currentTimeMillis());

        if (webhooks != null) {
            appeal.resolve(Appeal.Status.DENIED, "Admin", null, response);
            webhooks.fire(WebhookEvent.APPEAL_RESOLVED, appeal);
        }

        return redirect("/admin");
    }

    // ─── Remove ban ───────────────────────────────────────────────────────────

    public NanoHTTPD.Response removeBan(NanoHTTPD.IHTTPSession session, Map<String, String> pathParams) throws Exception {
        if (!isAuthenticated(session)) {
            return unauthorized("Not logged in");
        }
        int id;
        try {
            id = Integer.parseInt(pathParams.get("id"));
        } catch (NumberFormatException e) {
            return redirect("/admin");
        }
        AlteLorCore core = AlteLorCore.getInstance();
        if (core != null) {
            // The id is a ban record id from the panel rows. The ban manager receives a fixed
            // operator label and reason. When the core is not running nothing is removed, but the
            // redirect is the same.
            core.getBanManager().removeBanById(id,
                    "Admin[Web]", null, "Removed via web admin panel");
        }
        return redirect("/admin");
    }

    // ─── Remove mute ──────────────────────────────────────────────────────────

    public NanoHTTPD.Response removeMute(NanoHTTPD.IHTTPSession session, Map<String, String> pathParams) throws Exception {
        if (!isAuthenticated(session)) {
            return unauthorized("Not logged in");
        }
        int id;
        try {
            id = Integer.parseInt(pathParams.get("id"));
        } catch (NumberFormatException e) {
            return redirect("/admin");
        }
        AlteLorCore core = AlteLorCore.getInstance();
        if (core != null) {
            // Same flow as removeBan, using the mute manager and a mute record id.
            core.getMuteManager().removeMuteById(id,
                    "Admin[Web]", null, "Removed via web admin panel");
        }
        return redirect("/admin");
    }

    // ─── Row builders ─────────────────────────────────────────────────────────

    private List<Map<String, Object>> buildAppealRows(List<Appeal> appeals) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Appeal a : appeals) {
            Map<String, Object> row = new HashMap<>();
            // id and appeal-id, like type-lower and punishment-type, carry identical values so
            // that templates can use either key.
            row.put("id", String.valueOf(a.getId()));
            row.put("appeal-id", String.valueOf(a.getId()));
            row.put("punishment-id", String.valueOf(a.getPunishmentId()));
            row.put("player", e(a.getPlayerName()));
            row.put("uuid", a.getPlayerUUID() != null ? a.getPlayerUUID().toString() : "");
            // Shows the type with a capital first letter, for example "ban" becomes "Ban".
            row.put("type", capitalize(a.getPunishmentType().lowerName()));
            row.put("type-lower", a.getPunishmentType().lowerName());
            row.put("punishment-type", a.getPunishmentType().lowerName());
            row.put("reason", e(a.getReason()));
            row.put("token", a.getToken());
            row.put("status", a.getStatus().name().toLowerCase(java.util.Locale.ROOT));
            row.put("status-lower", a.getStatus().name().toLowerCase(java.util.Locale.ROOT));
            row.put("pending", a.isPending() ? "true" : "");
            row.put("approved", a.isApproved() ? "true" : "");
            row.put("denied", a.isDenied() ? "true" : "");
            row.put("handled-by", e(nvl(a.getHandledBy())));
            // A handled time of zero or less means the appeal is not handled yet and shows a dash.
            row.put("handled-at", a.getHandledAt() > 0
                    ? TimeUtil.formatDate(a.getHandledAt()) : "—");
            row.put("response", e(nvl(a.getResponse())));
            row.put("created-at", TimeUtil.formatDate(a.getCreatedAt()));
            rows.add(row);
        }
        return rows;
    }

    private List<Map<String, Object>> buildBanRows(List<Ban> bans) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Ban b : bans) {
            Map<String, Object> row = new HashMap<>();
            // Ban rows and mute rows use the same keys, so one template row layout can show
            // either. uuid becomes "" when the record has none.
            row.put("id", String.valueOf(b.getId()));
            row.put("uuid", b.getUUID() != null ? b.getUUID().toString() : "");
            row.put("player", e(nvl(b.getPlayerName())));
            row.put("reason", e(b.getReason()));
            row.put("operator", e(b.getOperator()));
            row.put("duration", TimeUtil.formatDuration(b.getDuration()));
            row.put("expires", TimeUtil.formatExpiry(b.getExpiresAt()));
            row.put("date", TimeUtil.formatDate(b.getCreatedAt()));
            rows.add(row);
        }
        return rows;
    }

    private List<Map<String, Object>> buildMuteRows(List<Mute> mutes) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Mute m : mutes) {
            Map<String, Object> row = new HashMap<>();
            row.put("id", String.valueOf(m.getId()));
            row.put("uuid", m.getUUID() != null ? m.getUUID().toString() : "");
            row.put("player", e(nvl(m.getPlayerName())));
            row.put("reason", e(m.getReason()));
            row.put("operator", e(m.getOperator()));
            row.put("duration", TimeUtil.formatDuration(m.getDuration()));
            row.put("expires", TimeUtil.formatExpiry(m.getExpiresAt()));
            row.put("date", TimeUtil.formatDate(m.getCreatedAt()));
            rows.add(row);
        }
        return rows;
    }

    /**
     * Upper-cases the first character and lower-cases the rest, so "mUTE" becomes "Mute". null and
     * "" are returned unchanged.
     */
    private static String capitalize(String s) {
        if (s == null || s.isEmpty()) return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1).toLowerCase();
    }
}
