/*
 * Serves the public ban-appeal pages: an HTML form, its POST submission, and a status page looked
 * up by a secret token. showForm renders the form with values prefilled from the query string.
 * submit throttles per client IP, validates the posted fields, resolves the player and punishment
 * through Database, stores an Appeal with a fresh random token, fires an APPEAL_NEW webhook and
 * renders the same form template in its success state. showStatus later finds that appeal again by
 * its token alone.
 */
package net.altelor.core.web.handler;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.altelor.core.config.ConfigManager;
import net.altelor.core.database.Database;
import net.altelor.core.model.Appeal;
import net.altelor.core.model.FluxPlayer;
import net.altelor.core.model.PunishmentType;
import net.altelor.core.util.TimeUtil;
import net.altelor.core.webhook.WebhookEvent;
import net.altelor.core.webhook.WebhookManager;
import net.altelor.lib.nanohttpd.NanoHTTPD;

/**
 * Handlers for public appeal form submission and status page.
 */
public class AppealHandler extends BaseHandler {

    private final Database     db;
    private final ConfigManager config;
    /**
     * May be null, in which case submit stores the appeal without firing a webhook.
     */
    private final WebhookManager webhooks;

    // Rate limiting: IP -> list of appeal timestamps (last 1 hour window)
    private final Map<String, List<Long>> rateLimitMap = new ConcurrentHashMap<>();
    /**
     * Entries are dropped only once they are strictly older than this, so a timestamp exactly one
     * hour old still counts toward the limit.
     */
    private static final long WINDOW_MS = 60L * 60 * 1000; // 1 hour

    private final SecureRandom rng = new SecureRandom();

    public AppealHandler(Database db, ConfigManager config, WebhookManager webhooks) {
        this.db      = db;
        this.config  = config;
        this.webhooks = webhooks;
    }

    // ---- appeal form --------------------------------------------------------

    public String showForm(NanoHTTPD.IHTTPSession session, Map<String, String> pathParams) {
        // Missing or empty query parameters yield empty strings, so a request without them renders
        // blank fields.
        String prefillUser = queryParam(session, "username", "");
        String prefillUUID = queryParam(session, "uuid", "");
        String prefillPunish = queryParam(session, "punishment-id", "");

        // Flags hold "true" or the empty string, and the same keys that submit and formError set
        // are set here, so the one template serves all three states.
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("success", "");
        ctx.put("no-success", "true");
        ctx.put("error", "");
        ctx.put("error-message", "");
        ctx.put("appeal-token", "");
        ctx.put("token-url", "");
        ctx.put("prefill-username", e(prefillUser));
        ctx.put("prefill-uuid",     e(prefillUUID));
        ctx.put("prefill-punishment-id", e(prefillPunish));
        return render("web/templates/appeal-form.html", ctx);
    }

    // ---- appeal submission --------------------------------------------------

    public String submit(NanoHTTPD.IHTTPSession session, Map<String, String> pathParams) {
        // Steps run in a fixed order: throttle, parse, check required fields and lengths, resolve
        // the UUID, normalise the punishment, verify it exists, reject duplicates, then insert.
        // The first failing step returns formError and no later step runs.
        String clientIP = session.getRemoteIpAddress();
        // The limit defaults to 3 appeals per IP per rolling hour when the web config sets none.
        int    limit    = config.getWebInt("web.rate-limit.appeals-per-hour", 3);
        long   now      = System.currentTimeMillis();

        // Atomic rate-limit check-then-record under concurrent requests
        List<Long> timestamps = rateLimitMap.computeIfAbsent(clientIP,
            k -> Collections.synchronizedList(new ArrayList<>()));
        // Example with limit 3: submissions at minutes 0, 10 and 20 are recorded; one at minute 30
        // finds three timestamps and is refused without being recorded; one at minute 61 first
        // drops the minute-0 entry and is accepted. A slot is recorded before any field is
        // checked, so a submission later rejected by validation still counts.
        synchronized (timestamps) {
            timestamps.removeIf(t -> now - t > WINDOW_MS);
            if (timestamps.size() >= limit) {
                return formError("You have submitted too many appeals. Please wait before trying again.");
            }
            timestamps.add(now);
        }

        // Parse form
        Map<String, String> body = parseBody(session);

        // Missing fields get defaults before trimming: punishment type falls back to BAN and
        // punishment ID to "0". An oversized body yields an empty map and so fails the
        // required-field check below.
        String playerName   = body.getOrDefault("username",        "").trim();
        String uuidStr      = body.getOrDefault("uuid",            "").trim();
        String punishTypeStr= body.getOrDefault("punishment-type", "BAN").trim().toUpperCase();
        String punishIdStr  = body.getOrDefault("punishment-id",   "0").trim();
        String reason       = body.getOrDefault("reason",          "").trim();

        // Length is measured after trimming, so a reason with 49 characters left after trimming is
        // rejected and one with exactly 50 passes.
        if (playerName.isEmpty() || reason.length() < 50) {
            return formError("Please fill in all fields. Your appeal reason must be at least 50 characters.");
        }

        // Enforce maximum input lengths
        if (playerName.length() > 64) return formError("Username is too long.");
        if (reason.length() > 5000)   return formError("Appeal reason must not exceed 5000 characters.");

        // Resolve UUID
        UUID playerUUID = null;
        // A malformed UUID string is ignored rather than rejected, leaving the name lookup below
        // to supply the UUID.
        if (!uuidStr.isEmpty()) {
            try { playerUUID = UUID.fromString(uuidStr); } catch (Exception ignored) {}
        }
        // A lookup that throws is treated the same as an unknown name and ends in the
        // player-not-found error.
        if (playerUUID == null) {
            try {
                FluxPlayer p = db.getPlayerByName(playerName);
                if (p != null) playerUUID = p.getUUID();
            } catch (Exception ignored) {}
        }
        if (playerUUID == null) {
            return formError("Player not found. Please make sure you have joined the server at least once.");
        }

        // Validate punishment type
        PunishmentType punishType;
        // Any type name the enum does not define, including an empty one, becomes BAN instead of
        // producing an error.
        try { punishType = PunishmentType.valueOf(punishTypeStr); }
        catch (Exception e) { punishType = PunishmentType.BAN; }

        int punishId = 0;
        // A non-numeric or out-of-range ID becomes 0, which skips the existence check and files
        // the appeal against punishment 0.
        try { punishId = Integer.parseInt(punishIdStr); } catch (Exception ignored) {}

        // Verify punishment exists if a punishment ID was provided
        if (punishId > 0) {
            boolean exists = false;
            try {
                // Only bans and mutes are looked up by ID. For example, a posted BAN whose ID
                // getBanById cannot find returns the not-found error.
                if (punishType == PunishmentType.BAN) {
                    exists = db.getBanById(punishId) != null;
                } else if (punishType == PunishmentType.MUTE) {
                    exists = db.getMuteById(punishId) != null;
                } else {
                    // Other types: accept any positive ID
                    exists = true;
                }
            } catch (Exception ignored) {
                // DB error: allow through
                exists = true;
            }
            if (!exists) {
                return formError("The specified punishment could not be found.");
            }
        }

        // Check for duplicate appeal for this specific punishment
        try {
            // The check is per player and punishment ID, so one player may hold open appeals for
            // different punishments. If the query throws, the check is skipped and submission
            // continues.
            if (db.hasOpenAppeal(playerUUID, punishId)) {
                return formError("You already have a pending appeal for this punishment.");
            }
        } catch (Exception ignored) {}

        // Generate token
        String token = generateToken();

        Appeal appeal = Appeal.builder()
            .playerUUID(playerUUID)
            .playerName(playerName)
            .punishmentType(punishType)
            .punishmentId(punishId)
            .reason(reason)
            .token(token)
            .build();

        // Save
        try {
            // The webhook fires only after the insert has returned, with the stored appeal and its id.
            int appealId = db.insertAppeal(appeal);
            // Any exception from insertAppeal, getAppeal or fire lands in the catch below and
            // shows the database error page.
            if (webhooks != null) webhooks.fire(WebhookEvent.APPEAL_NEW, db.getAppeal(appealId));
        } catch (Exception e) {
            return formError("A database error occurred. Please try again later.");
        }

        // Falls back to a localhost address when no base URL is configured. The status link is
        // that base plus /appeal/ and the 48-character token.
        String baseUrl = config.getWebString("web.base-url", "http://localhost:8080");

        Map<String, Object> ctx = new HashMap<>();
        ctx.put("success", "true");
        ctx.put("no-success", "");
        ctx.put("error", "");
        ctx.put("error-message", "");
        ctx.put("appeal-token", token);
        ctx.put("token-url", baseUrl + "/appeal/" + token);
        ctx.put("prefill-username", "");
        ctx.put("prefill-uuid", "");
        ctx.put("prefill-punishment-id", "");
        return render("web/templates/appeal-form.html", ctx);
    }

    // ---- appeal status ------------------------------------------------------

    public String showStatus(NanoHTTPD.IHTTPSession session, Map<String, String> pathParams) {
        // A token in the path wins. The query parameter is consulted only when the path gives none
        // or an empty one.
        String token = pathParams.getOrDefault("token", "");
        if (token.isEmpty()) {
            // Fall back to the token query parameter
            token = queryParam(session, "token", "");
        }
        // In each page this method renders, exactly one of no-token, token-not-found and found is
        // "true".
        if (token.isEmpty()) {
            Map<String, Object> ctx = new HashMap<>();
            ctx.put("no-token", "true");
            ctx.put("token-not-found", "");
            ctx.put("found", "");
            return render("web/templates/appeal-status.html", ctx);
        }

        Appeal appeal = null;
        // A database error is reported to the user as an unknown token.
        try { appeal = db.getAppealByToken(token); } catch (Exception ignored) {}

        if (appeal == null) {
            Map<String, Object> ctx = new HashMap<>();
            ctx.put("no-token", "");
            ctx.put("token-not-found", "true");
            ctx.put("found", "");
            return render("web/templates/appeal-status.html", ctx);
        }

        // Locale.ROOT keeps the lowercase form independent of the server's default locale, e.g.
        // PENDING becomes pending for the status-lower key.
        String statusLower = appeal.getStatus().name().toLowerCase(java.util.Locale.ROOT);
        String punishTypeLower = appeal.getPunishmentType().lowerName();
        boolean hasResponse = appeal.getResponse() != null && !appeal.getResponse().isEmpty();

        Map<String, Object> ctx = new HashMap<>();
        ctx.put("no-token", "");
        ctx.put("token-not-found", "");
        ctx.put("found", "true");
        ctx.put("player", e(appeal.getPlayerName()));
        ctx.put("uuid",   appeal.getPlayerUUID() != null ? appeal.getPlayerUUID().toString() : "");
        ctx.put("punishment-type", capitalize(punishTypeLower));
        ctx.put("punishment-type-lower", punishTypeLower);
        ctx.put("punishment-id", String.valueOf(appeal.getPunishmentId()));
        ctx.put("reason",    e(appeal.getReason()));
        ctx.put("token",     appeal.getToken());
        ctx.put("status",    capitalize(statusLower));
        ctx.put("status-lower", statusLower);
        ctx.put("status-pending",  appeal.isPending()  ? "true" : "");
        ctx.put("status-approved", appeal.isApproved() ? "true" : "");
        ctx.put("status-denied",   appeal.isDenied()   ? "true" : "");
        ctx.put("has-response", hasResponse ? "true" : "");
        ctx.put("response",    e(nvl(appeal.getResponse())));
        ctx.put("handled-by",  e(nvl(appeal.getHandledBy())));
        ctx.put("created-at",  TimeUtil.formatDate(appeal.getCreatedAt()));
        // A handled-at of zero or less is rendered as an empty string rather than a date.
        ctx.put("handled-at",  appeal.getHandledAt() > 0 ? TimeUtil.formatDate(appeal.getHandledAt()) : "");
        return render("web/templates/appeal-status.html", ctx);
    }

    // ---- helpers ------------------------------------------------------------

    private String formError(String message) {
        // Prefill keys are cleared, so the form reappears blank after an error rather than echoing
        // the submitted values.
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("success", "");
        ctx.put("no-success", "true");
        ctx.put("error", "true");
        ctx.put("error-message", message);
        ctx.put("appeal-token", "");
        ctx.put("token-url", "");
        ctx.put("prefill-username", "");
        ctx.put("prefill-uuid", "");
        ctx.put("prefill-punishment-id", "");
        return render("web/templates/appeal-form.html", ctx);
    }

    /**
     * Upper-cases the first character and lower-cases the rest, e.g. "pending" becomes "Pending".
     * Null or empty input is returned unchanged.
     */
    private static String capitalize(String s) {
        if (s == null || s.isEmpty()) return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1).toLowerCase();
    }

    private String generateToken() {
        // 24 random bytes become 48 lowercase hex characters. %02x prints a negative byte in its
        // two-digit unsigned form, e.g. -1 as ff, so every byte adds exactly two characters.
        byte[] bytes = new byte[24];
        rng.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
